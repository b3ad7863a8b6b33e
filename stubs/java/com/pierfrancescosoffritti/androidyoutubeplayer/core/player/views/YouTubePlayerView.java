// Stand-in for the YouTube player library (com.pierfrancescosoffritti.androidyoutubeplayer) 10.x,
// which no registry serves (11.x and 12.x lack this API). A plain view with no network and no
// WebView: once attached (or when asked for its player) the player reports onReady; loadVideo
// reports the video id, UNSTARTED and PLAYING; while PLAYING the current second advances once a
// second on the main looper; a tap on the view toggles PLAYING and PAUSED; seekTo moves the
// current second. The stand-in has no video to measure, so it reports no duration and never ENDED.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements LifecycleEventObserver {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Player player = new Player();
    private final List<YouTubePlayerCallback> waitingForPlayer = new ArrayList<>();
    private final UiController uiController;
    private boolean ready;
    private boolean released;
    private boolean fullScreen;
    private int normalWidth;
    private int normalHeight;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        uiController = new UiController();
        setOnClickListener(v -> {
            if (player.state == PlayerState.PLAYING) {
                player.pause();
            } else {
                player.play();
            }
        });
    }

    public boolean addYouTubePlayerListener(YouTubePlayerListener listener) {
        return player.addListener(listener);
    }

    public void getYouTubePlayerWhenReady(YouTubePlayerCallback callback) {
        if (ready) {
            callback.onYouTubePlayer(player);
        } else {
            waitingForPlayer.add(callback);
            handler.post(this::becomeReady);
        }
    }

    public PlayerUiController getPlayerUiController() {
        return uiController;
    }

    public void enterFullScreen() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (fullScreen || params == null) {
            return;
        }
        normalWidth = params.width;
        normalHeight = params.height;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(params);
        fullScreen = true;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void toggleFullScreen() {
        if (!fullScreen) {
            enterFullScreen();
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = normalWidth;
        params.height = normalHeight;
        setLayoutParams(params);
        fullScreen = false;
    }

    /** As an observer of the activity's lifecycle: pauses on stop and stops for good on destroy. */
    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_STOP) {
            player.pause();
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            released = true;
            handler.removeCallbacksAndMessages(null);
            player.listeners.clear();
            waitingForPlayer.clear();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(this::becomeReady);
    }

    private void becomeReady() {
        if (ready || released) {
            return;
        }
        ready = true;
        for (YouTubePlayerListener listener : new ArrayList<>(player.listeners)) {
            listener.onReady(player);
        }
        for (YouTubePlayerCallback callback : new ArrayList<>(waitingForPlayer)) {
            callback.onYouTubePlayer(player);
        }
        waitingForPlayer.clear();
    }

    private class Player implements YouTubePlayer {
        final List<YouTubePlayerListener> listeners = new ArrayList<>();
        PlayerState state = PlayerState.UNKNOWN;
        String videoId;
        float second;

        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                second += 1;
                reportSecond();
                handler.postDelayed(this, 1000);
            }
        };

        @Override
        public void loadVideo(String videoId, float startSeconds) {
            this.videoId = videoId;
            second = Math.max(0, startSeconds);
            for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
                listener.onVideoId(this, videoId);
            }
            setState(PlayerState.UNSTARTED);
            reportSecond();
            setState(PlayerState.PLAYING);
        }

        @Override
        public void play() {
            if (videoId != null && state != PlayerState.PLAYING) {
                setState(PlayerState.PLAYING);
            }
        }

        @Override
        public void pause() {
            if (state == PlayerState.PLAYING) {
                setState(PlayerState.PAUSED);
            }
        }

        /** A time before the start goes to the start. */
        @Override
        public void seekTo(float time) {
            second = Math.max(0, time);
            reportSecond();
        }

        @Override
        public boolean addListener(YouTubePlayerListener listener) {
            return !listeners.contains(listener) && listeners.add(listener);
        }

        private void setState(PlayerState newState) {
            state = newState;
            handler.removeCallbacks(tick);
            if (newState == PlayerState.PLAYING) {
                handler.postDelayed(tick, 1000);
            }
            for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
                listener.onStateChange(this, newState);
            }
        }

        private void reportSecond() {
            for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
                listener.onCurrentSecond(this, second);
            }
        }
    }

    /** The two custom action buttons, at the left and right edges of the player. */
    private class UiController implements PlayerUiController {
        private final ImageView customAction1 = addAction(Gravity.START | Gravity.CENTER_VERTICAL);
        private final ImageView customAction2 = addAction(Gravity.END | Gravity.CENTER_VERTICAL);

        private ImageView addAction(int gravity) {
            ImageView action = new ImageView(getContext());
            action.setVisibility(GONE);
            addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
            return action;
        }

        @Override
        public PlayerUiController showCustomAction1(boolean show) {
            customAction1.setVisibility(show ? VISIBLE : GONE);
            return this;
        }

        @Override
        public PlayerUiController showCustomAction2(boolean show) {
            customAction2.setVisibility(show ? VISIBLE : GONE);
            return this;
        }

        @Override
        public PlayerUiController setCustomAction1(Drawable icon, OnClickListener clickListener) {
            customAction1.setImageDrawable(icon);
            customAction1.setOnClickListener(clickListener);
            return this;
        }

        @Override
        public PlayerUiController setCustomAction2(Drawable icon, OnClickListener clickListener) {
            customAction2.setImageDrawable(icon);
            customAction2.setOnClickListener(clickListener);
            return this;
        }
    }
}
