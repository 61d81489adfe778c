package oracle.pgx.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Loading options of a graph or table config, the {@code "loading"} section of the JSON config.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class GraphLoadingConfig {

    @JsonProperty("strict_mode")
    private boolean strictMode = false;

    @JsonProperty("create_key_mapping")
    private boolean createKeyMapping = false;

    @JsonProperty("property_value_delimiter")
    private String propertyValueDelimiter = ";";

    GraphLoadingConfig() {
    }

    /**
     * Returns true if invalid or duplicate input fails the load instead of being logged.
     */
    public boolean isStrictMode() {
        return strictMode;
    }

    /**
     * Returns true if the keys of the loaded entities are kept in a key mapping.
     */
    public boolean isCreateKeyMapping() {
        return createKeyMapping;
    }

    /**
     * Returns the delimiter between the values of a multi-valued cell (such as vertex labels).
     */
    public String getPropertyValueDelimiter() {
        return propertyValueDelimiter;
    }
}
