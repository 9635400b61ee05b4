/*
 * Wraps java.util collections behind the Mi interfaces. The wrappers read and write the wrapped
 * collection directly, so changes show on both sides. Lookups return MiOpt instead of null.
 */
package com.zalralix.util.typesafe;

import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Creates the typesafe collections, backed by those of java.util.
 */
public final class McTypeSafe {

  // STATIC

  public static <T> MiList<T> createArrayList() {
    return new McArrayList<T>();
  }

  /**
   * The HashMap gives no iteration order for entrySetTS.
   */
  public static <K, V> MiMap<K, V> createHashMap() {
    return new McMap<K, V>(new HashMap<K, V>());
  }

  /**
   * Keeps the keys in their natural order.
   */
  public static <K, V> MiSortedMap<K, V> createTreeMap() {
    return new McSortedMap<K, V>(new TreeMap<K, V>());
  }

  /**
   * add, isEmpty and iteration in insertion order all come from ArrayList.
   */
  private static final class McArrayList<T> extends ArrayList<T> implements MiList<T> {

    private static final long serialVersionUID = 1L;
  }

  private static class McMap<K, V> implements MiMap<K, V> {

    private final Map<K, V> map;

    McMap(final Map<K, V> map) {
      this.map = map;
    }

    /**
     * A key mapped to null and an absent key both give none, because opt turns null into none.
     */
    @Override
    public MiOpt<V> getOptTS(final K key) {
      return McOpt.opt(map.get(key));
    }

    @Override
    public void put(final K key, final V value) {
      map.put(key, value);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySetTS() {
      return map.entrySet();
    }

    @Override
    public String toString() {
      return map.toString();
    }
  }

  private static final class McSortedMap<K, V> extends McMap<K, V> implements MiSortedMap<K, V> {

    /**
     * This is the same object passed to super, so removals and views here and lookups in McMap act
     * on one map.
     */
    private final SortedMap<K, V> sortedMap;

    McSortedMap(final SortedMap<K, V> sortedMap) {
      super(sortedMap);
      this.sortedMap = sortedMap;
    }

    @Override
    public void removeTS(final K key) {
      sortedMap.remove(key);
    }

    /**
     * The result wraps a live view, so puts and removals through it change this map. As TreeMap
     * requires, putting a key below fromKey into the view throws IllegalArgumentException.
     */
    @Override
    public MiSortedMap<K, V> tailMap(final K fromKey) {
      return new McSortedMap<K, V>(sortedMap.tailMap(fromKey));
    }

    @Override
    public Set<K> keySet() {
      return sortedMap.keySet();
    }

    @Override
    public boolean isEmpty() {
      return sortedMap.isEmpty();
    }

    @Override
    public void clear() {
      sortedMap.clear();
    }
  }

  // INSTANCE

  private McTypeSafe() {
  }
}
