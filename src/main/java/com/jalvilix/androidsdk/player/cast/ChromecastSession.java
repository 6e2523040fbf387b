package com.jalvilix.androidsdk.player.cast;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.player.MediaPlayerManager;
import com.jalvilix.androidsdk.player.Playable;

import media.sdk.core.api.VideoEvent;
import media.standin.CastDevice;

import org.json.JSONObject;

import java.net.URL;

/**
 * Plays on the cast device of the session: the session's media player while casting.
 */
public class ChromecastSession extends MediaPlayerManager {

    private CastDevice device;
    private String videoToken;
    private long duration;

    public ChromecastSession(Context context) {
    }

    public void setSession(CastDevice session) {
        this.device = session;
    }

    public void setVideoToken(String videoToken) {
        this.videoToken = videoToken;
    }

    @Override
    public boolean load(Playable item) {
        URL url = item.getPlaybackUrl();
        if (device == null || url == null) {
            return false;
        }
        playable = item;
        duration = item.getDuration() * 1000L;
        device.load(url.toString(), videoToken);
        setState(PlaybackState.Prepared);
        Bundle bundle = new Bundle();
        bundle.putLong("duration", duration);
        onMain(() -> post(VideoEvent.VIDEO_PREPARED, bundle));
        return true;
    }

    @Override
    public void start() {
        if (device != null && state == PlaybackState.Prepared) {
            device.play();
            setState(PlaybackState.Playing);
            post(VideoEvent.VIDEO_STARTED, new Bundle());
        }
    }

    @Override
    public boolean pause() {
        if (device == null || state != PlaybackState.Playing) {
            return false;
        }
        device.pause();
        setState(PlaybackState.Paused);
        post(VideoEvent.VIDEO_PAUSED, new Bundle());
        return true;
    }

    @Override
    public boolean resume() {
        if (device == null || state != PlaybackState.Paused) {
            return false;
        }
        device.play();
        setState(PlaybackState.Playing);
        post(VideoEvent.VIDEO_RESUMED, new Bundle());
        return true;
    }

    @Override
    public boolean stop() {
        if (device != null && device.getLoadedUrl() != null) {
            device.stop();
            setState(PlaybackState.Stopped);
            requiresReload = true;
            postEnded(true);
        }
        return true;
    }

    /**
     * Playback moves to the device at the position: media the device has loaded is sought and
     * played there.
     */
    @Override
    public boolean seekTo(long ms) {
        if (device == null || device.getLoadedUrl() == null) {
            return false;
        }
        device.seek(ms);
        if (state != PlaybackState.Playing) {
            device.play();
            setState(PlaybackState.Playing);
            onMain(() -> post(VideoEvent.VIDEO_STARTED, new Bundle()));
        }
        return true;
    }

    @Override
    public boolean mute() {
        return setVolume(0f);
    }

    @Override
    public boolean unmute() {
        return setVolume(1f);
    }

    @Override
    public boolean setVolume(float volume) {
        if (device == null) {
            return false;
        }
        device.setVolume(volume);
        return true;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getCurrentPosition() {
        return device != null ? device.getPosition() : 0;
    }

    @Override
    public Object getVideoSize() {
        return new JSONObject();
    }
}
