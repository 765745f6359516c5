/*
 * Value holder for one image taken at a point in a video, with its id, type, extension, cover flag
 * and display address. All four strings must be non-null at construction, and equals, hashCode and
 * toString each cover all five fields.
 */
package media.model;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * 时间帧图片
 */
public final class TimeFrameImage implements Serializable {

    private String imageId;

    private String type;

    private String extension;

    private boolean cover;

    private String showURL;

    /**
     * Constructor
     *
     *  @param imageId 图片ID
     *  @param type 图片类型
     *  @param extension 图片扩展类型
     *  @param cover 是否封面
     *  @param showURL 图片地址
     */
    public TimeFrameImage(String imageId, String type, String extension, boolean cover, String showURL) {
        // All four strings go through checkNotNullParameter before assignment; cover is a primitive
        // and needs no check.
        Intrinsics.checkNotNullParameter(imageId, "imageId");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(extension, "extension");
        Intrinsics.checkNotNullParameter(showURL, "showURL");
        this.imageId = imageId;
        this.type = type;
        this.extension = extension;
        this.cover = cover;
        this.showURL = showURL;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof TimeFrameImage) {
                TimeFrameImage other = (TimeFrameImage) obj;
                // cover is compared directly as a primitive, while the strings use null-aware
                // areEqual even though the constructor rejects null.
                if (!Intrinsics.areEqual(this.imageId, other.imageId) || !Intrinsics.areEqual(this.type, other.type) || !Intrinsics.areEqual(this.extension, other.extension) || this.cover != other.cover || !Intrinsics.areEqual(this.showURL, other.showURL)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        String str = this.imageId;
        int result = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.type;
        int result2 = (result + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.extension;
        int result3 = (result2 + (str3 != null ? str3.hashCode() : 0)) * 31;
        // Maps true to 1 and false to 0, so two images that differ only in cover get hash codes 31
        // apart, before any int wrap-around.
        int coverHash = this.cover ? 1 : 0;
        int result4 = (result3 + coverHash) * 31;
        String str4 = this.showURL;
        return result4 + (str4 != null ? str4.hashCode() : 0);
    }

    public String toString() {
        // Prints the cover flag under the label coverImage.
        return "TimeFrameImage(imageId=" + this.imageId + ", type=" + this.type + ", extension=" + this.extension + ", coverImage=" + this.cover + ", showURL=" + this.showURL + ")";
    }
}
