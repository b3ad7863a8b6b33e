// Stand-in for the YouTube player library (com.pierfrancescosoffritti.androidyoutubeplayer) 10.x,
// which no registry serves (11.x and 12.x lack this API).
// Receives the player once it is ready.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners;

import androidx.annotation.NonNull;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

public interface YouTubePlayerCallback {
    void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer);
}
