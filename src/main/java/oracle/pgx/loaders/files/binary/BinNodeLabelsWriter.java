/*
 * Serializes a string-set vertex label property as a string dictionary, CSR begin offsets and one
 * dictionary id per stored label. getSize converts the property to a pooled CSR form, numbers the
 * pool's strings, maps every label to its id and sums the output bytes; write then emits that
 * prepared state, so getSize must run before write.
 */
package oracle.pgx.loaders.files.binary;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.IOException;
import java.nio.charset.Charset;

import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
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
import oracle.pgx.runtime.util.arrays.LongArray;

class BinNodeLabelsWriter {
  protected static final long PROPERTY_NOT_PRESENT = -1;
  protected final Charset charset = PgxCharset.getCharset();
  private final DataStructureFactory dataStructureFactory;
  protected final PgbWriteAdapter dataAdapter;

  private final GmSetProperty<String> nodeLabel;

  private static final byte NON_POOLED = 1;
  private static final byte POOLED = 2;

  private static final byte USE_SHARED_DICT = 1;
  private static final byte USE_NON_SHARED_DICT = 0;
  private Object2LongMap<String> mapping;
  private LongArray begin;
  private LongArray stringIds;
  private GenericArray<String> strings;

  /**
   * Running byte total; each getSize call adds to it again.
   */
  private long size = 0;
  public BinNodeLabelsWriter(
      DataStructureFactory dataStructureFactory,
      PgbWriteAdapter dataAdapter,
      GmSetProperty<String> nodeLabel
  ) {
    this.dataStructureFactory = dataStructureFactory;
    this.dataAdapter = dataAdapter;
    this.nodeLabel = nodeLabel;
    mapping = null;
    begin = null;
    stringIds = null;
    strings = null;
  }

  /**
   * Ids follow the pool's iteration order from zero; the result is 8 bytes for the count, every
   * string's encoded bytes and 12 per entry, so two strings of 1 and 2 bytes give 8 + 3 + 24 = 35.
   */
  private long putStringToMapping(StringPool pool, Object2LongMap<String> mapping) {
    assert mapping.size() == 0;

    long size = Long.BYTES; //mapping.size
    long index = 0;

    for (String string : pool) {
      mapping.put(string, index++);

      size += string.getBytes(charset).length;

    }

    size += mapping.size() * 12L;

    return size;
  }

  /**
   * Turns each supported label implementation into the CSR pooled form so one path computes ids
   * and sizes; others throw UnsupportedOperationException.
   */
  private void prepare() {
    if (nodeLabel instanceof CsrPooledStringSetProperty) {
      CsrPooledStringSetProperty csrPooledStringSetProperty =
          (CsrPooledStringSetProperty) nodeLabel;
      prepareCsrPooledStringSetProperty(csrPooledStringSetProperty);
    } else if (nodeLabel instanceof BitmapPooledStringSetProperty) {
      BitmapPooledStringSetProperty bitmapPooledStringSetProperty =
          (BitmapPooledStringSetProperty) nodeLabel;
      CsrPooledStringSetProperty csrPooledStringSetProperty =
          bitmapPooledStringSetProperty.toCsrPooledStringSetProperty();
      prepareCsrPooledStringSetProperty(csrPooledStringSetProperty);
    } else if (nodeLabel instanceof StringSetProperty) {
      StringSetProperty stringSetProperty = (StringSetProperty) nodeLabel;
      // A plain string set has no pool yet, so one is generated and paired with the property's own
      // begin and value arrays.
      StringPool stringPool = stringSetProperty.genStringPool();
      prepareCsrPooledStringSetProperty(
          new CsrPooledStringSetProperty(stringSetProperty.getBegin(), stringSetProperty.getValue(), stringPool, false));
    } else if (nodeLabel instanceof SingleValueStringSetProperty) {
      SingleValueStringSetProperty singleValueStringSetProperty =
          (SingleValueStringSetProperty) nodeLabel;
      CsrPooledStringSetProperty csrPooledStringSetProperty =
          singleValueStringSetProperty.toCsrPooledStringSetProperty();
      prepareCsrPooledStringSetProperty(csrPooledStringSetProperty);
    } else {
      throw new UnsupportedOperationException(
          nodeLabel.getClass().getName() + " is not a supported vertex label implementation for storing");
    }
  }

  /**
   * Total size is 1 mode byte, the dictionary, 8 bytes per begin entry, 8 for the id count and 8
   * per id; the 35-byte dictionary above with 3 begin entries and 3 values gives 1 + 35 + 24 + 8 +
   * 24 = 92.
   */
  private void prepareCsrPooledStringSetProperty(CsrPooledStringSetProperty csrPooledStringSetProperty) {
    begin = csrPooledStringSetProperty.getBegin();
    strings = csrPooledStringSetProperty.getValue();
    stringIds = dataStructureFactory.allocateLongArray(strings.length());
    StringPool pool = csrPooledStringSetProperty.getPool();

    size += 1L; // dictionary mode
    this.mapping = new Object2LongOpenHashMap<>(pool.size());

    size += putStringToMapping(pool, mapping);

    size += Long.BYTES * begin.length(); // begin.size
    size += Long.BYTES; // value_ids.size
    size += Long.BYTES * strings.length();
    // Each index writes only its own stringIds slot and the mapping is only read, so segments run
    // in parallel.
    Parallel.foreach(new ThreadPool.ForEachLong(strings.length()) {
      @Override
      public void doSegment(long from, long to) throws InterruptedException {
        for (long i = from; i < to; ++i) {
          String string = strings.get(i);

          stringIds.set(i, mapping.getLong(string));
        }
      }
    });
  }



  long getSize() {
    prepare();
    return size;
  }

  void write() throws IOException {
    BinMappingWriter binMappingWriter = new BinMappingWriter(dataAdapter, mapping, null);
    binMappingWriter.writeMapping();
    dataAdapter.copyFromArray(begin);

    dataAdapter.writeLong(stringIds.length()); // number of elements in array
    dataAdapter.copyFromArray(stringIds);
    // stringIds was allocated by this writer and is freed right after being written.
    stringIds.close();
    // For the CSR and plain string set kinds, begin and strings are the property's own arrays; for
    // the others they came from a conversion in prepare and are freed here.
    if (!(nodeLabel instanceof CsrPooledStringSetProperty || nodeLabel instanceof StringSetProperty)) {
      AutoCloseableHelper.closeAll(new MemoryResource[]{begin, strings});
    }
  }


}
