package com.galrenor.fluwx.image;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

/**
 * Image bytes at a URL; load reads them at once on the calling thread and never uses the
 * continuation. A URL that cannot be read throws UncheckedIOException.
 */
final class StringSource implements ImageSource {
  private final String source;
  private final String suffix;

  @Override
  public Object load(Continuation<? super byte[]> continuation) {
    try (InputStream in = new URL(this.source).openStream()) {
      return in.readAllBytes();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public String getSuffix() {
    return this.suffix;
  }

  public StringSource(String source, String suffix) {
    Intrinsics.checkNotNullParameter(source, "source");
    Intrinsics.checkNotNullParameter(suffix, "suffix");
    this.source = source;
    this.suffix = suffix;
  }
}
