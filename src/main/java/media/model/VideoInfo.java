/*
 * Value holder for one playable video variant: id, resolution, file size and play address.
 * Resolution and play address can be replaced later through setters that, like the constructor,
 * reject null, while id and size stay fixed. MediaInfoDbHelper stores only id and resolution and
 * rebuilds instances with size 0 and an empty play address.
 */
package media.model;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * 视频信息
 */
public final class VideoInfo implements Serializable {

    private long size;

    private String videoId;

    private String resolution;

    private String playURL;

    /**
     * Constructor
     *
     * @param videoId 视频ID
     * @param resolution 分辨率
     * @param size 文件大小
     * @param playURL 播放地址
     */
    public VideoInfo(String videoId, String resolution, long size, String playURL) {
        Intrinsics.checkNotNullParameter(videoId, "videoId");
        Intrinsics.checkNotNullParameter(resolution, "resolution");
        Intrinsics.checkNotNullParameter(playURL, "playURL");
        this.videoId = videoId;
        this.resolution = resolution;
        this.size = size;
        this.playURL = playURL;
    }

    /**
     * Changing playURL or resolution after an object is placed in a hash-based collection changes
     * its hash code, since both feed hashCode.
     */
    public final void setPlayURL(String playURL) {
        Intrinsics.checkNotNullParameter(playURL, "<set-?>");
        this.playURL = playURL;
    }

    public final void setResolution(String resolution) {
        Intrinsics.checkNotNullParameter(resolution, "<set-?>");
        this.resolution = resolution;
    }

    public final String getPlayURL() {
        return this.playURL;
    }

    public final String getResolution() {
        return this.resolution;
    }

    public final long getSize() {
        return this.size;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof VideoInfo) {
                VideoInfo other = (VideoInfo) obj;
                // Compares size numerically and the rest with null-aware areEqual, so an instance
                // rebuilt from the database with size 0 equals the original only if that also had
                // size 0 and an empty play address.
                if (!Intrinsics.areEqual(this.videoId, other.videoId) || !Intrinsics.areEqual(this.resolution, other.resolution) || this.size != other.size || !Intrinsics.areEqual(this.playURL, other.playURL)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public final String getVideoId() {
        return this.videoId;
    }

    public int hashCode() {
        String str = this.videoId;
        int result = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.resolution;
        // Folds the long size into an int by xor-ing its high and low halves, as Long.hashCode
        // does; for example size 4294967297 gives (1<<32 | 1) ^ 1 = 1<<32, whose low 32 bits are
        // 0.
        return ((((result + (str2 != null ? str2.hashCode() : 0)) * 31) + ((int) (this.size ^ (this.size >>> 32)))) * 31) + (this.playURL != null ? this.playURL.hashCode() : 0);
    }

    public String toString() {
        return "VideoInfo(videoId=" + this.videoId + ", resolution=" + this.resolution + ", size=" + this.size + ", playURL=" + this.playURL + ")";
    }
}
