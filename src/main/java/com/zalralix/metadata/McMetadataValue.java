/*
 * Wraps one non-null string as an immutable metadata value. The create overloads turn numbers,
 * booleans and keys into that string, and the to-methods parse it back, returning none instead of
 * throwing when the text does not fit the type. The boolean overload returns one of two shared
 * instances.
 */
package com.zalralix.metadata;

import com.zalralix.util.McKey;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;
import com.zalralix.util.errorhandling.McAssert;

public final class McMetadataValue implements MiMetadataValue {

	private static final MiMetadataValue TRUE = new McMetadataValue(Boolean.TRUE.toString());
	private static final MiMetadataValue FALSE = new McMetadataValue(Boolean.FALSE.toString());

	public static MiMetadataValue create(final String value) {
		return new McMetadataValue(value);
	}

	public static MiMetadataValue create(final MiKey value) {
		return new McMetadataValue(value.asCanonical());
	}

	public static MiMetadataValue create(final int value) {
		return new McMetadataValue(Integer.toString(value));
	}

	public static MiMetadataValue create(final long value) {
		return new McMetadataValue(Long.toString(value));
	}

	/**
	 * Uses Double.toString, so create(1.0) stores "1.0", for which toInteger then returns none.
	 */
	public static MiMetadataValue create(final double value) {
		return new McMetadataValue(Double.toString(value));
	}

	public static MiMetadataValue create(final boolean value) {
		return value ? TRUE : FALSE;
	}

	private final String value;

	private McMetadataValue(final String value) {
		McAssert.assertNotNull(value, "'null' is not permitted as a metadata value.");
		this.value = value;
	}

	@Override
	public String stringValue() {
		return value;
	}

	/**
	 * Boolean.valueOf is true only for "true", ignoring case; any other text, such as "yes" or
	 * "1", gives false.
	 */
	@Override
	public Boolean toBoolean() {
		return Boolean.valueOf(value);
	}

	@Override
	public MiOpt<Double> toDouble() {
		try {
			final Double doubleValue = Double.valueOf(value);
			return McOpt.opt(doubleValue);
		} catch (final NumberFormatException nfe) {
			return McOpt.none();
		}
	}

	@Override
	public MiOpt<Float> toFloat() {
		try {
			final Float floatValue = Float.valueOf(value);
			return McOpt.opt(floatValue);
		} catch (final NumberFormatException nfe) {
			return McOpt.none();
		}
	}

	/**
	 * Text outside the int range, such as "3000000000", makes valueOf throw and yields none, while
	 * toLong parses it.
	 */
	@Override
	public MiOpt<Integer> toInteger() {
		try {
			final Integer integerValue = Integer.valueOf(value);
			return McOpt.opt(integerValue);
		} catch (final NumberFormatException nfe) {
			return McOpt.none();
		}
	}

	@Override
	public MiOpt<Long> toLong() {
		try {
			final Long longValue = Long.valueOf(value);
			return McOpt.opt(longValue);
		} catch (final NumberFormatException nfe) {
			return McOpt.none();
		}
	}

	@Override
	public MiKey toKeyString() {
		return McKey.key(value);
	}

	@Override
	public int hashCode() {
		final int prime = 2903;
		return prime * value.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so another MiMetadataValue implementation holding the
		// same string is never equal.
		if (obj.getClass() != McMetadataValue.class)
			return false;
		final McMetadataValue that = (McMetadataValue)obj;
		if (value == null) {
			if (that.value != null)
				return false;
		} else if (!value.equals(that.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("McMetadataValue: ").append(value).toString();
	}

}
