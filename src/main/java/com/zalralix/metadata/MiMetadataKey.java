/*
 * Declares a comparable key made of a name segment and, unless it is a single element, a namespace
 * key.
 */
package com.zalralix.metadata;

import com.zalralix.util.MiKey;

public interface MiMetadataKey extends Comparable<MiMetadataKey> {

	MiKey getName();

	MiMetadataKey getNamespace();

	boolean isSingleElement();

	int getLength();

	String getString();

}
