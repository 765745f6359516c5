/*
 * Numeric SDK error codes with a reverse lookup. fromCode recognizes only -1004 and -1003 and maps
 * every other number, including -1 and -101, to PLAY_ERROR.
 */
package app.play.error;

public enum ErrorCode {
    /**
     * 未初始化视频sdk
     */
    SDK_NOT_INIT(-1),
    PLAY_ERROR(-2),
    USER_ERROR(-101),
    TOKEN_INVALID(-1003),

    /**
     * 视频不存在
     */
    MEDIA_NOT_FIND(-1004),
    ;

    private int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public static ErrorCode fromCode(int code) {
        switch (code) {
            case -1004:
                return MEDIA_NOT_FIND;
            case -1003:
                return TOKEN_INVALID;
            default:
                return PLAY_ERROR;
        }
    }

    public int getCode() {
        return code;
    }
}
