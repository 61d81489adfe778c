package oracle.pgx.loaders.files.binary;

import java.util.Vector;

import oracle.pgx.runtime.string.StringPool;

//For property stores with the same dictionary, gets converted into a mapping and thus an id for that mapping can be assigned
//In the pgb, the id is stored instead of the dictionary itself.
public class DictionaryForWritingPool {
  private final Vector<DictionaryForWriting> id2Mapping = new Vector<>();

  public DictionaryForWritingPool(){}

  public void reset(){
    this.id2Mapping.clear();
  }

  /**
   * Pools are matched by reference, so a new dictionary, and the cost of building its mapping, is
   * only paid for a pair not seen before. Ids are handed out in first-store order.
   */
  public int store(StringPool prefixPool, StringPool suffixPool){
    int id = getIdFromStringPools(prefixPool, suffixPool);
    if(id == -1){
      id = this.id2Mapping.size();
      this.id2Mapping.add(new DictionaryForWriting(prefixPool, suffixPool));
    }
    return id;
  }

  public int store(StringPool pool){
    return store(pool, null);
  }

  /**
   * A null suffix pool matches only dictionaries built without a suffix.
   */
  private int getIdFromStringPools(StringPool prefixPool, StringPool suffixPool){
    for(int i = 0; i<this.id2Mapping.size(); i++){
      DictionaryForWriting dict = this.id2Mapping.get(i);
      if(prefixPool == dict.getPrefixPool() && suffixPool == dict.getSuffixPool()){
        return i;
      }
    }
    return -1;
  }

  public int size(){
    return this.id2Mapping.size();
  }

  public DictionaryForWriting get(int id){
    return this.id2Mapping.get(id);
  }
}
