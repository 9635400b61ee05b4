/*
 * Supplies a MiMetadataQualifier to callers that look up a qualified context.
 */
package com.zalralix.metadata;

public interface MiMetadataQualifierProvider {

	MiMetadataQualifier getMetadataQualifier();

}
