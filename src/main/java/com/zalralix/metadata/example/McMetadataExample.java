/*
 * Builds a chain of contexts over a file store in FOLDER: an outermost context, a named one for
 * the application, then a qualified one for the INSTANCE argument. It uses the innermost context
 * for all pushes and pulls. All pushes finish before any pull. The outermost context is persisted
 * only after every key has been printed. The store writes nothing until persist.
 */
package com.zalralix.metadata.example;

import com.zalralix.metadata.McMetadataContext;
import com.zalralix.metadata.McMetadataDefaultValueProvider;
import com.zalralix.metadata.McMetadataFileSystemPersistenceService;
import com.zalralix.metadata.McMetadataKey;
import com.zalralix.metadata.McMetadataValue;
import com.zalralix.metadata.MeMetadataPushPolicy;
import com.zalralix.metadata.MiMetadataContext;
import com.zalralix.metadata.MiMetadataKey;
import com.zalralix.metadata.MiMetadataPersistentContext;
import com.zalralix.metadata.MiMetadataPreferenceProvider;
import com.zalralix.util.McKey;
import com.zalralix.util.McOpt;

import java.io.File;

/**
 * Plays a caller's part: pushes each key=value as a workspace default through a qualified context for INSTANCE,
 * prints every key given as pulled back, and persists into FOLDER.
 */
public final class McMetadataExample {

  // STATIC

  private static final String NONE = "<none>";

  public static void main(final String[] args) {
    // Fewer than two arguments leaves no folder or instance, so only the usage line is printed.
    // Exactly two arguments is allowed: nothing is pushed or printed, but persist still runs.
    if (args.length < 2) {
      System.out.println("Usage: McMetadataExample FOLDER INSTANCE key[=value]...");
      return;
    }
    final MiMetadataPersistentContext outermost = McMetadataContext.outermostContext(
        McMetadataFileSystemPersistenceService.create(McOpt.opt(new File(args[0]))), new McPreferences());
    final MiMetadataContext application = McMetadataContext.create(outermost, McKey.key("example"));
    final MiMetadataContext instance = McMetadataContext.createQualified(application, McKey.key("settings"),
        McKey.key(args[1]));
    // Arguments without '=' push nothing here but are still pulled and printed in the second loop.
    for (int i = 2; i < args.length; i++) {
      final int separator = args[i].indexOf('=');
      if (separator >= 0) {
        // Only the first '=' splits, so a=b=c pushes the value "b=c" under key a.
        instance.pushMetadata(toKey(args[i].substring(0, separator)),
            McMetadataValue.create(args[i].substring(separator + 1)), MeMetadataPushPolicy.BECOME_DEFAULT);
      }
    }
    for (int i = 2; i < args.length; i++) {
      // A limit of 2 cuts at the same first '=' as indexOf above, so the printed key matches the
      // pushed one. A bare key stays whole.
      final String key = args[i].split("=", 2)[0];
      final String value = instance.pullMetadata(toKey(key), McMetadataDefaultValueProvider.create(NONE)).stringValue();
      System.out.println(key + " = " + value);
    }
    outermost.persist();
  }

  /**
   * Each dot-separated segment nests under the key built so far, so "a.b.c" is c under b under a.
   * A string of only dots splits into no segments, and null is returned.
   */
  private static MiMetadataKey toKey(final String dottedKey) {
    MiMetadataKey key = null;
    for (final String segment : dottedKey.split("\\.")) {
      key = key == null ? McMetadataKey.create(McKey.key(segment)) : McMetadataKey.create(key, McKey.key(segment));
    }
    return key;
  }

  /**
   * Always enabled; a caller with preferences of its own would keep the listener to relay their changes.
   */
  private static final class McPreferences implements MiMetadataPreferenceProvider {

    @Override
    public boolean isEnabled() {
      return true;
    }

    /**
     * The listener is not kept, so this provider never relays a change back to the store.
     */
    @Override
    public void addListener(final MiPreferenceChangeListener listener) {
    }
  }

  // INSTANCE

  private McMetadataExample() {
  }
}
