/*
 * Passed to MiMetadataContext.pullMetadata, and yields a single MiMetadataValue on request.
 */
package com.zalralix.metadata;

public interface MiMetadataDefaultValueProvider {

	MiMetadataValue getDefaultValue();

}
