package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;

import media.sdk.core.api.VideoEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

/**
 * Plays items with android.media.MediaPlayer on the given surface.
 */
public class NativeMediaPlayerManager extends MediaPlayerManager {

    private final JalvilixSurfaceView surface;
    private MediaPlayer player;
    private volatile long duration;
    private volatile long position;
    private int width, height;
    private float volume = 1f;
    private boolean muted;

    public NativeMediaPlayerManager(Context context, JalvilixSurfaceView surface) {
        this.surface = surface;
    }

    @Override
    public boolean load(Playable item) {
        URL url = item.getPlaybackUrl();
        if (url == null) {
            return false;
        }
        playable = item;
        onMain(() -> {
            release();
            setState(PlaybackState.Preparing);
            player = new MediaPlayer();
            player.setOnPreparedListener(this::onPrepared);
            player.setOnCompletionListener(mp -> {
                position = duration;
                requiresReload = true;
                setState(PlaybackState.Completed);
                postEnded(false);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                fail("MediaPlayer error " + what + "/" + extra);
                return true;
            });
            player.setOnInfoListener((mp, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    post(VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    post(VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
                }
                return false;
            });
            try {
                player.setDisplay(surface.getHolder());
                player.setDataSource(url.toString());
                player.prepareAsync();
            } catch (Exception e) {
                fail("Cannot play " + url + ": " + e.getMessage());
            }
        });
        return true;
    }

    private void onPrepared(MediaPlayer mp) {
        duration = mp.getDuration();
        width = mp.getVideoWidth();
        height = mp.getVideoHeight();
        position = 0;
        requiresReload = false;
        setState(PlaybackState.Prepared);
        long seekTo = playable.getExtras().getLong("seekTo", 0);
        if (seekTo > 0) {
            mp.seekTo((int) seekTo);
            position = seekTo;
        }
        applyVolume();
        Bundle bundle = new Bundle();
        bundle.putLong("duration", duration);
        post(VideoEvent.VIDEO_PREPARED, bundle);
    }

    private void fail(String message) {
        release();
        requiresReload = true;
        setState(PlaybackState.Error);
        postError(message, ErrorCode.PlaybackError);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean isLoaded() {
        return state == PlaybackState.Prepared || state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    @Override
    public void start() {
        onMain(() -> {
            if (player != null && (state == PlaybackState.Prepared || state == PlaybackState.Paused)) {
                player.start();
                setState(PlaybackState.Playing);
                post(VideoEvent.VIDEO_STARTED, new Bundle());
            }
        });
    }

    @Override
    public boolean pause() {
        if (state != PlaybackState.Playing) {
            return false;
        }
        onMain(() -> {
            if (player != null && state == PlaybackState.Playing) {
                position = player.getCurrentPosition();
                player.pause();
                setState(PlaybackState.Paused);
                post(VideoEvent.VIDEO_PAUSED, new Bundle());
            }
        });
        return true;
    }

    @Override
    public boolean resume() {
        if (state != PlaybackState.Paused && state != PlaybackState.Prepared) {
            return false;
        }
        onMain(() -> {
            if (player != null && (state == PlaybackState.Paused || state == PlaybackState.Prepared)) {
                player.start();
                setState(PlaybackState.Playing);
                post(VideoEvent.VIDEO_RESUMED, new Bundle());
            }
        });
        return true;
    }

    @Override
    public boolean stop() {
        onMain(() -> {
            if (player != null) {
                release();
                requiresReload = true;
                setState(PlaybackState.Stopped);
                postEnded(true);
            }
        });
        return true;
    }

    @Override
    public boolean seekTo(long ms) {
        if (!isLoaded()) {
            return false;
        }
        onMain(() -> {
            if (player != null && isLoaded()) {
                player.seekTo((int) ms);
                position = ms;
            }
        });
        return true;
    }

    private void applyVolume() {
        if (player != null) {
            float v = muted ? 0f : volume;
            player.setVolume(v, v);
        }
    }

    @Override
    public boolean mute() {
        onMain(() -> {
            muted = true;
            applyVolume();
            post(VideoEvent.VIDEO_MUTED, new Bundle());
        });
        return true;
    }

    @Override
    public boolean unmute() {
        onMain(() -> {
            muted = false;
            applyVolume();
            post(VideoEvent.VIDEO_UNMUTED, new Bundle());
        });
        return true;
    }

    @Override
    public boolean setVolume(float newVolume) {
        onMain(() -> {
            volume = newVolume;
            applyVolume();
            Bundle bundle = new Bundle();
            bundle.putFloat("volume", newVolume);
            post(VideoEvent.VIDEO_VOLUME_CHANGED, bundle);
        });
        return true;
    }

    @Override
    public long getDuration() {
        return isLoaded() || state == PlaybackState.Completed ? duration : 0;
    }

    @Override
    public long getCurrentPosition() {
        MediaPlayer mp = player;
        if (mp != null && state == PlaybackState.Playing) {
            position = mp.getCurrentPosition();
        }
        return position;
    }

    @Override
    public Object getVideoSize() {
        try {
            return new JSONObject().put("width", width).put("height", height);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void close() {
        onMain(this::release);
        setState(PlaybackState.Idle);
        super.close();
    }
}
