package com.zalralix.util;

/**
 * An optional value: either defined with a value, or none.
 */
public interface MiOpt<T> {

  boolean isDefined();

  boolean isNone();

  /**
   * Raises an error on none.
   */
  T get();

}
