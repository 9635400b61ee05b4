package com.zalralix.util.typesafe;

import java.util.Set;

/**
 * A map kept in the order of its keys.
 */
public interface MiSortedMap<K, V> extends MiMap<K, V> {

  void removeTS(K key);

  /**
   * The entries from the given key on, as a view backed by this map.
   */
  MiSortedMap<K, V> tailMap(K fromKey);

  Set<K> keySet();

  boolean isEmpty();

  void clear();

}
