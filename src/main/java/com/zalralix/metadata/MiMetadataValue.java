/*
 * Declares a value readable as a string, as optional numbers, as a boolean, or as a key.
 */
package com.zalralix.metadata;

import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;

public interface MiMetadataValue {

	String stringValue();

	MiOpt<Integer> toInteger();

	MiOpt<Double> toDouble();

	MiOpt<Float> toFloat();

	MiOpt<Long> toLong();

	Boolean toBoolean();

	MiKey toKeyString();

}
