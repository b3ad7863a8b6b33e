// Stand-in for the YouTube player library (com.pierfrancescosoffritti.androidyoutubeplayer) 10.x,
// which no registry serves (11.x and 12.x lack this API).
// The player that YouTubePlayerView hands to its listeners.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);

    void play();

    void pause();

    void seekTo(float time);

    boolean addListener(YouTubePlayerListener listener);
}
