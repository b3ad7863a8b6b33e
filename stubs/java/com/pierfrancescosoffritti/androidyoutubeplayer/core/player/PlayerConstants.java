// Stand-in for the YouTube player library (com.pierfrancescosoffritti.androidyoutubeplayer) 10.x,
// which no registry serves (11.x and 12.x lack this API).
// The player constants that the app names.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

public class PlayerConstants {

    private PlayerConstants() {
    }

    public enum PlayerState {
        UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED
    }

    public enum PlaybackQuality {
        UNKNOWN
    }

    public enum PlaybackRate {
        UNKNOWN
    }

    public enum PlayerError {
        UNKNOWN
    }
}
