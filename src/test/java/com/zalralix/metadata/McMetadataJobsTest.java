/*
 * Drives the library through its public entry points. Each test opens an outermost context on a
 * file store under sub1/sub2 of a fresh temporary folder, then pushes, pulls, removes, enumerates
 * or persists through it and through contexts nested in it. Dotted key text is parsed one segment
 * per dot. Contexts are reached from outside with "[name]" segments and an "@instance" suffix. The
 * preferences object is shared across every open in a test, and a second open rebuilds the
 * outermost context from what was persisted.
 */
package com.zalralix.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalralix.util.McKey;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiKey;
import com.zalralix.util.errorhandling.McError;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test for each job of the library, through its public classes as a caller joins them.
 */
public class McMetadataJobsTest {

  /**
   * The caller's preference provider, which keeps the listener that the store registers.
   */
  static final class McTestPreferences implements MiMetadataPreferenceProvider {
    /**
     * callersPreferences switches this off to observe the store while disabled.
     */
    boolean enabled = true;
    /**
     * Null until a context registers a listener. callersPreferences reads it after pushing, so it
     * relies on registration having happened by then.
     */
    MiPreferenceChangeListener listener;

    @Override
    public boolean isEnabled() {
      return enabled;
    }

    @Override
    public void addListener(final MiPreferenceChangeListener listener) {
      this.listener = listener;
    }
  }

  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  /**
   * JUnit creates a new test instance per method, so each test starts enabled with no listener.
   */
  private final McTestPreferences preferences = new McTestPreferences();
  private MiMetadataPersistentContext outermost;

  /**
   * Replaces the outermost context on every call; persistAndReload calls it again to read back
   * what persist wrote.
   */
  private void open() {
    outermost = McMetadataContext.outermostContext(
        McMetadataFileSystemPersistenceService.create(McOpt.opt(temporaryFolder.getRoot()), "sub1", "sub2"), preferences);
  }

  /**
   * Package-private so McMetadataRulesTest can reuse it. "a.b" becomes b nested under a.
   */
  static MiMetadataKey key(final String dotted) {
    MiMetadataKey key = null;
    for (final String segment : dotted.split("\\.")) {
      key = key == null ? McMetadataKey.create(McKey.key(segment)) : McMetadataKey.create(key, McKey.key(segment));
    }
    return key;
  }

  private static void push(final MiMetadataContext context, final String key, final String value,
      final MeMetadataPushPolicy policy)
  {
    context.pushMetadata(key(key), McMetadataValue.create(value), policy);
  }

  private static String pull(final MiMetadataContext context, final String key) {
    // The fallback is "none", so asserting "none" means no value was found for the key.
    return context.pullMetadata(key(key), McMetadataDefaultValueProvider.create("none")).stringValue();
  }

  private static List<String> names(final MiMetadataContext context, final String key) {
    final List<String> names = new ArrayList<String>();
    for (final MiKey name : context.enumerateMetadataNames(key(key))) {
      names.add(name.asCanonical());
    }
    return names;
  }

  /**
   * Only McError is caught. fail throws AssertionError, which is not caught, so a normal return
   * still fails the test, and so does any other exception.
   */
  private static void assertFails(final Runnable runnable) {
    try {
      runnable.run();
      fail("McError expected");
    } catch (final McError expected) {
      // expected
    }
  }

  /**
   * Each call builds fresh app and ws contexts over the current outermost context. Instances
   * differ only in their qualifier, which is what the workspace-default checks depend on.
   */
  private MiMetadataContext qualified(final String instance) {
    final MiMetadataContext application = McMetadataContext.create(outermost, McKey.key("app"));
    return McMetadataContext.createQualified(application, McKey.key("ws"), McKey.key(instance));
  }

  @Test
  public void pushAndPull() {
    open();
    push(outermost, "a.b", "42", MeMetadataPushPolicy.NO_DEFAULT);
    // The stored text "42" must convert to every numeric type, and toKeyString must equal
    // McKey.key("42"). A missing key returns the provider's default as text, so 7 comes back as
    // "7".
    final MiMetadataValue value = outermost.pullMetadata(key("a.b"), McMetadataDefaultValueProvider.empty());
    assertEquals(Integer.valueOf(42), value.toInteger().get());
    assertEquals(Long.valueOf(42), value.toLong().get());
    assertEquals(42.0, value.toDouble().get(), 0.0);
    assertEquals(42.0f, value.toFloat().get(), 0.0f);
    assertEquals(McKey.key("42"), value.toKeyString());
    assertEquals("7", outermost.pullMetadata(key("a.c"), McMetadataDefaultValueProvider.create(7)).stringValue());

    final MiMetadataValue text = McMetadataValue.create("text");
    // Non-numeric text gives none for each conversion rather than an error. "TRUE" in capitals
    // still reads as true.
    assertTrue(text.toInteger().isNone() && text.toLong().isNone() && text.toDouble().isNone() && text.toFloat().isNone());
    assertFalse(text.toBoolean());
    assertTrue(McMetadataValue.create("TRUE").toBoolean());
  }

  @Test
  public void namedContexts() {
    open();
    final MiMetadataContext context = McMetadataContext.create(outermost, McKey.key("c"));
    final MiMetadataContext nested = McMetadataContext.create(context, McKey.key("d"));
    push(context, "x", "1", MeMetadataPushPolicy.NO_DEFAULT);
    push(nested, "y", "2", MeMetadataPushPolicy.NO_DEFAULT);
    // "[c]-other" only shares a text prefix with "[c]", so this value must survive clearing
    // context c.
    push(outermost, "[c]-other.z", "3", MeMetadataPushPolicy.NO_DEFAULT);
    // From outside, each level of named context adds one bracketed segment to the key.
    assertEquals("1", pull(outermost, "[c].x"));
    assertEquals("2", pull(outermost, "[c].[d].y"));
    assertEquals("2", pull(nested, "y"));

    // Clearing the nested context leaves the parent's x. Clearing the parent then leaves only the
    // "[c]-other" key.
    nested.removeAllMetadata(MeMetadataRemovePolicy.KEEP_DEFAULTS);
    assertEquals("none", pull(nested, "y"));
    assertEquals("1", pull(context, "x"));
    context.removeAllMetadata(MeMetadataRemovePolicy.KEEP_DEFAULTS);
    assertEquals("none", pull(context, "x"));
    assertEquals("3", pull(outermost, "[c]-other.z"));
  }

  @Test
  public void qualifiedContextsAndWorkspaceDefaults() {
    open();
    final MiMetadataContext first = qualified("1");
    // The BECOME_DEFAULT value reaches other instances of ws, while the NO_DEFAULT value stays
    // with instance 1, as the pulls from second show.
    push(first, "a", "default", MeMetadataPushPolicy.BECOME_DEFAULT);
    push(first, "b", "own", MeMetadataPushPolicy.NO_DEFAULT);
    assertEquals("default", pull(outermost, "[app].[ws]@1.a"));

    final MiMetadataContext second = qualified("2");
    assertEquals("default", pull(second, "a"));
    assertEquals("none", pull(second, "b"));

    // The outermost context has no qualifier, so pushing a default there must raise McError.
    assertFails(new Runnable() {
      @Override
      public void run() {
        push(outermost, "a.b", "v", MeMetadataPushPolicy.BECOME_DEFAULT);
      }
    });
  }

  @Test
  public void qualifyingContexts() {
    open();
    // Qualifier b on top of a, so keys pushed through this context appear outside as "a.b." with
    // no brackets.
    final MiMetadataQualifier qualifier = McMetadataQualifier.create(McMetadataQualifier.create(McKey.key("a")), McKey.key("b"));
    final MiMetadataContext context = McMetadataContext.createQualifyingContext(outermost, qualifier);
    push(context, "x", "1", MeMetadataPushPolicy.NO_DEFAULT);
    assertEquals("1", pull(outermost, "a.b.x"));
    assertEquals("1", pull(context, "x"));

    // A qualifying context refuses initializeDefaults and a null qualifier, each with McError.
    assertFails(new Runnable() {
      @Override
      public void run() {
        context.initializeDefaults(key("x"));
      }
    });
    assertFails(new Runnable() {
      @Override
      public void run() {
        McMetadataContext.createQualifyingContext(outermost, null);
      }
    });
  }

  @Test
  public void remove() {
    open();
    push(outermost, "window", "w", MeMetadataPushPolicy.NO_DEFAULT);
    push(outermost, "window.width", "640", MeMetadataPushPolicy.NO_DEFAULT);
    push(outermost, "window.width.unit", "px", MeMetadataPushPolicy.NO_DEFAULT);
    push(outermost, "window-state", "max", MeMetadataPushPolicy.NO_DEFAULT);
    // Removing window also removes its child keys. window-state only shares text with window and
    // stays.
    outermost.removeMetadata(key("window"), MeMetadataRemovePolicy.KEEP_DEFAULTS);
    assertEquals("none", pull(outermost, "window"));
    assertEquals("none", pull(outermost, "window.width"));
    assertEquals("none", pull(outermost, "window.width.unit"));
    assertEquals("max", pull(outermost, "window-state"));

    push(qualified("1"), "a.b", "1", MeMetadataPushPolicy.BECOME_DEFAULT);
    push(qualified("1"), "c", "2", MeMetadataPushPolicy.BECOME_DEFAULT);
    // KEEP_DEFAULTS clears instance 1's a subtree, but instance 2 still sees the default.
    // REMOVE_DEFAULTS through instance 2 also clears the default, so a new instance 3 sees none,
    // while the default c stays.
    outermost.removeMetadata(key("[app].[ws]@1.a"), MeMetadataRemovePolicy.KEEP_DEFAULTS);
    assertEquals("none", pull(qualified("1"), "a.b"));
    assertEquals("1", pull(qualified("2"), "a.b"));
    outermost.removeMetadata(key("[app].[ws]@2.a"), MeMetadataRemovePolicy.REMOVE_DEFAULTS);
    assertEquals("none", pull(qualified("3"), "a.b"));
    assertEquals("2", pull(qualified("3"), "c"));

    push(outermost, "x.c", "3", MeMetadataPushPolicy.NO_DEFAULT);
    // Removing by the bare name c clears both x.c and the workspace default c, while window-state
    // is untouched.
    outermost.removeMetadata(McKey.key("c"), MeMetadataRemovePolicy.REMOVE_DEFAULTS);
    assertEquals("none", pull(outermost, "x.c"));
    assertEquals("none", pull(qualified("4"), "c"));
    assertEquals("max", pull(outermost, "window-state"));

    // removeAllMetadata on the outermost context clears even the unrelated window-state.
    outermost.removeAllMetadata(MeMetadataRemovePolicy.KEEP_DEFAULTS);
    assertEquals("none", pull(outermost, "window-state"));
  }

  @Test
  public void enumerateAndLookUp() {
    open();
    push(outermost, "window.width", "640", MeMetadataPushPolicy.NO_DEFAULT);
    push(outermost, "window.height", "480", MeMetadataPushPolicy.NO_DEFAULT);
    push(outermost, "window.position.x", "0", MeMetadataPushPolicy.NO_DEFAULT);
    push(outermost, "window-state", "max", MeMetadataPushPolicy.NO_DEFAULT);
    final List<String> expected = new ArrayList<String>();
    expected.add("height");
    expected.add("width");
    // Names are listed in name order, not push order. position holds only a child and is not
    // listed; window-state is a sibling and is not listed either.
    assertEquals(expected, names(outermost, "window"));
    // position is found as a segment even though it has no value of its own. state is only part of
    // the text of window-state and is not found.
    assertTrue(outermost.containsKey(McKey.key("position")));
    assertFalse(outermost.containsKey(McKey.key("state")));
  }

  @Test
  public void persistAndReload() throws IOException {
    open();
    push(qualified("1"), "a", "default", MeMetadataPushPolicy.BECOME_DEFAULT);
    push(outermost, "x", "1", MeMetadataPushPolicy.NO_DEFAULT);
    // persist writes both instance.xml and ws.xml into the sub1/sub2 folder.
    outermost.persist();
    final File folder = new File(temporaryFolder.getRoot(), "sub1/sub2");
    assertTrue(new File(folder, "instance.xml").isFile());
    assertTrue(new File(folder, "ws.xml").isFile());

    // After reopening, x comes back and instance 1's default reaches instance 2.
    open();
    assertEquals("1", pull(outermost, "x"));
    assertEquals("default", pull(qualified("2"), "a"));

    // A truncated instance.xml does not stop the reopen; the store starts without x.
    Files.write(new File(folder, "instance.xml").toPath(), "<metadata><node".getBytes(StandardCharsets.UTF_8));
    open();
    assertEquals("none", pull(outermost, "x"));

    // With no folder, the service's reader gives none even after persist, so nothing is kept.
    final MiMetadataPersistenceService none = McMetadataFileSystemPersistenceService.create(McOpt.<File>none());
    final MiMetadataPersistentContext unsaved = McMetadataContext.outermostContext(none, preferences);
    push(unsaved, "x", "2", MeMetadataPushPolicy.NO_DEFAULT);
    unsaved.persist();
    assertTrue(none.getReader(McMetadataStorageDispatcher.INSTANCE_METADATA_FILENAME).isNone());
  }

  @Test
  public void callersPreferences() {
    open();
    push(outermost, "a.b", "1", MeMetadataPushPolicy.NO_DEFAULT);
    push(outermost, "c.d", "2", MeMetadataPushPolicy.NO_DEFAULT);
    // While disabled, pulls give the fallback, the push of e is not kept, enumeration is empty and
    // persist writes no file. Values pushed before disabling remain.
    preferences.enabled = false;
    assertEquals("none", pull(outermost, "a.b"));
    push(outermost, "e", "3", MeMetadataPushPolicy.NO_DEFAULT);
    assertTrue(names(outermost, "a").isEmpty());
    outermost.persist();
    assertFalse(new File(temporaryFolder.getRoot(), "sub1/sub2/instance.xml").exists());
    preferences.enabled = true;
    assertEquals("none", pull(outermost, "e"));

    // The listener works by segment name: contains on b finds a.b, clear drops only that key and
    // leaves c.d, and clearAll drops the rest.
    assertTrue(preferences.listener.contains(McKey.key("b")));
    preferences.listener.clear(McKey.key("b"));
    assertFalse(preferences.listener.contains(McKey.key("b")));
    assertEquals("2", pull(outermost, "c.d"));
    preferences.listener.clearAll();
    assertEquals("none", pull(outermost, "c.d"));
  }
}
