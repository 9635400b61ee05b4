/*
 * Reports whether it is enabled, and registers listeners that can clear keys or look them up.
 */
package com.zalralix.metadata;

import com.zalralix.util.MiKey;

public interface MiMetadataPreferenceProvider {

	public interface MiPreferenceChangeListener {
		void clearAll();

		void clear(MiKey key);

		boolean contains(MiKey key);
	}

	boolean isEnabled();

	void addListener(MiPreferenceChangeListener listener);

}
