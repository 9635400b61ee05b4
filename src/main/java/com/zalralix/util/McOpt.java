/*
 * Wraps one value that may be null. opt maps null to a single shared none, and get throws McError
 * instead of returning null.
 */
package com.zalralix.util;

import com.zalralix.util.errorhandling.McError;

/**
 * An optional value; none stands for null.
 */
public final class McOpt<T> implements MiOpt<T> {

  // STATIC

  private static final MiOpt<Object> NONE = new McOpt<Object>(null);

  public static <T> MiOpt<T> opt(final T value) {
    return value == null ? McOpt.<T>none() : new McOpt<T>(value);
  }

  /**
   * The shared none holds only null, so casting it to any element type cannot produce a wrongly
   * typed value.
   */
  @SuppressWarnings("unchecked")
  public static <T> MiOpt<T> none() {
    return (MiOpt<T>)NONE;
  }

  // INSTANCE

  private final T value;

  private McOpt(final T value) {
    this.value = value;
  }

  @Override
  public boolean isDefined() {
    return value != null;
  }

  @Override
  public boolean isNone() {
    return value == null;
  }

  @Override
  public T get() {
    if (value == null) {
      // Callers test isDefined or isNone first when none is possible.
      throw McError.create("Illegal call to get() on an undefined optional value.");
    }
    return value;
  }

  // OBJECT OVERRIDES

  @Override
  public String toString() {
    return value == null ? "McOpt: none" : "McOpt: " + value;
  }
}
