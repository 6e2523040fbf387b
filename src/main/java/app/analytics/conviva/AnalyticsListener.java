/*
 * Plugins subclass this and override one hook. Each bus callback forwards down its chain, so an
 * override at any link still receives the event. Overriding an earlier link without calling super
 * cuts off the later ones. attachPlayer and release are lifecycle hooks, with release falling
 * through to onReset.
 */
package app.analytics.conviva;

import android.os.Bundle;

import com.jalvilix.androidsdk.player.PlayerController;

import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.api.EventHandler;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.events.InternalBus;
import media.sdk.core.events.InternalBus.InternalEvent;

/**
 * Base of the analytics plugins, registered on the bus. Each event family reaches a plugin under
 * every name the plugins use for it: data events as onDataEvent, then onPlayerEvent; video events
 * as onVideoEvent, then onPlaybackEvent; internal events as onInternalEvent, then onUserDataEvent,
 * then onUserData. A plugin overrides the name it uses. Every plugin returns false, so none
 * consumes an event.
 */
public class AnalyticsListener implements EventBus.DataListener, EventHandler, InternalBus.Listener {

    @Override
    public boolean handleDataEvent(DataEvent event, String message, Bundle extra) {
        return onDataEvent(event, message, extra);
    }

    @Override
    public boolean handleEvent(VideoEvent event, Bundle extra) {
        return onVideoEvent(event, extra);
    }

    @Override
    public boolean handleInternalEvent(InternalEvent event, Bundle extra) {
        return onInternalEvent(event, extra);
    }

    public boolean onDataEvent(DataEvent event, String message, Bundle extra) {
        // A subclass that overrides onDataEvent without super never reaches onPlayerEvent.
        return onPlayerEvent(event, message, extra);
    }

    public boolean onPlayerEvent(DataEvent event, String message, Bundle extra) {
        return false;
    }

    public boolean onVideoEvent(VideoEvent event, Bundle extra) {
        return onPlaybackEvent(event, extra);
    }

    public boolean onPlaybackEvent(VideoEvent event, Bundle extra) {
        return false;
    }

    public boolean onInternalEvent(InternalEvent event, Bundle extra) {
        // Internal events pass two links before reaching the final no-op.
        return onUserDataEvent(event, extra);
    }

    public boolean onUserDataEvent(InternalEvent event, Bundle extra) {
        return onUserData(event, extra);
    }

    public boolean onUserData(InternalEvent event, Bundle extra) {
        return false;
    }

    /**
     * Called once the player's view exists.
     */
    public void attachPlayer(PlayerController player) {
    }

    /**
     * Called when the host shuts down; by default the plugin's session is reset.
     */
    public void release() {
        // A plugin that overrides release without calling super skips its reset.
        onReset();
    }

    public void onReset() {
    }
}
