package oracle.pgx.config;

import java.lang.reflect.Array;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.vector.Vect;

/**
 * One vertex, edge or row property of a config: {@code {"name", "type", "dimension", "default",
 * "column"}} in JSON. A dimension above 0 makes it a vector property. Equality is identity: the
 * loaders use property configs as map keys.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class GraphPropertyConfig {

    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_VALUES)
    private PropertyType type;

    @JsonProperty("dimension")
    private int dimension = 0;

    /**
     * The raw JSON value: a String, Number or Boolean (a List for a vector), or null if absent.
     */
    @JsonProperty("default")
    private Object defaultValue = null;

    /**
     * A header name (String) or a zero-based index (Number), or null.
     */
    @JsonProperty("column")
    private Object column = null;

    /**
     * Used by Jackson.
     */
    GraphPropertyConfig() {
    }

    GraphPropertyConfig(String name, PropertyType type, int dimension) {
        this.name = name;
        this.type = type;
        this.dimension = dimension;
    }

    public String getName() {
        return name;
    }

    public PropertyType getType() {
        return type;
    }

    /**
     * Returns the number of components of a vector property, 0 for a scalar property.
     */
    public int getDimension() {
        return dimension;
    }

    /**
     * Returns the column of the property in CSV files (a header name or a zero-based index), or
     * null if it is inferred.
     */
    public Object getColumn() {
        return column;
    }

    /**
     * Returns the default value as a value of the property type: the {@code "default"} of the
     * config parsed (a string) or converted (a number or boolean), or, if there is none, the value
     * of a zero-filled property ({@code ""} for strings). Vector properties give a {@link Vect}.
     *
     * @throws GmParseException if the default is not a value of the type
     */
    public Object getParsedDefaultValue() throws GmParseException {
        if (dimension > 0) {
            return parseVectorDefault();
        }
        if (defaultValue == null) {
            return zeroValue(type);
        }
        return parseScalar(defaultValue);
    }

    private Object parseScalar(Object value) throws GmParseException {
        if (value instanceof String) {
            return type.parse((String) value);
        }
        if (value instanceof Number || value instanceof Boolean) {
            // JSON numbers and booleans go through the text form of the value.
            return type.parse(value.toString());
        }
        throw new GmParseException(ErrorMessages.getMessage("INVALID_PROPERTY_VALUE", value, type));
    }

    private Vect<?> parseVectorDefault() throws GmParseException {
        Object zero = zeroValue(type);
        Object[] components = (Object[]) Array.newInstance(zero.getClass(), dimension);
        if (defaultValue == null) {
            for (int i = 0; i < dimension; i++) {
                components[i] = zero;
            }
        } else {
            if (!(defaultValue instanceof List) || ((List<?>) defaultValue).size() != dimension) {
                throw new GmParseException(ErrorMessages.getMessage("INVALID_PROPERTY_VALUE", defaultValue, type));
            }
            List<?> values = (List<?>) defaultValue;
            for (int i = 0; i < dimension; i++) {
                components[i] = parseScalar(values.get(i));
            }
        }
        return new Vect<>(components);
    }

    private static Object zeroValue(PropertyType type) {
        switch (type) {
            case BOOLEAN:
                return Boolean.FALSE;
            case INTEGER:
            case VERTEX:
                return 0;
            case LONG:
            case EDGE:
                return 0L;
            case FLOAT:
                return 0f;
            case DOUBLE:
                return 0d;
            case STRING:
                return "";
            case DATE:
                return new Date(0);
            case LOCAL_DATE:
                return LocalDate.ofEpochDay(0);
            case TIME:
                return LocalTime.MIDNIGHT;
            case TIMESTAMP:
                return LocalDateTime.of(LocalDate.ofEpochDay(0), LocalTime.MIDNIGHT);
            case TIME_WITH_TIMEZONE:
                return OffsetTime.of(LocalTime.MIDNIGHT, ZoneOffset.UTC);
            case TIMESTAMP_WITH_TIMEZONE:
                return OffsetDateTime.of(LocalDate.ofEpochDay(0), LocalTime.MIDNIGHT, ZoneOffset.UTC);
            case POINT2D:
                return new Point2D(0, 0);
            case RO_STRING_SET:
            case LONG_SET:
                return Collections.emptySet();
            default:
                throw new IllegalEnumConstantException(type);
        }
    }
}
