/*
 * Exposes the single metadata key by which a context is qualified.
 */
package com.zalralix.metadata;

public interface MiMetadataQualifier {

	MiMetadataKey getKey();

}
