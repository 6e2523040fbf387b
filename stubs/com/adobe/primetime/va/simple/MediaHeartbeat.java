// Stand-in for Adobe's Media Heartbeat SDK 2.x (com.adobe.primetime.va.simple, not served by Maven
// Central): it records and prints what the app tracks, so a run shows it. Only the members the app calls.
package com.adobe.primetime.va.simple;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaHeartbeat {

    /**
     * Declares no methods, whereas the Media Heartbeat delegate declares getQoSObject and
     * getCurrentPlaybackTime, which the heartbeat calls during a session.
     */
    public interface MediaHeartbeatDelegate {
    }

    public enum MediaType {Video}

    public enum Event {
        SeekStart, SeekComplete, BufferStart, BufferComplete, AdBreakStart, AdBreakComplete, AdStart, AdComplete,
        ChapterStart, ChapterComplete, BitrateChange
    }

    /** Every call the app made, in order. */
    public static final List<String> sent = new CopyOnWriteArrayList<>();

    private static void record(String call) {
        sent.add(call);
        System.out.println("  [Heartbeat] " + call);
    }

    private static String show(Map<String, String> map) {
        return map == null ? "null" : new TreeMap<>(map).toString();
    }

    /**
     * The delegate is ignored, so nothing is ever asked of it.
     */
    public MediaHeartbeat(MediaHeartbeatDelegate delegate, MediaHeartbeatConfig config) {
        record("new MediaHeartbeat " + config);
    }

    public static MediaObject createMediaObject(String name, String id, Double length, String streamType, MediaType mediaType) {
        return new MediaObject("name", name, "id", id, "length", length, "streamType", streamType, "mediaType", mediaType);
    }

    public static MediaObject createAdBreakObject(String name, Long position, Double startTime) {
        return new MediaObject("name", name, "position", position, "startTime", startTime);
    }

    public static MediaObject createAdObject(String name, String id, Long position, Double length) {
        return new MediaObject("name", name, "id", id, "position", position, "length", length);
    }

    public static MediaObject createChapterObject(String name, Long position, Double length, Double startTime) {
        return new MediaObject("name", name, "position", position, "length", length, "startTime", startTime);
    }

    public void trackSessionStart(MediaObject mediaInfo, Map<String, String> contextData) {
        record("trackSessionStart " + mediaInfo + " " + show(contextData));
    }

    public void trackSessionEnd() {
        record("trackSessionEnd");
    }

    public void trackPlay() {
        record("trackPlay");
    }

    public void trackPause() {
        record("trackPause");
    }

    public void trackComplete() {
        record("trackComplete");
    }

    public void trackError(String errorId) {
        record("trackError " + errorId);
    }

    public void trackEvent(Event event, MediaObject info, Map<String, String> contextData) {
        record("trackEvent " + event + " " + info + " " + show(contextData));
    }
}
