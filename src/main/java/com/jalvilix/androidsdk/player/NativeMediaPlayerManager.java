/*
 * Binds the base media player to android.media.MediaPlayer. preparePlayer wires the player's
 * callbacks to prepared, completed and fail, and its buffering info to buffering events. It then
 * prepares asynchronously, so the prepared listener finishes the load. The video size is captured
 * at preparation and served from fields. The other overrides forward to the current player.
 */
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
    private int width, height;

    public NativeMediaPlayerManager(Context context, JalvilixSurfaceView surface) {
        this.surface = surface;
    }

    @Override
    protected void preparePlayer(URL url, Playable item) throws Exception {
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            // The size is read before prepared runs, so it is in place by the time VIDEO_PREPARED
            // goes out.
            width = mp.getVideoWidth();
            height = mp.getVideoHeight();
            prepared(mp.getDuration());
        });
        player.setOnCompletionListener(mp -> completed());
        player.setOnErrorListener((mp, what, extra) -> {
            fail("MediaPlayer error " + what + "/" + extra, ErrorCode.PlaybackError);
            // Returning true marks the error as handled, which keeps MediaPlayer from calling the
            // completion listener as well.
            return true;
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                post(VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                post(VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
            }
            // Only buffering start and end become events; returning false leaves every info code
            // unhandled.
            return false;
        });
        player.setDisplay(surface.getHolder());
        player.setDataSource(url.toString());
        // The listeners and the display are all set before prepareAsync, so the prepared callback
        // finds them in place.
        player.prepareAsync();
    }

    @Override
    protected boolean release() {
        if (player == null) {
            return false;
        }
        player.release();
        player = null;
        return true;
    }

    @Override
    protected void startPlayer() {
        player.start();
    }

    @Override
    protected long pausePlayer() {
        player.pause();
        return player.getCurrentPosition();
    }

    @Override
    protected void seekPlayer(long ms) {
        // MediaPlayer.seekTo takes int milliseconds, so targets are limited to the int range,
        // about 24.8 days.
        player.seekTo((int) ms);
    }

    @Override
    protected void setPlayerVolume(float volume) {
        if (player != null) {
            // The same level goes to the left and right channels.
            player.setVolume(volume, volume);
        }
    }

    @Override
    public long getCurrentPosition() {
        MediaPlayer mp = player;
        if (mp != null && state == PlaybackState.Playing) {
            // Unlike the ExoPlayer binding, this reads the player on any thread while Playing.
            position = mp.getCurrentPosition();
        }
        return position;
    }

    @Override
    public Object getVideoSize() {
        try {
            // width and height stay 0 until the first preparation and keep the last item's values
            // after release.
            return new JSONObject().put("width", width).put("height", height);
        } catch (JSONException e) {
            return null;
        }
    }
}
