/*
 * Downloads an HLS playlist for offline use: it asks the media-detail service for the streams,
 * picks one by definition and parses its playlist. It then fetches each segment into the output
 * file's directory, rewrites segment URIs to local names and writes the playlist to the output
 * file. State values are 1 initial, 2 downloading, 3 paused, 4 finished and 5 failed. Each start()
 * queues a worker; workers hold runLock one at a time and stop once they are not the latest start
 * or the state leaves 2. Listener calls are posted to the main thread, and success is announced
 * only after the completion report succeeds.
 */
package app.download;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import request.ResultCallback;
import config.AppConfig;
import exception.SdkException;
import media.db.MediaInfoDbManager;
import media.m3u8.M3u8Item;
import media.m3u8.M3u8Playlist;
import media.model.VideoInfo;
import media.parser.M3u8Parser;
import app.report.ReportRequest;
import app.report.VodEventFactory;
import app.model.VideoDefinition;
import video.data.VideoData;
import app.play.error.ErrorCode;
import app.config.MediaDetailClient;
import app.log.VideoSdkLog;
import com.zenrira.warrior.core.CoreSdk;
import com.zenrira.warrior.core.thread.ThreadUtils;

import utils.IoUtils;

public class M3u8Downloader {

    private final MediaDetailClient playInfoClient;
    private final String tenantId;
    private final String userId;
    private final File localFile;
    private VideoDefinition definition;
    private DownloadListener listener;
    private final String mediaId;
    private String videoId;
    private String resolution;
    private String playUrl;
    private M3u8Playlist playlist;
    private AtomicInteger state = new AtomicInteger(1);
    private final Object runLock = new Object();
    /**
     * Incremented by each start(); only the worker holding the latest value may proceed.
     */
    private final AtomicInteger starts = new AtomicInteger();
    /**
     * Run number of the worker holding runLock; written only under that lock.
     */
    private int runningStart;
    /**
     * Sum of the weights of items passed in the current pass, from 0 to about 1; read by
     * computeProgress.
     */
    private float completedWeight;

    public long lastSpeedSampleTime = 0;
    public long downloadedBytes = 0;
    public long lastSampleBytes = 0;
    public long speed = 0;

    private long lastLogTime = 0;

    /**
     * Sets the access token statically on MediaDetailClient, so it applies to every client, not
     * only this one.
     */
    public M3u8Downloader(String accessToken, VideoData videoData) {
        tenantId = videoData.getTenantId();
        userId = videoData.getUserId();
        mediaId = videoData.getMediaId();
        localFile = videoData.getOutputFile();
        definition = videoData.getDefinition();

        // Fails fast when the media id, output file, token or tenant id is missing. A null
        // definition is allowed; selectStream then keeps the first stream.
        if (TextUtils.isEmpty(mediaId) || localFile == null || TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(tenantId)) {
            throw new SdkException(ErrorCode.SDK_NOT_INIT, "初始化参数异常 videoData=" + videoData.toString());
        }
        MediaDetailClient.setAccessToken(accessToken);
        playInfoClient = new MediaDetailClient();
    }

    /**
     * Sends the "download add" event without a result callback; downloadPlaylist calls it only
     * when it had to create the output directory.
     */
    private void reportStatus(String userId) {
        ReportRequest.RequestBuilder builder = new ReportRequest.RequestBuilder();
        builder.setPayload(VodEventFactory.vodDownloadAdd(userId, buildReportParams()));
        builder.setTag(tenantId);
        builder.setAppConfig(AppConfig.ERROR);
        builder.build().execute(null);
    }

    /**
     * Sends the completion event. On success it sets state 4, then on the main thread reports
     * status 4 and onSuccess with the local playlist path. A failed report turns the whole
     * download into an error even though all files are written.
     */
    private void fetchAuthorization(String userId) {
        ReportRequest.RequestBuilder builder = new ReportRequest.RequestBuilder();
        builder.setPayload(VodEventFactory.vodDownloadCompleted(userId, buildReportParams()));
        builder.setTag(tenantId);
        builder.setAppConfig(AppConfig.ERROR);
        builder.build().execute(new ResultCallback<Object>() {
            @Override
            public void onSuccess(String s) {
                stateOf(M3u8Downloader.this).set(4);
                ThreadUtils.runOnMain(()->{
                    DownloadListener listener = listenerOf(M3u8Downloader.this);
                    if (listener != null) {
                        listener.onStatus(4);
                        listener.onSuccess(mediaIdOf(M3u8Downloader.this), localFileOf(M3u8Downloader.this).getAbsolutePath());
                    }
                });
            }

            @Override
            public void onError(Throwable throwable) {
                failWith(M3u8Downloader.this, new Exception("下载失败,无法获取授权数据"));
            }})
        ;
    }

    /**
     * Returns quietly, with the state unchanged, when a segment was stopped or this run was
     * superseded; the playlist file is then not written.
     */
    private void downloadPlaylist(M3u8Playlist playlist) throws IOException {
        File outputDir = localFile.getParentFile();
        if (!outputDir.exists()) {
            outputDir.mkdirs();
            reportStatus(userId);
        }

        boolean finished = downloadSegments(playlist, playlist.getBaseUrl(), outputDir);
        VideoSdkLog.logInfo("M3U8Downloader", "全部片段是否下载完成 " + finished);
        if (!finished || !isCurrentRun()) {
            return;
        }

        FileOutputStream fileOutputStream = null;
        try {
            // The content written here already has every downloaded segment URI replaced by its
            // local name.
            fileOutputStream = new FileOutputStream(localFile);
            fileOutputStream.write(playlist.getContent().getBytes());
            fileOutputStream.flush();
            VideoSdkLog.logInfo("M3U8Downloader", "m3u8 文件写入成功");
        } finally {
            IoUtils.closeQuietly(fileOutputStream);
        }
        fetchAuthorization(userId);
    }

    /**
     * 获取播放列表中的分片文件
     * @param playlist 已经解析过的播放列表文件
     * @param baseUrl 播放列表中包含的分片文件baseUrl(如果fileUrl带http则可以为空，否则需要传入baseUrl)
     * @param outputDir 分片文件保存目录
     * @return 全部分片是否下载完成
     * @throws IOException 分片下载失败
     */
    private boolean downloadSegments(M3u8Playlist playlist, String baseUrl, File outputDir) throws IOException {
        // Each item weighs 1/itemSize, e.g. 4 items give 0.25 each; with no items the loop is
        // skipped and progress 0 is posted.
        VideoSdkLog.logInfo("M3U8Downloader", "开始下载m3u8切片文件");
        int itemSize =  playlist.getItemList().size();
        float itemWeight = 1 / (itemSize * 1.0f);
        VideoSdkLog.logInfo("M3U8Downloader", "itemSize=" + itemSize + " itemWeight=" + itemWeight);
        // Reset on every pass; a resumed pass rebuilds completedWeight from items already flagged
        // as downloaded.
        completedWeight = 0.0f;
        downloadedBytes = 0;
        lastSampleBytes = 0;
        speed = 0;
        lastSpeedSampleTime = System.currentTimeMillis();
        for (M3u8Item item : playlist.getItemList()) {
            if (item.isDownloaded()) {
                VideoSdkLog.logInfo("M3U8Downloader", "已经下载过 fileUrl=" + item.getFileUri());
            } else {
                String fileUri = item.getFileUri();
                String fileName = item.getLocalFileName();
                // Relative URIs are joined by plain concatenation, so baseUrl must end with its
                // separator.
                if (!fileUri.startsWith("http")) {
                    fileUri = baseUrl + fileUri;
                }
                SegmentDownloader segmentDownloader;
                // Names ending in "key" are encrypted on download; all others are stored as
                // received, with resume and retry.
                if (fileName.endsWith("key")) {
                    segmentDownloader = new EncryptedSegmentDownloader(fileUri, outputDir, fileName);
                } else {
                    segmentDownloader = new HttpSegmentDownloader(fileUri, outputDir, fileName);
                }
                segmentDownloader.setProgressListener(new SegmentDownloader.ProgressListener() {
                    @Override
                    public boolean shouldContinue() {
                        // Ties the segment transfer to this run, so a pause or a newer start stops
                        // it at its next check.
                        return M3u8Downloader.this.isCurrentRun();
                    }

                    public void onProgress(long deltaSize, long downloadSize, long totalSize) {
                        if (M3u8Downloader.this.isCurrentRun()) {
                            notifyProgress(M3u8Downloader.this, deltaSize, downloadSize, totalSize, itemWeight);
                        }
                    }
                });
                if (segmentDownloader.download()) {
                    // Replaces the remote URI in the playlist text with the local name wherever it
                    // stands whole: as a line, or as a quoted key URI.
                    String newContent = playlist.getContent().replaceAll("(?m)(^|URI=\")" + Pattern.quote(item.getFileUri()) + "(\"|$)",
                            "$1" + Matcher.quoteReplacement(fileName) + "$2");
                    playlist.setContent(newContent);
                    item.setDownloaded(true);
                } else {
                    // A stopped segment ends the pass; earlier items keep their downloaded flags
                    // for the next start.
                    return false;
                }
            }
            // Already-downloaded items also add their weight, so progress after a resume continues
            // from where it stopped.
            completedWeight += itemWeight;
        }
        if (getListener() != null) {
            // Final post with speed 0; e.g. 3 items of 1/3 each sum to about 1.0 and round to 100.
            postProgress(Math.round(completedWeight * 100), 0);
        }
        return true;
    }

    /**
     * Static helpers through which the anonymous callbacks reach this instance's fields and
     * methods.
     */
    public static void notifyProgress(M3u8Downloader downloader, long deltaSize, long downloadSize, long totalSize, float itemWeight) {
        downloader.computeProgress(deltaSize, downloadSize, totalSize, itemWeight);
    }

    public static AtomicInteger stateOf(M3u8Downloader downloader) {
        return downloader.state;
    }

    public static void failWith(M3u8Downloader downloader, Throwable throwable) {
        downloader.onError(throwable);
    }

    public static DownloadListener listenerOf(M3u8Downloader downloader) {
        return downloader.getListener();
    }

    public static String mediaIdOf(M3u8Downloader downloader) {
        return downloader.mediaId;
    }

    public static File localFileOf(M3u8Downloader downloader) {
        return downloader.localFile;
    }

    private DownloadListener getListener() {
        return listener;
    }

    /**
     * Expects a non-empty list, since get(0) throws otherwise. fromKey maps unknown keys to ORG
     * and never returns null. So a null definition never matches and the first stream stays, while
     * ORG can match a stream with an unrecognised key. E.g. definition LHD with keys [lud, lhd]
     * picks the second. The chosen values feed the reports.
     */
    private VideoInfo selectStream(List<VideoInfo> videoList) {
        VideoInfo selected = videoList.get(0);
        for (Iterator<VideoInfo> iterator = videoList.iterator(); iterator.hasNext(); ) {
            VideoInfo item = iterator.next();
            VideoDefinition target = VideoDefinition.fromKey(item.getResolution());
            if (target == definition) {
                selected = item;
                break;
            }
        }
        videoId = selected.getVideoId();
        playUrl = selected.getPlayURL();
        resolution = selected.getResolution();

        return selected;
    }

    private HashMap<String, Object> buildReportParams() {
        HashMap<String, Object> eventParams = new HashMap<>();
        eventParams.put("mediaId", mediaId);
        eventParams.put("videoId", videoId);
        eventParams.put("resolution", resolution);
        eventParams.put("playURL", playUrl);
        return eventParams;
    }

    /**
     * State 5 is set at once on the calling thread; the listener hears about it later on the main
     * thread.
     */
    private void onError(Throwable throwable) {
        throwable.printStackTrace();
        state.set(5);
        ThreadUtils.runOnMain(() -> notifyError(throwable));
    }

    private void notifyError(Throwable throwable) {
        DownloadListener listener = getListener();
        if (listener != null) {
            listener.onError(throwable);
        }
    }

    private void dispatchProgress(int progress, long speed) {
        DownloadListener listener = getListener();
        if (listener != null) {
            // The third argument is whatever runDownload stored with setDuration, or 0 before a
            // playlist exists.
            listener.onProgress(progress, speed, playlist != null ? playlist.getDuration() : 0);
        }
    }

    private void notifyPaused() {
        DownloadListener listener = getListener();
        if (listener != null) {
            listener.onStatus(3);
        }
    }

    private void notifyStarted() {
        DownloadListener listener = getListener();
        if (listener != null) {
            listener.onStatus(2);
        }
    }

    /**
     * Runs on a worker under runLock. Rechecking isCurrentRun after the network fetch lets a pause
     * or newer start skip the download. Errors are reported only while the run is still current,
     * so a paused or superseded run fails silently.
     */
    private void runDownload() {
        try {
            if (!isCurrentRun()) {
                return;
            }
            // The parsed playlist, with its rewritten content and downloaded flags, is kept across
            // pauses, so only the first run fetches and parses it.
            if (playlist == null) {
                List<VideoInfo> videoList = playInfoClient.getMediaDetail(mediaId).getMediaMetaInfo().getVideoGroup();
                VideoInfo stream = selectStream(videoList);
                if (CoreSdk.getContext() != null) {
                    MediaInfoDbManager.getInstance(CoreSdk.getContext()).saveVideoInfo(mediaId, stream);
                }
                M3u8Playlist playlist = M3u8Parser.parseM3u8(stream.getPlayURL());
                playlist.setDuration(stream.getSize());
                this.playlist = playlist;
            }
            if (!isCurrentRun()) {
                return;
            }
            downloadPlaylist(playlist);
        } catch (Exception e) {
            if (isCurrentRun()) {
                onError(e);
            }
        }
    }

    /**
     * Runs on the worker thread for each chunk; e.g. completedWeight 0.5, weight 0.25 and a
     * segment half done give (0.5 + 0.125) × 100 = 62.
     */
    private void computeProgress(long deltaSize, long downloadSize, long totalSize, float weight) {
        downloadedBytes += deltaSize;
        long now = System.currentTimeMillis();
        // speed holds the bytes since the last sample, taken once more than a second has passed;
        // it is not scaled to a per-second rate.
        if (now - lastSpeedSampleTime > 1000) {
            lastSpeedSampleTime = now;
            speed = downloadedBytes - lastSampleBytes;
            lastSampleBytes = downloadedBytes;
        }

        float currentItemProgress = downloadSize * 1.0f / totalSize;
        if (currentItemProgress > 1.0f) {
            currentItemProgress = 1.0f;
        }
        // 总进度 = 已完成切片占比 + 当前切片占比 × 当前切片下载比例
        int progress = (int)((completedWeight + weight * currentItemProgress) * 100);

        if (System.currentTimeMillis() - lastLogTime > 5000) {
            lastLogTime = System.currentTimeMillis();
            VideoSdkLog.logInfo("M3U8Downloader", "download total progress=" + progress + " speed=" + speed);
        }

        postProgress(progress, speed);
    }

    private void postProgress(int progress, long speed) {
        ThreadUtils.runOnMain(() -> dispatchProgress(progress, speed));
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored while downloading or finished. From states 1, 3 and 5 a new worker run starts. A
     * worker of an earlier start that has not yet seen the pause stops at its next check, and the
     * new one waits for it to end.
     */
    public synchronized void start() {
        if (isDownloading() || isFinished()) {
            return;
        }
        state.set(2);
        // Captured by the worker below as its run number.
        int run = starts.incrementAndGet();
        ThreadUtils.runOnMain(() -> notifyStarted());
        // A worker queued by an earlier start that reaches the lock later finds its number stale
        // and returns at once.
        ThreadUtils.execute(() -> {
            synchronized (runLock) {
                runningStart = run;
                runDownload();
            }
        });
    }

    /**
     * Downloading, and the running worker serves the latest start().
     */
    private boolean isCurrentRun() {
        return isDownloading() && runningStart == starts.get();
    }

    public int getState() {
        return state.get();
    }

    public boolean isFinished() {
        return state.get() == 4;
    }

    public boolean isDownloading() {
        return state.get() == 2;
    }

    /**
     * Any state but 4 becomes 3, even 1 or 5. The worker is not waited for and notices at its next
     * check.
     */
    public synchronized void pause() {
        if (isFinished()) {
            return;
        }
        state.set(3);
        ThreadUtils.runOnMain(() -> notifyPaused());
    }

    /**
     * Calls from this class arrive on the main thread. The status codes used are 2 started, 3
     * paused and 4 finished, and onSuccess receives the local playlist path.
     */
    public interface DownloadListener {
        void onProgress(int progress, long speed, long timeLength);

        void onError(Throwable throwable);

        void onSuccess(String mediaId, String playUrl);

        void onStatus(int code);
    }
}
