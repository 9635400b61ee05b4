package com.zalralix.util;

/**
 * A name given as text; equal keys have equal text.
 */
public interface MiKey {

  String asCanonical();

  String asFilename();

  boolean isDefined();

  boolean equalsTS(MiKey that);

  MiKey concat(String suffix);

}
