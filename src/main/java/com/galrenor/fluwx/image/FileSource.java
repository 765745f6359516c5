/*
 * Supplies an image stored in a file, with the suffix given at construction, through the
 * ImageSource contract. Each load reads the whole file again, so later changes to the file show
 * up.
 */
package com.galrenor.fluwx.image;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

/**
 * Image bytes of a file; load reads them at once and never uses the continuation.
 */
final class FileSource implements ImageSource {
  private final File source;
  private final String suffix;

  @Override
  public Object load(Continuation<? super byte[]> continuation) {
    try {
      // A missing or unreadable file surfaces as UncheckedIOException, because load declares no
      // checked exceptions.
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
    Intrinsics.checkNotNullParameter(source, "source");
    Intrinsics.checkNotNullParameter(suffix, "suffix");
    this.source = source;
    this.suffix = suffix;
  }
}
