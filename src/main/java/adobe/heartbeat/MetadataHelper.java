/*
 * Keeps the values the heartbeat trackers ask for. handleDataEvent records video and chapter
 * values from the bus, heartbeatJson is assigned from outside the class, and getValue prefers the
 * heartbeat entry, then the recorded value, then the caller's default. The three map methods all
 * give heartbeatJson's entries as strings.
 */
package adobe.heartbeat;

import android.os.Bundle;

import app.analytics.util.JsonMapHelper;
import media.sdk.core.api.AppConfig;
import media.sdk.core.api.DataEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Names, ids and context data for the Adobe trackers. A name or id comes from the "heartbeat"
 * section of the user data, else from the loaded video or program, else from the caller's default.
 * The user data's entries are the context data sent with the session, ads and chapters.
 */
class MetadataHelper {

    /** The "heartbeat" section of the last user data, or null. */
    JSONObject heartbeatJson;
    /**
     * Recorded values keyed by MetadataKeys name.
     */
    private final HashMap<String, String> loaded = new HashMap<>();

    /**
     * A loaded video gives the video name and id; program metadata gives the chapter name.
     */
    void handleDataEvent(DataEvent event, String message, Bundle data) {
        try {
            if (event == DataEvent.VIDEO_LOAD_SUCCESS && data.getString("videoJson") != null) {
                JSONObject video = new JSONObject(data.getString("videoJson"));
                // Cleared on each loaded video, so a previous video's title, id or chapter does
                // not carry over; a chapter stays until the next video load.
                loaded.clear();
                // optString gives an empty string for a missing key, which putIfSet skips, so a
                // video without def_title falls back to the default.
                putIfSet(AppConfig.MetadataKeys.videoName, video.optString("def_title"));
                putIfSet(AppConfig.MetadataKeys.videoID, video.optString("upload_id"));
            } else if (event == DataEvent.NEW_PROGRAM_METADATA && data.getString("metaDataString") != null) {
                JSONObject program = new JSONObject(data.getString("metaDataString")).optJSONObject("event");
                if (program != null) {
                    putIfSet(AppConfig.MetadataKeys.chapterName, program.optString("def_title"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void putIfSet(AppConfig.MetadataKeys key, String value) {
        if (!value.isEmpty()) {
            loaded.put(key.name(), value);
        }
    }

    String getValue(AppConfig.MetadataKeys key, String defaultValue) {
        // A key present in the heartbeat section wins even when its value is an empty string.
        if (heartbeatJson != null && heartbeatJson.has(key.name())) {
            return heartbeatJson.optString(key.name());
        }
        // For example, with no heartbeat key and a recorded videoName of "News", the result is
        // "News"; with neither, it is defaultValue.
        return loaded.containsKey(key.name()) ? loaded.get(key.name()) : defaultValue;
    }

    HashMap<String, String> sessionParams() {
        // A null heartbeatJson gives an empty map.
        return JsonMapHelper.getInstance().toStringMap(heartbeatJson);
    }

    HashMap<String, String> getAdMetadata() {
        return JsonMapHelper.getInstance().toStringMap(heartbeatJson);
    }

    HashMap<String, String> getChapterMetadata() {
        return JsonMapHelper.getInstance().toStringMap(heartbeatJson);
    }
}
