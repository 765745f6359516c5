/*
 * Stores one row per mediaId in a local SQLite table, linking it to a video's id and resolution.
 * saveVideoInfo first looks the mediaId up with queryVideoInfo, then updates the existing row or
 * inserts a new one. Both go through getDatabase, which caches a writable handle in a field and
 * reopens it once closed; close releases that handle before closing the helper itself.
 */
package media.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import media.model.VideoInfo;

public class MediaInfoDbHelper extends SQLiteOpenHelper {

    private SQLiteDatabase database;

    /**
     * Passed to SQLiteOpenHelper as the schema version; onUpgrade is empty, so raising it alters
     * no existing table.
     */
    private static int databaseVersion = 1;

    public MediaInfoDbHelper(Context context) {
        this(context, "BSY_offline_media_info.db", databaseVersion);
    }

    private MediaInfoDbHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Returns 1 after an insert; when a row for mediaId already exists it returns the count of
     * rows update changed, which covers every row with that mediaId.
     */
    public int saveVideoInfo(String mediaId, VideoInfo videoInfo) {
        VideoInfo temp = queryVideoInfo(mediaId);
        int result = 1;
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("videoId", videoInfo.getVideoId());
        values.put("resolution", videoInfo.getResolution());
        if (temp != null) {
            result = getDatabase().update("offline_media_info", values, "mediaId=?", new String[]{mediaId});
        } else {
            getDatabase().insert("offline_media_info", null, values);
        }
        return result;
    }

    @Override
    public synchronized void close() {
        closeDatabase(this.database);
        super.close();
    }

    public SQLiteDatabase getDatabase() {
        SQLiteDatabase current = this.database;
        // Opens a new handle when none was cached yet or the cached one was closed by
        // closeDatabase or close.
        if (current == null || !current.isOpen()) {
            this.database = getWritableDatabase();
        }
        return this.database;
    }

    public void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the only key and mediaId has no unique constraint, so one row per mediaId depends
        // on saveVideoInfo checking before it inserts.
        db.execSQL("create table if not exists offline_media_info (_id integer primary key autoincrement,mediaId text,videoId text,resolution text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void closeDatabase(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads only the first matching row and builds a VideoInfo with size 0 and an empty play
     * address, since the table holds neither; any exception yields null, and the cursor is closed
     * on every path.
     */
    public VideoInfo queryVideoInfo(String mediaId) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("select * from offline_media_info where mediaId=?",
                    new String[]{mediaId});
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new VideoInfo(cursor.getString(cursor.getColumnIndex("videoId")),
                    cursor.getString(cursor.getColumnIndex("resolution")), 0L, "");
        } catch (Exception e) {
            return null;
        } finally {
            closeCursor(cursor);
        }
    }

}
