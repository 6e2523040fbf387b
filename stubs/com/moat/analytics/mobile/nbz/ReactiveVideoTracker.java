// Stand-in for Moat's ReactiveVideoTracker (see MoatFactory): records each call.
package com.moat.analytics.mobile.nbz;

import android.view.View;

import java.util.Map;
import java.util.TreeMap;

public class ReactiveVideoTracker {

    public boolean trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
        MoatFactory.record("trackVideoAd " + new TreeMap<>(adIds) + " " + duration + " ms on "
                + (view == null ? "no view" : view.getClass().getSimpleName()));
        // Always true here, while the Moat tracker returns false when tracking cannot start.
        return true;
    }

    public void dispatchEvent(MoatAdEvent event) {
        MoatFactory.record("dispatchEvent " + event);
    }

    public void setPlayerVolume(Double volume) {
        MoatFactory.record("setPlayerVolume " + volume);
    }

    public void stopTracking() {
        MoatFactory.record("stopTracking");
    }
}
