package com.zenrira.demo;

/**
 * Playback parameters of the player screen. MainActivity sets them before it starts PlayerAty,
 * and the player screen reads them when it creates a player.
 */
public class PlayParams {
    public static String tencentId;
    public static String userId;
    public static String mediaId;
    public static String token;
}
