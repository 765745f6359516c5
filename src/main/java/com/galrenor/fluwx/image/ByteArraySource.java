/*
 * Wraps a byte array passed in as a plain Object so it can serve as an image source. The
 * constructor checks the type once and keeps the cast array, and load returns it at once without
 * suspending.
 */
package com.galrenor.fluwx.image;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

final class ByteArraySource implements ImageSource {
  private final Object source;
  private final String suffix;
  private byte[] bytes;

  @Override
  public Object load(Continuation<? super byte[]> continuation) {
    return this.bytes;
  }

  @Override
  public String getSuffix() {
    return this.suffix;
  }

  public Object getSource() {
    return this.source;
  }

  public ByteArraySource(Object source, String suffix) {
    Intrinsics.checkNotNullParameter(source, "source");
    Intrinsics.checkNotNullParameter(suffix, "suffix");
    this.source = source;
    this.suffix = suffix;
    // Any source that is not a byte[] throws IllegalArgumentException, so bytes is always set once
    // construction succeeds.
    if (!(this.getSource() instanceof byte[])) {
      throw new IllegalArgumentException(
              "source should be String but it's " + getSource().getClass().getName());
    } else {
      this.bytes = (byte[]) this.getSource();
    }
  }
}
