package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.util.Logger;

import media.sdk.core.events.InternalBus;

/**
 * Logs the stream beacons and stream times the session passes on.
 */
public class PlaybackAnalytics extends SessionComponent implements InternalBus.Listener {

    @Override
    public boolean handleInternalEvent(InternalBus.InternalEvent event, Bundle extra) {
        if (event == InternalBus.InternalEvent.EVENT_STREAM_BEACON || event == InternalBus.InternalEvent.EVENT_STREAM_TIME) {
            Logger.debug("PlaybackAnalytics", event + ": " + extra);
        }
        return false;
    }
}
