/*
 * Holds the id-to-string dictionaries read from a binary file, either one mapping or a prefix and
 * a suffix mapping, and at construction builds a string pool holding every value of each mapping.
 */
package oracle.pgx.loaders.files.binary;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Objects;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.string.StringPool;

// ~ The actual mappings from ids to values
class DictionaryForLoading {
  private final Long2ObjectOpenHashMap<String> prefixMapping;
  private final Long2ObjectOpenHashMap<String> suffixMapping;
  private final StringPool prefixPool;
  private final StringPool suffixPool;

  public DictionaryForLoading(Long2ObjectOpenHashMap<String> mapping) {
    this(mapping, null);
  }

  public DictionaryForLoading(Long2ObjectOpenHashMap<String> prefixMapping,
      Long2ObjectOpenHashMap<String> suffixMapping) {
    this.prefixMapping = prefixMapping;
    this.suffixMapping = suffixMapping;
    this.prefixPool = genStringPoolFromMapping(prefixMapping);
    // A null suffix mapping marks an unprefixed dictionary, which isPrefixed reports.
    this.suffixPool = (this.suffixMapping == null) ? null : genStringPoolFromMapping(suffixMapping);
  }

  /**
   * Looks up keys 0 through size-1, so the mapping's ids must form exactly that dense range;
   * segments store their strings into the shared pool concurrently.
   */
  private StringPool genStringPoolFromMapping(Long2ObjectOpenHashMap<String> mapping) {
    StringPool ret = StringPool.createPoolAllStringPool();
    Parallel.foreach(new ThreadPool.ForEachInt(mapping.size()) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        for (int i = from; i < to; i++) {
          ret.store(mapping.get(i));
        }
      }
    });
    return ret;
  }

  public boolean isPrefixed() {
    return this.suffixMapping != null;
  }

  public Long2ObjectOpenHashMap<String> getPrefixMapping() {
    return this.prefixMapping;
  }

  public Long2ObjectOpenHashMap<String> getSuffixMapping() {
    return this.suffixMapping;
  }

  public StringPool getPrefixPool() {
    return this.prefixPool;
  }

  public StringPool getSuffixPool() {
    return this.suffixPool;
  }

  /**
   * Hashes the two mappings only; the pools are derived from them.
   */
  @Override
  public int hashCode() {
    return Objects.hash(prefixMapping, suffixMapping);
  }

}
