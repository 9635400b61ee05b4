package com.zalralix.util.typesafe;

import com.zalralix.util.MiOpt;

import java.util.Map;
import java.util.Set;

/**
 * A map whose lookups yield none for an absent key.
 */
public interface MiMap<K, V> {

  MiOpt<V> getOptTS(K key);

  void put(K key, V value);

  Set<Map.Entry<K, V>> entrySetTS();

}
