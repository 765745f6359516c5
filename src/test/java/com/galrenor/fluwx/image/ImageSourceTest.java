/*
 * Checks that ImageSource.factory picks a source type from the numeric "schema" parameter and that
 * each loads the right bytes with the right suffix. The create helper builds the parameter map and
 * supplies an asset opener that records every requested name and always returns bytes 2 to 4 of a
 * given file. Loaded bytes are decoded as UTF-8 so each source's content can be compared as text.
 */
package com.galrenor.fluwx.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageSourceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every asset name the factory asks the opener for, in order, so the test can check the asset
   * source requests exactly one.
   */
  private final List<String> assetNames = new ArrayList<>();

  private File file(String text) throws Exception {
    File f = tmp.newFile();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private ImageSource create(Object schema, Object source, String suffix, File asset) {
    Map<String, Object> params = new HashMap<>();
    params.put("schema", schema);
    params.put("source", source);
    // Leaving the key out, not putting null, lets the tests see the default suffix.
    if (suffix != null) {
      params.put("suffix", suffix);
    }
    return ImageSource.factory.create(params, name -> {
      assetNames.add(name);
      try {
        // Offset 2, length 3 of the file: only that part is the asset.
        return new AssetFileDescriptor(
            ParcelFileDescriptor.open(asset, ParcelFileDescriptor.MODE_READ_ONLY), 2, 3);
      } catch (Exception e) {
        // The opener cannot throw checked exceptions, so failures are wrapped.
        throw new RuntimeException(e);
      }
    });
  }

  private static String text(ImageSource source) {
    return new String((byte[]) source.load(null), StandardCharsets.UTF_8);
  }

  @Test
  public void fileSchemaLoadsTheFileWithItsSuffix() throws Exception {
    ImageSource source = create(2, file("file-bytes").getPath(), ".png", null);
    assertEquals("file-bytes", text(source));
    assertEquals(".png", source.getSuffix());
  }

  @Test
  public void eachSchemaPicksItsSource() throws Exception {
    String url = file("url-bytes").toURI().toString();
    ImageSource zero = create(0, url, null, null);
    assertTrue(zero instanceof StringSource);
    assertEquals("url-bytes", text(zero));
    // Without a suffix parameter the source reports ".jpeg".
    assertEquals(".jpeg", zero.getSuffix());
    // An unlisted schema such as 9 falls back to the same string source as 0.
    ImageSource unknown = create(9, url, ".gif", null);
    assertTrue(unknown instanceof StringSource);
    assertEquals("url-bytes", text(unknown));

    ImageSource asset = create(1, "thumb.png", ".png", file("0123456789"));
    assertTrue(asset instanceof AssetSource);
    // The asset file holds "0123456789"; offset 2 with length 3 yields "234", showing the source
    // honours the descriptor's range.
    assertEquals("234", text(asset));
    assertEquals(List.of("thumb.png"), assetNames);

    // Schema 3 takes the byte array itself as source and hands it back unchanged.
    ImageSource bytes = create(3, new byte[] {7, 8}, null, null);
    assertArrayEquals(new byte[] {7, 8}, (byte[]) bytes.load(null));
    assertEquals(".jpeg", bytes.getSuffix());
  }
}
