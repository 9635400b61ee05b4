package com.zalralix.util;

/**
 * Hands out a value; MiInitializer creates it.
 */
public interface MiReference<T> {

  public interface MiInitializer<T> {
    T initialize();
  }

  T get();

}
