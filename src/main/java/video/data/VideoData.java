/*
 * Holds the identifiers, output file and definition for one video as a mutable bean whose setters
 * return the instance so calls can be chained. Media id, tenant id and output file are checked
 * when set; user id and definition are stored as given, and any field never set stays null.
 */
package video.data;

import android.text.TextUtils;

import app.model.VideoDefinition;

import java.io.File;

/**
 * 视频数据
 */
public class VideoData {
    private String tenantId;
    private String userId;
    private String mediaId;
    private File outputFile;
    private VideoDefinition definition;

    public VideoDefinition getDefinition() {
        return definition;
    }

    public String getMediaId() {
        return mediaId;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public VideoData setDefinition(VideoDefinition definition) {
        this.definition = definition;
        return this;
    }

    /**
     * A null or empty id fails fast with an unchecked exception, so a chain such as new
     * VideoData().setMediaId("") stops before any later setter runs.
     */
    public VideoData setMediaId(String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            throw new RuntimeException("媒体id不能为空");
        }
        this.mediaId = mediaId;
        return this;
    }

    public VideoData setOutputFile(File outputFile) {
        if (outputFile == null) {
            throw new RuntimeException("输出文件不能为空");
        }
        this.outputFile = outputFile;
        return this;
    }

    public VideoData setTenantId(String tenantId) {
        if (TextUtils.isEmpty(tenantId)) {
            // The message appends the rejected value, so it ends in "null" when null is passed.
            throw new RuntimeException("非法的租户 id:" + tenantId);
        }
        this.tenantId = tenantId;
        return this;
    }

    public VideoData setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public String toString() {
        return "VideoData{" +
                "tenantId='" + tenantId + '\'' +
                ", userId='" + userId + '\'' +
                ", mediaId='" + mediaId + '\'' +
                ", outputFile=" + outputFile +
                ", definition=" + definition +
                '}';
    }
}
