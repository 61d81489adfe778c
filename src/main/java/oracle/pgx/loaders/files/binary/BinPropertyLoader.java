/*
 * Reads one graph property from a PGB binary stream into off-heap arrays allocated by a
 * DataStructureFactory and wraps them in the matching GmProperty. createBinPropertyLoader picks a
 * subclass from the property type and dimension. For strings and string sets it first reads
 * encoding flag bytes from the shared PgbReadAdapter, so the loader must be created at the
 * property's position in the stream and its loadProperty called before anything else reads from
 * the adapter. Fixed-width types are copied straight into one array. String types first load an
 * id-to-string mapping through BinMappingLoader, then one long id per element, and resolve or
 * re-encode those ids in parallel loops; properties tied to a shared dictionary keep raw long ids
 * and record the dictionary id in property2SharedIdMap.
 */
package oracle.pgx.loaders.files.binary;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.StopWatch;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.CsrPooledStringSetProperty;
import oracle.pgx.runtime.property.impl.DateProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.FloatProperty;
import oracle.pgx.runtime.property.impl.IndexedPooledStringProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LocalDateProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.LongSetProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.property.impl.PooledStringProperty;
import oracle.pgx.runtime.property.impl.PrefixedPooledStringProperty;
import oracle.pgx.runtime.property.impl.StringProperty;
import oracle.pgx.runtime.property.impl.StringSetProperty;
import oracle.pgx.runtime.property.impl.TimeProperty;
import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.TimestampProperty;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.string.InMemIndexedStringPool;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.DynamicallySizedIntArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.FloatVectProperty;
import oracle.pgx.runtime.util.vectors.IntVectProperty;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class to read array based properties directly into allocated arrays off-heap
 *
 */
abstract class BinPropertyLoader<T> {

    private static final Logger LOG = LoggerFactory.getLogger(BinPropertyLoader.class);

    /**
     * Flag value compared against the byte that tells whether string or string-set ids refer to a
     * shared dictionary. It equals NON_POOLED numerically, but the two are read from different
     * bytes of the stream, so the values do not clash.
     */
    private static final byte USE_SHARED_DICT = 1;
    /** string set encoded as plain strings */
    private static final byte NON_POOLED = 1;
    /** string set encoded through a dictionary */
    private static final byte POOLED = 2;

    /**
     * Charset used to decode the raw string bytes of non-pooled string sets; it is fetched once
     * for each loader instance, when the instance is constructed.
     */
    protected final Charset charset = PgxCharset.getCharset();

    /**
     * Source of every array this loader allocates; subclasses reach it through getArrayFactory.
     */
    private final DataStructureFactory dataStructureFactory;
    protected final PgbReadAdapter dataAdapter;
    /**
     * Element count of the property; subclasses size their per-element array from it, while counts
     * of set members or strings come from the stream instead.
     */
    protected final long numValues;

    /**
     * @param dataStructureFactory
     *     the factory used to allocate the data structures for this property
     * @param dataAdapter
     *     the {@link PgbReadAdapter} which is used to read the data
     * @param size
     *     size of the data to be read
     */
    protected BinPropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size) {
        this.dataStructureFactory = dataStructureFactory;
        this.dataAdapter = dataAdapter;
        this.numValues = size;
    }

    /**
     * Guards counts and lengths read from the stream before they size an allocation or a buffer. A
     * readLong of -1 for the string count, for example, fails with IOException "invalid string
     * count in PGB data: -1" instead of reaching the array factory.
     */
    private static long requireNonNegative(long value, String what) throws IOException {
        if (value < 0) {
            throw new IOException("invalid " + what + " in PGB data: " + value);
        }
        return value;
    }

    /**
     * @return the DataStructureFactory used for allocating memory for this property
     */
    protected DataStructureFactory getArrayFactory() {
        return dataStructureFactory;
    }

    /**
     * Creates a concrete instance of BinPropertyLoader depending on the property type and dimension.
     * Some encoding flags may be read from the adapter, but the underlying data is not copied yet.
     *
     * @param dataStructureFactory
     *     a factory for allocating data structures off-heap
     * @param propertyType
     *     the type of values held in the property
     * @param dimension
     *     the number of dimensions in the property
     * @param dataAdapter
     *     the {@link PgbReadAdapter} which is used to read the data
     * @param size
     *     GM element count for the currently processed property
     * @param property2SharedIdMap
     *     receives the shared dictionary id of properties that reference a shared dictionary
     * @return the loader for the property
     * @throws IOException
     *     if reading from the adapter fails
     * @throws LoaderException
     *     if the dimension is negative
     */
    static BinPropertyLoader<?> createBinPropertyLoader(DataStructureFactory dataStructureFactory,
            RuntimeConfig runtimeConfig, PropertyType propertyType, int dimension, PgbReadAdapter dataAdapter, long size,
            Map<GmProperty<?>, Integer> property2SharedIdMap) throws IOException, LoaderException {

        // The dimension selects the family: a negative value is rejected, a positive one builds a
        // vector loader (FLOAT with dimension 3 yields BinFloatVectorPropertyLoader), and zero
        // falls through to the scalar loaders below.
        if (dimension < 0) {
            throw new LoaderException(ErrorMessages.getMessage("INVALID_VECTOR_DIMENSION"));
        } else if (dimension > 0) {
            // vector property
            return createBinVectorPropertyLoader(dataStructureFactory, propertyType, dataAdapter, size, dimension);
        }

        // Scalar path; for string and string-set types this call reads encoding bytes from the
        // adapter, so creating the loader already advances the stream.
        return createBinScalarPropertyLoader(dataStructureFactory, runtimeConfig, propertyType, dataAdapter, size, property2SharedIdMap);
    }

    private static BinPropertyLoader<?> createBinScalarPropertyLoader(DataStructureFactory dataStructureFactory,
            RuntimeConfig runtimeConfig, PropertyType propertyType, PgbReadAdapter dataAdapter, long size,
            Map<GmProperty<?>, Integer> property2SharedIdMap) throws IOException {

        // Types with the same storage width share a loader: INTEGER, VERTEX, LOCAL_DATE and TIME
        // use int arrays, while LONG, EDGE, DATE and TIMESTAMP use long arrays. The method
        // reference supplies the concrete property class that wraps the array.
        switch (propertyType) {
            case INTEGER:
                return new BinIntTypePropertyLoader<>(dataStructureFactory, dataAdapter, size, IntegerProperty::new);
            case LONG:
                return new BinLongTypePropertyLoader<>(dataStructureFactory, dataAdapter, size, LongProperty::new);
            case FLOAT:
                return new BinFloatPropertyLoader(dataStructureFactory, dataAdapter, size);
            case DOUBLE:
                return new BinDoublePropertyLoader(dataStructureFactory, dataAdapter, size);
            case BOOLEAN:
                return new BinBooleanPropertyLoader(dataStructureFactory, dataAdapter, size);
            case STRING:
                return createStringPropertyLoader(dataStructureFactory, runtimeConfig, dataAdapter, size, property2SharedIdMap);
            case EDGE:
                return new BinLongTypePropertyLoader<>(dataStructureFactory, dataAdapter, size, EdgeProperty::new);
            case VERTEX:
                return new BinIntTypePropertyLoader<>(dataStructureFactory, dataAdapter, size, NodeProperty::new);
            case DATE:
                return new BinLongTypePropertyLoader<>(dataStructureFactory, dataAdapter, size, DateProperty::new);
            case LOCAL_DATE:
                return new BinIntTypePropertyLoader<>(dataStructureFactory, dataAdapter, size, LocalDateProperty::new);
            case TIME:
                return new BinIntTypePropertyLoader<>(dataStructureFactory, dataAdapter, size, TimeProperty::new);
            case TIMESTAMP:
                return new BinLongTypePropertyLoader<>(dataStructureFactory, dataAdapter, size, TimestampProperty::new);
            case TIME_WITH_TIMEZONE:
                // 8L and 12L are the per-element byte widths handed to
                // BinMultiByteTypePropertyLoader, which allocates a MultiByteArray with that many
                // bytes per value.
                return new BinMultiByteTypePropertyLoader<>(dataStructureFactory, dataAdapter, size, TimeWithTimezoneProperty::new,
                        PropertyType.TIME_WITH_TIMEZONE, 8L);
            case TIMESTAMP_WITH_TIMEZONE:
                return new BinMultiByteTypePropertyLoader<>(dataStructureFactory, dataAdapter, size, TimestampWithTimezoneProperty::new,
                        PropertyType.TIMESTAMP_WITH_TIMEZONE, 12L);
            case RO_STRING_SET:
                // First encoding byte for string sets: NON_POOLED means a length and its bytes
                // follow for each string, and POOLED means a second byte decides between a shared
                // dictionary of long ids and a per-property mapping.
                byte usePool = dataAdapter.readByte();
                if (usePool == NON_POOLED) {
                    return new BinStringSetPropertyLoaderFromNonPooled(dataStructureFactory, runtimeConfig, dataAdapter, size);
                } else if (usePool == POOLED) {
                    // This second byte is read only in the POOLED branch; the NON_POOLED layout
                    // has no such byte.
                    boolean useSharedDict = (dataAdapter.readByte() == USE_SHARED_DICT);
                    return useSharedDict ? new BinLongSetPropertyLoader(dataStructureFactory, dataAdapter, size, property2SharedIdMap)
                            : new BinStringSetPropertyLoaderFromPooled(dataStructureFactory, runtimeConfig, dataAdapter, size);
                }
                // any other encoding flag is handled like a vertex property
                return new BinIntTypePropertyLoader<>(dataStructureFactory, dataAdapter, size, NodeProperty::new);
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PGB_PROPERTY_TYPE_LOAD", propertyType));
        }
    }

    /**
     * Only the four numeric types are supported as vectors. Any other type throws
     * IllegalArgumentException, and since this method reads nothing from the adapter, the stream
     * is left untouched.
     */
    private static BinPropertyLoader<?> createBinVectorPropertyLoader(DataStructureFactory dataStructureFactory,
            PropertyType propertyType, PgbReadAdapter dataAdapter, long size, int dimension) {

        switch (propertyType) {
            case INTEGER:
                return new BinIntVectorPropertyLoader(dataStructureFactory, dataAdapter, size, dimension);
            case LONG:
                return new BinLongVectorPropertyLoader(dataStructureFactory, dataAdapter, size, dimension);
            case FLOAT:
                return new BinFloatVectorPropertyLoader(dataStructureFactory, dataAdapter, size, dimension);
            case DOUBLE:
                return new BinDoubleVectorPropertyLoader(dataStructureFactory, dataAdapter, size, dimension);
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PGB_VECTOR_PROPERTY_TYPE_LOAD", propertyType));
        }
    }

    /**
     * Reads exactly one byte, the shared-dictionary flag, before choosing, and leaves the rest of
     * the string data for loadProperty. When the flag is unset, RuntimeConfig decides between
     * pooled storage, by pooling strategy, and plain per-element strings.
     */
    private static BinPropertyLoader<?> createStringPropertyLoader(DataStructureFactory dataStructureFactory,
            RuntimeConfig runtimeConfig, PgbReadAdapter dataAdapter, long size, Map<GmProperty<?>, Integer> property2SharedIdMap) throws IOException {
        boolean useSharedDict = (dataAdapter.readByte() == USE_SHARED_DICT);

        if (useSharedDict) {
            return new BinLongPropertyLoaderForSharedPool(dataStructureFactory, dataAdapter, size, property2SharedIdMap);
        } else if (runtimeConfig.useStringPool()) {
            switch (runtimeConfig.getStringPoolingStrategy()) {
                case ON_HEAP:
                    return new BinPooledStringPropertyLoader(dataStructureFactory, dataAdapter, size);
                case INDEXED:
                    return new IndexedPooledStringPropertyLoader(dataStructureFactory, dataAdapter, size, runtimeConfig.getMaxDistinctStringsPerPool());
            }
            // Reached only when the pooling strategy is neither ON_HEAP nor INDEXED, since both of
            // those cases return.
            throw new IllegalEnumConstantException(runtimeConfig.getStringPoolingStrategy());
        } else {
            return new BinNonPooledStringPropertyLoader(dataStructureFactory, dataAdapter, size);
        }
    }

    /**
     * Copy data from the file and build the property
     *
     * @return the property
     */
    abstract GmProperty<T> loadProperty() throws IOException;

    /**
     * Property loader for string properties stored as ids into a shared dictionary.
     */
    private static final class BinLongPropertyLoaderForSharedPool extends BinPropertyLoader<Long> {

        /**
         * Caller-owned map shared across loaders; this loader adds one entry, keyed by the new
         * property object, recording which shared dictionary its ids belong to.
         */
        private final Map<GmProperty<?>, Integer> property2SharedIdMap;

        private BinLongPropertyLoaderForSharedPool(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size,
                Map<GmProperty<?>, Integer> property2SharedIdMap) {
            super(dataStructureFactory, dataAdapter, size);
            this.property2SharedIdMap = property2SharedIdMap;
        }

        @Override
        GmProperty<Long> loadProperty() throws IOException {
            // The dictionary id comes before the id array in the stream, so it has to be read
            // first.
            final int sharedPoolId = dataAdapter.readInt();
            // Values stay as raw long ids and no strings are resolved here; the entry put into
            // property2SharedIdMap is the only link from these ids to their dictionary.
            LongArray values = getArrayFactory().allocateLongArray(numValues, Initialize.NO_INIT);
            dataAdapter.copyIntoArray(values);
            final LongProperty prop = new LongProperty(values);
            property2SharedIdMap.put(prop, sharedPoolId);
            return prop;
        }
    }

    private static final class BinFloatPropertyLoader extends BinPropertyLoader<Float> {

        private BinFloatPropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size) {
            super(dataStructureFactory, dataAdapter, size);
        }

        @Override
        GmProperty<Float> loadProperty() throws IOException {
            // Fixed-width scalars take a single bulk copy of numValues values; NO_INIT skips
            // initialization, and the array's contents come from copyIntoArray.
            FloatArray values = getArrayFactory().allocateFloatArray(numValues, Initialize.NO_INIT);
            dataAdapter.copyIntoArray(values);
            return new FloatProperty(values);
        }
    }

    private static final class BinDoublePropertyLoader extends BinPropertyLoader<Double> {

        private BinDoublePropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size) {
            super(dataStructureFactory, dataAdapter, size);
        }

        @Override
        GmProperty<Double> loadProperty() throws IOException {
            DoubleArray values = getArrayFactory().allocateDoubleArray(numValues, Initialize.NO_INIT);
            dataAdapter.copyIntoArray(values);
            return new DoubleProperty(values);
        }
    }

    private static final class BinBooleanPropertyLoader extends BinPropertyLoader<Boolean> {

        private BinBooleanPropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size) {
            super(dataStructureFactory, dataAdapter, size);
        }

        @Override
        GmProperty<Boolean> loadProperty() throws IOException {
            BooleanArray values = getArrayFactory().allocateBooleanArray(numValues, Initialize.NO_INIT);
            dataAdapter.copyIntoArray(values);
            return new BooleanProperty(values);
        }
    }

    /**
     * Shared flow for per-property string encodings: read the mapping, then one long id per
     * element, then let the subclass turn the ids into a property. loadProperty is final, so
     * subclasses vary only createProperty.
     */
    private static abstract class BinStringPropertyLoader extends BinPropertyLoader<String> {

        // with a suffix mapping, an id holds the prefix id in its higher 32 bits and the suffix id in its lower 32 bits
        private static final long HIGHER_32_BIT_MASK = 0xFFFF_FFFF_0000_0000L;
        private static final long LOWER_32_BIT_MASK = 0x0000_0000_FFFF_FFFFL;

        protected BinStringPropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size) {
            super(dataStructureFactory, dataAdapter, size);
        }

        @Override
        final GmProperty<String> loadProperty() throws IOException {
            // The mapping comes before the id array in the stream; loading it first leaves the
            // adapter at the right position for the copyIntoArray below.
            BinMappingLoader binMappingLoader = new BinMappingLoader(dataAdapter);
            binMappingLoader.loadMapping();

            Long2ObjectOpenHashMap<String> prefixMapping = binMappingLoader.getPrefixMapping();
            // A null suffix mapping means each id is a plain key into prefixMapping; otherwise
            // each id packs a prefix key and a suffix key, which getPrefixId and getSuffixId split
            // apart.
            Long2ObjectOpenHashMap<String> suffixMapping = binMappingLoader.getSuffixMapping();

            // ids is closed as soon as createProperty returns, so createProperty must copy or
            // translate what it needs and must not keep the array in the property it builds.
            try (final LongArray ids = getArrayFactory().allocateLongArray(numValues, Initialize.NO_INIT)) {
                dataAdapter.copyIntoArray(ids);

                return createProperty(prefixMapping, suffixMapping, ids);
            }
        }

        /**
         * Example: the id 0x0000_0003_0000_0007 gives prefix id 3; the unsigned shift keeps the
         * result non-negative even when bit 63 is set.
         */
        protected long getPrefixId(long id) {
            return (id & HIGHER_32_BIT_MASK) >>> 32;
        }

        /**
         * For the same id 0x0000_0003_0000_0007 this returns 7, the low 32 bits as a non-negative
         * long.
         */
        protected long getSuffixId(long id) {
            return (id & LOWER_32_BIT_MASK);
        }

        /**
         * Receives both mappings and the still-open id array; loadProperty calls it once.
         */
        protected abstract GmProperty<String> createProperty(Long2ObjectMap<String> prefixMapping, Long2ObjectMap<String> suffixMapping, LongArray ids);

    }

    /**
     * Resolves every id to a full String and stores it in a plain array, without pooling repeated
     * values.
     */
    private static final class BinNonPooledStringPropertyLoader extends BinStringPropertyLoader {

        private BinNonPooledStringPropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size) {
            super(dataStructureFactory, dataAdapter, size);
        }

        @Override
        protected GmProperty<String> createProperty(Long2ObjectMap<String> prefixMapping, Long2ObjectMap<String> suffixMapping, LongArray ids) {
            // One slot per element, filled in parallel; each segment writes only the indices in
            // its own range [from, to).
            GenericArray<String> values = getArrayFactory().allocateGenericArray(ids.length(), String.class, Initialize.NO_INIT);

            if (suffixMapping == null) {
                Parallel.foreach(new ThreadPool.ForEachLong(ids.length()) {
                    @Override
                    @LoopName("NoSuffixMapping")
                    public void doSegment(final long from, final long to) throws InterruptedException {
                        for (long i = from; i < to; ++i) {
                            values.set(i, prefixMapping.get(ids.get(i)));
                        }
                    }
                });
            } else {
                Parallel.foreach(new ThreadPool.ForEachLong(ids.length()) {
                    @Override
                    @LoopName("SuffixMapping")
                    public void doSegment(final long from, final long to) throws InterruptedException {
                        for (long i = from; i < to; ++i) {
                            long id = ids.get(i);
                            long prefixId = getPrefixId(id);
                            long suffixId = getSuffixId(id);
                            // Prefix and suffix are concatenated into a new string for each
                            // element, so prefix "ab" and suffix "cd" give the slot "abcd".
                            values.set(i, prefixMapping.get(prefixId) + suffixMapping.get(suffixId));
                        }
                    }
                });
            }
            return (new StringProperty(values));
        }
    }

    /**
     * Stores each element as a dense int index into an IndexedStringPool built from the prefix
     * mapping; data encoded with suffixes is handed to BinPooledStringPropertyLoader instead.
     */
    private static final class IndexedPooledStringPropertyLoader extends BinStringPropertyLoader {

        /**
         * Upper bound on distinct strings, taken from RuntimeConfig; it is checked below and also
         * passed to the pool factory.
         */
        private final int maxDistinctStringsPerPool;

        protected IndexedPooledStringPropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size,
                int maxDistinctStringsPerPool) {
            super(dataStructureFactory, dataAdapter, size);
            this.maxDistinctStringsPerPool = maxDistinctStringsPerPool;
        }

        @Override
        protected GmProperty<String> createProperty(Long2ObjectMap<String> prefixMapping, Long2ObjectMap<String> suffixMapping, LongArray ids) {

            // A new BinPooledStringPropertyLoader is created only to reuse its createProperty. It
            // gets this loader's factory and adapter but reads nothing from them, because the
            // mapping and ids are already loaded.
            if (suffixMapping != null) {
                return new BinPooledStringPropertyLoader(getArrayFactory(), dataAdapter, numValues).createProperty(prefixMapping, suffixMapping, ids);
            }

            final StopWatch stopWatch = StopWatch.startSummaryWatch("construct indexed property");
            // The check runs before any pool or id array is built, so an oversized mapping fails
            // early with IllegalStateException.
            int numStrings = prefixMapping.size();
            if (numStrings > maxDistinctStringsPerPool) {
                throw new IllegalStateException(ErrorMessages.getMessage("STRING_POOL_SIZE_EXCEEDED", maxDistinctStringsPerPool));
            }
            // Translates the mapping's long keys into positions 0..n-1 of stringList. With keys
            // 10, 42 and 7 visited in that order, 10 maps to 0, 42 to 1 and 7 to 2. The order is
            // the map's iteration order, and stringList and idMapping stay in step because each
            // entry adds to both.
            Long2IntMap idMapping = new Long2IntOpenHashMap(prefixMapping.size());
            List<String> stringList = new ArrayList<>();

            prefixMapping.long2ObjectEntrySet().forEach(entry -> {
                long longKey = entry.getLongKey();
                String value = entry.getValue();
                int newStringId = stringList.size();
                stringList.add(value);
                idMapping.put(longKey, newStringId);
            });
            stopWatch.split("create reverse mapping");
            // Built only after the reverse mapping is complete, from the same list whose positions
            // the dense ids refer to.
            IndexedStringPool indexedStringPool = InMemIndexedStringPool.createIndexedPoolFromList(stringList, maxDistinctStringsPerPool);
            stopWatch.split("create pool");
            // Sized with the element count and with numStrings, the number of distinct dense ids
            // it must hold.
            DynamicallySizedIntArray dynIds = new DynamicallySizedIntArray(getArrayFactory(), ids.length(), numStrings);
            stopWatch.split("allocate array");

            // Each element's file id is looked up in idMapping and the dense int is written at the
            // same index; the iterations are independent, so the way the range is split across
            // threads does not change the result.
            Parallel.foreach(new ThreadPool.ForEachLong(ids.length()) {
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        dynIds.set(i, idMapping.get(ids.get(i)));
                    }
                }
            });
            stopWatch.splitAndStop("copy values");
            // The property keeps dynIds and the pool; the long ids array is released by the try
            // block in loadProperty after this returns.
            return new IndexedPooledStringProperty(dynIds, indexedStringPool);
        }
    }

    /**
     * Keeps one String per element, or two with a suffix mapping, and passes each resolved string
     * through a StringPool that is filled from the mapping before the parallel loop starts.
     */
    private static final class BinPooledStringPropertyLoader extends BinStringPropertyLoader {

        private final StringPool sharedPrefixPool = null;
        private final StringPool sharedSuffixPool = null;

        private BinPooledStringPropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size) {
            super(dataStructureFactory, dataAdapter, size);
        }

        /**
         * Builds a new pool holding every value of the mapping unless a shared pool is given, in
         * which case that pool is returned unchanged.
         */
        private StringPool generateStringPool(Long2ObjectMap<String> mapping, StringPool sharedPool) {
            if (sharedPool == null) {
                final StringPool ret = StringPool.createPoolAllStringPool();
                mapping.values().forEach(ret::store);
                LOG.debug("string pool size {}", ret.size());
                return ret;
            } else {
                return sharedPool;
            }
        }

        @Override
        protected GmProperty<String> createProperty(Long2ObjectMap<String> prefixMapping, Long2ObjectMap<String> suffixMapping, LongArray ids) {
            // Without a suffix mapping there is exactly one slot per element.
            if (suffixMapping == null) {
                final GenericArray<String> values = getArrayFactory().allocateGenericArray(ids.length(), String.class, Initialize.NO_INIT);
                final StringPool pool = generateStringPool(prefixMapping, sharedPrefixPool);

                Parallel.foreach(new ThreadPool.ForEachLong(ids.length()) {
                    @Override
                    @LoopName("NoSuffixMapping")
                    public void doSegment(final long from, final long to) throws InterruptedException {
                        for (long i = from; i < to; ++i) {
                            final long mappingId = ids.get(i);
                            // An id of -1 marks a missing value and becomes null without
                            // consulting the mapping or the pool.
                            if (mappingId == -1) {
                                values.set(i, null);
                            } else {
                                String string = prefixMapping.get(mappingId);
                                values.set(i, pool.get(string));
                            }
                        }
                    }
                });
                return (new PooledStringProperty(values, pool, sharedPrefixPool != null));
            } else {
                // With a suffix mapping the array is twice as long: element i stores its prefix in
                // slot 2i and its suffix in slot 2i+1, so element 5 uses slots 10 and 11.
                final GenericArray<String> values = getArrayFactory().allocateGenericArray(ids.length() * 2L, String.class, Initialize.NO_INIT);

                // Both pools are filled from their whole mappings before the loop, so the loop
                // only reads them.
                final StringPool prefixPool = generateStringPool(prefixMapping, sharedPrefixPool);
                final StringPool suffixPool = generateStringPool(suffixMapping, sharedSuffixPool);
                Parallel.foreach(new ThreadPool.ForEachLong(ids.length()) {
                    @Override
                    @LoopName("SuffixMapping")
                    public void doSegment(final long from, final long to) throws InterruptedException {
                        for (long i = from; i < to; ++i) {
                            long id = ids.get(i);
                            long prefixId = getPrefixId(id);
                            long suffixId = getSuffixId(id);
                            String prefix = prefixMapping.get(prefixId);
                            String suffix = suffixMapping.get(suffixId);
                            values.set(2 * i, prefixPool.get(prefix));
                            values.set(2 * i + 1, suffixPool.get(suffix));
                        }
                    }
                });
                return (new PrefixedPooledStringProperty(values, prefixPool, suffixPool, sharedPrefixPool != null));
            }
        }
    }

    /**
     * Reads string sets whose members are stored as length-prefixed byte strings. It decodes them
     * one at a time on the calling thread, because each string's position in the stream depends on
     * the lengths of the strings before it.
     */
    private static class BinStringSetPropertyLoaderFromNonPooled extends BinPropertyLoader<Set<String>> {

        /**
         * Initial capacity, in bytes, of the decode buffer used in loadProperty.
         */
        private static final int DEFAULT_BUFFER_SIZE = 4096;
        private final RuntimeConfig runtimeConfig;

        protected BinStringSetPropertyLoaderFromNonPooled(DataStructureFactory dataStructureFactory,
                RuntimeConfig runtimeConfig, PgbReadAdapter dataAdapter, long size) {
            super(dataStructureFactory, dataAdapter, size);
            this.runtimeConfig = runtimeConfig;
        }

        @Override
        final GmSetProperty<String> loadProperty() throws IOException {
            // Stream order: the begin array of numValues + 1 longs, one more than the element
            // count, then a long with the number of strings, then each string as an int length
            // followed by its bytes.
            final LongArray begin = getArrayFactory().allocateLongArray(numValues + 1, Initialize.NO_INIT);
            dataAdapter.copyIntoArray(begin);
            // One pool per loader. Every decoded string is stored in it, and the value returned by
            // store is what goes into values, whether or not pooling is configured.
            final StringPool pool = StringPool.createPoolAllStringPool();

            // numStrings is the total number of strings across all sets, read from the stream; the
            // begin array above was sized with the element count numValues.
            long numStrings = requireNonNegative(dataAdapter.readLong(), "string count");
            // Allocated without NO_INIT, but the loop below sets every one of the numStrings slots.
            final GenericArray<String> values = getArrayFactory().allocateGenericArray(numStrings, String.class);

            // Initialize reused buffer for reading each string. The buffer grows if needed.
            byte[] content = new byte[DEFAULT_BUFFER_SIZE];
            for (long i = 0; i < numStrings; ++i) {
                // The stream holds the length as an int, so after the sign check the cast back to
                // int cannot lose bits.
                int size = (int) requireNonNegative(dataAdapter.readInt(), "string length");
                // A longer string replaces the buffer with one of exactly that size, and the
                // buffer never shrinks: after a 5000-byte string, the next 100-byte string reuses
                // the 5000-byte buffer.
                content = (size > content.length) ? new byte[size] : content;
                dataAdapter.copyIntoArraySequential(content, size);
                // Only the first size bytes are decoded, so bytes left in the buffer by an
                // earlier, longer string are ignored.
                final String string = new String(content, 0, size, charset);
                final String pooledString = pool.store(string);
                values.set(i, pooledString);
            }
            return createProperty(pool, begin, values);
        }

        /**
         * The pool built during loading is passed on only when useStringPool is set; otherwise the
         * strings go into a plain StringSetProperty and the pool is dropped.
         */
        public GmSetProperty<String> createProperty(StringPool pool, LongArray begin, GenericArray<String> values) {
            if (runtimeConfig.useStringPool()) {
                return new CsrPooledStringSetProperty(begin, values, pool, false);
            } else {
                return new StringSetProperty(begin, values);
            }
        }
    }

    /**
     * Loads string sets backed by a shared dictionary and keeps the members as long ids, without
     * resolving them to strings.
     */
    private static final class BinLongSetPropertyLoader extends BinPropertyLoader<Set<Long>> {

        private final Map<GmProperty<?>, Integer> property2SharedIdMap;

        public BinLongSetPropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size,
                Map<GmProperty<?>, Integer> property2SharedIdMap) {
            super(dataStructureFactory, dataAdapter, size);
            this.property2SharedIdMap = property2SharedIdMap;
        }

        @Override
        final GmSetProperty<Long> loadProperty() throws IOException {
            // Stream order after the two encoding bytes read by the factory: the shared dictionary
            // id as an int, the begin array, a long id count, then the ids.
            int sharedDictId = dataAdapter.readInt();

            final LongArray begin = getArrayFactory().allocateLongArray(numValues + 1, Initialize.NO_INIT);
            dataAdapter.copyIntoArray(begin);

            // Members across all sets are counted separately from numValues, and the count is
            // checked before it sizes the allocation.
            long numIds = requireNonNegative(dataAdapter.readLong(), "id count");
            LongArray ids = getArrayFactory().allocateLongArray(numIds, Initialize.NO_INIT);
            dataAdapter.copyIntoArray(ids);
            return createProperty(sharedDictId, begin, ids);
        }

        /**
         * Records the dictionary id against the new property in the caller's map, as the
         * shared-dictionary loader for scalar strings does.
         */
        protected GmSetProperty<Long> createProperty(int sharedMappingID, LongArray begin, LongArray ids) {
            final GmSetProperty<Long> prop = new LongSetProperty(begin, ids);
            property2SharedIdMap.put(prop, sharedMappingID);
            return prop;
        }
    }

    /**
     * Loads string sets whose members are ids into a per-property mapping and resolves them to
     * pooled strings; only mappings without suffixes are supported.
     */
    private static class BinStringSetPropertyLoaderFromPooled extends BinPropertyLoader<Set<String>> {

        private final RuntimeConfig runtimeConfig;

        BinStringSetPropertyLoaderFromPooled(DataStructureFactory dataStructureFactory, RuntimeConfig runtimeConfig, PgbReadAdapter dataAdapter, long size) {
            super(dataStructureFactory, dataAdapter, size);
            this.runtimeConfig = runtimeConfig;
        }

        @Override
        final GmSetProperty<String> loadProperty() throws IOException {
            BinMappingLoader binMappingLoader = new BinMappingLoader(dataAdapter);
            binMappingLoader.loadMapping();

            Long2ObjectOpenHashMap<String> prefixMapping = binMappingLoader.getPrefixMapping();
            Long2ObjectOpenHashMap<String> suffixMapping = binMappingLoader.getSuffixMapping();

            // begin follows the mapping in the stream and is kept by the returned property, so
            // unlike ids it is not closed here.
            final LongArray begin = getArrayFactory().allocateLongArray(numValues + 1, Initialize.NO_INIT);
            dataAdapter.copyIntoArray(begin);

            long numIds = requireNonNegative(dataAdapter.readLong(), "id count");

            // ids is read only while values is filled, and it is closed once createProperty
            // returns.
            try (final LongArray ids = getArrayFactory().allocateLongArray(numIds, Initialize.NO_INIT)) {
                dataAdapter.copyIntoArray(ids);

                return createProperty(prefixMapping, suffixMapping, begin, ids);
            }
        }

        public GmSetProperty<String> createProperty(Long2ObjectMap<String> prefixMapping, Long2ObjectMap<String> suffixMapping,
                LongArray begin, LongArray ids) {
            if (suffixMapping == null) {
                final GenericArray<String> values = getArrayFactory().allocateGenericArray(ids.length(), String.class, Initialize.NO_INIT);

                final StringPool pool = StringPool.createPoolAllStringPool();
                for (int i = 0; i < prefixMapping.size(); ++i) {
                    String string = prefixMapping.get(i);
                    pool.store(string);
                }

                // Each member id is looked up in prefixMapping and passed through the pool; each
                // iteration writes only index i, so segments do not overlap.
                Parallel.foreach(new ThreadPool.ForEachLong(ids.length()) {
                    @Override
                    @LoopName("NoSuffixMapping")
                    public void doSegment(final long from, final long to) throws InterruptedException {
                        for (long i = from; i < to; ++i) {
                            String string = prefixMapping.get(ids.get(i));
                            values.set(i, pool.get(string));
                        }
                    }
                });

                // Same choice as in the non-pooled set loader: the pool is kept only when
                // useStringPool is set.
                if (runtimeConfig.useStringPool()) {
                    return new CsrPooledStringSetProperty(begin, values, pool, false);
                } else {
                    return new StringSetProperty(begin, values);
                }
            } else {
                // By the time this is thrown, the mapping, the begin array and the ids have all
                // been read from the stream.
                throw new UnsupportedOperationException(
                        "Currently, a string set property that is backed by prefix/suffix pool is not supported");
            }
        }
    }

    /**
     * Loader for any type stored as one int per element; the constructor reference decides which
     * property class wraps the array.
     */
    private static final class BinIntTypePropertyLoader<P extends GmProperty<T>, T> extends BinPropertyLoader<T> {
        private final Function<IntArray, P> propertyConstructor;

        private BinIntTypePropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size,
                Function<IntArray, P> constructor) {
            super(dataStructureFactory, dataAdapter, size);
            propertyConstructor = constructor;
        }

        @Override
        P loadProperty() throws IOException {
            IntArray values = getArrayFactory().allocateIntArray(numValues, Initialize.NO_INIT);
            dataAdapter.copyIntoArray(values);
            return propertyConstructor.apply(values);
        }
    }

    /**
     * Loader for any type stored as one long per element; the constructor reference decides which
     * property class wraps the array.
     */
    private static final class BinLongTypePropertyLoader<P extends GmProperty<T>, T> extends BinPropertyLoader<T> {
        private final Function<LongArray, P> propertyConstructor;

        private BinLongTypePropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size,
                Function<LongArray, P> constructor) {
            super(dataStructureFactory, dataAdapter, size);
            propertyConstructor = constructor;
        }

        @Override
        P loadProperty() throws IOException {
            LongArray values = getArrayFactory().allocateLongArray(numValues, Initialize.NO_INIT);
            dataAdapter.copyIntoArray(values);
            return propertyConstructor.apply(values);
        }
    }

    /**
     * Loader for fixed-width values wider than a primitive: it reserves propertySize bytes per
     * element, and a copy method of the adapter chosen by type fills them.
     */
    private static final class BinMultiByteTypePropertyLoader<P extends GmProperty<T>, T>
            extends BinPropertyLoader<T> {
        private final Function<MultiByteArray, P> propertyConstructor;
        private final PropertyType propertyType;
        /**
         * Bytes per element, cast to int for allocation; the factory passes 8 or 12.
         */
        private final long propertySize;

        private BinMultiByteTypePropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size,
                Function<MultiByteArray, P> constructor, PropertyType propertyType, long propertySize) {
            super(dataStructureFactory, dataAdapter, size);
            this.propertyConstructor = constructor;
            this.propertyType = propertyType;
            this.propertySize = propertySize;
        }

        @Override
        P loadProperty() throws IOException {
            MultiByteArray values =
                    getArrayFactory().allocateMultiByteArray(numValues, (int) propertySize);

            // The copy routine has to match the type. The factory creates this loader only for
            // TIME_WITH_TIMEZONE and TIMESTAMP_WITH_TIMEZONE, so loaders it builds never take the
            // else branch.
            if (propertyType == PropertyType.TIME_WITH_TIMEZONE) {
                dataAdapter.copyTimeWithTimezoneIntoArray(values);
            } else if (propertyType == PropertyType.TIMESTAMP_WITH_TIMEZONE) {
                dataAdapter.copyTimestampWithTimezoneIntoArray(values);
            } else {
                throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", propertyType));
            }

            return propertyConstructor.apply(values);
        }
    }

    /**
     * The property allocates its own backing array for numValues vectors of the given dimension,
     * and one bulk copy fills that array in place, so the stream has to hold the vectors in the
     * layout the backing array uses.
     */
    private static final class BinIntVectorPropertyLoader extends BinPropertyLoader<Vect<Integer>> {

        private final int dimension;

        private BinIntVectorPropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size, int dimension) {
            super(dataStructureFactory, dataAdapter, size);
            this.dimension = dimension;
        }

        @Override
        IntVectProperty loadProperty() throws IOException {
            // No separate array is allocated here; the property owns the storage, and
            // getBackingArray exposes it for the copy.
            IntVectProperty vectProperty = new IntVectProperty(getArrayFactory(), numValues, dimension);
            IntArray values = vectProperty.getBackingArray();
            dataAdapter.copyIntoArray(values);
            return vectProperty;
        }
    }

    /**
     * Same scheme as the int vector loader, with a LongArray as the backing storage.
     */
    private static final class BinLongVectorPropertyLoader extends BinPropertyLoader<Vect<Long>> {

        private final int dimension;

        private BinLongVectorPropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size, int dimension) {
            super(dataStructureFactory, dataAdapter, size);
            this.dimension = dimension;
        }

        @Override
        LongVectProperty loadProperty() throws IOException {
            LongVectProperty vectProperty = new LongVectProperty(getArrayFactory(), numValues, dimension);
            LongArray values = vectProperty.getBackingArray();
            dataAdapter.copyIntoArray(values);
            return vectProperty;
        }
    }

    /**
     * Same scheme as the int vector loader, with a FloatArray as the backing storage.
     */
    private static final class BinFloatVectorPropertyLoader extends BinPropertyLoader<Vect<Float>> {

        private final int dimension;

        private BinFloatVectorPropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size, int dimension) {
            super(dataStructureFactory, dataAdapter, size);
            this.dimension = dimension;
        }

        @Override
        FloatVectProperty loadProperty() throws IOException {
            FloatVectProperty vectProperty = new FloatVectProperty(getArrayFactory(), numValues, dimension);
            FloatArray values = vectProperty.getBackingArray();
            dataAdapter.copyIntoArray(values);
            return vectProperty;
        }
    }

    /**
     * Same scheme as the int vector loader, with a DoubleArray as the backing storage.
     */
    private static final class BinDoubleVectorPropertyLoader extends BinPropertyLoader<Vect<Double>> {

        private final int dimension;

        private BinDoubleVectorPropertyLoader(DataStructureFactory dataStructureFactory, PgbReadAdapter dataAdapter, long size, int dimension) {
            super(dataStructureFactory, dataAdapter, size);
            this.dimension = dimension;
        }

        @Override
        DoubleVectProperty loadProperty() throws IOException {
            DoubleVectProperty vectProperty = new DoubleVectProperty(getArrayFactory(), numValues, dimension);
            DoubleArray values = vectProperty.getBackingArray();
            dataAdapter.copyIntoArray(values);
            return vectProperty;
        }
    }

}
