/*
 * Checks that M3u8Parser.parseM3u8, given the URL of a master playlist that StubServers serves
 * from a temporary folder, follows its single variant line to the nested media playlist. It then
 * checks the base URL, the content and the key and segment items it returns. The test writes both
 * playlists to disk before parsing, and stops the server in a finally block.
 */
package media.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import media.m3u8.M3u8Playlist;
import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class M3u8ParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void followsTheNestedPlaylistAndListsKeysOnceAndSegmentsAsWritten() throws Exception {
        // Creates m/lud/hd under the root that the stub serves, so the master is reachable at
        // /files/m/lud/index.m3u8 and its variant at /files/m/lud/hd/video.m3u8.
        File dir = tmp.newFolder("m", "lud", "hd");
        StubServers stub = StubServers.start(0, tmp.getRoot(), "tok");
        try {
            String absolute = stub.baseUrl() + "/files/other/b.ts";
            Files.write(new File(dir.getParentFile(), "index.m3u8").toPath(),
                    "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhd/video.m3u8\n".getBytes(StandardCharsets.UTF_8));
            // Names k1.key twice and a.ts twice, with one absolute segment URL between them.
            String nested = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k1.key\",IV=0x01\n#EXTINF:1,\na.ts\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"k1.key\"\n#EXTINF:1,\n" + absolute + "\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"k2.key\"\n#EXTINF:1,\na.ts\n#EXT-X-ENDLIST\n";
            Files.write(new File(dir, "video.m3u8").toPath(), nested.getBytes(StandardCharsets.UTF_8));

            M3u8Playlist playlist = M3u8Parser.parseM3u8(stub.baseUrl() + "/files/m/lud/index.m3u8");

            // The base URL is the nested playlist's folder, with a trailing slash.
            assertEquals(stub.baseUrl() + "/files/m/lud/hd/", playlist.getBaseUrl());
            // The content is the nested playlist's text, not the master's.
            assertEquals(nested, playlist.getContent());
            // Each URI appears once, in the order it first occurs, and the absolute URL is kept as
            // written.
            assertEquals("[M3U8Item{fileUri='k1.key'type='key'}, M3U8Item{fileUri='a.ts'type='ts'}, "
                    + "M3U8Item{fileUri='" + absolute + "'type='ts'}, M3U8Item{fileUri='k2.key'type='key'}]",
                    playlist.getItemList().toString());
        } finally {
            stub.stop();
        }
    }
}
