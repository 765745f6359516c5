/*
 * Groups the video variants and time-frame images of one media record; either list may be null,
 * and both are compared, hashed and printed by content.
 */
package media.model;

import java.io.Serializable;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * 元数据
 */
public final class MetaInfo implements Serializable {

    private List<VideoInfo> videoGroup;

    private List<TimeFrameImage> imageGroup;

    public final List<VideoInfo> getVideoGroup() {
        return this.videoGroup;
    }

    /**
     * Constructor
     *
     *  @param videoGroup 视频组
     *  @param imageGroup 图片组
     */
    public MetaInfo(List<VideoInfo> videoGroup, List<TimeFrameImage> imageGroup) {
        this.videoGroup = videoGroup;
        this.imageGroup = imageGroup;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof MetaInfo) {
                MetaInfo other = (MetaInfo) obj;
                // List equality compares element by element in order, so the same images in
                // another order make two objects unequal.
                if (!Intrinsics.areEqual(this.videoGroup, other.videoGroup) || !Intrinsics.areEqual(this.imageGroup, other.imageGroup)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        List<VideoInfo> list = this.videoGroup;
        // A null list adds 0; otherwise List.hashCode combines the element hashes, so the result
        // changes if a list is modified after the object is used as a map key.
        int result = (list != null ? list.hashCode() : 0) * 31;
        List<TimeFrameImage> list2 = this.imageGroup;
        return result + (list2 != null ? list2.hashCode() : 0);
    }

    public String toString() {
        return "MetaInfo(videoGroup=" + this.videoGroup + ", imageGroup=" + this.imageGroup + ")";
    }
}
