package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.GenericArray;

/**
 * A property of strings, each split into a prefix and a suffix from two pools. The array has two
 * slots per element: the prefix at {@code 2i}, the suffix at {@code 2i + 1}.
 */
public class PrefixedPooledStringProperty extends AbstractProperty<String> implements GmStringProperty {

    private final GenericArray<String> values;
    private final StringPool prefixPool;
    private final StringPool suffixPool;
    private final boolean sharedPool;

    public PrefixedPooledStringProperty(GenericArray<String> values, StringPool prefixPool, StringPool suffixPool) {
        this(values, prefixPool, suffixPool, false);
    }

    public PrefixedPooledStringProperty(GenericArray<String> values, StringPool prefixPool, StringPool suffixPool,
            boolean sharedPool) {
        super(PropertyType.STRING, values.length() / 2, values);
        this.values = values;
        this.prefixPool = prefixPool;
        this.suffixPool = suffixPool;
        this.sharedPool = sharedPool;
    }

    public StringPool getPrefixPool() {
        return prefixPool;
    }

    public StringPool getSuffixPool() {
        return suffixPool;
    }

    public boolean hasSharedPool() {
        return sharedPool;
    }

    public String getPrefix(long index) {
        return values.get(2 * index);
    }

    public String getSuffix(long index) {
        return values.get(2 * index + 1);
    }

    /**
     * Returns prefix + suffix; null when both are null, a missing part counts as empty otherwise.
     */
    @Override
    public String get(long index) {
        String prefix = getPrefix(index);
        String suffix = getSuffix(index);
        if (prefix == null && suffix == null) {
            return null;
        }
        return (prefix == null ? "" : prefix) + (suffix == null ? "" : suffix);
    }

    @Override
    public String GET(long index) {
        return get(index);
    }

    /**
     * The references, plus the pools' strings unless the pools are shared.
     */
    @Override
    long estimateSizeInBytes() {
        long bytes = values.length() * REFERENCE_BYTES;
        if (!sharedPool) {
            bytes += estimateStringBytes(prefixPool) + estimateStringBytes(suffixPool);
        }
        return bytes;
    }
}
