/*
 * Returns the metadata context that belongs to a given qualifier.
 */
package com.zalralix.metadata;

public interface MiMetadataQualifyingContextProvider {

	MiMetadataContext getMetadataContext(MiMetadataQualifier qualifier);

}
