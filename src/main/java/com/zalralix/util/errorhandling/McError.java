package com.zalralix.util.errorhandling;

/**
 * The unchecked error raised for failed checks and failures that callers are not expected to handle.
 */
public final class McError extends RuntimeException {

  private static final long serialVersionUID = 1L;

  // STATIC

  public static McError create(final String message) {
    return new McError(message, null);
  }

  public static McError create(final Throwable cause) {
    return new McError(String.valueOf(cause), cause);
  }

  public static McError create(final String message, final Throwable cause) {
    return new McError(message, cause);
  }

  public static McError createNotSupported() {
    return new McError("Operation not supported", null);
  }

  // INSTANCE

  private McError(final String message, final Throwable cause) {
    super(message, cause);
  }
}
