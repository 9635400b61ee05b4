/*
 * Opens a writer, and optionally a reader, for the storage named by a key.
 */
package com.zalralix.metadata;

import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;

import java.io.Reader;
import java.io.Writer;

public interface MiMetadataPersistenceService {

	MiOpt<Reader> getReader(MiKey name);

	Writer getWriter(MiKey name);

}
