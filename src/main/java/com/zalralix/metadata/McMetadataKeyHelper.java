/*
 * Wraps one metadata key to read, cut or test its segments by position, and offers static helpers
 * that build and parse context segments of the form "[name]" or "[name]@instance" and join two
 * keys. Positions count from the head: index 0 is the first segment, reached by walking namespaces
 * back from the last one. Every cut builds or returns a separate key, never changing the wrapped
 * one.
 */
package com.zalralix.metadata;

import com.zalralix.util.McKey;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;
import com.zalralix.util.errorhandling.McAssert;
import com.zalralix.util.errorhandling.McError;

class McMetadataKeyHelper {

  // INSTANCE

  private final MiMetadataKey name;

  public McMetadataKeyHelper(final MiMetadataKey name) {
    this.name = name;
  }

  // STATIC

  private static final char CONTEXT_OPEN = '[';
  private static final char CONTEXT_CLOSE = ']';
  private static final char INSTANCE_SEPARATOR = '@';
  private static final String INSTANCE_SEPARATOR_STRING = Character.toString(INSTANCE_SEPARATOR);

  public static boolean isContext(final MiKey segment) {
    return parseContext(segment).isDefined();
  }

  /**
   * Returns the text inside the brackets and asserts when the segment is not a context.
   */
  public static MiKey extractContext(final MiKey segment) {
    final MiKey contextName = parseContext(segment);
    McAssert.assertDefined(contextName, "Cannot strip context from a non-context node " + segment.asCanonical());
    return contextName;
  }

  public MiOpt<MiKey> getWorkspaceId() {
    // The workspace is the context named by the second segment: key "root.[ws].x" yields "ws";
    // shorter keys, or a second segment without brackets, yield none.
    if (name.getLength() >= 2) {
      final MiOpt<MiKey> workspaceSegmentPtr = get(1);
      if (workspaceSegmentPtr.isDefined()) {
        final MiKey workspaceSegment = workspaceSegmentPtr.get();
        final MiKey contextName = parseContext(workspaceSegment);
        if (contextName.isDefined()) { return McOpt.opt(contextName); }
      }
    }
    return McOpt.none();
  }

  public MiOpt<MiKey> get(final int index) {
    if (index >= 0 && name.getLength() > index) {
      // Index counts from the head: for "a.b.c" (length 3) index 0 strips 2 namespaces and returns
      // "a".
      final int numbersOfSegmentsToStrip = name.getLength() - index - 1;
      final MiMetadataKey strippedKey = stripFromHead(numbersOfSegmentsToStrip);
      final MiKey retVal = strippedKey.getName();
      return McOpt.opt(retVal);
    } else {
      return McOpt.none();
    }
  }

  public MiMetadataKey stripFromHead(final int numbersOfSegmentsToStrip) {
    // At least one segment must remain, so for length 3 the allowed counts are 0 to 2; anything
    // else throws.
    if (numbersOfSegmentsToStrip >= 0 && name.getLength() > numbersOfSegmentsToStrip) {
      MiMetadataKey retVal = name;
      for (int i = 0; i < numbersOfSegmentsToStrip; i++) {
        retVal = retVal.getNamespace();
      }
      return retVal;
    } else {
      throw McError.create("Cannot strip " + numbersOfSegmentsToStrip + " segments from the head of a key of length " + name.getLength());
    }
  }

  public MiMetadataKey stripFromBack(final int numbersOfSegmentsToStrip) {
    final int length = name.getLength();
    if (numbersOfSegmentsToStrip >= 0 && length > numbersOfSegmentsToStrip) {
      // Keeps the first length minus n segments: "a.b.c" with 1 gives target length 2 and the new
      // key "a.b".
      return stripFromBack(name, length - numbersOfSegmentsToStrip);
    } else {
      throw McError.create("Cannot strip " + numbersOfSegmentsToStrip + " segments from the back of a key of length " + name.getLength());
    }
  }

  private static MiMetadataKey stripFromBack(final MiMetadataKey key, final int targetLength) {
    // Walks namespaces down to the head segment, then rebuilds the key upward from there.
    if (targetLength == 1) {
      return McMetadataKey.create(key.getName());
    } else {
      final MiMetadataKey rest = stripFromBack(key.getNamespace(), targetLength - 1);
      return McMetadataKey.create(rest, key.getName());
    }
  }

  public boolean startsWith(final MiMetadataKey prefix) {
    // A prefix longer than the key gives a negative count and false; otherwise the key is cut to
    // the prefix's length and compared, e.g. "a.b.c" against "a.b" strips one segment and matches.
    final int numbersOfSegmentsToStrip = name.getLength() - prefix.getLength();
    if (numbersOfSegmentsToStrip < 0) { return false; }
    final MiMetadataKey strippedKey = stripFromHead(numbersOfSegmentsToStrip);
    return strippedKey.equals(prefix);
  }

  /** @return name with the leading non-context segments stripped, or none if no segment is a context */
  public MiOpt<MiMetadataKey> stripNonContextFromHead() {
    MiMetadataKey retVal = name;
    // Walks from the last segment toward the head and stops at the first context segment found:
    // "root.[ctx].x.y" gives "root.[ctx]", and a key with no context gives none.
    while (!isContext(retVal.getName())) {
      if (retVal.isSingleElement()) { return McOpt.none(); }
      retVal = retVal.getNamespace();
    }
    return McOpt.opt(retVal);
  }

  public static MiKey createQualifiedContextName(final MiKey contextName, final MiKey instanceName) {
    // The instance is appended after the closing bracket, so parseContext on "[ctx]@i1" still
    // yields just "ctx".
    return createContextName(contextName).concat(INSTANCE_SEPARATOR_STRING).concat(instanceName.asCanonical());
  }

  public static MiKey createContextName(final MiKey contextName) {
    return McKey.key(CONTEXT_OPEN + contextName.asCanonical() + CONTEXT_CLOSE);
  }

  public static MiMetadataKey concat(final MiMetadataKey key1, final MiMetadataKey key2) {
    // Rebuilds key2's segments on top of key1: "a.b" and "c.d" recurse to "a.b.c", then append d
    // to give "a.b.c.d".
    if (key2.isSingleElement()) {
      return McMetadataKey.create(key1, key2.getName());
    }
    final MiMetadataKey tail = concat(key1, key2.getNamespace());
    return McMetadataKey.create(tail, key2.getName());
  }

  private static MiKey parseContext(final MiKey segment) {
    final String stringValue = segment.asCanonical();
    // The segment must start with '[' and the first ']' ends the name: "[ctx]@i1" gives "ctx",
    // while "[ctx" and "ctx" give undefined.
    if (!stringValue.isEmpty() && stringValue.charAt(0) == CONTEXT_OPEN) {
      final int indexOfCloseChar = stringValue.indexOf(CONTEXT_CLOSE);
      if (indexOfCloseChar > -1) {
        final String contextNameString = stringValue.substring(1, indexOfCloseChar);
        return McKey.key(contextNameString);
      }
    }
    return McKey.undefined();
  }
}
