// Stand-in for the AEP MediaTracker (see MobileCore): records each call; playhead updates, which come
// with every tick, are recorded without being printed.
package com.adobe.marketing.mobile;

import java.util.Map;
import java.util.TreeMap;

/**
 * Each call only adds a line to MobileCore.sent, and playhead updates are not printed; unlike
 * Adobe's MediaTracker, nothing reaches Adobe's servers.
 */
public class MediaTracker {

    private static String show(Map<String, ?> map) {
        return map == null ? "null" : new TreeMap<>(map).toString();
    }

    public void trackSessionStart(Map<String, Object> mediaInfo, Map<String, String> contextData) {
        MobileCore.record("trackSessionStart " + show(mediaInfo) + " " + show(contextData));
    }

    public void trackSessionEnd() {
        MobileCore.record("trackSessionEnd");
    }

    public void trackPlay() {
        MobileCore.record("trackPlay");
    }

    public void trackPause() {
        MobileCore.record("trackPause");
    }

    public void trackComplete() {
        MobileCore.record("trackComplete");
    }

    public void trackError(String errorId) {
        MobileCore.record("trackError " + errorId);
    }

    public void trackEvent(Media.Event event, Map<String, Object> info, Map<String, String> contextData) {
        MobileCore.record("trackEvent " + event + " " + show(info) + " " + show(contextData));
    }

    public void updateQoEObject(Map<String, Object> qoe) {
        MobileCore.record("updateQoEObject " + show(qoe));
    }

    public void updateCurrentPlayhead(double time) {
        MobileCore.sent.add("updateCurrentPlayhead " + time);
    }
}
