// Stand-in for the Moat viewability SDK (partner build com.moat.analytics.mobile.nbz, not served by Maven
// Central): it records and prints what the app sends, so a run shows it. Only the members the app calls.
package com.moat.analytics.mobile.nbz;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MoatFactory {

    /** Every call the app made, in order. */
    public static final List<String> sent = new CopyOnWriteArrayList<>();

    static void record(String call) {
        sent.add(call);
        System.out.println("  [Moat] " + call);
    }

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        record("createCustomTracker " + plugin.partnerCode);
        return new ReactiveVideoTracker();
    }
}
