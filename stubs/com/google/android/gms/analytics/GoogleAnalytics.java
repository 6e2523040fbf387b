// Stand-in for Google Analytics for Android v4 (com.google.android.gms.analytics). Maven Central serves it
// only as play-services-analytics 8.4.0, whose classes call play-services-basement 8.4.0 internals that the
// basement 18.x on this class path (needed by the ad SDK) no longer has, so it cannot run here. It records
// and prints the hits the app sends. Only the members the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalytics {

    /** Every hit and field the app sent, in order. */
    public static final List<String> sent = new CopyOnWriteArrayList<>();

    static void record(String call) {
        sent.add(call);
        System.out.println("  [GA] " + call);
    }

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        record("newTracker " + trackingId);
        return new Tracker(trackingId);
    }
}
