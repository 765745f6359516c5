/*
 * Declares one suspendable call that yields thumbnail bytes for a context and a format.
 */
package com.galrenor.fluwx.image;

import android.content.Context;

import kotlin.coroutines.Continuation;

public interface ThumbLoader {
  Object loadThumb(Context context, int format, Continuation<? super byte[]> continuation);
}
