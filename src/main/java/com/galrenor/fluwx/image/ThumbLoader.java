package com.galrenor.fluwx.image;

import android.content.Context;

import r.u.d;

public interface ThumbLoader {
  /**
   * Loads thumbnail bytes for the given format.
   */
  Object loadThumb(Context context, int format, d<? super byte[]> continuation);
}
