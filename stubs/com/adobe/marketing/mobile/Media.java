// Stand-in for the AEP Media extension (see MobileCore): registration, trackers and the info maps the
// trackers are given.
package com.adobe.marketing.mobile;

import java.util.HashMap;

public class Media {

    /**
     * Only Video here; AEP's Media.MediaType also has Audio.
     */
    public enum MediaType {Video}

    public enum Event {
        SeekStart, SeekComplete, BufferStart, BufferComplete, AdBreakStart, AdBreakComplete, AdStart, AdComplete,
        ChapterStart, ChapterComplete, BitrateChange
    }

    /**
     * Records the call instead of registering the Media extension with MobileCore, as AEP does.
     */
    public static void registerExtension() throws InvalidInitException {
        MobileCore.record("Media.registerExtension");
    }

    public static MediaTracker createTracker() {
        return new MediaTracker();
    }

    private static HashMap<String, Object> info(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static HashMap<String, Object> createMediaObject(String name, String id, Double length, String streamType, MediaType mediaType) {
        return info("name", name, "id", id, "length", length, "streamType", streamType, "mediaType", mediaType);
    }

    public static HashMap<String, Object> createAdBreakObject(String name, Long position, Double startTime) {
        return info("name", name, "position", position, "startTime", startTime);
    }

    public static HashMap<String, Object> createAdObject(String name, String id, Long position, Double length) {
        return info("name", name, "id", id, "position", position, "length", length);
    }

    public static HashMap<String, Object> createChapterObject(String name, Long position, Double length, Double startTime) {
        return info("name", name, "position", position, "length", length, "startTime", startTime);
    }

    public static HashMap<String, Object> createQoEObject(Long bitrate, Double startupTime, Double fps, Long droppedFrames) {
        return info("bitrate", bitrate, "startupTime", startupTime, "fps", fps, "droppedFrames", droppedFrames);
    }
}
