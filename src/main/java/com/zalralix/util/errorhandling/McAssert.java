/*
 * Every helper reduces its check to one boolean and hands it to assertTrue, the only place that
 * throws.
 */
package com.zalralix.util.errorhandling;

import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;

/**
 * Each check raises an McError with the given message when it fails.
 */
public final class McAssert {

  // STATIC

  public static void assertNotNull(final Object object, final String message) {
    assertTrue(object != null, message);
  }

  /**
   * A null optional or key fails on the method call with a NullPointerException, not an McError.
   */
  public static void assertDefined(final MiOpt<?> optional, final String message) {
    assertTrue(optional.isDefined(), message);
  }

  public static void assertDefined(final MiKey key, final String message) {
    assertTrue(key.isDefined(), message);
  }

  public static void assertTrue(final boolean condition, final String message) {
    if (!condition) {
      throw McError.create(message);
    }
  }

  // INSTANCE

  private McAssert() {
  }
}
