/*
 * Writes graph property columns into a binary layout through a PgbWriteAdapter. Static factory
 * methods pick a writer subclass from the property type, the vector dimension and the concrete
 * property class. A caller builds the writer, reads getSize() for its byte count, calls
 * writeProperty() to emit the bytes and then close() to release buffers. Fixed-width writers
 * report element count times item size. String and string-set writers do their work in the
 * constructor's prepare step: they add up their byte count and fill a column of dictionary ids,
 * using either their own dictionary or one registered in a DictionaryForWritingPool and written
 * only as its id.
 */
package oracle.pgx.loaders.files.binary;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.BiConsumerWithException;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmDateProperty;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLocalDateProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.GmTimeProperty;
import oracle.pgx.runtime.property.GmTimeWithTimezoneProperty;
import oracle.pgx.runtime.property.GmTimestampProperty;
import oracle.pgx.runtime.property.GmTimestampWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.CsrPooledStringSetProperty;
import oracle.pgx.runtime.property.impl.PooledStringProperty;
import oracle.pgx.runtime.property.impl.PrefixedPooledStringProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringSetProperty;
import oracle.pgx.runtime.property.impl.StringSetProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.FloatVectProperty;
import oracle.pgx.runtime.util.vectors.IntVectProperty;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

/**
 * Abstract class providing methods and convenience methods
 * to store the content of properties to binary files.
 */
/*package*/  abstract class BinPropertyWriter<T> implements AutoCloseable {

    /**
     * Marks an item size with no fixed width, which is passed by the string and string-set writers
     * because they override getSize. The string writers also set it as the lookup default on
     * shared dictionary maps, so a string missing from such a map yields -1 instead of the
     * fastutil default of 0.
     */
    protected static final long PROPERTY_NOT_PRESENT = -1;

    /**
     * Every string byte count and every string written is encoded with this one charset, so the
     * sizes counted in prepare agree with the bytes emitted later.
     */
    protected final Charset charset = PgxCharset.getCharset();

    private final DataStructureFactory dataStructureFactory;

    protected final PgbWriteAdapter dataAdapter;

    /**
     * Number of items in the column, taken from prop.size(); the single-value writers use 1.
     */
    protected final long numElements;

    /**
     * Bytes per item for fixed-width columns, for example Integer.BYTES * dimension for an int
     * vector; PROPERTY_NOT_PRESENT for writers that compute their own size.
     */
    protected final long itemSize;

    protected BinPropertyWriter(DataStructureFactory dataStructureFactory, PgbWriteAdapter dataAdapter, long numElements, long itemSize) {
        this.dataStructureFactory = dataStructureFactory;
        this.dataAdapter = dataAdapter;
        this.numElements = numElements;
        this.itemSize = itemSize;
    }

    protected DataStructureFactory getArrayFactory() {
        return dataStructureFactory;
    }

    /**
     * Nothing to release by default; the writers that allocate id arrays override this.
     */
    @Override
    public void close() {
    }

    /**
     * Edge labels get a compact single-value writer when the property holds one shared value
     * without a fallback. Any other case, including a single-value property that uses its
     * fallback, goes through the general scalar path with dimension 0.
     */
    static BinPropertyWriter<?> createBinEdgeLabelWriter(DataStructureFactory dataStructureFactory, PropertyType type, PgbWriteAdapter dataAdapter,
                                                         GmProperty<?> prop, DictionaryForWritingPool dictPool) throws StorerException {
        // The assert is checked only when the JVM runs with assertions enabled; otherwise a
        // non-STRING type is not caught here.
        if (prop instanceof SingleValueStringProperty) {
            assert type == PropertyType.STRING;
            SingleValueStringProperty singleValueStringProperty = (SingleValueStringProperty) prop;
            if (!singleValueStringProperty.isUsingFallback()) {
                return new BinSingleStringPropertyWriter(dataStructureFactory, dataAdapter, singleValueStringProperty);
            }
        }
        // Dimension 0 routes to createBinScalarPropertyWriter, so labels are never treated as
        // vectors.
        return createBinPropertyWriter(dataStructureFactory, type, 0, dataAdapter, prop, dictPool);

    }

    /**
     * Dispatches on dimension: a negative value is rejected with a StorerException, 0 means one
     * scalar per item, and a positive value means a fixed-length vector per item. For example,
     * dimension 4 with type FLOAT selects the float vector writer.
     */
    static BinPropertyWriter<?> createBinPropertyWriter(DataStructureFactory dataStructureFactory, PropertyType type, int dimension,
                                                        PgbWriteAdapter dataAdapter, GmProperty<?> prop, DictionaryForWritingPool dictPool)
            throws StorerException {
        if (dimension < 0) {
            throw new StorerException(ErrorMessages.getMessage("INVALID_VECTOR_DIMENSION"));
        } else if (dimension > 0) {
            return createBinVectorPropertyWriter(dataStructureFactory, type, dimension, dataAdapter, prop);
        } else {
            return createBinScalarPropertyWriter(dataStructureFactory, type, dataAdapter, prop, dictPool);
        }
    }

    /**
     * Maps each supported scalar type to a writer. Numeric and temporal types share
     * BinNumberTypePropertyWriter with a lambda that picks the adapter method and the accessor.
     * Any other type throws IllegalArgumentException. For numeric types the cast of the property
     * happens inside the lambda, so a mismatched property class fails only when writeProperty
     * runs, whereas BOOLEAN, STRING and RO_STRING_SET cast at construction.
     */
    private static BinPropertyWriter<?> createBinScalarPropertyWriter(DataStructureFactory dataStructureFactory, PropertyType type, PgbWriteAdapter dataAdapter, GmProperty<?> prop, DictionaryForWritingPool dictPool) {
        switch (type) {
            case INTEGER:
                // Item size Integer.BYTES makes getSize return 4 * size, for example 4000 bytes
                // for 1000 items.
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayInt(prop.size(), ((GmIntegerProperty) property)::get), Integer.BYTES);
            case LONG:
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayLong(prop.size(), ((GmLongProperty) property)::get), Long.BYTES);
            case FLOAT:
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayFloat(prop.size(), ((GmFloatProperty) property)::get), Float.BYTES);
            case DOUBLE:
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayDouble(prop.size(), ((GmDoubleProperty) property)::get), Double.BYTES);
            case BOOLEAN:
                // Booleans are stored as one byte each, see BinBooleanPropertyWriter.
                return new BinBooleanPropertyWriter(dataStructureFactory, dataAdapter, (GmBooleanProperty) prop);
            case STRING:
                return new BinStringPropertyWriter(dataStructureFactory, dataAdapter, (GmStringProperty) prop, dictPool);
            // Dates are written as a long value from getTime, 8 bytes per item.
            case DATE:
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayLong(prop.size(), ((GmDateProperty) property)::getTime), Long.BYTES);
            case RO_STRING_SET:
                return new BinStringSetPropertyWriter(dataStructureFactory, dataAdapter, (GmSetProperty<String>) prop, dictPool);
            case VERTEX:
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayInt(prop.size(), ((GmNodeProperty) property)::get), Integer.BYTES);
            case EDGE:
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayLong(prop.size(), ((GmEdgeProperty) property)::get), Long.BYTES);
            // Local dates and times are stored as one int per item from getTime, 4 bytes each.
            case LOCAL_DATE:
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayInt(prop.size(), ((GmLocalDateProperty) property)::getTime), Integer.BYTES);
            case TIME:
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayInt(prop.size(), ((GmTimeProperty) property)::getTime), Integer.BYTES);
            case TIMESTAMP:
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayLong(prop.size(), ((GmTimestampProperty) property)::getTime), Long.BYTES);
            // The whole backing array goes to the adapter in one call; the size counted is 8 bytes
            // per item.
            case TIME_WITH_TIMEZONE:
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayTimeWithTimeZone(((GmTimeWithTimezoneProperty) property).getArray()), Long.BYTES);
            // Counted as 12 bytes per item, a long plus an int, so 100 items report 1200 bytes.
            case TIMESTAMP_WITH_TIMEZONE:
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayTimestampWithTimeZone(((GmTimestampWithTimezoneProperty) property).getArray()), Long.BYTES + Integer.BYTES);
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PGB_PROPERTY_TYPE_STORE", type));
        }
    }

    /**
     * Vector columns store dimension values per item back to back. The backing array is fetched
     * once here and captured by the lambda. The write covers prop.size() * dimension elements, and
     * the item size is cast to long before it is multiplied by the dimension.
     */
    private static BinPropertyWriter<?> createBinVectorPropertyWriter(DataStructureFactory dataStructureFactory, PropertyType type, int dimension, PgbWriteAdapter dataAdapter, GmProperty<?> prop) {
        switch (type) {
            case INTEGER:
                IntVectProperty intVectProp = (IntVectProperty) prop;
                IntArray intArray = intVectProp.getBackingArray();
                // Example: 10 items of dimension 3 write 30 ints, and getSize returns 10 * 12 =
                // 120 bytes.
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayInt(prop.size() * dimension, intArray::get), (long) Integer.BYTES * dimension);
            case LONG:
                LongVectProperty longVectProp = (LongVectProperty) prop;
                LongArray longArray = longVectProp.getBackingArray();
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayLong(prop.size() * dimension, longArray::get), (long) Long.BYTES * dimension);
            case FLOAT:
                FloatVectProperty floatVectProp = (FloatVectProperty) prop;
                FloatArray floatArray = floatVectProp.getBackingArray();
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayFloat(prop.size() * dimension, floatArray::get), (long) Float.BYTES * dimension);
            case DOUBLE:
                DoubleVectProperty doubleVectProp = (DoubleVectProperty) prop;
                DoubleArray doubleArray = doubleVectProp.getBackingArray();
                return new BinNumberTypePropertyWriter<>(dataStructureFactory, dataAdapter, prop,
                        (adapter, property) -> adapter.writeArrayDouble(prop.size() * dimension, doubleArray::get), (long) Double.BYTES * dimension);
            // Only the four numeric element types are accepted as vectors; anything else throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PGB_PROPERTY_TYPE_STORE", type));
        }
    }

    /**
     * Default size for fixed-width columns. Variable-size writers override it because their
     * itemSize is PROPERTY_NOT_PRESENT, which would give a negative product here.
     */
    long getSize() {
        return numElements * itemSize;
    }

    /**
     * Emits the column through dataAdapter in the layout whose byte count getSize reports. Each
     * subclass defines its own order of fields.
     */
    abstract void writeProperty() throws IOException;

    /**
     * Produces a writer class for the given strings set property.
     * 
     * @param dataStructureFactory the data structure factory
     * @param type  the property type
     * @param dataAdapter  the binary data adapter
     * @param prop  the property
     * @return a writer for the given strings set property
     * @throws IllegalStateException if the property is not a single value string set property
     * @throws IllegalStateException if the property uses the fall back pool
     */
    static BinPropertyWriter<?> createBinSingleStringSetPropertyWriter(DataStructureFactory dataStructureFactory, PropertyType type, PgbWriteAdapter dataAdapter, GmProperty<?> prop) {
        // Unlike createBinEdgeLabelWriter, this has no fallback path: any other property class, or
        // a single-value set that uses its fallback, throws.
        if (prop instanceof SingleValueStringSetProperty) {
            assert type == PropertyType.RO_STRING_SET;
            SingleValueStringSetProperty singleValueStringSetProperty = (SingleValueStringSetProperty) prop;
            if (singleValueStringSetProperty.isUsingFallback()) {
                throw new IllegalStateException("expected a single value string set property that does not use the fallback");
            }
            return new BinSingleStringSetPropertyWriter(dataStructureFactory, dataAdapter, singleValueStringSetProperty);
        }
        throw new IllegalStateException("expected single value string set property");

    }

    /**
     * convenience class for string set property writing (for binary formats)
     */
    private final static class BinStringSetPropertyWriter extends BinPropertyWriter<Set<String>> {

        /**
         * First byte of the column: NON_POOLED (1) when each set stores its own strings, POOLED
         * (2) when sets store dictionary ids.
         */
        private static final byte NON_POOLED = 1;
        private static final byte POOLED = 2;

        /**
         * Second byte of a pooled column: 1 when the dictionary is referenced by a shared id, 0
         * when the dictionary is written inline.
         */
        private static final byte USE_SHARED_DICT = 1;
        private static final byte USE_NON_SHARED_DICT = 0;

        /**
         * String-to-id dictionary. In the non-shared case it is built here; in the shared case it
         * is taken from the pool entry.
         */
        private Object2LongMap<String> mapping;
        /**
         * Offsets into strings that delimit each item's set, copied to the output unchanged.
         */
        private LongArray begin;
        /**
         * Per-string dictionary ids, allocated only in the pooled case and filled in parallel
         * during prepare.
         */
        private LongArray stringIds;

        private GenericArray<String> strings;
        /**
         * Exact byte count of the layout, built up step by step in prepare.
         */
        private long size = 0;
        /**
         * -1 means no shared dictionary; otherwise the id that DictionaryForWritingPool.store
         * returned.
         */
        private int sharedDictId;
        private boolean isPooled;
        private final DictionaryForWritingPool dictPool;

        private BinStringSetPropertyWriter(DataStructureFactory dataStructureFactory,
                                           PgbWriteAdapter dataAdapter,
                                           GmSetProperty<String> prop,
                                           DictionaryForWritingPool dictPool) {
            // itemSize is PROPERTY_NOT_PRESENT because the overridden getSize returns the
            // precomputed size.
            super(dataStructureFactory, dataAdapter, prop.size(), PROPERTY_NOT_PRESENT);
            mapping = null;
            begin = null;
            stringIds = null;
            strings = null;
            sharedDictId = -1;
            isPooled = false;
            this.dictPool = dictPool;
            // prepare runs in the constructor, so getSize is valid as soon as the writer exists.
            // For a pooled property, the id array is allocated and filled at this point.
            prepare(prop);
        }

        /**
         * Numbers the pool's strings 0, 1, 2, and so on in iterator order and returns the inline
         * dictionary's byte count: 8 for the count, the encoded bytes of each string, and 12 per
         * entry (a long plus an int). For example, two strings "ab" and "c", at one byte per
         * character, give 8 + 3 + 24 = 35. The mapping must be empty on entry so that ids start at
         * 0.
         */
        private long putStringToMapping(StringPool pool, Object2LongMap<String> mapping) {
            assert mapping.size() == 0;
            // long for number of strings
            long size = Long.BYTES;
            long index = 0;
            for (Iterator<String> iterator = pool.iterator(); iterator.hasNext(); ) {
                String string = iterator.next();
                mapping.put(string, index++);
                // mapping might be include non-literal values -> all string lengths are added
                size += string.getBytes(charset).length;
            }
            // Per-entry overhead of 12 bytes, computed in long so that large pools do not overflow
            // int.
            size += (mapping.size() * (long) (Long.BYTES + Integer.BYTES));

            return size;
        }

        /**
         * Sets up either the pooled or the non-pooled layout and adds up its size in the same
         * order as writeProperty emits it. Property classes other than the two supported ones
         * throw UnsupportedOperationException.
         */
        private void prepare(GmSetProperty<String> property) {
            if (property instanceof CsrPooledStringSetProperty) {
                CsrPooledStringSetProperty csrPooledStringSetProperty = (CsrPooledStringSetProperty) property;
                begin = csrPooledStringSetProperty.getBegin();
                strings = csrPooledStringSetProperty.getValue();
                // One id slot per string occurrence across all sets, parallel to strings.
                stringIds = getArrayFactory().allocateLongArray(strings.length());
                StringPool pool = csrPooledStringSetProperty.getPool();
                isPooled = true;
                // POOLED add byte
                size += 1;
                // 1 byte for use shared dictionary
                size += 1;
                // A shared pool is registered once with the dictionary pool and reused by id,
                // adding only a 4-byte id. Otherwise the dictionary is counted inline. The
                // non-shared branch counts one byte beyond the flag byte, plus the size from
                // putStringToMapping.
                if (csrPooledStringSetProperty.hasSharedPool()) {
                    sharedDictId = dictPool.store(pool, null);
                    mapping = dictPool.get(sharedDictId).getPrefixMapping();
                    // int for shared dictionary id
                    size += Integer.BYTES;
                } else {
                    size += 1;
                    mapping = new Object2LongOpenHashMap<>(pool.size());
                    size += putStringToMapping(pool, mapping);
                }
                // begin size
                size += Long.BYTES * begin.length();
                // strings size
                size += Long.BYTES;
                // strings id size
                size += Long.BYTES * strings.length();

                // Each segment writes a disjoint range of stringIds and only reads mapping, which
                // is fully built before this loop starts, so the segments need no locking.
                Parallel.foreach(new ThreadPool.ForEachLong(strings.length()) {
                    @LoopName("CsrPooled")
                    @Override
                    public void doSegment(long from, long to) throws InterruptedException {
                        for (long i = from; i < to; ++i) {
                            String string = strings.get(i);
                            stringIds.set(i, mapping.getLong(string));
                        }
                    }
                });

            } else if (property instanceof StringSetProperty) {
                // Non-pooled layout: flag byte, begin offsets, an 8-byte string count, then each
                // string as a 4-byte length followed by its bytes.
                StringSetProperty stringSetProperty = (StringSetProperty) property;
                begin = stringSetProperty.getBegin();
                strings = stringSetProperty.getValue();
                isPooled = false;
                // NON_POOLED
                size += 1;
                // begin size
                size += Long.BYTES * begin.length();
                // strings size
                size += Long.BYTES;
                // strings size
                for (long i = 0; i < strings.length(); ++i) {
                    // Encodes each string once just to count its bytes; writeProperty encodes it
                    // again with the same charset.
                    size += strings.get(i).getBytes(charset).length;
                }
                // strings lengths
                size += Integer.BYTES * strings.length();
            } else {
                throw new UnsupportedOperationException("Currently, only " +
                        CsrPooledStringSetProperty.class.getSimpleName() +
                        " and " +
                        StringSetProperty.class.getSimpleName() +
                        " are supported");
            }
        }

        /**
         * Returns the total from prepare, not numElements * itemSize.
         */
        @Override
        long getSize() {
            return size;
        }

        @Override
        void writeProperty() throws IOException {
            // Output order matches the size sum in prepare: flag bytes, then the dictionary or its
            // id, then begin, then the id count and the ids.
            if (isPooled) {
                dataAdapter.writeByte(POOLED);
                // A sharedDictId of -1 means prepare built the dictionary itself, so it is written
                // inline. The second map is null because set strings have no suffix dictionary.
                if (sharedDictId == -1) {
                    dataAdapter.writeByte(USE_NON_SHARED_DICT);
                    BinMappingWriter binMappingWriter = new BinMappingWriter(dataAdapter, mapping, null);
                    binMappingWriter.writeMapping();
                } else {
                    dataAdapter.writeByte(USE_SHARED_DICT);
                    dataAdapter.writeInt(sharedDictId);
                }
                dataAdapter.copyFromArray(begin);
                dataAdapter.writeLong(stringIds.length());
                dataAdapter.copyFromArray(stringIds);
                // The id array is released straight after it is copied out.
                stringIds.close();
            } else {
                dataAdapter.writeByte(NON_POOLED);
                dataAdapter.copyFromArray(begin);
                dataAdapter.writeLong(strings.length());
                // Each string is written as its byte length followed by its bytes, so a reader can
                // walk the variable-length entries in order.
                for (long i = 0; i < strings.length(); ++i) {
                    byte[] content = strings.get(i).getBytes(charset);
                    dataAdapter.writeInt(content.length);
                    dataAdapter.copyFromArray(content);
                }
            }
        }

        /**
         * Releases the id array of a pooled writer, also when writeProperty never ran.
         */
        @Override
        public void close() {
            if (stringIds != null) {
                stringIds.close();
            }
        }
    }

    /**
     * convenience class for single value string set property writing (for binary formats)
     */
    private final static class BinSingleStringSetPropertyWriter extends BinPropertyWriter<Set<String>> {

        /**
         * The set's strings copied into a list, so that prepare and writeProperty see the same
         * order.
         */
        private List<String> strings;
        private long size = 0;

        private BinSingleStringSetPropertyWriter(DataStructureFactory dataStructureFactory,
                                                 PgbWriteAdapter dataAdapter,
                                                 SingleValueStringSetProperty prop) {
            // One item, since the whole column shares one set value.
            super(dataStructureFactory, dataAdapter, 1, PROPERTY_NOT_PRESENT);
            strings = null;
            prepare(prop);
        }

        /**
         * Size: 8 bytes for the count, plus the bytes of the strings, plus 4 bytes per string.
         */
        private void prepare(GmSetProperty<String> property) {
            if (property instanceof SingleValueStringSetProperty) {
                SingleValueStringSetProperty stringSetProperty = (SingleValueStringSetProperty) property;
                if (stringSetProperty.isUsingFallback()) {
                    throw new IllegalStateException("expected a single value string set property that does not use the fallback");
                }
                // Copying into a list fixes the iteration order; the byte count below and the
                // later write walk the same sequence.
                strings = new ArrayList<>(stringSetProperty.getValue());

                // strings size
                size += Long.BYTES;
                // strings size
                size += strings.stream().mapToInt(string -> string.getBytes(charset).length).sum();
                // strings lengths
                size += Integer.BYTES * strings.size();
            } else {
                throw new IllegalStateException("expected a single value string set property");
            }
        }

        @Override
        long getSize() {
            return size;
        }

        @Override
        void writeProperty() throws IOException {
            // Layout: an 8-byte count, then each string as a 4-byte length and its bytes, with no
            // flag bytes ahead of them. An empty set writes only the count of 0.
            dataAdapter.writeLong(strings.size());
            for (int i = 0; i < strings.size(); i++) {
                byte[] content = strings.get(i).getBytes(charset);
                dataAdapter.writeInt(content.length);
                dataAdapter.copyFromArray(content);
            }
        }
    }

    /**
     * convenience class for node/edge property string writing (for binary formats)
     */
    private final static class BinStringPropertyWriter extends BinPropertyWriter<String> {

        /**
         * Selects the upper half of a long; an id has to clear these bits to fit in the 32 bits
         * that genId gives each part.
         */
        private static final long HIGHER_32_BIT_MASK = 0xFFFFFFFF00000000L;

        /**
         * Flag byte written first by writeProperty: 1 for a shared dictionary referenced by id, 0
         * for inline dictionaries.
         */
        private static final byte USE_SHARED_DICT = 1;
        private static final byte USE_NON_SHARED_DICT = 0;

        /**
         * For prefixed pools this maps prefixes; for all other string properties it is the only
         * dictionary.
         */
        private Object2LongMap<String> prefixMapping;
        /**
         * Filled only for prefixed pools and null otherwise; the null is passed on as is to
         * BinMappingWriter.
         */
        private Object2LongMap<String> suffixMapping;
        /**
         * One 8-byte id per item. It is allocated without initialization, which is sound only
         * because prepare sets every index from 0 to size - 1 before the array is written.
         */
        private final LongArray stringIds;
        private long size = 0;
        private int sharedDictId;
        private final DictionaryForWritingPool dictPool;

        private BinStringPropertyWriter(DataStructureFactory dataStructureFactory,
                                        PgbWriteAdapter dataAdapter,
                                        GmStringProperty prop,
                                        DictionaryForWritingPool dictPool) {
            super(dataStructureFactory, dataAdapter, prop.size(), PROPERTY_NOT_PRESENT);
            prefixMapping = null;
            suffixMapping = null;
            // Allocated before prepare, because the parallel loops in prepare write into it.
            stringIds = dataStructureFactory.allocateLongArray(prop.size(), Initialize.NO_INIT);
            sharedDictId = -1;
            this.dictPool = dictPool;
            prepare(prop);
        }

        /**
         * Same numbering and size rule as in the string-set writer: ids follow pool iteration
         * order starting at 0, and the size is 8 + the encoded bytes + 12 per entry.
         */
        private long putStringToMapping(StringPool pool, Object2LongMap<String> mapping) {
            assert mapping.size() == 0;
            // long for number of strings
            long size = Long.BYTES;
            long index = 0;
            for (Iterator<String> iterator = pool.iterator(); iterator.hasNext(); ) {
                String string = iterator.next();
                mapping.put(string, index++);
                // mapping might be include non-literal values -> all string lengths are added
                size += string.getBytes(charset).length;
            }
            size += (mapping.size() * (long) (Long.BYTES + Integer.BYTES));

            return size;
        }

        /**
         * Packs a prefix id into the high 32 bits and a suffix id into the low 32 bits. For
         * example, prefix 3 and suffix 5 give (3 << 32) | 5 = 12884901893. A -1 from a missing key
         * has its high bits set, so with assertions enabled such a lookup fails here.
         */
        private long genId(long prefixId, long suffixId) {
            assert (prefixId & HIGHER_32_BIT_MASK) == 0;
            assert (suffixId & HIGHER_32_BIT_MASK) == 0;
            return (prefixId << 32) | suffixId;
        }

        /**
         * Handles three cases: prefixed pools store packed prefix and suffix ids, plain pools
         * store one dictionary id, and any other string property gets a dictionary built from its
         * own values. Each case adds its header and dictionary bytes, plus 8 bytes per item for
         * the ids.
         */
        private void prepare(GmStringProperty property) {
            if (property instanceof PrefixedPooledStringProperty) {
                PrefixedPooledStringProperty prefixedPooledStringProperty = (PrefixedPooledStringProperty) property;
                StringPool prefixPool = prefixedPooledStringProperty.getPrefixPool();
                StringPool suffixPool = prefixedPooledStringProperty.getSuffixPool();
                // 1 byte for use shared dictionary
                size += 1;
                // With a shared pool, both pools are stored under one dictionary id, and the
                // writer uses that entry's maps, so the ids match what the pool will write.
                if (prefixedPooledStringProperty.hasSharedPool()) {
                    sharedDictId = dictPool.store(prefixPool, suffixPool);
                    prefixMapping = dictPool.get(sharedDictId).getPrefixMapping();
                    // Setting -1 as the default makes a missing prefix or suffix visible as an
                    // invalid id instead of silently becoming 0.
                    prefixMapping.defaultReturnValue(PROPERTY_NOT_PRESENT);
                    suffixMapping = dictPool.get(sharedDictId).getSuffixMapping();
                    suffixMapping.defaultReturnValue(PROPERTY_NOT_PRESENT);
                    // int for shared dictionary id
                    size += Integer.BYTES;
                } else {
                    // Inline case: one byte beyond the flag, then the prefix and suffix
                    // dictionaries. Each dictionary adds its own 8-byte count through
                    // putStringToMapping.
                    size += 1;
                    prefixMapping = new Object2LongOpenHashMap<>();
                    suffixMapping = new Object2LongOpenHashMap<>();
                    // Long.BYTES for count of prefixes/suffixes
                    size += putStringToMapping(prefixPool, prefixMapping);
                    size += putStringToMapping(suffixPool, suffixMapping);
                }

                // strings ids size
                size += Long.BYTES * property.size();

                // Fills stringIds in parallel; each item's prefix and suffix are looked up in the
                // finished maps and packed by genId.
                Parallel.foreach(new ThreadPool.ForEachLong(property.size()) {
                    @LoopName("PrefixPooled")
                    @Override
                    public void doSegment(long from, long to) throws InterruptedException {
                        for (long i = from; i < to; ++i) {
                            String prefix = prefixedPooledStringProperty.getPrefix(i);
                            String suffix = prefixedPooledStringProperty.getSuffix(i);
                            long id = genId(prefixMapping.getLong(prefix), suffixMapping.getLong(suffix));
                            stringIds.set(i, id);
                        }
                    }
                });
            } else {
                // A plain pool uses the same shared or inline choice as above, but with a single
                // dictionary. Ids stay unpacked, since there is no suffix.
                if (property instanceof PooledStringProperty) {
                    PooledStringProperty pooledStringProperty = (PooledStringProperty) property;
                    StringPool pool = pooledStringProperty.getPool();
                    // 1 byte for use shared dictionary
                    size += 1;
                    if (pooledStringProperty.hasSharedPool()) {
                        sharedDictId = dictPool.store(pool, null);
                        prefixMapping = dictPool.get(sharedDictId).getPrefixMapping();
                        prefixMapping.defaultReturnValue(PROPERTY_NOT_PRESENT);
                        // int for shared dictionary id
                        size += Integer.BYTES;
                    } else {
                        size += 1;
                        prefixMapping = new Object2LongOpenHashMap<>(pool.size());
                        // Long.BYTES for count of prefixes
                        size += putStringToMapping(pool, prefixMapping);
                    }
                } else {
                    // for literal values
                    // 1 byte for use shared dictionary
                    size += 1;
                    // 1 byte for use shared dictionary
                    size += 1;
                    // long for number of strings
                    size += Long.BYTES;
                    // Builds the dictionary from the values in index order. The first occurrence
                    // of a string gets the next id, and repeats are counted once. For example,
                    // values x, y, x give x=0, y=1 and ids 0, 1, 0, and at one byte per character
                    // the size is 2 + 8 + 2 + 24 + 24 = 60.
                    long index = 0;
                    prefixMapping = new Object2LongOpenHashMap<>();
                    // This loop runs sequentially because it inserts into a fastutil open hash
                    // map, which is not safe for concurrent writes. The parallel loop below only
                    // reads.
                    for (int i = 0; i < property.size(); i++) {
                        String string = property.get(i);
                        if (!prefixMapping.containsKey(string)) {
                            prefixMapping.put(string, index++);
                            // prefixMapping might be include non-literal values -> all string lengths are added
                            size += string.getBytes(charset).length;
                        }
                    }
                    size += (prefixMapping.size() * (long) (Long.BYTES + Integer.BYTES));
                }
                // strings ids size
                size += Long.BYTES * property.size();

                // Every index gets the id of its own string. In the literal case every value was
                // inserted above, so every lookup finds a key.
                Parallel.foreach(new ThreadPool.ForEachLong(property.size()) {
                    @LoopName("NotPrefixPooled")
                    @Override
                    public void doSegment(long from, long to) throws InterruptedException {
                        for (long i = from; i < to; ++i) {
                            String string = property.get(i);
                            stringIds.set(i, prefixMapping.getLong(string));
                        }
                    }
                });
            }
        }

        @Override
        long getSize() {
            return size;
        }

        @Override
        void writeProperty() throws IOException {
            // Output: the flag byte, then either the inline dictionaries or the shared dictionary
            // id, followed by all item ids.
            if (sharedDictId == -1) {
                dataAdapter.writeByte(USE_NON_SHARED_DICT);
                BinMappingWriter binMappingWriter = new BinMappingWriter(dataAdapter, prefixMapping, suffixMapping);
                binMappingWriter.writeMapping();
            } else {
                dataAdapter.writeByte(USE_SHARED_DICT);
                dataAdapter.writeInt(sharedDictId);
            }
            // The id column is the last field and is released after the copy.
            dataAdapter.copyFromArray(stringIds);
            stringIds.close();
        }

        /**
         * Releases the id array, which the constructor always allocates.
         */
        @Override
        public void close() {
            stringIds.close();
        }
    }

    /**
     * Convenience class for single value node/edge property string writing (for binary formats).
     */
    private final static class BinSingleStringPropertyWriter extends BinPropertyWriter<String> {

        private static final byte USE_SHARED_DICT = 1;
        private static final byte USE_NON_SHARED_DICT = 0;

        /**
         * Holds exactly one entry, the single value with id 0.
         */
        private Object2LongMap<String> prefixMapping;
        private Object2LongMap<String> suffixMapping;
        /**
         * Id of the single value, written as the only item id.
         */
        private long stringId;
        private long size = 0;
        /**
         * No branch in this class changes it from -1, so writeProperty always writes the
         * dictionary inline.
         */
        private int sharedDictId;

        private BinSingleStringPropertyWriter(DataStructureFactory dataStructureFactory, PgbWriteAdapter dataAdapter, GmStringProperty prop) {
            super(dataStructureFactory, dataAdapter, 1, PROPERTY_NOT_PRESENT);
            prefixMapping = null;
            suffixMapping = null;
            sharedDictId = -1;
            prepare(prop);
        }

        /**
         * Size: 1 + 1 flag bytes, 8 bytes for the string count, the encoded string, 12 bytes for its
         * dictionary entry and 8 bytes for its id.
         */
        private void prepare(GmStringProperty property) {
            if (!(property instanceof SingleValueStringProperty)) {
                throw new IllegalStateException("expected a single value string property");
            }
            SingleValueStringProperty singleValueStringProperty = (SingleValueStringProperty) property;
            if (singleValueStringProperty.isUsingFallback()) {
                throw new IllegalStateException("expected a single value string property that doesn't use a fallback");
            }

            size += 1; // 1 byte for pooled/non-pooled
            // 1 byte for use shared dictionary
            size += 1;
            // long for number of strings
            size += Long.BYTES;
            long index = 0;
            // The map is new, so the string always enters and gets id 0. The size then adds its
            // encoded length and one 12-byte entry.
            prefixMapping = new Object2LongOpenHashMap<>();
            String string = singleValueStringProperty.getValue();
            if (!prefixMapping.containsKey(string)) {
                prefixMapping.put(string, index++);
                // prefixMapping might be include non-literal values -> all string lengths are added
                size += string.getBytes(charset).length;
            }
            // number of strings * per-string overhead
            size += (prefixMapping.size() * (long) (Long.BYTES + Integer.BYTES));
            // strings ids size
            size += Long.BYTES;
            // Read after the insert, so it is 0.
            stringId = prefixMapping.getLong(string);
        }

        @Override
        long getSize() {
            return size;
        }

        @Override
        void writeProperty() throws IOException {
            // Output: the flag byte, the one-entry dictionary (the suffix map stays null), then
            // the 8-byte id.
            if (sharedDictId == -1) {
                dataAdapter.writeByte(USE_NON_SHARED_DICT);
                BinMappingWriter binMappingWriter = new BinMappingWriter(dataAdapter, prefixMapping, suffixMapping);
                binMappingWriter.writeMapping();
            } else {
                dataAdapter.writeByte(USE_SHARED_DICT);
                dataAdapter.writeInt(sharedDictId);
            }
            dataAdapter.writeLong(stringId);
        }
    }

    /**
     * convenience class for boolean column writing (for binary formats)
     */
    private final static class BinBooleanPropertyWriter extends BinPropertyWriter<Boolean> {

        /**
         * Kept so that writeProperty can read values by index at write time.
         */
        private final GmBooleanProperty property;

        private BinBooleanPropertyWriter(DataStructureFactory dataStructureFactory, PgbWriteAdapter dataAdapter, GmBooleanProperty prop) {
            super(dataStructureFactory, dataAdapter, prop.size(), Byte.BYTES);
            property = prop;
        }

        @Override
        void writeProperty() throws IOException {
            // One byte per item, 1 for true and 0 for false, so getSize equals numElements; 5
            // items give 5 bytes.
            dataAdapter.writeArrayByte(numElements, index -> property.get(index) ? (byte) 1 : (byte) 0);
        }
    }

    /**
     * convenience class for native type column writing (for binary formats)
     */
    private final static class BinNumberTypePropertyWriter<P extends GmProperty<T>, T> extends BinPropertyWriter<T> {

        /**
         * The column passed to the writer lambda when writeProperty runs.
         */
        private final P property;
        /**
         * Chosen by the factory; it picks the adapter method, for example writeArrayLong, and the
         * accessor that reads each item.
         */
        private final BiConsumerWithException<PgbWriteAdapter, P, IOException> writer;

        private BinNumberTypePropertyWriter(DataStructureFactory dataStructureFactory, PgbWriteAdapter dataAdapter, P prop, BiConsumerWithException<PgbWriteAdapter, P, IOException> writer, long size) {
            super(dataStructureFactory, dataAdapter, prop.size(), size);
            property = prop;
            this.writer = writer;
        }

        @Override
        void writeProperty() throws IOException {
            // All layout decisions sit in the lambda; the size it writes must equal numElements *
            // itemSize as passed in the constructor.
            writer.acceptWithException(dataAdapter, property);
        }
    }
}
