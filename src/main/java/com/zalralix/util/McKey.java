package com.zalralix.util;

/**
 * Holds the text of a key; the undefined key holds none.
 */
public final class McKey implements MiKey {

  // STATIC

  private static final MiKey UNDEFINED = new McKey(null);

  public static MiKey key(final String value) {
    return new McKey(value);
  }

  public static MiKey undefined() {
    return UNDEFINED;
  }

  // INSTANCE

  private final String value;

  private McKey(final String value) {
    this.value = value;
  }

  @Override
  public String asCanonical() {
    return value;
  }

  /**
   * Characters that a file name cannot hold, such as path separators, become '_'.
   */
  @Override
  public String asFilename() {
    return value.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
  }

  @Override
  public boolean isDefined() {
    return value != null;
  }

  @Override
  public boolean equalsTS(final MiKey that) {
    return equals(that);
  }

  @Override
  public MiKey concat(final String suffix) {
    return key(value + suffix);
  }

  // OBJECT OVERRIDES

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof McKey)) {
      return false;
    }
    final String thatValue = ((McKey)obj).value;
    return value == null ? thatValue == null : value.equals(thatValue);
  }

  @Override
  public int hashCode() {
    return value == null ? 0 : value.hashCode();
  }

  @Override
  public String toString() {
    return "McKey: " + value;
  }
}
