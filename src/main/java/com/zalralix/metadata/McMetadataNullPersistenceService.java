package com.zalralix.metadata;

import com.zalralix.util.McOpt;
import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;

import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.output.NullWriter;

/**
 * Used when no metadata directory is given: it reads nothing and discards what is written.
 */
final class McMetadataNullPersistenceService implements MiMetadataPersistenceService {

  // STATIC

  static final MiMetadataPersistenceService INSTANCE = new McMetadataNullPersistenceService();

  // INSTANCE

  private McMetadataNullPersistenceService() {
  }

  @Override
  public MiOpt<Reader> getReader(final MiKey name) {
    return McOpt.none();
  }

  @Override
  public Writer getWriter(final MiKey name) {
    return NullWriter.INSTANCE;
  }

  // OBJECT OVERRIDES

  @Override
  public String toString() {
    return "McMetadataNullPersistenceService";
  }
}
