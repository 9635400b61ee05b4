/*
 * Represents a dotted metadata path as a chain: each key holds its last segment, and a composite
 * key also holds the key for all preceding segments, so "a.b.c" is c over b over the single key a.
 * Composite keys compute their length, hash and dotted string once in the constructor.
 * createPrepend rebuilds the chain to put a new segment at the head, leaving the given key
 * unchanged.
 */
package com.zalralix.metadata;

import com.zalralix.util.MiKey;
import com.zalralix.util.errorhandling.McAssert;
import com.zalralix.util.errorhandling.McError;

/**
 * Metadata keys represent paths through the metadata information space. Each node in the path is represented by an
 * instance of {@link MiKey}.
 */
public abstract class McMetadataKey implements MiMetadataKey {

  // STATIC

  public static MiMetadataKey create(final MiKey segment) {
    return new McSingleMetadataName(segment);
  }

  public static MiMetadataKey create(final MiMetadataKey namespace, final MiKey name) {
    // The constructor takes the segment first and the namespace second, the reverse of this
    // factory's order.
    return new McCompositeMetadataName(name, namespace);
  }

  public static MiMetadataKey createPrepend(final MiKey nameToPrepend, final MiMetadataKey name) {
    return prependName(nameToPrepend, name);
  }

  /**
   * Recurses down to the head and rebuilds every level: prepending "ctx" to "a.b" recurses on "a",
   * builds "ctx.a", then appends b to give "ctx.a.b".
   */
  private static MiMetadataKey prependName(final MiKey nameToPrepend, final MiMetadataKey name) {
    if (name.isSingleElement()) {
      final MiMetadataKey first = create(nameToPrepend);
      return create(first, name.getName());
    } else {
      final MiKey first = name.getName();
      final MiMetadataKey rest = name.getNamespace();
      return create(prependName(nameToPrepend, rest), first);
    }
  }

  // INSTANCE

  private final MiKey name;

  private McMetadataKey(final MiKey name) {
    // Every segment must be non-null and defined.
    McAssert.assertNotNull(name, "Metadata key cannot be constructed with null value.");
    McAssert.assertDefined(name, "Metadata key cannot be constructed with an undefined value.");
    this.name = name;

  }

  @Override
  public MiKey getName() {
    return name;
  }

  @Override
  public int compareTo(final MiMetadataKey that) {
    // Ordering follows the dotted string with '.' below every other character, so a key's sub-keys
    // sort directly after it, and "a.b" sorts before "a.c", "a-b" and "ab".
    return getString().replace('.', '\0').compareTo(that.getString().replace('.', '\0'));
  }

  private static final class McSingleMetadataName extends McMetadataKey {

    private final int hashCode;

    private McSingleMetadataName(final MiKey head) {
      super(head);
      this.hashCode = calculateHashCode(head);
    }

    /**
     * Computed once in the constructor and returned by hashCode.
     */
    private int calculateHashCode(final MiKey head) {
      final int prime = 1823;
      return prime * head.hashCode();
    }

    @Override
    public MiMetadataKey getNamespace() {
      // Single keys have no namespace, so callers test isSingleElement first, as prependName does.
      throw McError.create("Illegal call to getNamespace() on a single element metadata key.");
    }

    @Override
    public boolean isSingleElement() {
      return true;
    }

    @Override
    public int getLength() {
      return 1;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      // The class check keeps a single key from ever equalling a composite key.
      if (getClass() != obj.getClass()) {
        return false;
      }
      final McSingleMetadataName that = (McSingleMetadataName)obj;
      if (!getName().equalsTS(that.getName())) { return false; }
      return true;
    }

    @Override
    public int hashCode() {
      return hashCode;
    }

    @Override
    public String getString() {
      return getName().asCanonical();
    }
  }

  private static final class McCompositeMetadataName extends McMetadataKey {

    private final MiMetadataKey namespace;
    private final int hashCode;
    private final int length;
    private final String thisAsString;

    private McCompositeMetadataName(final MiKey name, final MiMetadataKey namespace) {
      super(name);
      McAssert.assertNotNull(namespace, "Metadata key cannot be constructed with null value.");
      this.namespace = namespace;
      // Counts segments: the namespace's count plus this one, e.g. "a.b" has length 2.
      this.length = namespace.getLength() + 1;
      // Built from the namespace's own string, e.g. namespace "a" and name "b" give "a.b".
      this.thisAsString = namespace.getString() + "." + name.asCanonical();
      this.hashCode = calculateHashCode();
    }

    private int calculateHashCode() {
      final int prime = 997;
      int result = 1;
      result = prime * result + getName().hashCode();
      // Folds in the namespace's cached hash, so the whole path counts: result is 997 × (997 +
      // name hash) + namespace hash.
      result = prime * result + namespace.hashCode();
      return result;
    }

    @Override
    public MiMetadataKey getNamespace() {
      return namespace;
    }

    @Override
    public boolean isSingleElement() {
      return false;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final McCompositeMetadataName that = (McCompositeMetadataName)obj;
      // Length is compared first as a cheap reject before the recursive namespace comparison.
      if (length != that.length) { return false; }
      if (!getName().equalsTS(that.getName())) { return false; }
      if (!namespace.equals(that.namespace)) { return false; }
      return true;
    }

    @Override
    public int getLength() {
      return length;
    }

    @Override
    public int hashCode() {
      return hashCode;
    }

    @Override
    public String getString() {
      return thisAsString;
    }
  }

  // OBJECT OVERRIDES

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("McMetadataName: [ ");
    sb.append(getString());
    sb.append(" ]");
    return sb.toString();
  }

}
