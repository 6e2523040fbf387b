/*
 * Listens for video events and posts an empty UPDATE_PLAY_PAUSE_ICON internal event on start,
 * pause, resume or end. The bundle carries no state, so its handler must read the player's state
 * itself. Internal events are ignored, and neither handler consumes anything.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import media.sdk.core.api.EventBus;
import media.sdk.core.api.EventHandler;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.events.InternalBus;

/**
 * Turns playback changes into UPDATE_PLAY_PAUSE_ICON, so the icon follows the player's state.
 */
public class UiEventHandler extends SessionComponent implements EventHandler, InternalBus.Listener {

    @Override
    public boolean handleEvent(VideoEvent event, Bundle extra) {
        if (event == VideoEvent.VIDEO_STARTED || event == VideoEvent.VIDEO_PAUSED || event == VideoEvent.VIDEO_RESUMED
                || event == VideoEvent.VIDEO_ENDED) {
            EventBus.sendInternalEvent(InternalBus.InternalEvent.UPDATE_PLAY_PAUSE_ICON, new Bundle());
        }
        return false;
    }

    @Override
    public boolean handleInternalEvent(InternalBus.InternalEvent event, Bundle extra) {
        return false;
    }
}
