/*
 * Holds one fixed metadata value that getDefaultValue hands back unchanged, to be passed along
 * with a pull. Static factories build providers from a string, int, long, double, boolean or an
 * existing value; the empty string and both booleans reuse shared instances instead of allocating
 * a new provider per call.
 */
package com.zalralix.metadata;

public final class McMetadataDefaultValueProvider implements MiMetadataDefaultValueProvider {

  // STATIC

  private static final MiMetadataDefaultValueProvider EMPTY_VALUE_PROVIDER = new McMetadataDefaultValueProvider(
      McMetadataValue.create(""));
  private static final MiMetadataDefaultValueProvider TRUE_PROVIDER = new McMetadataDefaultValueProvider(McMetadataValue.create(true));
  private static final MiMetadataDefaultValueProvider FALSE_PROVIDER = new McMetadataDefaultValueProvider(McMetadataValue.create(false));

  public static MiMetadataDefaultValueProvider empty() {
    return EMPTY_VALUE_PROVIDER;
  }

  public static MiMetadataDefaultValueProvider create(final MiMetadataValue defaultValue) {
    return new McMetadataDefaultValueProvider(defaultValue);
  }

  public static MiMetadataDefaultValueProvider create(final String defaultValue) {
    return new McMetadataDefaultValueProvider(McMetadataValue.create(defaultValue));
  }

  public static MiMetadataDefaultValueProvider create(final int defaultValue) {
    return new McMetadataDefaultValueProvider(McMetadataValue.create(defaultValue));
  }

  public static MiMetadataDefaultValueProvider create(final long defaultValue) {
    return new McMetadataDefaultValueProvider(McMetadataValue.create(defaultValue));
  }

  public static MiMetadataDefaultValueProvider create(final double defaultValue) {
    return new McMetadataDefaultValueProvider(McMetadataValue.create(defaultValue));
  }

  public static MiMetadataDefaultValueProvider create(final boolean defaultValue) {
    // Only two boolean providers exist, so every call with the same flag returns the same object.
    return defaultValue ? TRUE_PROVIDER : FALSE_PROVIDER;
  }

  // INSTANCE

  private final MiMetadataValue defaultValue;

  /**
   * The value is stored without any check and getDefaultValue returns exactly what was given here.
   */
  private McMetadataDefaultValueProvider(final MiMetadataValue defaultValue) {
    this.defaultValue = defaultValue;
  }

  @Override
  public MiMetadataValue getDefaultValue() {
    return defaultValue;
  }
}
