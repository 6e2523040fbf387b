/*
 * Writes stream beacon and stream time events from the internal bus to the debug log, along with
 * their bundles. A ping request takes the bundle's "url" string and passes it to AdTracking as a
 * one-element list, so the GET runs on a background thread.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.player.tracking.AdTracking;
import com.jalvilix.androidsdk.util.Logger;

import media.sdk.core.events.InternalBus;

import java.util.Collections;

/**
 * Logs the stream beacons and stream times the session passes on, and sends the view pings asked for.
 */
public class PlaybackAnalytics extends SessionComponent implements InternalBus.Listener {

    @Override
    public boolean handleInternalEvent(InternalBus.InternalEvent event, Bundle extra) {
        if (event == InternalBus.InternalEvent.EVENT_STREAM_BEACON || event == InternalBus.InternalEvent.EVENT_STREAM_TIME) {
            Logger.debug("PlaybackAnalytics", event + ": " + extra);
        } else if (event == InternalBus.InternalEvent.EVENT_PING_REQUEST) {
            AdTracking.send(Collections.singletonList(extra.getString("url")));
        }
        // Returning false leaves every event unconsumed for other listeners.
        return false;
    }
}
