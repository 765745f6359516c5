/*
 * Stand-in for the video API server (app.config.ApiHost): the media detail built from a media
 * folder (<mediaId>/title.txt and one HLS folder per resolution key) and the files themselves,
 * with Range requests answered 206.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class VideoApi {
    /** VideoDefinition's keys, in its order. */
    private static final String[] RESOLUTIONS = {"org", "lud", "lhd", "lsd"};

    final String baseUrl;
    final AtomicInteger rangeRequests = new AtomicInteger();
    private final File mediaDir;
    private final String accessToken;

    VideoApi(String baseUrl, File mediaDir, String accessToken) {
        this.baseUrl = baseUrl;
        this.mediaDir = mediaDir;
        this.accessToken = accessToken;
    }

    /** GET /vod/v1/platform/media/detail?mediaId=…&accessToken=… */
    void detail(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        String mediaId = query.get("mediaId");
        File dir = mediaId == null || mediaId.isEmpty() || mediaId.contains("/") || mediaId.startsWith(".")
                ? null : new File(mediaDir, mediaId);
        try {
            JSONObject reply = new JSONObject();
            if (!accessToken.equals(query.get("accessToken"))) {
                reply.put("code", -1003).put("msg", "accessToken invalid");
            } else if (dir == null || !new File(dir, "title.txt").isFile()) {
                reply.put("code", -1004).put("msg", "media not found: " + mediaId);
            } else {
                reply.put("code", 1).put("msg", "ok").put("data", mediaData(mediaId, dir));
            }
            StubServers.sendJson(exchange, reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject mediaData(String mediaId, File dir) throws IOException, JSONException {
        File titleFile = new File(dir, "title.txt");
        JSONArray videoGroup = new JSONArray();
        for (String res : RESOLUTIONS) {
            File resDir = new File(dir, res);
            if (new File(resDir, "index.m3u8").isFile()) {
                videoGroup.put(new JSONObject()
                        .put("videoId", mediaId + "-" + res)
                        .put("presetName", res)
                        .put("size", sizeOf(resDir))
                        .put("playURL", baseUrl + "/files/" + mediaId + "/" + res + "/index.m3u8"));
            }
        }
        JSONArray imageGroup = new JSONArray();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            int dot = name.lastIndexOf('.');
            if (name.endsWith(".jpg") || name.endsWith(".png")) {
                imageGroup.put(new JSONObject()
                        .put("imageId", mediaId + "-" + name.substring(0, dot))
                        .put("type", "image")
                        .put("extension", name.substring(dot + 1))
                        .put("coverImage", imageGroup.length() == 0)
                        .put("showURL", baseUrl + "/files/" + mediaId + "/" + name));
            }
        }
        return new JSONObject()
                .put("mediaId", mediaId)
                .put("title", new String(Files.readAllBytes(titleFile.toPath()), StandardCharsets.UTF_8).trim())
                .put("description", "")
                .put("status", 1)
                .put("coverImage", imageGroup.length() > 0 ? imageGroup.getJSONObject(0).getString("showURL") : "")
                .put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(titleFile.lastModified())))
                .put("mediaMetaInfo", new JSONObject().put("videoGroup", videoGroup).put("imageGroup", imageGroup));
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            size += sizeOf(children[i]);
        }
        return size;
    }

    /** GET /files/<path under the media folder>, honouring "Range: bytes=N-". */
    void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/files/".length());
        File root = mediaDir.getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath())) {
            StubServers.send(exchange, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!file.isFile()) {
            StubServers.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : path.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            rangeRequests.incrementAndGet();
            // Only the open-ended form bytes=N- is accepted. A closed range such as bytes=0-99, a
            // suffix range such as bytes=-500 or a list of ranges gets 416 here. HTTP range
            // requests allow all of those forms, and a server may also ignore a Range header it
            // does not support and send the full file with 200.
            if (!range.matches("bytes=\\d+-")) {
                StubServers.send(exchange, 416, "text/plain", "bad range".getBytes(StandardCharsets.UTF_8));
                return;
            }
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= length && length > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                StubServers.send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        byte[] body = new byte[(int) (length - from)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(body);
        }
        StubServers.send(exchange, range != null ? 206 : 200, type, body);
    }
}
