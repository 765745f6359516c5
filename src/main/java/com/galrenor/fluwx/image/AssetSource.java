/*
 * Supplies an image stored as an app asset, with the suffix given at construction, through the
 * ImageSource contract. Each load opens a new stream on the descriptor and closes it before
 * returning.
 */
package com.galrenor.fluwx.image;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

/**
 * Image bytes of an asset's descriptor; load reads them at once and never uses the continuation.
 */
final class AssetSource implements ImageSource {
  private final AssetFileDescriptor source;
  private final String suffix;

  @Override
  public Object load(Continuation<? super byte[]> continuation) {
    // The stream is closed even when reading fails. An IOException is rethrown unchecked because
    // load declares no checked exceptions.
    try (InputStream in = this.source.createInputStream()) {
      return in.readAllBytes();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public String getSuffix() {
    return this.suffix;
  }

  public AssetSource(AssetFileDescriptor source, String suffix) {
    Intrinsics.checkNotNullParameter(source, "source");
    Intrinsics.checkNotNullParameter(suffix, "suffix");
    this.source = source;
    this.suffix = suffix;
  }
}
