/*
 * Holds the flat file delimiter and no-properties code, and converts between PGX property types
 * and the format's integer value-type codes. The classifying methods tell writers which of the
 * three value slots a code uses and reject unknown codes with an IllegalArgumentException.
 */
package oracle.pgx.loaders.files.text;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.Format;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlatFileUtils {

  private static final Logger LOG = LoggerFactory.getLogger(FlatFileUtils.class);

  /**
   * Column delimiter that FlatFileStorer uses in place of the configured separator.
   */
  public static final char FLAT_FILE_DELIMITER = ',';

  // code for entries with no properties
  public static final String NO_PROPS_CODE = "%20";

  /**
   * These numbers are written into files as type codes, so changing one changes how existing files
   * are read.
   */
  private static final int STRING_TYPE = 1;

  private static final int INT_TYPE = 2;
  private static final int FLOAT_TYPE = 3;
  private static final int DOUBLE_TYPE = 4;
  private static final int DATE_TYPE = 5;
  private static final int BOOLEAN_TYPE = 6;
  private static final int LONG_TYPE = 7;
  private static final int SHORT_TYPE = 8;
  private static final int BYTE_TYPE = 9;
  private static final int CHAR_TYPE = 10;
  private static final int SPATIAL_TYPE = 20;
  private static final int JAVA_OBJ_TYPE = 101;

  private FlatFileUtils() {
    // ensuring non-instantiability.
  }

  /**
   * Only the six integer and floating-point codes count as numeric; CHAR is not, and an unknown
   * code throws instead of returning false.
   */
  public static boolean isValueTypeNumeric(int valueType) {
    boolean isNumeric;
    switch (valueType) {
      case INT_TYPE:
      case FLOAT_TYPE:
      case DOUBLE_TYPE:
      case LONG_TYPE:
      case SHORT_TYPE:
      case BYTE_TYPE:
        isNumeric = true;
        break;
      case STRING_TYPE:
      case DATE_TYPE:
      case BOOLEAN_TYPE:
      case CHAR_TYPE:
      case SPATIAL_TYPE:
      case JAVA_OBJ_TYPE:
        isNumeric = false;
        break;
      default:
        throw new IllegalArgumentException(
            ErrorMessages
                .getMessage("UNSUPPORTED_PROPERTY_TYPE_CODE", valueType,
                    Format.FLAT_FILE));
    }
    return isNumeric;
  }

  /**
   * DATE_TYPE is the only code reported as a date; unknown codes throw, as in isValueTypeNumeric.
   */
  public static boolean isValueTypeDate(int valueType) {
    boolean isDate;
    switch (valueType) {
      case INT_TYPE:
      case FLOAT_TYPE:
      case DOUBLE_TYPE:
      case LONG_TYPE:
      case SHORT_TYPE:
      case BYTE_TYPE:
      case STRING_TYPE:
      case BOOLEAN_TYPE:
      case CHAR_TYPE:
      case SPATIAL_TYPE:
      case JAVA_OBJ_TYPE:
        isDate = false;
        break;
      case DATE_TYPE:
        isDate = true;
        break;
      default:
        throw new IllegalArgumentException(
            ErrorMessages
                .getMessage("UNSUPPORTED_PROPERTY_TYPE_CODE", valueType,
                    Format.FLAT_FILE));
    }
    return isDate;
  }

  /**
   * Matches exactly, so only the literal "%20" in the name column marks an element without
   * properties.
   */
  public static boolean hasNoProperties(String keyName) {
    return keyName.equals(NO_PROPS_CODE);
  }

  /*
   * Method to convert property types used in PGX to the flat file format specific value types.
   */
  public static int convertPropertyTypeToValueType(PropertyType type) {
    int valueType;
    // Every temporal type collapses to DATE_TYPE, and any type without a case becomes
    // JAVA_OBJ_TYPE; no input yields the SHORT, BYTE or CHAR codes.
    switch (type) {
      case INTEGER:
        valueType = INT_TYPE;
        break;
      case LONG:
        valueType = LONG_TYPE;
        break;
      case FLOAT:
        valueType = FLOAT_TYPE;
        break;
      case DOUBLE:
        valueType = DOUBLE_TYPE;
        break;
      case DATE:
      case TIME:
      case LOCAL_DATE:
      case TIMESTAMP:
      case TIME_WITH_TIMEZONE:
      case TIMESTAMP_WITH_TIMEZONE:
        valueType = DATE_TYPE;
        break;
      case BOOLEAN:
        valueType = BOOLEAN_TYPE;
        break;
      case STRING:
        valueType = STRING_TYPE;
        break;
      case POINT2D:
        valueType = SPATIAL_TYPE;
        break;
      default:
        valueType = JAVA_OBJ_TYPE;
    }
    return valueType;
  }

  /*
   * Returns the PGX specific property type corresponding to the number representing flat file value
   * type.
   *
   * @param type flat file value type
   *
   * @return PGX specific property type corresponding to the given type. The integer value type maps
   * to PropertyType.INTEGER if strictMode is true, else to PropertyType.LONG
   */
  public static PropertyType convertValueTypeToPropertyType(int type,
      boolean strictMode) {
    PropertyType propertyType;
    // Temporal values come back as DATE and spatial values as STRING, so these types do not
    // round-trip through convertPropertyTypeToValueType. Codes without a case, including
    // JAVA_OBJ_TYPE, throw here.
    switch (type) {
      case STRING_TYPE:
        propertyType = PropertyType.STRING;
        break;
      case INT_TYPE:
        // Code 2 reads as INTEGER in strict mode and as LONG otherwise.
        propertyType = strictMode ? PropertyType.INTEGER : PropertyType.LONG;
        break;
      case LONG_TYPE:
        propertyType = PropertyType.LONG;
        break;
      case FLOAT_TYPE:
        propertyType = PropertyType.FLOAT;
        break;
      case DOUBLE_TYPE:
        propertyType = PropertyType.DOUBLE;
        break;
      case DATE_TYPE:
        propertyType = PropertyType.DATE;
        break;
      case BOOLEAN_TYPE:
        propertyType = PropertyType.BOOLEAN;
        break;
      case SPATIAL_TYPE:
        propertyType = PropertyType.STRING;
        break;
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage(
            "UNSUPPORTED_PROPERTY_TYPE_IN_FLAT_FILE_FORMAT",
            type));
    }
    return propertyType;
  }

}
