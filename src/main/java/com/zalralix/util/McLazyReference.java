package com.zalralix.util;

/**
 * Runs its initializer once, on the first call to get, safely across threads.
 */
public final class McLazyReference<T> implements MiLazyReference<T> {

  // STATIC

  public static <T> MiLazyReference<T> create(final MiReference.MiInitializer<T> initializer) {
    return new McLazyReference<T>(initializer);
  }

  // INSTANCE

  private final MiReference.MiInitializer<T> initializer;
  private T value;

  private McLazyReference(final MiReference.MiInitializer<T> initializer) {
    this.initializer = initializer;
  }

  @Override
  public synchronized T get() {
    if (value == null) {
      value = initializer.initialize();
    }
    return value;
  }
}
