package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import media.sdk.core.api.EventBus;
import media.sdk.core.api.VideoEvent;

/**
 * A media player for the session. It plays one item at a time, is driven from any thread (the
 * player itself is used on the main thread) and posts the video events of what it does. While
 * playing it posts VIDEO_PLAYHEAD every second.
 */
public abstract class MediaPlayerManager extends SessionComponent {

    public enum PlaybackState {Idle, Preparing, Prepared, Playing, Paused, Stopped, Completed, Error}

    /** The kind of a playback error, sent as the ordinal under "err_what". */
    public enum ErrorCode {PlaybackError, RendererInitError, SourceError}

    private static final long PLAYHEAD_INTERVAL_MS = 1000L;

    /** Set when the player cannot resume its item and must load it again. */
    public boolean requiresReload;
    protected volatile PlaybackState state = PlaybackState.Idle;
    protected volatile Playable playable;
    protected final Handler main = new Handler(Looper.getMainLooper());
    private boolean suspended;
    private final Runnable playhead = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Bundle bundle = new Bundle();
                long position = getCurrentPosition();
                bundle.putLong("ts", position);
                bundle.putLong("position", position);
                bundle.putLong("duration", getDuration());
                post(VideoEvent.VIDEO_PLAYHEAD, bundle);
                main.postDelayed(this, PLAYHEAD_INTERVAL_MS);
            }
        }
    };

    public abstract boolean load(Playable playable);

    public abstract void start();

    public abstract boolean pause();

    public abstract boolean resume();

    public abstract boolean stop();

    public abstract boolean seekTo(long ms);

    public abstract boolean mute();

    public abstract boolean unmute();

    public abstract boolean setVolume(float volume);

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract Object getVideoSize();

    public PlaybackState getState() {
        return state;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /** Used by the ExoPlayer manager only. */
    public void setAdViewProvider(f.g.b.b.f2.z0.h_2.a adViewProvider) {
    }

    /** Used by the ExoPlayer manager only. */
    public void setAdsLoader(f.g.b.b.a2.a.b adsLoader) {
    }

    protected void onMain(Runnable r) {
        main.post(r);
    }

    /**
     * Sets the state; entering Playing starts the playhead ticks.
     */
    protected void setState(PlaybackState newState) {
        state = newState;
        main.removeCallbacks(playhead);
        if (newState == PlaybackState.Playing) {
            main.postDelayed(playhead, PLAYHEAD_INTERVAL_MS);
        }
    }

    /**
     * Posts the event with the item's uuid.
     */
    protected void post(VideoEvent event, Bundle bundle) {
        Playable item = playable;
        if (item != null) {
            bundle.putSerializable("uuid", item.getUuid());
        }
        EventBus.sendVideoEvent(event, bundle);
    }

    protected void postError(String message, ErrorCode code) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putBoolean("canRetry", true);
        bundle.putInt("err_what", code.ordinal());
        post(VideoEvent.VIDEO_PLAYBACK_ERROR, bundle);
    }

    protected void postEnded(boolean stopped) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isStopped", stopped);
        post(VideoEvent.VIDEO_ENDED, bundle);
    }
}
