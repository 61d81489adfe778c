/*
 * Builds the string-to-id dictionaries to be written to a binary file from one string pool, or
 * from a prefix and a suffix pool, and totals the bytes their serialized form will take. Ids
 * follow each pool's iteration order starting at zero.
 */
package oracle.pgx.loaders.files.binary;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.nio.charset.Charset;
import java.util.Objects;

import oracle.pgx.common.PgxCharset;
import oracle.pgx.runtime.string.StringPool;

public class DictionaryForWriting {
  private static final long BYTE_SIZE = 1;
  private static final long INT_SIZE = 4;
  private static final long LONG_SIZE = 8;
  private final Charset charset = PgxCharset.getCharset();
  private final Object2LongMap<String> prefixMapping;
  private final Object2LongMap<String> suffixMapping;
  private final StringPool prefixPool;
  private final StringPool suffixPool;
  private long sizeForWrite;


  public DictionaryForWriting(StringPool pool) {
    this(pool, null);
  }

  public DictionaryForWriting(StringPool prefixPool, StringPool suffixPool) {
    this.prefixPool = prefixPool;
    this.suffixPool = suffixPool;
    // One byte is counted before either mapping; each generated mapping then adds its own block.
    this.sizeForWrite = BYTE_SIZE;
    this.prefixMapping = genMappingFromStringPool(prefixPool);
    this.suffixMapping = (this.suffixPool == null) ? null : genMappingFromStringPool(suffixPool);
  }

  /**
   * Adds 8 bytes for the entry count, the encoded length of every string and 12 bytes per entry;
   * two strings of 1 and 2 bytes add 8 + 3 + 24 = 35, so an unprefixed dictionary of them totals
   * 36.
   */
  private Object2LongMap<String> genMappingFromStringPool(StringPool pool) {
    this.sizeForWrite += LONG_SIZE; //mapping.size
    Object2LongMap<String> mapping = new Object2LongOpenHashMap<>(pool.size());
    long index = 0;
    for (String string : pool) {
      mapping.put(string, index++);
      this.sizeForWrite += BYTE_SIZE * string.getBytes(charset).length;
    }
    this.sizeForWrite += mapping.size() * (LONG_SIZE + INT_SIZE); // fixed-size data per entry
    return mapping;
  }

  public boolean isPrefixed() {
    return this.suffixMapping != null;
  }

  public Object2LongMap<String> getPrefixMapping() {
    return this.prefixMapping;
  }

  public Object2LongMap<String> getSuffixMapping() {
    return this.suffixMapping;
  }

  public StringPool getPrefixPool() {
    return this.prefixPool;
  }

  public StringPool getSuffixPool() {
    return this.suffixPool;
  }

  public long getSizeForWrite() {
    return this.sizeForWrite;
  }

  @Override
  public int hashCode() {
    return Objects.hash(prefixMapping, suffixMapping);
  }
}
