/*
 * Downloads a playlist over HTTP and turns it into an M3u8Playlist holding the raw text, one key
 * entry per encrypted key line and one segment entry per non-empty line that is not a tag. A line
 * ending in m3u8 makes the parser recurse into that nested playlist and return its result instead.
 * extractUri pulls the key address out of an #EXT-X-KEY tag, and the connection and reader are
 * released in a finally block on every exit.
 */
package media.parser;

import android.text.TextUtils;

import media.m3u8.M3u8KeyItem;
import media.m3u8.M3u8Playlist;
import media.m3u8.M3u8TsItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.download.DownloadException;
import app.log.VideoSdkLog;
import utils.IoUtils;

public class M3u8Parser {

    /**
     * Expects the value to be quoted: for URI="k.key",IV=... it starts one character past URI= and
     * stops one before ,IV, returning k.key; a line without URI= gives null.
     */
    private static String extractUri(String str) {
        int index = str.indexOf("URI=");
        if (index == -1) {
            return null;
        }
        // 截止到 ",IV" 或行尾，并去掉两侧的引号
        int endIndex = str.indexOf(",IV");
        if (endIndex == -1) {
            endIndex = str.length();
        }
        int fromIndex = index + "URI=".length() + 1;
        return str.substring(fromIndex, endIndex - 1);
    }

    /**
     * 读取并解析 M3U8 文件。
     *
     * @param urlStr M3U8 文件网络地址。
     * @return 解析结果，响应码不是 200 时返回 null。
     * @throws IOException 读取失败时抛出异常。
     */
    public static M3u8Playlist parseM3u8(String urlStr) throws IOException {
        VideoSdkLog.logInfo("DYM3u8Utils", "开始读取解析 m3u8 文件 url=" + urlStr);
        HttpURLConnection conn = null;
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // getResponseCode sends the request; any code other than 200 skips parsing and ends at
            // the final return null.
            int responseCode = conn.getResponseCode();
            VideoSdkLog.logInfo("DYM3u8Utils", "responseCode=" + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                bufferedReader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                M3u8Playlist m3U8Playlist = new M3u8Playlist();
                m3U8Playlist.setFileUri(urlStr);
                StringBuilder contentBuilder = new StringBuilder();
                String lineContent;
                boolean started = false;
                while ((lineContent = bufferedReader.readLine()) != null) {
                    // Every line, tags included, is copied with a trailing newline, so the stored
                    // content reproduces the file line by line.
                    contentBuilder.append(lineContent).append("\n");
                    // Parsing restarts at the nested playlist; a relative address is resolved against
                    // this file's base URL. The content and items gathered so far are discarded.
                    if (lineContent.endsWith("m3u8")) {
                        // 二级 M3U8
                        return parseM3u8(lineContent.startsWith("http") ? lineContent : m3U8Playlist.getBaseUrl() + lineContent);
                    }
                    // Tag lines are handled here; any other non-blank line becomes a segment entry
                    // holding the untrimmed line exactly as written, whether relative or absolute.
                    if (lineContent.startsWith("#")) {
                        // Only an exact #EXTM3U line counts as the header, and it may appear on
                        // any line, not just the first.
                        if (!started && lineContent.equals("#EXTM3U")) {
                            started = true;
                        }
                        // METHOD=NONE turns encryption off and names no key to fetch.
                        if (lineContent.startsWith("#EXT-X-KEY:") && !lineContent.contains("METHOD=NONE")) {
                            // 解析 key 链接
                            String m3u8KeyUri = extractUri(lineContent);
                            VideoSdkLog.logInfo("DYM3u8Utils", "m3u8KeyUri=" + m3u8KeyUri);
                            // Any other key line without a usable URI aborts the whole parse rather
                            // than skipping the key.
                            if (TextUtils.isEmpty(m3u8KeyUri)) {
                                final String errorMessage = "解析 m3u8 key 失败=" + lineContent;
                                VideoSdkLog.logWarn("DYM3u8Utils", errorMessage);
                                throw new DownloadException(errorMessage);
                            }
                            // The key address is stored as read, without resolving it against the
                            // base URL, and addItem drops a repeat of the same key address.
                            m3U8Playlist.addItem(new M3u8KeyItem(m3u8KeyUri));
                        }
                    } else if (!TextUtils.isEmpty(lineContent.trim())) {
                        // ts 片段
                        m3U8Playlist.addItem(new M3u8TsItem(lineContent));
                    }
                }
                m3U8Playlist.setContent(contentBuilder.toString());
                // Checked only after the whole body is read, so a file without the header fails
                // after its items were collected; content is set first so the message includes it.
                if (!started) {
                    // m3u8 非法
                    throw new DownloadException("非法的 m3u8 文件 content=" + m3U8Playlist.toString());
                }
                VideoSdkLog.logInfo("DYM3u8Utils", "读取解析完毕 m3u8=" + m3U8Playlist.toString());
                return m3U8Playlist;
            }
        } finally {
            // On the nested-playlist path the recursive call runs before this block, so the outer
            // connection stays open while the inner playlist is fetched.
            IoUtils.disconnect(conn);
            IoUtils.closeQuietly(bufferedReader);
        }
        // Reached only for a non-200 response; exceptions from building the URL, connecting or
        // reading propagate to the caller.
        return null;
    }


}
