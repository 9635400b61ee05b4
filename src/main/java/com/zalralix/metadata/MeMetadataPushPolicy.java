/*
 * Selects between BECOME_DEFAULT and NO_DEFAULT when MiMetadataContext.pushMetadata stores a
 * value.
 */
package com.zalralix.metadata;

public enum MeMetadataPushPolicy {
	BECOME_DEFAULT,
	NO_DEFAULT;
}
