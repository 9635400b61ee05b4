/*
 * Adds persist to a metadata context so that its contents can be saved.
 */
package com.zalralix.metadata;

public interface MiMetadataPersistentContext extends MiMetadataContext {

	void persist();

}
