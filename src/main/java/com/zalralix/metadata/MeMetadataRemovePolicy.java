/*
 * Selects between KEEP_DEFAULTS and REMOVE_DEFAULTS for the removal calls of MiMetadataContext.
 */
package com.zalralix.metadata;

public enum MeMetadataRemovePolicy {
	KEEP_DEFAULTS,
	REMOVE_DEFAULTS;
}
