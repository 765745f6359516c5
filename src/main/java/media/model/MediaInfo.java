/*
 * Value holder for one media record whose fields are set only in the constructor, with
 * getMediaMetaInfo as its one accessor. equals, hashCode and toString each cover all seven fields,
 * and the nested MetaInfo takes part through its own methods, so two records match only when their
 * video and image lists match as well.
 */
package media.model;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * 媒体信息
 */
public final class MediaInfo implements Serializable {

    private String mediaId;

    private String title;

    private String description;

    private Integer status;

    private String coverImage;

    private MetaInfo mediaMetaInfo;

    private String createTime;

    /**
     * Constructor
     *
     * @param mediaId 媒体ID
     * @param title 标题
     * @param description 描述
     * @param status 状态
     * @param coverImage 封面图
     * @param mediaMetaInfo 元数据信息
     * @param createTime 创建时间
     */
    public MediaInfo(String mediaId, String title, String description, Integer status, String coverImage, MetaInfo mediaMetaInfo, String createTime) {
        // Only mediaId and title go through checkNotNullParameter; the other arguments are stored as
        // given and may be null.
        Intrinsics.checkNotNullParameter(mediaId, "mediaId");
        Intrinsics.checkNotNullParameter(title, "title");
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.status = status;
        this.coverImage = coverImage;
        this.mediaMetaInfo = mediaMetaInfo;
        this.createTime = createTime;
    }

    public final MetaInfo getMediaMetaInfo() {
        return this.mediaMetaInfo;
    }

    /**
     * Intrinsics.areEqual compares with equals but lets either side be null, so two records that
     * both have a null description still count as equal.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof MediaInfo) {
                MediaInfo other = (MediaInfo) obj;
                if (!Intrinsics.areEqual(this.mediaId, other.mediaId) || !Intrinsics.areEqual(this.title, other.title) || !Intrinsics.areEqual(this.description, other.description) || !Intrinsics.areEqual(this.status, other.status) || !Intrinsics.areEqual(this.coverImage, other.coverImage) || !Intrinsics.areEqual(this.mediaMetaInfo, other.mediaMetaInfo) || !Intrinsics.areEqual(this.createTime, other.createTime)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Folds the fields in declaration order as
     * ((((((mediaId*31+title)*31+description)*31+status)*31+coverImage)*31+meta)*31)+createTime,
     * with 0 for each null field and int overflow wrapping; using the same fields as equals keeps
     * equal records on equal hash codes.
     */
    public int hashCode() {
        String str = this.mediaId;
        int i = 0;
        int result = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.title;
        int result2 = (result + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.description;
        int result3 = (result2 + (str3 != null ? str3.hashCode() : 0)) * 31;
        Integer num = this.status;
        int result4 = (result3 + (num != null ? num.hashCode() : 0)) * 31;
        String str4 = this.coverImage;
        int result5 = (result4 + (str4 != null ? str4.hashCode() : 0)) * 31;
        MetaInfo metaInfo = this.mediaMetaInfo;
        int result6 = (result5 + (metaInfo != null ? metaInfo.hashCode() : 0)) * 31;
        String str5 = this.createTime;
        if (str5 != null) {
            i = str5.hashCode();
        }
        return result6 + i;
    }

    /**
     * Includes the full nested MetaInfo text, so the output grows with the number of videos and
     * images.
     */
    public String toString() {
        return "MediaInfo(mediaId=" + this.mediaId + ", title=" + this.title + ", description=" + this.description + ", status=" + this.status + ", coverImage=" + this.coverImage + ", mediaMetaInfo=" + this.mediaMetaInfo + ", createTime=" + this.createTime + ")";
    }
}
