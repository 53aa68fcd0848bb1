package org.cybergarage.upnp.std.av.player;

/**
 * Stand-in: the customised controller's constants; only the renderer's transport states.
 */
public class ConstantData {

    public enum PLAYER_STATE {
        STOPPED, PLAYING, PAUSED_PLAYBACK
    }
}
