package oracle.pgx.loaders.files.binary;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Vector;

/*
 * For property stores with the same dictionary, gets converted into a mapping and thus an id for
 * that mapping can be assigned In the pgb, the id is stored instead of the dictionary itself.
 */
class DictionaryForLoadingPool {
  /**
   * A dictionary's position in this vector is the id written in the file in its place.
   */
  private final Vector<DictionaryForLoading> id2Mapping = new Vector<>();

  public DictionaryForLoadingPool() { }

  public void reset() {
    id2Mapping.clear();
  }

  /**
   * Returns the earlier id if this exact pair of maps was stored before. Otherwise it appends, so
   * ids are given as 0, 1, 2 in first-store order.
   */
  public int store(Long2ObjectOpenHashMap<String> prefixMapping,
      Long2ObjectOpenHashMap<String> suffixMapping) {
    int id = getIdFromMappings(prefixMapping, suffixMapping);
    if (id == -1) {
      id = id2Mapping.size();
      id2Mapping.add(new DictionaryForLoading(prefixMapping, suffixMapping));
    }
    return id;
  }

  public int store(Long2ObjectOpenHashMap<String> mapping) {
    return store(mapping, null);
  }

  /**
   * Maps are compared by reference, not equals, so equal contents held in separate map objects get
   * separate ids. A null suffix matches only unprefixed entries.
   */
  private int getIdFromMappings(Long2ObjectOpenHashMap<String> prefixMapping,
      Long2ObjectOpenHashMap<String> suffixMapping) {
    for (int i = 0; i < id2Mapping.size(); i++) {
      DictionaryForLoading dict = id2Mapping.get(i);
      if ((prefixMapping == dict.getPrefixMapping()) && (suffixMapping == dict.getSuffixMapping())) {
        return i;
      }
    }
    return -1;
  }

  public int size() {
    return id2Mapping.size();
  }

  public DictionaryForLoading get(int id) {
    return id2Mapping.get(id);
  }
}
