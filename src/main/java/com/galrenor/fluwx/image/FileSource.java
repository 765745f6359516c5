package com.galrenor.fluwx.image;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import r.u.d;
import r.x.c.h_2;

/**
 * Image bytes of a file; load reads them at once and never uses the continuation.
 */
final class FileSource implements ImageSource {
  private final File source;
  private final String suffix;

  @Override
  public Object load(d<? super byte[]> continuation) {
    try {
      return Files.readAllBytes(this.source.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public String getSuffix() {
    return this.suffix;
  }

  public FileSource(File source, String suffix) {
    h_2.e(source, "source");
    h_2.e(suffix, "suffix");
    this.source = source;
    this.suffix = suffix;
  }
}
