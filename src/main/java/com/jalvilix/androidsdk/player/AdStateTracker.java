/*
 * Listens on the internal bus and writes a debug line for ad-free pods, ad clicks and icon clicks,
 * with the extra bundle's adID. A missing adID logs as null, and the method returns false for
 * every event.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.util.Logger;

import media.sdk.core.events.InternalBus;

/**
 * Logs the ad state changes that reach the session: ad-free pods and ad clicks.
 */
public class AdStateTracker extends SessionComponent implements InternalBus.Listener {

    @Override
    public boolean handleInternalEvent(InternalBus.InternalEvent event, Bundle extra) {
        if (event == InternalBus.InternalEvent.EVENT_AD_FREE_POD || event == InternalBus.InternalEvent.EVENT_VAST_CLICKED
                || event == InternalBus.InternalEvent.EVENT_VAST_ICON_CLICKED) {
            Logger.debug("AdStateTracker", event + " adID=" + extra.getString("adID"));
        }
        return false;
    }
}
