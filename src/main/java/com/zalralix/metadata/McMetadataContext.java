package com.zalralix.metadata;

import com.zalralix.util.MiKey;
import com.zalralix.util.errorhandling.McAssert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nested metadata contexts allow for nodes disjoint from the global hierarchy to be neatly embedded into the global
 * hierarchy without the calling code having to deal directly with qualification. This quite literally works by
 * prepending a special context element onto every key. All metadata pushed onto the metadata map from this context is
 * pushed in as subnodes of the context node. Similarly, any key passed for pulling from the metadata map has the
 * context node prepended before in is passed off to the context's parent for the actual pull. This implementation
 * places no restrictions on the kinds of keys allowed inside a given context.
 */
public final class McMetadataContext implements MiMetadataContext {
  // CLASS FIELDS

  private static final Logger logger = LoggerFactory.getLogger(McMetadataContext.class);

  // STATIC

  public static MiMetadataPersistentContext outermostContext(
      final MiMetadataPersistenceService persistenceService,
      final MiMetadataPreferenceProvider preferenceProvider)
  {
    // The root of any context chain: pulls and pushes made through nested contexts end up here
    // with fully prefixed keys.
    return new McMetadataStorageDispatcher(persistenceService, preferenceProvider);
  }

  /**
   * The name is wrapped as a context segment, so a key "x" pulled through a context named "c"
   * reaches the parent as "[c].x".
   */
  public static MiMetadataContext create(final MiMetadataContext parent, final MiKey name) {
    return new McMetadataContext(parent, McMetadataKeyHelper.createContextName(name));
  }

  /**
   * A qualified context adds an additional requirement: the context name is qualified with an instance name to
   * include information about a specific instance of the context in the node name.
   */
  public static MiMetadataContext createQualified(final MiMetadataContext parent, final MiKey contextName, final MiKey instanceName) {
    // Produces a segment such as "[c]@i", so each instance of the same context gets its own node
    // beside its siblings.
    final MiKey qualifiedName = McMetadataKeyHelper.createQualifiedContextName(contextName, instanceName);
    // Defaults are initialized in the parent under the qualified node once, at creation, before
    // any pull or push goes through the new context.
    parent.initializeDefaults(McMetadataKey.create(qualifiedName));
    return new McMetadataContext(parent, qualifiedName);
  }

  /**
   * Unlike the other factories, this one prepends a whole qualifier path rather than a single
   * context segment.
   */
  public static MiMetadataContext createQualifyingContext(final MiMetadataContext parent,
      final MiMetadataQualifier qualifier)
  {
    return new McMetadataQualifyingContext(parent, qualifier);
  }

  // INSTANCE

  private final MiMetadataContext parent;
  private final MiKey contextName;

  /**
   * Both arguments are required; every operation forwards to the parent with the context name
   * added.
   */
  private McMetadataContext(final MiMetadataContext parent, final MiKey contextName) {
    McAssert.assertNotNull(parent, "'parent' must not be null");
    McAssert.assertNotNull(contextName, "'contextName' must not be null");
    this.parent = parent;
    this.contextName = contextName;
  }

  @Override
  public MiMetadataValue pullMetadata(final MiMetadataKey originalKey, final MiMetadataDefaultValueProvider defaultValueProvider) {
    if (logger.isTraceEnabled()) {
      logger.trace("Pulling metadata from context '{}' with key '{}'", contextName, originalKey);
    }
    // The context name becomes the new first segment of the key; the rest of the key is kept in
    // order.
    final MiMetadataKey keyWithContext = McMetadataKey.createPrepend(contextName, originalKey);
    final MiMetadataValue value = parent.pullMetadata(keyWithContext, defaultValueProvider);
    if (logger.isTraceEnabled()) {
      logger.trace("Returning pulled value ptr '{}' from context '{}' with key '{}'", value, contextName, originalKey);
    }
    return value;
  }

  @Override
  public void pushMetadata(final MiMetadataKey originalKey, final MiMetadataValue value,
      final MeMetadataPushPolicy pushPolicy)
  {
    if (logger.isTraceEnabled()) {
      logger.trace("Pushing value '{}' to context '{}' with key '{}' and push policy '{}'", value, contextName, originalKey, pushPolicy);
    }
    final MiMetadataKey keyWithContext = McMetadataKey.createPrepend(contextName, originalKey);
    parent.pushMetadata(keyWithContext, value, pushPolicy);
  }

  @Override
  public void initializeDefaults(final MiMetadataKey originalKey) {
    final MiMetadataKey keyWithContext = McMetadataKey.createPrepend(contextName, originalKey);
    parent.initializeDefaults(keyWithContext);
  }

  @Override
  public void removeMetadata(final MiMetadataKey originalKey, final MeMetadataRemovePolicy removePolicy) {
    if (logger.isTraceEnabled()) {
      logger.trace("Removing metadata from context '{}' with key '{}' and remove policy '{}'", contextName, originalKey, removePolicy);
    }
    final MiMetadataKey keyWithContext = McMetadataKey.createPrepend(contextName, originalKey);
    parent.removeMetadata(keyWithContext, removePolicy);
  }

  @Override
  public void removeMetadata(final MiKey keyName, final MeMetadataRemovePolicy removePolicy) {
    if (logger.isTraceEnabled()) {
      logger.trace("Removing metadata from context '{}' with key '{}' and remove policy '{}'", contextName, keyName, removePolicy);
    }
    // The name is handed to the parent as given, without the context segment in front.
    parent.removeMetadata(keyName, removePolicy);
  }

  @Override
  public void removeAllMetadata(final MeMetadataRemovePolicy removePolicy) {
    if (logger.isTraceEnabled()) {
      logger.trace("Removing all metadata from context '{}' with remove policy '{}'", contextName, removePolicy);
    }
    // Removing the single context node from the parent removes everything pushed through this
    // context.
    final MiMetadataKey key = McMetadataKey.create(contextName);
    parent.removeMetadata(key, removePolicy);
  }

  @Override
  public Iterable<MiKey> enumerateMetadataNames(final MiMetadataKey originalKey) {
    final MiMetadataKey keyWithContext = McMetadataKey.createPrepend(contextName, originalKey);
    return parent.enumerateMetadataNames(keyWithContext);
  }

  @Override
  public boolean containsKey(final MiKey keyName) {
    // The name is checked in the parent as given, without the context segment.
    return parent.containsKey(keyName);
  }

  // OBJECT OVERRIDES

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("McMetadataContext: [ name: ").append(contextName);
    // Prints the whole parent chain, so the text grows with nesting depth.
    sb.append(", parent: ").append(parent).append(" ]");
    return sb.toString();
  }

}
