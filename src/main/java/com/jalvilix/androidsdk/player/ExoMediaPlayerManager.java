/*
 * Binds the base media player to ExoPlayer. preparePlayer builds a fresh player per item and sets
 * this object as its listener. The callbacks turn ExoPlayer states into the base class's prepared,
 * completed and fail calls plus buffering events. The other overrides forward start, pause, seek
 * and volume to the current player. release detaches and drops it, so the next load starts with a
 * new one. The ads loader and view provider are only held in fields set by the two setters.
 */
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
    protected void preparePlayer(URL url, Playable item) {
        // The base load has already released any earlier player on the main thread before this
        // runs, so one player exists at a time.
        player = new ExoPlayer.Builder(view.getContext()).build();
        player.addListener(this);
        player.setVideoSurfaceView(view);
        player.setMediaItem(MediaItem.fromUri(url.toString()));
        player.prepare();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // The first READY while Preparing is the end of preparation; prepared then leaves
        // Preparing, so later READY events fall to the buffering-completed branch.
        if (playbackState == Player.STATE_READY && state == PlaybackState.Preparing) {
            prepared(player.getDuration());
        } else if (playbackState == Player.STATE_BUFFERING && state != PlaybackState.Preparing) {
            post(VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
        } else if (playbackState == Player.STATE_READY) {
            // ready again after buffering
            post(VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
        } else if (playbackState == Player.STATE_ENDED) {
            // Reaching the end hands over to completed, which moves the state to Completed and
            // posts VIDEO_ENDED with isStopped false.
            completed();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Only an ExoPlaybackException of renderer type maps to RendererInitError; every other
        // error reports SourceError, which ends up as ordinal 2 under err_what.
        boolean renderer = error instanceof ExoPlaybackException && ((ExoPlaybackException) error).type == ExoPlaybackException.TYPE_RENDERER;
        fail(error.getMessage(), renderer ? ErrorCode.RendererInitError : ErrorCode.SourceError);
    }

    @Override
    protected boolean release() {
        // Returns false when no player is held, for instance on a second release after fail or
        // stop.
        if (player == null) {
            return false;
        }
        player.removeListener(this);
        player.release();
        // Clearing the field is what setPlayerVolume, getCurrentPosition and getVideoSize test
        // for.
        player = null;
        return true;
    }

    @Override
    protected void startPlayer() {
        // The base calls this only from start in Prepared or Paused, states reached after
        // preparePlayer built a player.
        player.play();
    }

    @Override
    protected long pausePlayer() {
        player.pause();
        // The position read right after pausing becomes the base class's saved position.
        return player.getCurrentPosition();
    }

    @Override
    protected void seekPlayer(long ms) {
        player.seekTo(ms);
    }

    @Override
    protected void setPlayerVolume(float volume) {
        // Volume may be set before any player exists; the base keeps the value and applies it
        // again in prepared.
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public long getCurrentPosition() {
        ExoPlayer p = player;
        // The player is read only on the main thread and only while Playing; otherwise the last
        // saved position comes back, such as the one pause stored.
        if (p != null && state == PlaybackState.Playing && Looper.myLooper() == Looper.getMainLooper()) {
            position = p.getCurrentPosition();
        }
        return position;
    }

    @Override
    public Object getVideoSize() {
        try {
            ExoPlayer p = player;
            // With no player the size is reported as width 0 and height 0.
            return new JSONObject().put("width", p != null ? p.getVideoSize().width : 0).put("height", p != null ? p.getVideoSize().height : 0);
        } catch (JSONException e) {
            return null;
        }
    }
}
