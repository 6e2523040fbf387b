// Stand-in for the Conviva Android SDK (com.conviva.sdk, not served by Maven Central): it records and
// prints what the app reports, so a run shows it. Only the members the app calls.
package com.conviva.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConvivaAnalytics {

    /** Every call the app made, in order, as "name args". */
    public static final List<String> sent = new CopyOnWriteArrayList<>();

    static void record(String call) {
        sent.add(call);
        System.out.println("  [Conviva] " + call);
    }

    static String show(Map<String, ?> map) {
        return map == null ? "null" : new TreeMap<>(map).toString();
    }

    /**
     * Only records the call: nothing is sent to Conviva and the context is ignored, while the SDK
     * starts its client here.
     */
    public static void init(Context context, String customerKey, Map<String, Object> settings) {
        record("init " + customerKey + " " + show(settings));
    }

    public static ConvivaVideoAnalytics buildVideoAnalytics(Context context) {
        return new ConvivaVideoAnalytics();
    }

    public static ConvivaAdAnalytics buildAdAnalytics(Context context, ConvivaVideoAnalytics videoAnalytics) {
        return new ConvivaAdAnalytics();
    }

    public static void release() {
        record("release");
    }
}
