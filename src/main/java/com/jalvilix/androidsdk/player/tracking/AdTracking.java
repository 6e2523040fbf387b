/*
 * Fires tracking GETs for a collection of URLs on one new thread per call, one after another in
 * list order. A failed URL is logged and the next one is still tried.
 */
package com.jalvilix.androidsdk.player.tracking;

import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.UrlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Sends tracking pixels (a GET to each URL) off the calling thread.
 */
public final class AdTracking {

    private static final String logTag = "AdTracking";

    private AdTracking() {
    }

    /**
     * Anything that is not a Collection, including null, is dropped silently. The collection is
     * copied first, so later changes by the caller do not reach the thread.
     */
    public static void send(Object trackingData) {
        if (!(trackingData instanceof Collection)) {
            return;
        }
        ArrayList<Object> urls = new ArrayList<>((Collection<?>) trackingData);
        new Thread(() -> {
            for (Object url : urls) {
                try {
                    UrlUtils.get(String.valueOf(url));
                    Logger.debug(logTag, "Tracked " + url);
                } catch (IOException e) {
                    Logger.warn(logTag, "Tracking " + url + " failed: " + e.getMessage());
                }
            }
        }, logTag).start();
    }
}
