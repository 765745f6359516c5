/*
 * Builds a VideoPlayerImpl; its constructor takes the token before the tenant id.
 */
package video.player;

/**
 * 播放器制造
 */

public class PlayerFactory {
    public static VideoPlayer create(String tenantId, String token, String userId){
        return new VideoPlayerImpl(token, tenantId, userId);
    }
}
