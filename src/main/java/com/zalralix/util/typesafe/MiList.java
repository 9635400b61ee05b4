package com.zalralix.util.typesafe;

/**
 * A list that is iterated in the order of its additions.
 */
public interface MiList<T> extends Iterable<T> {

  boolean add(T element);

  boolean isEmpty();

}
