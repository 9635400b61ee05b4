/*
 * Lets an object write its own state into a metadata context.
 */
package com.zalralix.metadata;

public interface MiMetadataStoreable {

	void store(MiMetadataContext context);

}
