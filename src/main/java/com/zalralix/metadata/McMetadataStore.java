/*
 * Keeps metadata as a sorted map from hierarchical keys to string-backed values, and converts the
 * map to and from XML. Callers read, write and delete entries directly. Deletion, sub-key checks
 * and child enumeration all take the tail of the map from a key and walk forward while
 * McMetadataKeyHelper.startsWith still holds, stopping at the first key that fails. toXml walks
 * the sorted entries once, opening and closing nested node elements as the key path changes.
 * fromXml streams a SAX parse straight into the same map.
 */
package com.zalralix.metadata;

import com.zalralix.util.McKey;
import com.zalralix.util.McLazyReference;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiKey;
import com.zalralix.util.MiLazyReference;
import com.zalralix.util.MiOpt;
import com.zalralix.util.MiReference;
import com.zalralix.util.errorhandling.McAssert;
import com.zalralix.util.errorhandling.McError;
import com.zalralix.util.typesafe.McTypeSafe;
import com.zalralix.util.typesafe.MiList;
import com.zalralix.util.typesafe.MiSortedMap;

import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

final class McMetadataStore implements Iterable<MiMetadataKey> {

	/**
	 * Wraps a key iterator and yields only the last segment of each key whose namespace equals
	 * name. It looks one key ahead, so hasNext is answered from nextKeyPtr without touching the
	 * underlying iterator.
	 */
	private static final class McMetadataKeyIteratorAdapter implements Iterator<MiKey> {

		private final MiMetadataKey name;
		private final Iterator<MiMetadataKey> iterator;
		private MiOpt<MiKey> nextKeyPtr;

		public McMetadataKeyIteratorAdapter(final MiMetadataKey name, final Iterator<MiMetadataKey> iterator) {
			this.name = name;
			this.iterator = iterator;
			this.nextKeyPtr = McOpt.none();
			// Finds the first match at construction, so an adapter with no children reports
			// hasNext false at once.
			prepareNext();
		}

		@Override
		public boolean hasNext() {
			return nextKeyPtr.isDefined();
		}

		@Override
		public MiKey next() {
			if (hasNext()) {
				final MiKey retVal = nextKeyPtr.get();
				prepareNext();
				return retVal;
			} else {
				throw new NoSuchElementException();
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Advances until a direct child of name is found, or until a key fails startsWith(name),
		 * which ends the walk for good. Example: from name [a] over [a], [a,b], [a,b,c], [a,c],
		 * [b], it yields b and then c. It skips [a] because that key is single-element, and skips
		 * [a,b,c] because its namespace is [a,b]. It stops at [b] once startsWith fails.
		 */
		private void prepareNext() {
			while (iterator.hasNext()) {
				final MiMetadataKey key = iterator.next();
				final McMetadataKeyHelper keyHelper = new McMetadataKeyHelper(key);
				if (!keyHelper.startsWith(name)) {
					break;
				} else {
					if (!key.isSingleElement()) {
						if (key.getNamespace().equals(name)) {
							final MiKey segment = key.getName();
							nextKeyPtr = McOpt.opt(segment);
							return;
						}
					}
				}
			}
			// Reached on exhaustion or after the break; from here on hasNext is false and next
			// throws.
			nextKeyPtr = McOpt.none();
		}

	}

	/**
	 * Each iterator() call starts a fresh walk over metadataKeys, so the result of
	 * enumerateChildren can be iterated more than once.
	 */
	private static final class McMetadataKeyIterableAdapter implements Iterable<MiKey> {

		private final MiMetadataKey name;
		private final Iterable<MiMetadataKey> metadataKeys;

		public McMetadataKeyIterableAdapter(final MiMetadataKey name, final Iterable<MiMetadataKey> metadataKeys) {
			this.name = name;
			this.metadataKeys = metadataKeys;
		}

		@Override
		public Iterator<MiKey> iterator() {
			final Iterator<MiMetadataKey> iterator = metadataKeys.iterator();
			return new McMetadataKeyIteratorAdapter(name, iterator);
		}

	}

	private static final Logger logger = LoggerFactory.getLogger(McMetadataStore.class);

	/**
	 * Ordered by MiMetadataKey.compareTo. The prefix walks below stop at the first key that fails
	 * startsWith, so they only see matching keys that sort directly after the starting key.
	 */
	private final MiSortedMap<MiMetadataKey, MiMetadataValue> map = McTypeSafe.createTreeMap();

	public MiOpt<MiMetadataValue> getMetadata(final MiMetadataKey key) {
		final MiOpt<MiMetadataValue> value = map.getOptTS(key);
		if (logger.isTraceEnabled()) {
			logger.trace("Pulling metadata. Key: '{}'. Value: '{}'.", key, value);
		}
		return value;
	}

	public void putMetadata(final MiMetadataKey key, final MiMetadataValue value) {
		map.put(key, value);
		if (logger.isTraceEnabled()) {
			logger.trace("Pushing metadata. Key: '{}'. Value: '{}'.", key, value);
		}
	}

	/**
	 * Removes every key, from namespace onward in map order, for which startsWith(namespace)
	 * holds.
	 */
	public void deleteMetadata(final MiMetadataKey namespace) {
		// The keys are collected before removal, so the map is not changed while its tail is being
		// iterated.
		for (final MiMetadataKey entry : getRemoveList(namespace)) {
			map.removeTS(entry);
		}
	}

	private Iterable<MiMetadataKey> getRemoveList(final MiMetadataKey namespace) {
		final MiList<MiMetadataKey> removeList = McTypeSafe.createArrayList();
		// Breaks at the first non-matching key instead of scanning the rest of the tail.
		for (final MiMetadataKey key : map.tailMap(namespace).keySet()) {
			final McMetadataKeyHelper keyHelper = new McMetadataKeyHelper(key);
			if (keyHelper.startsWith(namespace)) {
				removeList.add(key);
			} else {
				break;
			}
		}
		return removeList;
	}

	public void deleteAllMetadata() {
		map.clear();
	}

	/**
	 * Inspects only the first key of tailMap(key): true when that key passes startsWith(key), and
	 * false on an empty tail.
	 */
	public boolean containsSubKey(final MiMetadataKey key) {
		final MiSortedMap<MiMetadataKey, MiMetadataValue> tailMap = map.tailMap(key);
		if (tailMap.isEmpty()) {
			return false;
		} else {
			final MiMetadataKey firstKey = tailMap.keySet().iterator().next();
			final McMetadataKeyHelper firstKeyHelper = new McMetadataKeyHelper(firstKey);
			return firstKeyHelper.startsWith(key);
		}
	}

	/**
	 * Holds only the current DOM element and its metadata key. A push moves down one element and
	 * adds one key segment; a pop moves to the DOM parent and to the key's namespace, so both stay
	 * at the same depth.
	 */
	private final static class McMetadataXmlGeneratorContextStack {

		Node contextNode;
		MiOpt<MiMetadataKey> contextKeyPtr;

		public McMetadataXmlGeneratorContextStack(final Node root) {
			contextNode = root;
			contextKeyPtr = McOpt.none();
		}

		public Node getContextNode() {
			return contextNode;
		}

		public MiOpt<MiMetadataKey> getContextKey() {
			return contextKeyPtr;
		}

		public void pushContext(final Node node, final MiKey keySegment) {
			contextNode = node;
			// createContextKey reads the old contextKeyPtr, so the new key must be built before
			// the field is replaced.
			contextKeyPtr = McOpt.opt(createContextKey(keySegment));
		}

		/**
		 * Needs a defined context key; popToContext checks isDefined before each call.
		 */
		public void popContext() {
			contextNode = contextNode.getParentNode();
			contextKeyPtr = popContextKey();
		}

		private MiMetadataKey createContextKey(final MiKey keySegment) {
			if (contextKeyPtr.isDefined()) {
				return McMetadataKey.create(contextKeyPtr.get(), keySegment);
			}
			return McMetadataKey.create(keySegment);
		}

		private MiOpt<MiMetadataKey> popContextKey() {
			final MiMetadataKey contextKey = contextKeyPtr.get();
			// Popping a one-segment key returns to the root element, which has no key.
			if (contextKey.isSingleElement()) {
				return McOpt.none();
			}
			final MiMetadataKey poppedKey = contextKey.getNamespace();
			return McOpt.opt(poppedKey);
		}

	}

	private final static class McMetadataXmlGenerator {

		private final McMetadataXmlGeneratorContextStack context;
		private final Document xmlDocument;

		private McMetadataXmlGenerator() {
			try {
				this.xmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				final Element root = xmlDocument.createElement("metadata");
				xmlDocument.appendChild(root);
				context = new McMetadataXmlGeneratorContextStack(root);
			} catch (final ParserConfigurationException e) {
				throw McError.create(e);
			}
		}

		public Document getXmlDocument() {
			return xmlDocument;
		}

		/**
		 * Depends on sorted entry order: each entry moves the context only as far as its key
		 * differs from the current context. Example: [a]=1, [a,b]=2, [c]=3 gives node a holding
		 * value 1 and node b (value 2), followed by a sibling node c holding value 3.
		 */
		public void appendAll(final MiSortedMap<MiMetadataKey, MiMetadataValue> map) {
			for (final Map.Entry<MiMetadataKey, MiMetadataValue> keyValuePair : map.entrySetTS()) {
				final MiMetadataKey key = keyValuePair.getKey();
				final MiMetadataValue value = keyValuePair.getValue();
				append(key, value);
			}
		}

		private void append(final MiMetadataKey key, final MiMetadataValue value) {
			moveIntoContext(key);
			appendValue(value);
		}

		/**
		 * When key already is the context, the value goes under the existing node. Otherwise the
		 * context is first popped back to an ancestor of key and then pushed down to key.
		 */
		private void moveIntoContext(final MiMetadataKey key) {
			if (!isContextKey(key)) {
				popToContext(key);
				pushToContext(key);
			}
		}

		private void popToContext(final MiMetadataKey key) {
			final McMetadataKeyHelper keyHelper = new McMetadataKeyHelper(key);
			MiOpt<MiMetadataKey> contextKeyPtr = context.getContextKey();
			// Pops while the context key fails startsWith, stopping at an ancestor of key or at
			// the root, where the key is none.
			while (contextKeyPtr.isDefined() && !keyHelper.startsWith(contextKeyPtr.get())) {
				context.popContext();
				contextKeyPtr = context.getContextKey();
			}
		}

		private void pushToContext(final MiMetadataKey key) {
			pushToNamespace(key);
			appendNode(key.getName());
		}

		/**
		 * Recurses up through namespaces until one equals the context; as the recursion unwinds,
		 * one node is appended per missing segment. Example: with context [a] and key [a,b,c], it
		 * appends node b and then node c.
		 */
		private void pushToNamespace(final MiMetadataKey key) {
			if (!key.isSingleElement()) {
				final MiMetadataKey namespace = key.getNamespace();
				if (!isContextKey(namespace)) {
					pushToContext(namespace);
				}
			}
		}

		private boolean isContextKey(final MiMetadataKey key) {
			final MiOpt<MiMetadataKey> contextKeyPtr = context.getContextKey();
			if (contextKeyPtr.isDefined()) {
				final MiMetadataKey contextKey = contextKeyPtr.get();
				return contextKey.equals(key);
			} else {
				return false;
			}
		}

		/**
		 * The new element becomes the context, so later nodes and values nest inside it.
		 */
		private void appendNode(final MiKey name) {
			final Element node = createNodeNode(name);
			context.getContextNode().appendChild(node);
			context.pushContext(node, name);
		}

		private Element createNodeNode(final MiKey key) {
			final Element node = xmlDocument.createElement("node");
			// Only the last key segment is written; the parser rebuilds the full key from the
			// nesting.
			node.setAttribute("name", key.asCanonical());
			return node;
		}

		private void appendValue(final MiMetadataValue value) {
			final Element valueNode = createValueNode(value);
			context.getContextNode().appendChild(valueNode);
		}

		private Element createValueNode(final MiMetadataValue value) {
			final Element valueNode = xmlDocument.createElement("value");
			valueNode.setAttribute("value", value.stringValue());
			return valueNode;
		}

	}

	/**
	 * The default Transformer copies the DOM unchanged to writer, and a TransformerException is
	 * wrapped in McError. This method neither flushes nor closes writer.
	 */
	public void toXml(final Writer writer) {
		final McMetadataXmlGenerator xmlWriter = new McMetadataXmlGenerator();
		xmlWriter.appendAll(map);
		final Document xml = xmlWriter.getXmlDocument();
		final Source source = new DOMSource(xml);
		final StreamResult streamResult = new StreamResult(writer);

		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(source, streamResult);
		} catch (final TransformerException e) {
			throw McError.create("Could not persist metadata", e);
		}
	}

	private static void disableExternalEntities(final SAXParserFactory parserFactory) {
		try {
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (final Exception e) {
			// The parser does not support these features
		}
	}

	/**
	 * If enabling string interning throws, a new factory is created, so nothing from the failed
	 * attempt carries over, and only the entity features are set on it.
	 */
	private static final MiLazyReference<SAXParserFactory> SAX_PARSER_FACTORY_REF = McLazyReference.create(new MiReference.MiInitializer<SAXParserFactory>() {

		@Override
		public SAXParserFactory initialize() {

			try {
				final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				disableExternalEntities(parserFactory);
				parserFactory.setFeature("http://xml.org/sax/features/string-interning", true);
				if (logger.isDebugEnabled()) {
					logger.debug("String interning enabled for metadata XML parser");
				}
				return parserFactory;
			} catch (final Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("String interning not supported for metadata XML parser");
				}
				final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				disableExternalEntities(parserFactory);
				return parserFactory;
			}
		}
	});

	/**
	 * An inner class, so parsed values go straight into this store's map. metadataNamePtr holds
	 * the key path of the node elements currently open.
	 */
	private final class McMetadataXmlParser {

		private final SAXParser parser;
		private final XmlHandler handler = new XmlHandler();

		private boolean metadataSectionStarted;
		private MiOpt<MiMetadataKey> metadataNamePtr = McOpt.none();

		/**
		 * Each parser instance gets its own SAXParser from the shared factory; any exception
		 * becomes McError.
		 */
		private McMetadataXmlParser() {

			try {
				this.parser = SAX_PARSER_FACTORY_REF.get().newSAXParser();
			} catch (final Exception e) {
				throw McError.create(e);
			}
		}

		public void parseXml(final Reader reader) {

			final InputSource source = new InputSource(reader);

			try {
				parser.parse(source, handler);
			} catch (final Exception e) {
				throw McError.create(e);
			}
		}

		/**
		 * Only one metadata element may be open at a time; a nested one is rejected.
		 */
		private void parseMetadataStart() {
			if (metadataSectionStarted) {
				throw McError.create("Duplicate <metadata> elements are not allowed");
			} else {
				metadataSectionStarted = true;
			}
		}

		private void parseMetadataEnd() {
			McAssert.assertTrue(metadataSectionStarted, "Duplicate exit from <metadata> element");
			metadataSectionStarted = false;
		}

		/**
		 * Adds the name as a new last segment of the current path. Example: node x inside node a
		 * makes the path [a,x].
		 */
		private void parseNodeStart(final Attributes attributes) {
			if (!metadataSectionStarted) {
				throw McError.create("The <node> element must be placed inside a <metadata> element");
			}

			final String name = attributes.getValue("name");
			if (name == null) {
				throw McError.create("The <node> element requires the 'name' attribute");
			}
			// Interning lets equal names across many nodes share one String instance.
			final MiKey nameKey = McKey.key(name.intern());
			final MiMetadataKey metadataName;
			if (metadataNamePtr.isNone()) {
				metadataName = McMetadataKey.create(nameKey);
			} else {
				metadataName = McMetadataKey.create(metadataNamePtr.get(), nameKey);
			}
			metadataNamePtr = McOpt.opt(metadataName);
		}

		/**
		 * Drops the last segment, and returns to none after a top-level node. Example: [a,x]
		 * becomes [a].
		 */
		private void parseNodeEnd() {
			McAssert.assertDefined(metadataNamePtr, "More <node> elements exits than enters");
			if (metadataNamePtr.get().isSingleElement()) {
				metadataNamePtr = McOpt.none();
			} else {
				metadataNamePtr = McOpt.opt(metadataNamePtr.get().getNamespace());
			}
		}

		/**
		 * A value is stored under the innermost open node, so a value placed directly under
		 * metadata is rejected.
		 */
		private void parseValueStart(final Attributes attributes) {
			final String value = attributes.getValue("value");
			if (value == null) {
				throw McError.create("The <value> element requires the 'value' attribute");
			}

			if (metadataNamePtr.isNone()) {
				throw McError.create("<value> element must be placed inside a <node> element");
			}

			final MiMetadataKey name = metadataNamePtr.get();
			map.put(name, McMetadataValue.create(value.intern()));
			if (logger.isTraceEnabled()) {
				logger.trace("Parsing metadata value: Name: '{}'. Value: '{}'.", metadataNamePtr.get(), value);
			}
		}

		/**
		 * Dispatches on qName alone and ignores uri and localName. An unknown start tag aborts the
		 * parse, and the end of a value element needs no action.
		 */
		private final class XmlHandler extends DefaultHandler {

			@Override
			public void startElement(final String uri, final String localName,
					final String qName, final Attributes attributes) {
				if (qName.equals("metadata")) {
					parseMetadataStart();
				} else if (qName.equals("node")) {
					parseNodeStart(attributes);
				} else if (qName.equals("value")) {
					parseValueStart(attributes);
				} else {
					throw McError.create("Unknown element : " + qName);
				}
			}

			@Override
			public void endElement(final String uri, final String localName,
					final String qName) {
				if (qName.equals("metadata")) {
					parseMetadataEnd();
				} else if (qName.equals("node")) {
					parseNodeEnd();
				}
			}
		}

	}

	/**
	 * Adds parsed entries on top of the existing ones, because nothing is cleared first. A failure
	 * partway through leaves the entries already parsed in the map.
	 */
	public void fromXml(final Reader reader) {
		final McMetadataXmlParser xmlReader = new McMetadataXmlParser();
		xmlReader.parseXml(reader);
	}

	/**
	 * Yields every key in sort order.
	 */
	@Override
	public Iterator<MiMetadataKey> iterator() {
		return map.keySet().iterator();
	}

	/**
	 * Yields the last segments of name's direct children. The walk runs each time the result is
	 * iterated, not here.
	 */
	public Iterable<MiKey> enumerateChildren(final MiMetadataKey name) {
		final MiSortedMap<MiMetadataKey, MiMetadataValue> tailMap = map.tailMap(name);
		final Set<MiMetadataKey> keySet = tailMap.keySet();
		return new McMetadataKeyIterableAdapter(name, keySet);
	}

	public void clear() {
		map.clear();
	}

	/**
	 * Matches keys having keyName as any segment and deletes each of them together with its
	 * startsWith descendants. Example: keyName b matches [a,b] and [b,c] but not [a,c].
	 */
	public void clear(final MiKey keyName) {
		final MiList<MiMetadataKey> keysToRemove = getKeysForName(keyName);
		for (final MiMetadataKey keyToRemove : keysToRemove) {
			deleteMetadata(keyToRemove);
		}
	}

	public boolean contains(final MiKey keyName) {
		return !getKeysForName(keyName).isEmpty();
	}

	/**
	 * Scans every key in the store.
	 */
	private MiList<MiMetadataKey> getKeysForName(final MiKey keyName) {
		final MiList<MiMetadataKey> matchingKeys = McTypeSafe.createArrayList();
		final Iterator<MiMetadataKey> iterator = iterator();
		while (iterator.hasNext()) {
			final MiMetadataKey next = iterator.next();
			if (containsSegment(keyName, next)) {
				matchingKeys.add(next);
			}
		}
		return matchingKeys;
	}

	// True if any segment of the key equals the given name
	private boolean containsSegment(final MiKey segment, final MiMetadataKey key) {
		// Checks the last segment first, then recurses into the namespace until a single-element
		// key is reached.
		if (key.getName().equalsTS(segment)) {
			return true;
		} else if (!key.isSingleElement()) {
			return containsSegment(segment, key.getNamespace());
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("McMetadataStore: [ ").append(map).append(" ]");
		return sb.toString();
	}

}
