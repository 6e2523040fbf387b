/*
 * Keeps the current ad's AdData, answers URL lookups on it, and sends click-tracking when a VAST
 * click event arrives. Every access to ad goes through a method synchronized on this object, so
 * setAd, resetComponent, the lookups and the event handler each see a single value. After
 * resetComponent every lookup returns null and clicks send nothing.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.player.tracking.AdTracking;
import com.jalvilix.androidsdk.util.Logger;

import media.sdk.core.api.EventHandler;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.events.InternalBus;

import java.util.ArrayList;

/**
 * Holds the playing ad's VAST data: its click-through and icon URLs; a click sends its
 * click-tracking pixels.
 */
public class VastManager extends SessionComponent implements EventHandler, InternalBus.Listener {

    private AdData ad;

    public synchronized void setAd(AdData ad) {
        this.ad = ad;
    }

    public synchronized String getClickThroughUrl() {
        // Takes the first URL of the "clickthrough" list; a missing ad, a missing list or an empty
        // list all give null.
        ArrayList<String> urls = ad != null ? ad.getClickUrls().get("clickthrough") : null;
        return urls != null && !urls.isEmpty() ? urls.get(0) : null;
    }

    public synchronized String getIconClickUrl() {
        return ad != null ? ad.getIconClickUrl() : null;
    }

    @Override
    public synchronized void resetComponent() {
        ad = null;
    }

    @Override
    public boolean handleEvent(VideoEvent event, Bundle extra) {
        return false;
    }

    @Override
    public synchronized boolean handleInternalEvent(InternalBus.InternalEvent event, Bundle extra) {
        if (event == InternalBus.InternalEvent.EVENT_VAST_CLICKED && ad != null) {
            // The "clicktracking" list is passed on as it is. AdTracking.send drops anything that
            // is not a Collection, so a missing list sends nothing.
            AdTracking.send(ad.getClickUrls().get("clicktracking"));
        } else if (event == InternalBus.InternalEvent.EVENT_VAST_ICON_DISPLAYED) {
            Logger.debug("VastManager", "VAST icon displayed for " + (ad != null ? ad.getAdId() : null));
        }
        return false;
    }
}
