/*
 * Defines an image as loadable bytes plus a file suffix, and builds the matching source from a
 * parameter map. Factory.create reads a suffix, an integer schema and a source entry, then picks
 * the source type by schema: 0 and unknown values give StringSource, 1 gives AssetSource through
 * the supplied descriptor lookup, 2 gives FileSource and 3 gives ByteArraySource.
 */
package com.galrenor.fluwx.image;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public interface ImageSource {
  /**
   * Shared singleton, reachable as ImageSource.factory.
   */
  Factory factory = Factory.INSTANCE;

  Object load(Continuation<? super byte[]> continuation);

  String getSuffix();

  final class Factory {
    static final Factory INSTANCE = new Factory();

    private Factory() {}

    public final ImageSource create(Map<String, ? extends Object> params, Function1<? super String, ? extends
            AssetFileDescriptor> assetFileDescriptor) {
      Intrinsics.checkNotNullParameter(params, "params");
      Intrinsics.checkNotNullParameter(assetFileDescriptor, "assetFileDescriptor");

      // A missing suffix defaults to .jpeg; a value that is not a String fails this cast with
      // ClassCastException.
      String suffix = (String) params.get("suffix");
      if (suffix == null) {
        suffix = ".jpeg";
      }

      Object value = params.get("schema");
      if (!(value instanceof Integer)) {
        value = null;
      }

      Integer schema = (Integer) value;
      // A missing or non-Integer schema becomes 0, the string case; for example a Long 3 also
      // falls to 0.
      int schemaValue = schema != null ? schema : 0;
      switch (schemaValue) {
        case 0:
          value = params.get("source");
          String source;
          if (!(value instanceof String)) {
            value = null;
          }

          source = (String) value;
          if (source == null) {
            source = "";
          }

          return new StringSource(source, suffix);
        case 1:
          value = params.get("source");
          if (!(value instanceof String)) {
            value = null;
          }

          String assetName = (String) value;
          if (assetName == null) {
            assetName = "";
          }

          // The asset name, empty when absent or not a String, is turned into a descriptor by the
          // caller's function before the source is built.
          return new AssetSource(assetFileDescriptor.invoke(assetName), suffix);
        case 2:
          value = params.get("source");
          if (!(value instanceof String)) {
            value = null;
          }

          source = (String) value;
          File file = new File(source != null ? source : "");
          return new FileSource(file, suffix);
        case 3:
          value = params.get("source");
          if (!(value instanceof byte[])) {
            value = null;
          }

          byte[] bytes = (byte[]) value;
          // An absent or non-byte[] source becomes an empty array, so the ByteArraySource type
          // check always passes.
          return new ByteArraySource(bytes != null ? bytes : new byte[0], suffix);
        default:
          value = params.get("source");
          if (!(value instanceof String)) {
            value = null;
          }

          source = (String) value;
          if (source == null) {
            source = "";
          }

          return new StringSource(source, suffix);

      }
    }
  }
}
