/*
 * Declares keyed metadata access. Pulling takes a default value provider, pushing and removing
 * take policies about defaults, and the names under a key can be enumerated.
 */
package com.zalralix.metadata;

import com.zalralix.util.MiKey;

public interface MiMetadataContext {

	MiMetadataValue pullMetadata(MiMetadataKey key, MiMetadataDefaultValueProvider defaultValueProvider);

	void pushMetadata(MiMetadataKey key, MiMetadataValue value, MeMetadataPushPolicy pushPolicy);

	void removeMetadata(MiMetadataKey key, MeMetadataRemovePolicy removePolicy);

	void removeMetadata(MiKey keyName, MeMetadataRemovePolicy removePolicy);

	void removeAllMetadata(MeMetadataRemovePolicy removePolicy);

	Iterable<MiKey> enumerateMetadataNames(MiMetadataKey name);

	boolean containsKey(MiKey keyName);

	void initializeDefaults(MiMetadataKey key);

}
