// Stand-in for Conviva's content-session reporter (see ConvivaAnalytics): records each report.
package com.conviva.sdk;

import java.util.Arrays;
import java.util.Map;

public class ConvivaVideoAnalytics {

    private static int lastSessionId;
    /** -2 while no session is open, as the app expects. */
    private int sessionId = -2;

    /**
     * Ignores the callback, so nothing ever calls it back, while the SDK keeps it and calls it for
     * player updates.
     */
    public void setCallback(ConvivaExperienceAnalytics.ICallback callback) {
    }

    public void setPlayerInfo(Map<String, Object> info) {
        ConvivaAnalytics.record("setPlayerInfo " + ConvivaAnalytics.show(info));
    }

    public void reportPlaybackRequested(Map<String, Object> contentInfo) {
        sessionId = ++lastSessionId;
        ConvivaAnalytics.record("reportPlaybackRequested session " + sessionId + " " + ConvivaAnalytics.show(contentInfo));
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setContentInfo(Map<String, Object> contentInfo) {
        ConvivaAnalytics.record("setContentInfo " + ConvivaAnalytics.show(contentInfo));
    }

    public void reportPlaybackMetric(String key, Object... values) {
        ConvivaAnalytics.record("reportPlaybackMetric " + key + " " + Arrays.toString(values));
    }

    public void reportAdBreakStarted(ConvivaSdkConstants.AdPlayer adPlayer, ConvivaSdkConstants.AdType adType) {
        ConvivaAnalytics.record("reportAdBreakStarted " + adPlayer + " " + adType);
    }

    public void reportAdBreakEnded() {
        ConvivaAnalytics.record("reportAdBreakEnded");
    }

    public void reportPlaybackError(String message, ConvivaSdkConstants.ErrorSeverity severity) {
        ConvivaAnalytics.record("reportPlaybackError " + message + " " + severity);
    }

    public void reportPlaybackEnded() {
        ConvivaAnalytics.record("reportPlaybackEnded session " + sessionId);
        sessionId = -2;
    }

    public void release() {
        ConvivaAnalytics.record("video.release");
    }
}
