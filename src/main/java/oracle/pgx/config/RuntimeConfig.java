package oracle.pgx.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Runtime settings that loaders and storers reach through their task context. The no-arg
 * constructor gives the defaults; Jackson reads other settings from JSON with the keys
 * {@code "use_string_pool"}, {@code "string_pooling_strategy"},
 * {@code "max_distinct_strings_per_pool"}, {@code "use_memory_mapper_for_reading_pgb"},
 * {@code "use_memory_mapper_for_storing_pgb"} and {@code "character_set"}.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class RuntimeConfig {

    /**
     * How string properties loaded from PGB files share their values.
     */
    public enum StringPoolingStrategy {
        /** One on-heap pool of all distinct values. */
        ON_HEAP,
        /** An indexed pool of at most {@link RuntimeConfig#getMaxDistinctStringsPerPool()} values. */
        INDEXED;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    @JsonProperty("use_string_pool")
    private boolean useStringPool = true;

    @JsonProperty("string_pooling_strategy")
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_VALUES)
    private StringPoolingStrategy stringPoolingStrategy = StringPoolingStrategy.ON_HEAP;

    @JsonProperty("max_distinct_strings_per_pool")
    private int maxDistinctStringsPerPool = 65536;

    @JsonProperty("use_memory_mapper_for_reading_pgb")
    private boolean useMemoryMapperForReadingPgb = true;

    @JsonProperty("use_memory_mapper_for_storing_pgb")
    private boolean useMemoryMapperForStoringPgb = true;

    @JsonProperty("character_set")
    private String characterSet = "UTF-8";

    /**
     * Creates a runtime config with the defaults: string pooling on with the ON_HEAP strategy, at
     * most 65536 distinct strings per indexed pool, memory-mapped PGB reading and storing, UTF-8.
     */
    public RuntimeConfig() {
    }

    /**
     * Returns true if string properties share their values through a string pool.
     */
    public boolean useStringPool() {
        return useStringPool;
    }

    public StringPoolingStrategy getStringPoolingStrategy() {
        return stringPoolingStrategy;
    }

    public int getMaxDistinctStringsPerPool() {
        return maxDistinctStringsPerPool;
    }

    public boolean useMemoryMapperForReadingPgb() {
        return useMemoryMapperForReadingPgb;
    }

    public boolean useMemoryMapperForStoringPgb() {
        return useMemoryMapperForStoringPgb;
    }

    /**
     * Returns the name of the character set of text output.
     */
    public String getCharacterSet() {
        return characterSet;
    }
}
