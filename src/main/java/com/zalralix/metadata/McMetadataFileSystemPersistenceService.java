/*
 * Maps metadata names to .xml files inside one directory and opens UTF-8 readers and writers on
 * them. create builds that directory from an optional base plus nested subfolders, or returns
 * McMetadataNullPersistenceService.INSTANCE when no base is given. Reads answer none when a file
 * cannot be read, while writes first create any missing directories and the file itself and raise
 * McError when that fails.
 */
package com.zalralix.metadata;

import com.zalralix.util.McOpt;
import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;
import com.zalralix.util.errorhandling.McError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows for the creation of {@link Reader}s and {@link Writer}s pointing to files in a given directory. If
 * no directory is specified, {@linkplain #create(MiOpt, String...)} returns the null persistence service instead.
 */
public final class McMetadataFileSystemPersistenceService implements MiMetadataPersistenceService {

  /**
   * Appended to each key's filename form, so a key whose asFilename is "prefs" maps to
   * "prefs.xml".
   */
  private static final String METADATA_FILE_ENDING = ".xml";

  // STATIC

  private static final Logger logger = LoggerFactory.getLogger(McMetadataFileSystemPersistenceService.class);

  /**
   * Nothing is created on disk here; folders appear on the first write.
   */
  public static MiMetadataPersistenceService create(final MiOpt<File> metadataDirectory, final String... subfolders) {
    if (metadataDirectory.isDefined()) {
      final File folder = buildPath(metadataDirectory.get(), subfolders);
      return new McMetadataFileSystemPersistenceService(folder);
    } else {
      return McMetadataNullPersistenceService.INSTANCE;
    }
  }

  // INSTANCE

  private final File metadataDirectory;

  private static File buildPath(final File baseDir, final String[] subfolders) {
    File result = baseDir;
    for (final String subfolder : subfolders) {
      // Subfolders nest in argument order: base /data with "a", "b" gives /data/a/b.
      result = new File(result, subfolder);
    }
    return result;
  }

  private McMetadataFileSystemPersistenceService(final File metadataDirectory) {
    // Resolved to an absolute path once, so later file lookups do not depend on how a relative
    // base would resolve afterwards.
    this.metadataDirectory = metadataDirectory.getAbsoluteFile();
  }

  @Override
  public MiOpt<Reader> getReader(final MiKey readerName) {
    final File metadataFile = getFile(readerName);
    // A missing file fails canRead, so it yields none rather than an exception; the catch covers a
    // file that becomes unopenable between the check and the open.
    if (metadataFile.canRead()) {
      try {
        final InputStream fileInputStream = new FileInputStream(metadataFile);
        final Reader inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
        // The reader wraps an open file stream, and closing it is left to the caller.
        return McOpt.opt(inputStreamReader);
      } catch (final FileNotFoundException e) {
        if (logger.isErrorEnabled()) {
          logger.error("Could not open metadata file '{}' for reading.", metadataFile);
        }
        return McOpt.none();
      }
    } else {
      return McOpt.none();
    }
  }

  @Override
  public Writer getWriter(final MiKey writerName) {
    try {
      return openFileForWrite(writerName);
    } catch (final IOException e) {
      throw McError.create("An error occurred opening metadata file for writing.", e);
    }
  }

  private Writer openFileForWrite(final MiKey writerName) throws IOException {
    final File metadataFile = getFile(writerName);
    // The file must exist before canWrite is asked, because canWrite is false for a file that does
    // not exist yet.
    createFileIfNecessary(metadataFile);
    if (metadataFile.canWrite()) {
      return new FileWriterWithEncoding(metadataFile, StandardCharsets.UTF_8);
    } else {
      throw McError.create("Could not open metadata file '" + metadataFile + "' for writing.");
    }
  }

  private void createFileIfNecessary(final File metadataFile) throws IOException {
    final File directory = metadataFile.getParentFile();
    // isDirectory is checked first because mkdirs returns false when the directory already exists;
    // mkdirs also creates any missing ancestors.
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Could not access or create metadata directory: " + metadataFile);
    }
    // The boolean result is ignored: false only means the file already exists, which is the wanted
    // state.
    metadataFile.createNewFile();
  }

  private File getFile(final MiKey name) {
    final String filename = getFilename(name);
    return new File(metadataDirectory, filename);
  }

  private String getFilename(final MiKey name) {
    return name.asFilename().concat(METADATA_FILE_ENDING);
  }

  // OBJECT OVERRIDES

  @Override
  public String toString() {
    return "McMetadataFileSystemPersistenceService";
  }
}
