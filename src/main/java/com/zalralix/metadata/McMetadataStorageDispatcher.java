/*
 * Routes metadata reads and writes between one instance store and lazily loaded per-workspace
 * stores, and saves and loads them as XML through a persistence service. Writes always go to the
 * instance store; with BECOME_DEFAULT they also go, under a shortened key, to the store of the
 * key's workspace, and initializeDefaults later copies those entries back into the instance store
 * beneath a given key. Reads consult only the instance store and fall back to the caller's default
 * provider. Reads, pushes, key removal, persist and enumeration depend on the preference provider
 * being enabled, while removeAllMetadata, removeMetadata by MiKey, containsKey and
 * initializeDefaults ignore that flag. The constructor loads the instance file and registers a
 * listener that forwards preference clears to the remove methods.
 */
package com.zalralix.metadata;

import com.zalralix.util.McKey;
import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;
import com.zalralix.util.errorhandling.McAssert;
import com.zalralix.util.typesafe.McTypeSafe;
import com.zalralix.util.typesafe.MiMap;

import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The primary purpose of this class is to decide in which McMetadataStore(s) to read and store a metadata value.
 * A metadata value is stored:
 * 1. In the instance-metadata store using its full key.
 * 2. Additionally in the workspace-metadata store of the key's workspace, under a shortened key,
 *    in case the new value must become the workspace-default.
 * When searching for the value of a metadata key, the dispatcher checks the instance store.
 * If no value is found there, the metadata-provider-default is returned.
 */

class McMetadataStorageDispatcher implements MiMetadataPersistentContext {
	private static final Logger logger = LoggerFactory.getLogger(McMetadataStorageDispatcher.class);

	/**
	 * Name of the instance file; each workspace store is saved under its workspace id key instead.
	 */
	static final MiKey INSTANCE_METADATA_FILENAME = McKey.key("instance");

	private final McMetadataStore instanceStore;
	/**
	 * Workspace id to store, filled only by getOrCreateWorkspaceStore, so it holds just the
	 * workspaces touched so far.
	 */
	private final MiMap<MiKey, McMetadataStore> workspaceStores;
	private final MiMetadataPersistenceService persistenceService;
	private final MiMetadataPreferenceProvider preferenceProvider;
	/**
	 * Registered on preferenceProvider in the constructor and routes its clear and contains calls
	 * back into this dispatcher.
	 */
	private final MiMetadataPreferenceProvider.MiPreferenceChangeListener preferenceListener;

	@Override
	public MiMetadataValue pullMetadata(MiMetadataKey name, MiMetadataDefaultValueProvider defaultValueProvider) {
		// When disabled, the default provider's value is returned even if the instance store holds
		// one.
		if(preferenceProvider.isEnabled()) {
			MiOpt<MiMetadataValue> valuePtr = instanceStore.getMetadata(name);
			if(valuePtr.isDefined()) {
				return valuePtr.get();
			}
		}
		return defaultValueProvider.getDefaultValue();
	}

	@Override
	public void pushMetadata(MiMetadataKey key, MiMetadataValue value, MeMetadataPushPolicy pushPolicy) {
		if(preferenceProvider.isEnabled()) {
			instanceStore.putMetadata(key, value);
			if (pushPolicy == MeMetadataPushPolicy.BECOME_DEFAULT) {
				McMetadataKeyHelper keyHelper = new McMetadataKeyHelper(key);

				MiOpt<MiKey> workspaceIdPtr = keyHelper.getWorkspaceId();
				// The instance store was already updated above, so the value stays there whatever
				// this check does.
				McAssert.assertDefined(workspaceIdPtr, "Attempt to push value into a non-existing workplace-default metadata context");
				MiKey workspaceId = workspaceIdPtr.get();
				// A workspace not yet in memory is loaded from its file first, so the new default
				// merges into its persisted defaults.
				McMetadataStore workspaceStore = getOrCreateWorkspaceStore(workspaceId);
				// The workspace store holds the key shortened by stripFromBack(2). removeMetadata
				// uses the same shortening and initializeDefaults concatenates onto the full key, so
				// all three must stay in step.
				MiMetadataKey newName = keyHelper.stripFromBack(2);
				workspaceStore.putMetadata(newName, value);
			}
		}
	}

	@Override
	public void removeAllMetadata(MeMetadataRemovePolicy removePolicy) {
		// Only memory changes here; the files follow on the next persist.
		instanceStore.clear();
		if (removePolicy.equals(MeMetadataRemovePolicy.REMOVE_DEFAULTS)) {
			// Only loaded workspace stores are cleared; a workspace whose file was never loaded
			// keeps its defaults.
			for (Map.Entry<MiKey, McMetadataStore> entry : workspaceStores.entrySetTS()) {
				entry.getValue().clear();
			}
		}
	}

	@Override
	public void removeMetadata(MiMetadataKey key, MeMetadataRemovePolicy removePolicy) {
		if(preferenceProvider.isEnabled()) {
			instanceStore.deleteMetadata(key);
			if (removePolicy == MeMetadataRemovePolicy.REMOVE_DEFAULTS) {
				McMetadataKeyHelper keyHelper = new McMetadataKeyHelper(key);
				MiOpt<MiKey> workspaceIdPtr = keyHelper.getWorkspaceId();
				// A key without a workspace id only affects the instance store; unlike
				// pushMetadata there is no assertion.
				if (workspaceIdPtr.isDefined()) {
					// Loads the workspace file if needed, so the deletion reaches the persisted
					// defaults on the next persist.
					McMetadataStore workspaceStore = getOrCreateWorkspaceStore(workspaceIdPtr.get());
					if (key.getLength() > 2) {
						MiMetadataKey newName = keyHelper.stripFromBack(2);
						workspaceStore.deleteMetadata(newName);
					} else {// Short key, e.g. A.B: delete all metadata of the workspace store
						workspaceStore.deleteAllMetadata();
					}
				}
			}
		}
	}

	@Override
	public void removeMetadata(MiKey key, MeMetadataRemovePolicy removePolicy) {
		// Unlike the overload above, no enablement check and no workspace lookup from the key;
		// every loaded workspace store is cleared by the same MiKey.
		instanceStore.clear(key);
		if (removePolicy == MeMetadataRemovePolicy.REMOVE_DEFAULTS) {
			for (Map.Entry<MiKey, McMetadataStore> entry : workspaceStores.entrySetTS()) {
				entry.getValue().clear(key);
			}
		}
	}

	@Override
	public void persist() {
		if(preferenceProvider.isEnabled()) {
			// The instance file is written first, then each loaded workspace; a failed save is
			// logged and the remaining saves still run.
			saveMetadataFileHandleErrors(INSTANCE_METADATA_FILENAME, instanceStore);

			for(Map.Entry<MiKey, McMetadataStore> entry : workspaceStores.entrySetTS()) {
				MiKey metadataFilename = entry.getKey();
				McMetadataStore metadataStore = entry.getValue();

				saveMetadataFileHandleErrors(metadataFilename, metadataStore);
			}
		}
	}

	@Override
	public Iterable<MiKey> enumerateMetadataNames(MiMetadataKey name) {
		if(preferenceProvider.isEnabled()) {
			return instanceStore.enumerateChildren(name);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public boolean containsKey(MiKey keyName) {
		// Searches only workspace stores already loaded into memory.
		if(instanceStore.contains(keyName)) {
			return true;
		}
		else {
			for(Map.Entry<MiKey, McMetadataStore> entry : workspaceStores.entrySetTS()) {
				McMetadataStore store = entry.getValue();
				if (store.contains(keyName)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void initializeDefaults(MiMetadataKey key) {
		// Copy the workspace defaults into the instance store under the given key, unless already present
		if(!isInitialized(key)) {
			McMetadataKeyHelper keyHelper = new McMetadataKeyHelper(key);
			MiOpt<MiKey> workspaceIdPtr = keyHelper.getWorkspaceId();

			if(workspaceIdPtr.isDefined()) {
				MiKey workspaceId = workspaceIdPtr.get();
				McMetadataStore workspaceStore = getOrCreateWorkspaceStore(workspaceId);
				for(MiMetadataKey wsKey: workspaceStore) {
					// get() is unguarded; it relies on iteration yielding only keys present in the
					// store.
					MiMetadataValue value = workspaceStore.getMetadata(wsKey).get();
					// Each workspace entry lands at key followed by its shortened key, so this
					// concat must match the shortening used by pushMetadata.
					MiMetadataKey newKey = McMetadataKeyHelper.concat(key, wsKey);
					instanceStore.putMetadata(newKey, value);
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Appends Object's identity string, so two dispatchers print differently.
		sb.append("McMetadataStorageDispatcher: ").append(super.toString());
		return sb.toString();
	}

	McMetadataStorageDispatcher(MiMetadataPersistenceService persistenceService, MiMetadataPreferenceProvider preferenceProvider) {

		// preferenceProvider is not checked; a null one fails at addListener below.
		McAssert.assertNotNull(persistenceService, "'persistenceService' must not be null");
		this.persistenceService = persistenceService;
		this.instanceStore = new McMetadataStore();
		this.workspaceStores = McTypeSafe.createHashMap();
		this.preferenceProvider = preferenceProvider;
		this.preferenceListener = new McPreferenceChangeListener();
		this.preferenceProvider.addListener(preferenceListener);

		// Runs last so all fields are set; an absent reader leaves the store empty and load errors
		// are only logged.
		loadInstanceStore();
	}

	private McMetadataStore getOrCreateWorkspaceStore(MiKey workspaceId) {
		McMetadataStore workspaceStore;
		MiOpt<McMetadataStore> workspaceStorePtr = workspaceStores.getOptTS(workspaceId);
		if (workspaceStorePtr.isNone()) {
			workspaceStore = new McMetadataStore();
			loadWorkspaceStore(workspaceId, workspaceStore);
			// Cached even when loading failed, so the file is not re-read and a later persist
			// overwrites it with this store's content.
			workspaceStores.put(workspaceId, workspaceStore);
		}
		else {
			workspaceStore = workspaceStorePtr.get();
		}
		return workspaceStore;
	}

	private boolean isInitialized(MiMetadataKey key) {
		return instanceStore.containsSubKey(key);
	}

	private void loadInstanceStore() {
		loadMetadataFileHandleErrors(INSTANCE_METADATA_FILENAME, instanceStore);
	}

	private void loadWorkspaceStore(MiKey workspaceId, McMetadataStore workspaceStore) {
		loadMetadataFileHandleErrors(workspaceId, workspaceStore);
	}

	private void loadMetadataFileHandleErrors(MiKey metadataFilename, McMetadataStore metadataStore) {
		try {
			loadMetadataFile(metadataFilename, metadataStore);
		} catch (Exception e) {
			// Exceptions are swallowed after logging, so construction and store creation continue
			// with whatever was read.
			if(logger.isErrorEnabled()) {
				logger.error("An error occurred loading metadata file '" + metadataFilename.asCanonical() + "'.", e);
			}
		}
	}

	private void loadMetadataFile(MiKey metadataFilename, McMetadataStore metadataStore) throws Exception {
		MiOpt<Reader> readerPtr = persistenceService.getReader(metadataFilename);
		if (readerPtr.isDefined()) {
			// try-with-resources closes the reader even when fromXml throws.
			try (Reader reader = readerPtr.get()) {
				metadataStore.fromXml(reader);
			}
		}
	}

	private void saveMetadataFileHandleErrors(MiKey metadataFilename, McMetadataStore metadataStore) {
		try {
			saveMetadataFile(metadataFilename, metadataStore);
		} catch (Exception e) {
			if(logger.isErrorEnabled()) {
				logger.error("An error occurred saving metadata file '" + metadataFilename.asCanonical() + "'.", e);
			}
		}
	}

	private void saveMetadataFile(MiKey metadataFilename, McMetadataStore metadataStore) throws Exception {
		// The writer is always requested, even for an empty store, and closed after toXml.
		try (Writer writer = persistenceService.getWriter(metadataFilename)) {
			metadataStore.toXml(writer);
		}
	}

	/**
	 * Each preference clear maps to REMOVE_DEFAULTS, so clearing a preference also drops loaded
	 * workspace defaults.
	 */
	private final class McPreferenceChangeListener implements MiMetadataPreferenceProvider.MiPreferenceChangeListener {
		@Override
		public void clearAll() {
			removeAllMetadata(MeMetadataRemovePolicy.REMOVE_DEFAULTS);
		}

		@Override
		public void clear(MiKey keyName) {
			removeMetadata(keyName, MeMetadataRemovePolicy.REMOVE_DEFAULTS);
		}

		@Override
		public boolean contains(MiKey keyName) {
			return containsKey(keyName);
		}
	}
}
