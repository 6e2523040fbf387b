package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import media.sdk.core.api.VideoEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

/**
 * Plays items with ExoPlayer on the given surface view; holds the IMA ads loader and its view
 * provider for the session.
 */
public class ExoMediaPlayerManager extends MediaPlayerManager implements Player.Listener {

    private final JalvilixSurfaceView view;
    private ExoPlayer player;
    private f.g.b.b.a2.a.b adsLoader;
    private f.g.b.b.f2.z0.h_2.a adViewProvider;
    private volatile long duration;
    private volatile long position;
    private boolean started;
    private float volume = 1f;
    private boolean muted;

    public ExoMediaPlayerManager(JalvilixSurfaceView view) {
        this.view = view;
    }

    @Override
    public void setAdsLoader(f.g.b.b.a2.a.b adsLoader) {
        this.adsLoader = adsLoader;
    }

    @Override
    public void setAdViewProvider(f.g.b.b.f2.z0.h_2.a adViewProvider) {
        this.adViewProvider = adViewProvider;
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
            started = false;
            setState(PlaybackState.Preparing);
            player = new ExoPlayer.Builder(view.getContext()).build();
            player.addListener(this);
            player.setVideoSurfaceView(view);
            player.setMediaItem(MediaItem.fromUri(url.toString()));
            long seekTo = item.getExtras().getLong("seekTo", 0);
            if (seekTo > 0) {
                player.seekTo(seekTo);
            }
            applyVolume();
            player.prepare();
        });
        return true;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY && state == PlaybackState.Preparing) {
            duration = player.getDuration();
            requiresReload = false;
            setState(PlaybackState.Prepared);
            Bundle bundle = new Bundle();
            bundle.putLong("duration", duration);
            post(VideoEvent.VIDEO_PREPARED, bundle);
        } else if (playbackState == Player.STATE_BUFFERING && state != PlaybackState.Preparing) {
            post(VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
        } else if (playbackState == Player.STATE_ENDED) {
            position = duration;
            requiresReload = true;
            setState(PlaybackState.Completed);
            postEnded(false);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        boolean renderer = error instanceof ExoPlaybackException && ((ExoPlaybackException) error).type == ExoPlaybackException.TYPE_RENDERER;
        release();
        requiresReload = true;
        setState(PlaybackState.Error);
        postError(error.getMessage(), renderer ? ErrorCode.RendererInitError : ErrorCode.SourceError);
    }

    private void release() {
        if (player != null) {
            player.removeListener(this);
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
            if (player != null && isLoaded()) {
                player.play();
                setState(PlaybackState.Playing);
                post(started ? VideoEvent.VIDEO_RESUMED : VideoEvent.VIDEO_STARTED, new Bundle());
                started = true;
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
        start();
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
            if (player != null) {
                player.seekTo(ms);
                position = ms;
            }
        });
        return true;
    }

    private void applyVolume() {
        if (player != null) {
            player.setVolume(muted ? 0f : volume);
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
        ExoPlayer p = player;
        if (p != null && state == PlaybackState.Playing && Looper.myLooper() == Looper.getMainLooper()) {
            position = p.getCurrentPosition();
        }
        return position;
    }

    @Override
    public Object getVideoSize() {
        try {
            ExoPlayer p = player;
            return new JSONObject().put("width", p != null ? p.getVideoSize().width : 0).put("height", p != null ? p.getVideoSize().height : 0);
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
