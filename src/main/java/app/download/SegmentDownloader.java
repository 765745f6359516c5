/*
 * Fetches one file into a directory, with a listener that receives progress and can request a
 * stop.
 */
package app.download;

import java.io.IOException;

public interface SegmentDownloader {

    interface ProgressListener {
        void onProgress(long deltaSize, long downloadSize, long totalSize);

        boolean shouldContinue();
    }

    boolean download() throws IOException;

    void setProgressListener(ProgressListener progressListener);
}
