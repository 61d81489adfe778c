package oracle.pgx.runtime.property.impl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Common part of the properties of this package: the type, the element count (still valid after
 * {@link #close()}) and the arrays the property owns, which are closed once.
 */
abstract class AbstractProperty<T> implements GmProperty<T> {

    /**
     * Allocates the arrays of properties built by a conversion, which has no factory at hand.
     */
    static final DataStructureFactory ARRAY_FACTORY = new DataStructureFactory();

    /** Bytes of a reference to an object. */
    static final long REFERENCE_BYTES = 8;

    /** Rough size of a String object apart from its characters. */
    private static final long STRING_OVERHEAD_BYTES = 40;

    private final PropertyType type;
    private final long size;
    private final MemoryResource[] ownedResources;
    private boolean closed;

    /**
     * @param ownedResources the arrays closed by {@link #close()}; null entries are skipped
     */
    AbstractProperty(PropertyType type, long size, MemoryResource... ownedResources) {
        this.type = type;
        this.size = size;
        this.ownedResources = ownedResources;
    }

    @Override
    public PropertyType getType() {
        return type;
    }

    @Override
    public long size() {
        return size;
    }

    /**
     * Returns 0 once the property is closed.
     */
    @Override
    public long getSizeInBytes() {
        return isClosed() ? 0 : estimateSizeInBytes();
    }

    /**
     * Estimates the memory of the open property.
     */
    abstract long estimateSizeInBytes();

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (MemoryResource resource : ownedResources) {
            if (resource != null) {
                resource.close();
            }
        }
    }

    synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Estimated bytes of a string, 0 for null.
     */
    static long estimateStringBytes(String string) {
        return string == null ? 0 : STRING_OVERHEAD_BYTES + string.length();
    }

    /**
     * Estimated bytes of the strings of a pool.
     */
    static long estimateStringBytes(Iterable<String> strings) {
        long bytes = 0;
        for (String string : strings) {
            bytes += estimateStringBytes(string);
        }
        return bytes;
    }

    /**
     * Returns the strings {@code values[begin[index], begin[index + 1])} of a CSR set, in their
     * order, as an unmodifiable set.
     */
    static Set<String> csrStringSet(LongArray begin, GenericArray<String> values, long index) {
        long from = begin.get(index);
        long to = begin.get(index + 1);
        Set<String> set = new LinkedHashSet<>();
        for (long i = from; i < to; i++) {
            set.add(values.get(i));
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * Element count of a CSR property with the given begin array.
     */
    static long csrSize(LongArray begin) {
        return Math.max(0, begin.length() - 1);
    }
}
