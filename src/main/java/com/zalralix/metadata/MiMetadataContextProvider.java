/*
 * Hands out a MiMetadataContext to code that reads or writes metadata.
 */
package com.zalralix.metadata;

public interface MiMetadataContextProvider {

	MiMetadataContext getMetadataContext();

}
