/*
 * Lists four video definitions, each with a numeric code, a lower-case key and a Chinese display
 * label, and maps keys back to constants. fromKey delegates to a nested Companion instance that
 * compares keys ignoring case. Null or unknown keys yield ORG, so a lookup never returns null.
 */
package app.model;

import kotlin.text.StringsKt;

public enum VideoDefinition {
    ORG(1, "org", "原画"),
    LUD(2, "lud", "超清"),
    LHD(3, "lhd", "高清"),
    LSD(4, "lsd", "标清");

    /**
     * The only instance, since the Companion constructor is private.
     */
    public static final Companion Companion = new Companion();
    private int code;
    private String key;
    private String displayName;

    VideoDefinition(int code, String key, String displayName) {
        this.code = code;
        this.key = key;
        this.displayName = displayName;
    }

    public int getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static final VideoDefinition fromKey(String key) {
        return Companion.matchKey(key);
    }

    public static final class Companion {
        private Companion() {
        }

        /** 按 key 忽略大小写匹配清晰度，匹配不到时返回 ORG */
        public VideoDefinition matchKey(String key) {
            VideoDefinition retValue;
            if (StringsKt.equals(key, ORG.getKey(), true)) {
                retValue = ORG;
            } else if (StringsKt.equals(key, LUD.getKey(), true)) {
                retValue = LUD;
            } else if (StringsKt.equals(key, LHD.getKey(), true)) {
                retValue = LHD;
            } else if (StringsKt.equals(key, LSD.getKey(), true)) {
                retValue = LSD;
            } else {
                retValue = ORG;
            }
            return retValue;
        }
    }
}
