/*
 * Forwards each call to the parent context after prefixing the key with the qualifier's whole key
 * path, so key "x" under qualifier "a.b" reaches the parent as "a.b.x". No bracketed context
 * segment is added. Removal by bare name and containsKey pass through unqualified, and
 * initializeDefaults always throws.
 */
package com.zalralix.metadata;

import com.zalralix.util.MiKey;
import com.zalralix.util.errorhandling.McAssert;
import com.zalralix.util.errorhandling.McError;

final class McMetadataQualifyingContext implements MiMetadataContext {

  private final MiMetadataContext parent;
  private final MiMetadataQualifier qualifier;

  McMetadataQualifyingContext(final MiMetadataContext parent, final MiMetadataQualifier qualifier) {
    McAssert.assertNotNull(parent, "'parent' must not be null");
    McAssert.assertNotNull(qualifier, "'qualifier' must not be null");
    this.parent = parent;
    this.qualifier = qualifier;
  }

  private MiMetadataKey qualifyKey(final MiMetadataKey key) {
    final MiMetadataKey qualifierKey = qualifier.getKey();
    // The qualifier goes first: "a.b" with "x.y" gives "a.b.x.y".
    return McMetadataKeyHelper.concat(qualifierKey, key);
  }

  @Override
  public Iterable<MiKey> enumerateMetadataNames(final MiMetadataKey key) {
    final MiMetadataKey qualifiedKey = qualifyKey(key);
    return parent.enumerateMetadataNames(qualifiedKey);
  }

  @Override
  public void initializeDefaults(final MiMetadataKey key) {
    // Because it always throws, this context cannot serve as the parent for createQualified, which
    // calls initializeDefaults on its parent.
    throw McError.createNotSupported();
  }

  @Override
  public MiMetadataValue pullMetadata(final MiMetadataKey key, final MiMetadataDefaultValueProvider defaultValueProvider) {
    final MiMetadataKey qualifiedKey = qualifyKey(key);
    return parent.pullMetadata(qualifiedKey, defaultValueProvider);
  }

  @Override
  public void pushMetadata(final MiMetadataKey key, final MiMetadataValue value, final MeMetadataPushPolicy pushPolicy) {
    final MiMetadataKey qualifiedKey = qualifyKey(key);
    parent.pushMetadata(qualifiedKey, value, pushPolicy);
  }

  @Override
  public void removeAllMetadata(final MeMetadataRemovePolicy removePolicy) {
    // Passes the bare qualifier key, so removal targets the node under which every key of this
    // context sits.
    final MiMetadataKey qualifierKey = qualifier.getKey();
    parent.removeMetadata(qualifierKey, removePolicy);
  }

  @Override
  public void removeMetadata(final MiMetadataKey key, final MeMetadataRemovePolicy removePolicy) {
    final MiMetadataKey qualifiedKey = qualifyKey(key);
    parent.removeMetadata(qualifiedKey, removePolicy);
  }

  @Override
  public void removeMetadata(final MiKey keyName, final MeMetadataRemovePolicy removePolicy) {
    // The name is passed without the qualifier, as containsKey does below.
    parent.removeMetadata(keyName, removePolicy);
  }

  @Override
  public boolean containsKey(final MiKey keyName) {
    return parent.containsKey(keyName);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("McMetadataQualifyingContext: ");
    sb.append("[ qualifier: ").append(qualifier);
    sb.append(", parent: ").append(parent);
    sb.append(" ]");
    return sb.toString();
  }

}
