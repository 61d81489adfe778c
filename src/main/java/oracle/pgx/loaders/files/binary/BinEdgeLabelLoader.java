/*
 * Reads an edge label property from a PGB stream and turns it into a string property. After a
 * pool-type byte, which must not request the shared dictionary, it reads a dictionary through
 * BinMappingLoader, then either one id for all edges (single-value encoding) or one id per edge
 * (raw encoding). Without a suffix dictionary an id is looked up directly in the prefix
 * dictionary; with one, the id is split into a prefix id in its upper 32 bits and a suffix id in
 * its lower 32 bits. Per-edge lookups run in parallel, and the resulting strings are interned in
 * string pools filled from the dictionaries.
 */
package oracle.pgx.loaders.files.binary;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.charset.Charset;

import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.PooledStringProperty;
import oracle.pgx.runtime.property.impl.PrefixedPooledStringProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BinEdgeLabelLoader {
    private static final Logger LOG = LoggerFactory.getLogger(BinEdgeLabelLoader.class);
    // constants
    private static final long HIGHER_32_BIT_MASK = 0xFFFFFFFF00000000L;
    /**
     * The two masks split a 64-bit id into halves, e.g. 0x0000000300000007 gives prefix id 3 and
     * suffix id 7.
     */
    private static final long LOWER_32_BIT_MASK = 0x00000000FFFFFFFFL;
    private static final byte USE_SHARED_DICT = 1;
    /**
     * Marks an edge without a label; the two paths that have no suffix dictionary turn it into a
     * null value.
     */
    public static final int PROPERTY_NOT_PRESENT = -1;

    // members
    protected final Charset charset = PgxCharset.getCharset();
    private final DataStructureFactory dataStructureFactory;
    protected final PgbReadAdapter dataAdapter;
    /**
     * Number of edges: the length of the id array in raw encoding and the size given to
     * single-value properties.
     */
    protected final long numValues;
    protected final int encoding;

    public BinEdgeLabelLoader(DataStructureFactory dataStructureFactory,
            PgbReadAdapter dataAdapter, long size) {
        // Defaults to raw encoding, where the stream holds one id per edge.
        this(dataStructureFactory, dataAdapter, size, PgbConstants.RAW_ENCODING);
    }

    public BinEdgeLabelLoader(DataStructureFactory dataStructureFactory,
            PgbReadAdapter dataAdapter, long size, int encoding) {
        this.dataStructureFactory = dataStructureFactory;
        this.dataAdapter = dataAdapter;
        this.numValues = size;
        this.encoding = encoding;
    }

    final GmStringProperty loadLabel() throws IOException, LoaderException {
        // Stream order is fixed: pool type, dictionary, then ids; reading these out of order would
        // misparse every later field.
        byte poolType = dataAdapter.readByte();

        if (poolType == USE_SHARED_DICT) {
            throw new LoaderException("label should not use shared dictionary");
        }

        // The suffix mapping stays null unless the dictionary is the prefixed kind, and that null
        // is what selects between the prefix-only and prefix-plus-suffix paths below.
        BinMappingLoader binMappingLoader = new BinMappingLoader(dataAdapter);
        binMappingLoader.loadMapping();
        Long2ObjectOpenHashMap<String> prefixMapping = binMappingLoader.getPrefixMapping();
        Long2ObjectOpenHashMap<String> suffixMapping = binMappingLoader.getSuffixMapping();

        if (encoding == PgbConstants.SINGLE_VALUE_ENCODING) {
            // One id stands for the label of all numValues edges.
            long id = dataAdapter.readLong();
            if (suffixMapping == null) {
                return loadSingleValueLabelNoSuffix(prefixMapping, id);
            } else {
                return loadSingleValueLabelWithSuffix(prefixMapping, suffixMapping, id);
            }
        } else if (encoding == PgbConstants.RAW_ENCODING) {
            // The id array is closed when this block exits, including on return, because the
            // properties built from it keep only the resolved strings and never the ids.
            try (LongArray ids = dataStructureFactory
                    .allocateLongArray(numValues, Initialize.NO_INIT)) {
                dataAdapter.copyIntoArray(ids);
                if (suffixMapping == null) {
                    return loadLabelWithEnumStringPool(prefixMapping, ids);
                } else {
                    return loadLabelWithPrefixedStringPool(prefixMapping, suffixMapping, ids);
                }
            }
        } else {
            // Any encoding other than single-value or raw is rejected.
            throw new IllegalStateException(
                    ErrorMessages.getMessage("INVALID_PGB_PROPERTY_ENCODING"));
        }
    }

    private GmStringProperty loadSingleValueLabelWithSuffix(
            Long2ObjectOpenHashMap<String> prefixMapping,
            Long2ObjectOpenHashMap<String> suffixMapping,
            long id) {
        long prefixId = getPrefixId(id);
        long suffixId = getSuffixId(id);
        String prefix = prefixMapping.get(prefixId);
        String suffix = suffixMapping.get(suffixId);
        // The joined prefix and suffix become the one value reported for every edge.
        String value = prefix + suffix;
        return new SingleValueStringProperty(numValues, value);
    }

    private GmStringProperty loadLabelWithPrefixedStringPool(
            Long2ObjectOpenHashMap<String> prefixMapping, Long2ObjectOpenHashMap<String> suffixMapping,
            LongArray ids) {
        // 2 elments per value since we store prefix and suffix one after the other
        GenericArray<String> values = dataStructureFactory
                .allocateGenericArray(ids.length() * 2, String.class, Initialize.NO_INIT);

        // Both pools receive every dictionary string before the parallel loop starts, including
        // strings whose ids no edge uses.
        StringPool prefixPool = StringPool.createPoolAllStringPool();
        StringPool suffixPool = StringPool.createPoolAllStringPool();
        prefixMapping.values().forEach(prefixPool::store);
        suffixMapping.values().forEach(suffixPool::store);
        LOG.debug("prefix string pool size {}", prefixPool.size());
        LOG.debug("suffix string pool size {}", suffixPool.size());

        // Each worker gets a disjoint index range [from, to), and each edge writes only its own
        // slots, so no two segments write the same slot.
        Parallel.foreach(new ThreadPool.ForEachLong(ids.length()) {
            @Override
            public void doSegment(long from, long to) throws InterruptedException {
                for (long i = from; i < to; ++i) {
                    long id = ids.get(i);
                    long prefixId = getPrefixId(id);
                    long suffixId = getSuffixId(id);
                    String prefix = prefixMapping.get(prefixId);
                    String suffix = suffixMapping.get(suffixId);
                    // Edge i stores its prefix at slot 2i and its suffix at slot 2i+1, e.g. edge 5
                    // uses slots 10 and 11.
                    values.set(getPrefixIndex(i), prefixPool.get(prefix));
                    values.set(getSuffixIndex(i), suffixPool.get(suffix));
                }
            }
        });

        return new PrefixedPooledStringProperty(values, prefixPool, suffixPool);
    }

    private GmStringProperty loadSingleValueLabelNoSuffix(
            Long2ObjectOpenHashMap<String> prefixMapping,
            long id) {
        // The absent marker gives a null label for all edges instead of a dictionary lookup.
        String value = id == PROPERTY_NOT_PRESENT ? null : prefixMapping.get(id);
        return new SingleValueStringProperty(numValues, value);
    }

    private GmStringProperty loadLabelWithEnumStringPool(
            Long2ObjectOpenHashMap<String> prefixMapping, LongArray ids) {
        // One slot per edge, as the prefix-only form has no separate suffix.
        GenericArray<String> values =
                dataStructureFactory.allocateGenericArray(ids.length(), String.class,
                        Initialize.NO_INIT);

        StringPool pool = StringPool.createPoolAllStringPool();
        prefixMapping.values().forEach(pool::store);
        LOG.debug("string pool size {}", pool.size());

        Parallel.foreach(new ThreadPool.ForEachLong(ids.length()) {
            @Override
            public void doSegment(long from, long to) throws InterruptedException {
                for (long i = from; i < to; ++i) {
                    long mappingId = ids.get(i);
                    // An edge with the absent marker gets a null value rather than a pooled
                    // string.
                    if (mappingId == PROPERTY_NOT_PRESENT) {
                        values.set(i, null);
                    } else {
                        String string = prefixMapping.get(mappingId);
                        values.set(i, pool.get(string));
                    }
                }
            }
        });

        return new PooledStringProperty(values, pool);
    }

    private long getPrefixId(long id) {
        // The unsigned shift keeps the prefix id non-negative even when bit 63 is set, e.g.
        // 0x8000000100000000 gives 0x80000001.
        return (id & HIGHER_32_BIT_MASK) >>> 32;
    }

    private long getSuffixId(long id) {
        // The low half comes back as a non-negative long in the range 0 to 2^32 - 1.
        return id & LOWER_32_BIT_MASK;
    }

    private long getPrefixIndex(long index) {
        return index * 2;
    }

    private long getSuffixIndex(long index) {
        return (index * 2) + 1;
    }
}
