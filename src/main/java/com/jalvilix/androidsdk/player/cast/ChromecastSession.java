/*
 * Implements the MediaPlayerManager player hooks on a CastDevice: prepare, start, pause, seek and
 * volume are forwarded to the device given by setSession. setSession, and setVideoToken for the
 * load's user data, must be called before preparePlayer, because it uses the device directly.
 * Preparing reports the item's duration at once instead of waiting on the device.
 */
package com.jalvilix.androidsdk.player.cast;

import android.content.Context;

import com.jalvilix.androidsdk.player.MediaPlayerManager;
import com.jalvilix.androidsdk.player.Playable;

import media.standin.CastDevice;

import org.json.JSONObject;

import java.net.URL;

/**
 * Plays on the cast device of the session: the session's media player while casting.
 */
public class ChromecastSession extends MediaPlayerManager {

    private CastDevice device;
    private String videoToken;

    public ChromecastSession(Context context) {
    }

    public void setSession(CastDevice session) {
        this.device = session;
    }

    public void setVideoToken(String videoToken) {
        this.videoToken = videoToken;
    }

    /**
     * Loads the item on the device with the video token; the device holds it ready at once.
     */
    @Override
    protected void preparePlayer(URL url, Playable item) {
        device.load(url.toString(), videoToken);
        // The duration is multiplied by 1000 before being reported. Example: an item duration of
        // 90 is reported as 90000.
        prepared(item.getDuration() * 1000L);
    }

    /** The device's media is not this player's to release: only stop() ends it. */
    @Override
    protected boolean release() {
        return false;
    }

    @Override
    protected void startPlayer() {
        device.play();
    }

    @Override
    protected long pausePlayer() {
        device.pause();
        // Read after pausing, so the returned position is where the device stopped.
        return device.getPosition();
    }

    @Override
    protected void seekPlayer(long ms) {
        device.seek(ms);
    }

    @Override
    protected void setPlayerVolume(float volume) {
        device.setVolume(volume);
    }

    @Override
    public boolean stop() {
        // Stops only when a URL is loaded on the device. Otherwise nothing changes, and true is
        // returned either way.
        if (device != null && device.getLoadedUrl() != null) {
            device.stop();
            setState(PlaybackState.Stopped);
            requiresReload = true;
            postEnded(true);
        }
        return true;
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
