/*
 * Serves files over HTTP on a loopback port so a player can read a downloaded playlist and the
 * files next to it. start opens the socket and an accept thread. Each connection gets its own
 * daemon thread running handle, which reads one request line, resolves the path against rootDir,
 * refuses anything outside it and answers with the whole file and Connection: close. rootDir is
 * set only by getProxyUrl, so requests get 403 until it has been called, and a later call moves
 * the served folder. Files whose names end in "key" are decrypted with CryptoUtils under the
 * KeyProvider key before they are sent.
 */
package proxy;

import android.net.Uri;

import com.zenrira.warrior.core.CoreSdk;
import com.zenrira.warrior.core.crypto.CryptoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.log.VideoSdkLog;
import utils.IoUtils;
import utils.KeyProvider;

/**
 * 本地代理：在回环地址上以 HTTP 提供已下载的播放列表及其同目录文件。
 * EncryptedSegmentDownloader 加密保存的 key 文件（名称以 "key" 结尾）在返回前解密，
 * 播放器拿到的是原始 key。播放列表目录之外的路径被拒绝。
 */
public class LocalProxyServer {
    private static final String TAG = "LocalProxyServer";
    /**
     * Null before start and after stop; getProxyUrl reads it without the lock and gives port -1
     * when it is null.
     */
    private ServerSocket serverSocket;
    /** The folder of the last playlist handed to getProxyUrl; only files inside it are served. */
    private volatile File rootDir;

    /**
     * Listens on a free loopback port; a call while it is running keeps the running server.
     */
    public synchronized void start() throws IOException {
        if (serverSocket != null && !serverSocket.isClosed()) {
            return;
        }
        // Port 0 lets the system pick a free port, 50 is the backlog, and binding to loopback
        // keeps other hosts from connecting.
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        serverSocket = socket;
        // The loop gets this socket rather than the field, so after a stop and a restart the old
        // thread still ends on its own closed socket.
        Thread acceptThread = new Thread(() -> acceptLoop(socket), "LocalProxyServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * The loopback URL of a local file; its folder becomes the one this server serves.
     */
    public String getProxyUrl(String path) {
        File file = new File(path);
        rootDir = file.getAbsoluteFile().getParentFile();
        // Without start the port is -1, which gives a URL that cannot connect.
        int port = serverSocket == null ? -1 : serverSocket.getLocalPort();
        return "http://127.0.0.1:" + port + "/" + Uri.encode(file.getName());
    }

    public synchronized void stop() {
        // Closing the socket makes a pending accept throw, and the loop then sees it closed and
        // ends.
        IoUtils.closeQuietly(serverSocket);
        serverSocket = null;
    }

    private void acceptLoop(ServerSocket socket) {
        // Other accept failures also land in the catch, and the loop just tries again while the
        // socket stays open.
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                if (socket.isClosed()) {
                    // Accepted while stop() was closing the socket.
                    IoUtils.closeQuietly(client);
                    return;
                }
                Thread worker = new Thread(() -> handle(client), "LocalProxyServer-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // Closed by stop().
            }
        }
    }

    private void handle(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(),
                    StandardCharsets.ISO_8859_1));
            // ISO-8859-1 maps each byte to one char; a typical request line is GET /index.m3u8
            // HTTP/1.1.
            String requestLine = reader.readLine();
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                // Headers are not needed; the whole file is always sent.
            }
            OutputStream out = client.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            // A missing request line, one without a path, or any method but GET or HEAD gets 405.
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                respond(out, "405 Method Not Allowed", "text/plain", new byte[0], true);
                return;
            }
            // rootDir is copied once so that resolving and checking use the same folder even if
            // getProxyUrl changes it during the request.
            File root = rootDir;
            File target = null;
            if (root != null) {
                String rawPath = parts[1];
                // The query is cut off first, so /a.ts?x=1 maps to a.ts.
                int query = rawPath.indexOf('?');
                if (query != -1) {
                    rawPath = rawPath.substring(0, query);
                }
                // URI decodes the percent escapes made by Uri.encode; getCanonicalFile resolves ..
                // and links so the prefix test sees the real location.
                target = new File(root, new URI(rawPath).getPath()).getCanonicalFile();
            }
            // The trailing separator makes root itself and a sibling such as root-other fail the
            // test; a null root also ends here with 403.
            if (target == null || !target.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                VideoSdkLog.logWarn(TAG, "拒绝访问目录之外的路径 " + parts[1]);
                respond(out, "403 Forbidden", "text/plain", new byte[0], true);
                return;
            }
            if (!target.isFile()) {
                respond(out, "404 Not Found", "text/plain", new byte[0], true);
                return;
            }
            byte[] body = Files.readAllBytes(target.toPath());
            // A file stored under another install's key, or altered on disk, fails the GCM tag
            // check here and ends in the 500 reply.
            if (target.getName().endsWith("key")) {
                body = CryptoUtils.decrypt(CryptoUtils.parseKey(KeyProvider.getKey(CoreSdk.getContext())), body);
            }
            // HEAD gets the same status line and Content-Length but no body.
            respond(out, "200 OK", contentType(target.getName()), body, parts[0].equals("GET"));
        } catch (Exception e) {
            // Any failure, including a malformed URI or a failed decrypt, becomes a 500; an
            // IOException while sending it is ignored because finally closes the connection
            // anyway.
            VideoSdkLog.logWarn(TAG, "代理请求失败 e=" + e);
            try {
                respond(client.getOutputStream(), "500 Internal Server Error", "text/plain", new byte[0], true);
            } catch (IOException ignored) {
            }
        } finally {
            IoUtils.closeQuietly(client);
        }
    }

    /**
     * Only .m3u8 and .ts get their own types; key files and everything else go out as
     * octet-stream.
     */
    private static String contentType(String name) {
        if (name.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        }
        if (name.endsWith(".ts")) {
            return "video/mp2t";
        }
        return "application/octet-stream";
    }

    private static void respond(OutputStream out, String status, String type, byte[] body,
                                boolean withBody) throws IOException {
        // Content-Length gives the full body length even when withBody is false, as HEAD needs,
        // and Connection: close means one request per connection.
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) {
            out.write(body);
        }
        out.flush();
    }
}
