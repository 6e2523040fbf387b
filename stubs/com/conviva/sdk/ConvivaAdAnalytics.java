// Stand-in for Conviva's ad-session reporter (see ConvivaAnalytics): records each report.
package com.conviva.sdk;

import java.util.Arrays;
import java.util.Map;

/**
 * Each report only hands a line of text to ConvivaAnalytics.record; unlike Conviva's class, it
 * keeps no ad-session state.
 */
public class ConvivaAdAnalytics {

    public void reportAdLoaded(Map<String, Object> adInfo) {
        ConvivaAnalytics.record("reportAdLoaded " + ConvivaAnalytics.show(adInfo));
    }

    public void setAdInfo(Map<String, Object> adInfo) {
        ConvivaAnalytics.record("setAdInfo " + ConvivaAnalytics.show(adInfo));
    }

    public void reportAdStarted() {
        ConvivaAnalytics.record("reportAdStarted");
    }

    public void reportAdMetric(String key, Object... values) {
        ConvivaAnalytics.record("reportAdMetric " + key + " " + Arrays.toString(values));
    }

    public void reportAdEnded() {
        ConvivaAnalytics.record("reportAdEnded");
    }

    public void reportAdSkipped() {
        ConvivaAnalytics.record("reportAdSkipped");
    }

    public void reportAdFailed(String reason) {
        ConvivaAnalytics.record("reportAdFailed " + reason);
    }

    public void release() {
        ConvivaAnalytics.record("ad.release");
    }
}
