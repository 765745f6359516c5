/*
 * Fetches one segment over HTTP and encrypts the whole body with a key from KeyProvider. The
 * playlist downloader uses it for names ending in "key". The ciphertext goes to
 * "<name>.downloading" and is renamed to the final name after the write, so an existing final file
 * counts as done. Unlike the plain segment downloader, it always requests from offset zero, never
 * retries and ignores progress listeners, so it cannot be stopped mid-transfer.
 */
package app.download;

import com.zenrira.warrior.core.CoreSdk;
import com.zenrira.warrior.core.crypto.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import utils.IoUtils;
import utils.KeyProvider;
import app.log.VideoSdkLog;

public class EncryptedSegmentDownloader implements SegmentDownloader {
    private static final String TAG = "EncryptedSegmentDownloader";
    private final String url;
    private final File dir;
    private final String fileName;

    public EncryptedSegmentDownloader(String url, File dir, String fileName) {
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
    }

    /**
     * Builds the request without sending it: 15-second connect and read timeouts and an open-ended
     * "bytes=N-" Range header. The request goes out when the response length or code is first
     * read.
     */
    private HttpURLConnection openConnection(String downloadUrl, long startOffset) throws IOException {
        URL url = new URL(downloadUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Range", "bytes=" + startOffset + "-");
        return connection;
    }

    /**
     * Both paths are canonicalized so "..", "." and symbolic links resolve before the comparison.
     * Requiring the base plus a separator as prefix rejects a sibling such as "segs2" next to
     * "segs", and also a name that resolves to the directory itself.
     */
    private void checkInsideDir(String name) throws IOException {
        String basePath = dir.getCanonicalPath();
        String targetPath = new File(dir, name).getCanonicalPath();
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new DownloadException("文件路径异常 fileName=" + name);
        }
    }

    @Override
    public boolean download() throws IOException {
        HttpURLConnection httpURLConnection = null;
        InputStream is = null;
        RandomAccessFile randomAccessFile = null;
        try {
            checkInsideDir(fileName);
            File downloadTargetFile = new File(dir, fileName);
            // Presence alone counts as done; size and content are not checked.
            if (downloadTargetFile.exists()) {
                VideoSdkLog.logInfo(TAG, "文件已经存在 downloadUrl=" + url + " fileName=" + fileName);
                return true;
            }
            File downloadTempFile = new File(dir, fileName + ".downloading");
            long startOffset = 0;
            VideoSdkLog.logInfo(TAG, "下载切片文件 downloadUrl=" + url + " fileName=" + fileName + " startOffset=" + startOffset);
            httpURLConnection = openConnection(url, startOffset);
            // Used only in the log below; getContentLength gives -1 when the server sends no
            // length.
            long totalSize = startOffset + httpURLConnection.getContentLength();
            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK && httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                throw new DownloadException("请求数据错误 responseCode=" + httpURLConnection.getResponseCode());
            }
            is = httpURLConnection.getInputStream();
            randomAccessFile = new RandomAccessFile(downloadTempFile, "rwd");
            randomAccessFile.seek(0L);

            // The whole body is buffered in memory because the cipher call takes one complete byte
            // array, so memory use grows with segment size.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 16];
            int readCount;
            while ((readCount = is.read(buffer)) != -1) {
                bos.write(buffer, 0, readCount);
            }
            byte[] encryptBytes = encrypt(bos.toByteArray());
            VideoSdkLog.logInfo(TAG, "download file progress srcSize=" + bos.size() + " encryptSize=" + encryptBytes.length + " totalSize=" + totalSize);
            randomAccessFile.write(encryptBytes);

            // Renaming only after the write keeps partial output under the temporary name.
            downloadTempFile.renameTo(downloadTargetFile);
            VideoSdkLog.logInfo(TAG, "下载切片文件完成 fileUri=" + url + " fileName=" + fileName);
        } finally {
            IoUtils.disconnect(httpURLConnection);
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(randomAccessFile);
        }
        return true;
    }

    /**
     * Looks the key up from the SDK context on every call; any parse or cipher exception becomes a
     * DownloadException carrying only its message.
     */
    private byte[] encrypt(byte[] srcBytes) {
        String keyMsg = KeyProvider.getKey(CoreSdk.getContext());
        try {
            return CryptoUtils.encrypt(CryptoUtils.parseKey(keyMsg), srcBytes);
        } catch (Exception e) {
            throw new DownloadException("加密key数据失败 e=" + e.getMessage());
        }
    }

    /**
     * No listener is kept, so no progress is reported and shouldContinue is never asked.
     */
    @Override
    public void setProgressListener(ProgressListener progressListener) {
        // do nothing
    }
}
