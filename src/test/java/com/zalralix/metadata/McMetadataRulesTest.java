/*
 * Calls package classes directly: a store parsing XML from a reader, and a helper splitting a
 * three-segment key. Each refused case must raise McError, not any other exception.
 */
package com.zalralix.metadata;

import static com.zalralix.metadata.McMetadataJobsTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalralix.util.McKey;
import com.zalralix.util.errorhandling.McError;

import java.io.StringReader;

import org.junit.Test;

/**
 * The rules that the jobs rest on: the XML that a store refuses and the bounds of key stripping.
 */
public class McMetadataRulesTest {

  @Test
  public void storeRefusesMalformedXml() {
    // Refused in order: an unknown element, a value outside any node, a node without a name, a
    // value without its value attribute, nested metadata, and a root that is not metadata.
    final String[] refused = {
        "<metadata><unknown/></metadata>",
        "<metadata><value value='v'/></metadata>",
        "<metadata><node><value value='v'/></node></metadata>",
        "<metadata><node name='a'><value/></node></metadata>",
        "<metadata><metadata/></metadata>",
        "<node name='a'/>",
    };
    for (final String xml : refused) {
      try {
        new McMetadataStore().fromXml(new StringReader(xml));
        fail("Accepted " + xml);
      } catch (final McError expected) {
        // expected
      }
    }
    final McMetadataStore store = new McMetadataStore();
    // Nested nodes build dotted keys, so b inside a reads back as a.b.
    store.fromXml(new StringReader("<metadata><node name='a'><value value='1'/><node name='b'><value value='2'/></node></node></metadata>"));
    assertEquals("2", store.getMetadata(key("a.b")).get().stringValue());
  }

  @Test
  public void keyHelperStripBounds() {
    // On a.b.c, stripFromHead(1) keeps a.b and stripFromBack(1) keeps b.c. get counts from zero
    // and gives none outside 0 to 2.
    final McMetadataKeyHelper helper = new McMetadataKeyHelper(key("a.b.c"));
    assertEquals(key("a.b"), helper.stripFromHead(1));
    assertEquals(key("b.c"), helper.stripFromBack(1));
    assertEquals(McKey.key("b"), helper.get(1).get());
    assertTrue(helper.get(3).isNone() && helper.get(-1).isNone());
    // Stripping -1, or all three segments, from either end must raise McError.
    for (final int strip : new int[] { -1, 3 }) {
      try {
        helper.stripFromHead(strip);
        fail("Stripped " + strip + " from the head");
      } catch (final McError expected) {
        // expected
      }
      try {
        helper.stripFromBack(strip);
        fail("Stripped " + strip + " from the back");
      } catch (final McError expected) {
        // expected
      }
    }
  }
}
