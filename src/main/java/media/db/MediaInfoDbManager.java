/*
 * Gives the process one shared entry point to the media database, creating a MediaInfoDbHelper
 * lazily on first use and forwarding save and query calls to it.
 */
package media.db;

import android.content.Context;

import media.model.VideoInfo;

public class MediaInfoDbManager {

    private final Context context;

    private MediaInfoDbHelper dbHelper;

    private static MediaInfoDbManager instance;


    private MediaInfoDbManager(Context context) {
        // Keeps the application context so the process-wide instance does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    private synchronized MediaInfoDbHelper getDbHelper() {
        if (this.dbHelper == null) {
            this.dbHelper = new MediaInfoDbHelper(this.context);
        }
        return this.dbHelper;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static MediaInfoDbManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaInfoDbManager.class) {
                if (instance == null) {
                    instance = new MediaInfoDbManager(context);
                }
            }
        }
        return instance;
    }

    public int saveVideoInfo(String mediaId, VideoInfo videoInfo) {
        return getDbHelper().saveVideoInfo(mediaId, videoInfo);
    }


    public VideoInfo queryVideoInfo(String mediaId) {
        return getDbHelper().queryVideoInfo(mediaId);
    }

}
