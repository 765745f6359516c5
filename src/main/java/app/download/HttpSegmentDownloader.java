/*
 * Downloads one segment to "<name>.downloading", resuming from that file's current length with a
 * Range request, and renames it to the final name when the stream ends. An optional
 * ProgressListener gets per-chunk progress and, through shouldContinue, can stop the transfer;
 * download() then returns false and leaves the temporary file for a later resume. An IOException
 * causes a one-second pause and a recursive retry while the listener still allows it.
 */
package app.download;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import utils.IoUtils;
import app.log.VideoSdkLog;

public class HttpSegmentDownloader implements SegmentDownloader {
    private static final String TAG = "HttpSegmentDownloader";
    private final String url;
    private final File dir;
    private final String fileName;
    /**
     * Counts retries over the object's whole life and is never reset, so one instance retries at
     * most five times across all download() calls.
     */
    private int retryCount = 0;
    private ProgressListener progressListener;

    public HttpSegmentDownloader(String url, File dir, String fileName) {
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
    }

    private HttpURLConnection openConnection(String downloadUrl, long startOffset) throws IOException {
        URL url = new URL(downloadUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Range", "bytes=" + startOffset + "-");
        return connection;
    }

    private void checkInsideDir(String name) throws IOException {
        String basePath = dir.getCanonicalPath();
        String targetPath = new File(dir, name).getCanonicalPath();
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new DownloadException("文件路径异常 fileName=" + name);
        }
    }

    /**
     * Without a listener the download never stops early.
     */
    private boolean isActive() {
        if (progressListener == null) {
            return true;
        } else {
            return progressListener.shouldContinue();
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
            if (downloadTargetFile.exists()) {
                VideoSdkLog.logInfo(TAG, "文件已经存在 downloadUrl=" + url + " fileName=" + fileName);
                return true;
            }
            File downloadTempFile = new File(dir, fileName + ".downloading");
            // Length of a leftover temporary file, or 0 if there is none; e.g. 307200 bytes left
            // from an earlier attempt produce the request "bytes=307200-".
            long startOffset = downloadTempFile.length();
            VideoSdkLog.logInfo(TAG, "下载切片文件 downloadUrl=" + url + " fileName=" + fileName + " startOffset=" + startOffset);
            httpURLConnection = openConnection(url, startOffset);
            // Checked after the connection object exists but before the response is read.
            if (!isActive()) {
                return false;
            }
            // A 200 ignores the range and carries the whole body, which is then written from the
            // start.
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                startOffset = 0;
            }
            // Full size for progress: offset 307200 plus a 206 carrying 200000 bytes gives 507200.
            long totalSize = startOffset + httpURLConnection.getContentLength();
            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK && httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                throw new DownloadException("请求数据错误 responseCode=" + httpURLConnection.getResponseCode());
            }
            is = httpURLConnection.getInputStream();
            // "rwd" writes file content synchronously on each write, so the length the next resume
            // reads matches what was written.
            randomAccessFile = new RandomAccessFile(downloadTempFile, "rwd");
            // Positions at the resume offset, or at 0 after a 200 so the full body overwrites the
            // partial one.
            randomAccessFile.seek(startOffset);
            int readCount;
            long downloadSize = startOffset;
            byte[] buffer = new byte[1024 * 1024];
            long lastLogTime = 0;
            while ((readCount = is.read(buffer)) != -1) {
                // Checked after each read, so a stopped run drops the chunk it just read and a
                // resume restarts from the last written byte.
                if (!isActive()) {
                    return false;
                }
                randomAccessFile.write(buffer, 0, readCount);
                downloadSize += readCount;
                // lastLogTime starts at 0, so the first chunk is always logged, then at most one
                // line every five seconds.
                if (System.currentTimeMillis() - lastLogTime > 5 * 1000) {
                    lastLogTime = System.currentTimeMillis();
                    VideoSdkLog.logInfo(TAG, "download file progress readCount=" + readCount + " downloadSize=" + downloadSize + " totalSize=" + totalSize);
                }
                if (progressListener != null) {
                    // deltaSize is this chunk alone; downloadSize includes the resumed offset.
                    progressListener.onProgress(readCount, downloadSize, totalSize);
                }
            }
            downloadTempFile.renameTo(downloadTargetFile);
            VideoSdkLog.logInfo(TAG, "下载切片文件完成 fileUri=" + url + " fileName=" + fileName);
            return true;
        } catch (IOException e) {
            // Only IOExceptions are retried; a DownloadException for a bad path or response code
            // propagates at once. The recursive call recomputes the offset from the temporary
            // file, so bytes already written are kept. After five retries, or once stopped, the
            // original exception is rethrown.
            SystemClock.sleep(1000);
            VideoSdkLog.logError(TAG, "下载失败 count:" + retryCount + ", isRunning:" + isActive() + ", e:" + e.getMessage());
            if (isActive() && retryCount < 5) {
                retryCount += 1;
                return download();
            } else {
                throw e;
            }
        } finally {
            IoUtils.disconnect(httpURLConnection);
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(randomAccessFile);
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        // Must be set before download() to affect cancellation and progress.
        this.progressListener = progressListener;
    }
}
