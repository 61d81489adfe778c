/*
 * Reads vertex labels, a set of strings per vertex, from a PGB stream. Single-value encoding
 * stores one label set shared by all vertices, as a count followed by length-prefixed strings. Any
 * other encoding reads a dictionary, then numValues + 1 begin entries, an id count and the label
 * ids, which are resolved in parallel into pooled strings. The result is a CSR or bitmap pooled
 * set property when the runtime config enables string pools, and a plain StringSetProperty
 * otherwise.
 */
package oracle.pgx.loaders.files.binary;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import oracle.pgx.common.PgxCharset;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.BitmapPooledStringSetProperty;
import oracle.pgx.runtime.property.impl.CsrPooledStringSetProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringSetProperty;
import oracle.pgx.runtime.property.impl.StringSetProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BinNodeLabelsLoader {
    private static final Logger LOG = LoggerFactory.getLogger(BinNodeLabelsLoader.class);
    private static final int DEFAULT_BUFFER_SIZE = 4 * 1024;

    protected final Charset charset = PgxCharset.getCharset();
    private final DataStructureFactory dataStructureFactory;
    private final RuntimeConfig runtimeConfig;
    protected final PgbReadAdapter dataAdapter;
    protected final long numValues;
    protected final int encoding;

    public BinNodeLabelsLoader(DataStructureFactory dataStructureFactory, RuntimeConfig runtimeConfig,
            PgbReadAdapter dataAdapter, long size) {
        this(dataStructureFactory, runtimeConfig, dataAdapter, size, PgbConstants.RAW_ENCODING);
    }

    public BinNodeLabelsLoader(DataStructureFactory dataStructureFactory, RuntimeConfig runtimeConfig,
            PgbReadAdapter dataAdapter, long size, int encoding) {
        this.dataStructureFactory = dataStructureFactory;
        this.runtimeConfig = runtimeConfig;
        this.dataAdapter = dataAdapter;
        this.numValues = size;
        this.encoding = encoding;
    }

    public GmSetProperty<String> loadLabel() throws IOException {
        if (this.encoding == PgbConstants.SINGLE_VALUE_ENCODING) {
            // if the encoding is set to 1, all nodes share one single set of labels
            long numStrings = dataAdapter.readLong();
            if (numStrings < 0) {
                throw new IOException("invalid number of labels in PGB file: " + numStrings);
            }
            byte[] content = new byte[DEFAULT_BUFFER_SIZE];
            Set<String> strings = new HashSet<>();
            for (long i = 0; i < numStrings; i++) {
                int size = dataAdapter.readInt();
                if (size < 0) {
                    throw new IOException("invalid label size in PGB file: " + size);
                }
                // we need to resize the read buffer
                content = size > content.length ? new byte[size] : content;
                dataAdapter.copyIntoArraySequential(content, size);
                String string = new String(content, 0, size, this.charset);
                // Duplicate strings collapse in the set, so it can hold fewer labels than
                // numStrings.
                strings.add(string);
            }
            return new SingleValueStringSetProperty(numValues, strings);
        } else {
            BinMappingLoader binMappingLoader = new BinMappingLoader(dataAdapter);
            binMappingLoader.loadMapping();
            Long2ObjectOpenHashMap<String> prefixMapping = binMappingLoader.getPrefixMapping();
            Long2ObjectOpenHashMap<String> suffixMapping = binMappingLoader.getSuffixMapping();
            // Holds numValues + 1 entries and sits outside the try below, so every failure path
            // from here on must close it until a returned property takes it over.
            LongArray begin = dataStructureFactory.allocateLongArray(numValues + 1, Initialize.NO_INIT);
            dataAdapter.copyIntoArray(begin);

            long numIds = dataAdapter.readLong();
            if (numIds < 0) {
                // Closed by hand because the try whose catch closes begin has not been entered
                // yet.
                begin.close();
                throw new IOException("invalid number of label ids in PGB file: " + numIds);
            }
            // The id array is closed on every exit, because the returned properties keep begin and
            // the resolved strings but not the ids.
            try (LongArray ids = dataStructureFactory.allocateLongArray(numIds, Initialize.NO_INIT)) {
                dataAdapter.copyIntoArray(ids);
                // The prefixed dictionary is refused only after the ids are read; the catch below
                // still closes begin.
                if (suffixMapping != null) {
                    throw new UnsupportedOperationException("a string set property that is backed by " +
                            "prefix/suffix pool is not supported");
                }

                // One pooled string per label id, in the same order as the ids.
                GenericArray<String> values = dataStructureFactory.allocateGenericArray(ids.length(),
                        String.class, Initialize.NO_INIT);
                StringPool pool = StringPool.createPoolAllStringPool();

                prefixMapping.values().forEach(pool::store);
                LOG.debug("string pool size {}", pool.size());

                // Segments cover disjoint index ranges, so each slot of values is written by
                // exactly one worker.
                Parallel.foreach(new ThreadPool.ForEachLong(ids.length()) {
                    @Override
                    public void doSegment(long from, long to) throws InterruptedException {
                        for (long i = from; i < to; ++i) {
                            String string = prefixMapping.get(ids.get(i));
                            values.set(i, pool.get(string));
                        }
                    }
                });
                // With pools enabled a CSR property is built first and replaced by its bitmap form
                // when preferBitmapOverCsr favours it for this begin length and pool size; the CSR
                // property is closed after the conversion.
                if (runtimeConfig.useStringPool()) {
                    CsrPooledStringSetProperty csrPooledStringSetProperty =
                            new CsrPooledStringSetProperty(begin, values, pool, false);
                    if (BitmapPooledStringSetProperty.preferBitmapOverCsr(begin.length(), pool.size())) {
                        BitmapPooledStringSetProperty pooledStringSetProperty =
                                csrPooledStringSetProperty.toBitmapPooledStringSetProperty();
                        csrPooledStringSetProperty.close();
                        return pooledStringSetProperty;
                    }
                    return csrPooledStringSetProperty;
                }

                // Without string pools, begin and the resolved strings are wrapped as they are.
                return new StringSetProperty(begin, values);
            } catch (IOException | RuntimeException e) {
                // No property holds begin yet, so it is closed here before the failure goes on.
                begin.close();
                throw e;
            }
        }
    }
}
