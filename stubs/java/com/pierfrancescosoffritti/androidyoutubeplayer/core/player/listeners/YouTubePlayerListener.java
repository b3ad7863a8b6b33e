// Stand-in for the YouTube player library (com.pierfrancescosoffritti.androidyoutubeplayer) 10.x,
// which no registry serves (11.x and 12.x lack this API).
// Events of the player, delivered on the main thread.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners;

import androidx.annotation.NonNull;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

public interface YouTubePlayerListener {
    void onReady(@NonNull YouTubePlayer youTubePlayer);

    void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state);

    void onPlaybackQualityChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackQuality playbackQuality);

    void onPlaybackRateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackRate playbackRate);

    void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError error);

    void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float second);

    void onVideoDuration(@NonNull YouTubePlayer youTubePlayer, float duration);

    void onVideoLoadedFraction(@NonNull YouTubePlayer youTubePlayer, float loadedFraction);

    void onVideoId(@NonNull YouTubePlayer youTubePlayer, @NonNull String videoId);

    void onApiChange(@NonNull YouTubePlayer youTubePlayer);
}
