/*
 * Holds the metadata key path that a qualifying context prefixes onto its keys. Nesting appends
 * one segment to a parent qualifier's key, so qualifier "a" plus name "b" carries key "a.b".
 */
package com.zalralix.metadata;

import com.zalralix.util.MiKey;
import com.zalralix.util.errorhandling.McAssert;

public final class McMetadataQualifier implements MiMetadataQualifier {

  // STATIC

  public static MiMetadataQualifier create(final MiKey name) {
    final MiMetadataKey key = McMetadataKey.create(name);
    return new McMetadataQualifier(key);
  }

  public static MiMetadataQualifier create(final MiMetadataQualifier namespace, final MiKey name) {
    McAssert.assertNotNull(namespace, "Cannot create metadata qualifier with null argument.");

    // The new name becomes the last segment, after all of the parent qualifier's segments.
    final MiMetadataKey key = McMetadataKey.create(namespace.getKey(), name);
    return new McMetadataQualifier(key);
  }

  // INSTANCE

  private final MiMetadataKey key;

  private McMetadataQualifier(final MiMetadataKey key) {
    McAssert.assertNotNull(key, "Cannot create metadata qualifier with null argument.");
    this.key = key;
  }

  @Override
  public MiMetadataKey getKey() {
    return key;
  }

  // OBJECT OVERRIDES

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("McMetadataQualifier: [ ").append(key).append(" ]");
    return sb.toString();
  }
}
