/*
 * Sends Google Analytics event hits for one video at a time, driven by player, playback and
 * user-data callbacks. A successful load sends any hits still queued, resets per-video state and
 * decides VOD or live from the video JSON. While trackingStarted is false, hits are queued rather
 * than sent. Tracking starts once custom dimensions are pushed to the tracker: at load for VOD, on
 * program metadata for live, or on a playhead arriving after the configured delay. When it starts,
 * queued hits are sent with the current title. Playhead callbacks count seconds viewed and fire
 * the 10-second and quartile hits for VOD outside ads.
 */
package app.analytics.conviva;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import media.sdk.core.events.InternalBus.InternalEvent;
import app.analytics.util.JsonMapHelper;
import media.sdk.core.api.AppConfig;
import media.sdk.core.api.DataEvent;
import media.sdk.core.api.VideoEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsTracker extends AnalyticsListener {
    /**
     * Static, so every instance shares one Tracker, and each new instance replaces it for all of
     * them.
     */
    private static Tracker tracker;
    private final JsonMapHelper mapper;
    /**
     * The "googleanalytics" section of the last user-data event; it only reaches the tracker when
     * CustomDimensions.loadFromConfig next runs.
     */
    private JSONObject userData;
    private CustomDimensions dimensions = new CustomDimensions();
    /**
     * Builders are kept unbuilt so flushQueuedEvents can overwrite their label with the title
     * known at send time.
     */
    private List<HitBuilders.EventBuilder> queuedEvents = new ArrayList<>();
    /**
     * Each checkpoint flag lets its hit fire at most once per load; resetState clears all four.
     */
    private boolean checkpoint10Sent = false;
    private boolean checkpoint25Sent = false;
    private boolean checkpoint50Sent = false;
    private boolean checkpoint75Sent = false;
    private boolean isVod = false;
    private boolean playbackActive = false;
    private boolean adActive = false;
    /**
     * Load timestamp; the playhead branch starts tracking once more than
     * playheadConfig.checkpointMs has passed since it.
     */
    private long loadTimeMs;
    private String videoTitle = "videoTitle";
    /**
     * Last whole-second playhead position, advanced by one per counted second or resynced on a
     * jump.
     */
    private long lastPlayheadSec = 0;
    /**
     * Sent with every hit as a custom dimension, so each hit reports the viewing time counted so
     * far.
     */
    private long secondsViewed = 0;
    /**
     * Decides in sendEvent whether a hit goes out now or waits in queuedEvents.
     */
    private boolean trackingStarted = false;

    public GoogleAnalyticsTracker(Context context) {
        // The tracker id comes from the event config.
        tracker = GoogleAnalytics.getInstance(context).newTracker(AppConfig.getInstance().eventConfig.getString(AppConfig.ConfigKey.tracker_id.toString()));
        mapper = JsonMapHelper.getInstance();
    }

    /**
     * Reads def_title from the "event" object of program metadata, falling back to "videotitle"
     * when that key is absent. If there is no "event" object or parsing throws, videoTitle keeps
     * its previous value and the failure is only logged.
     */
    private void parseTitle(String jsonString) {
        try {
            JSONObject metaJson = new JSONObject(jsonString).optJSONObject("event");
            if (metaJson != null) {
                videoTitle = metaJson.optString("def_title", "videotitle");
            }
        } catch (JSONException | NullPointerException e) {
            Logger.error("GoogleAnalyticsManager", "Can't get metadata for Live");
            e.printStackTrace();
        }
    }

    /**
     * Every hit carries secondsViewed under the videoSecondsViewed dimension index and sets custom
     * metric metricsIndex to metricsValue. Callers pass trackingStarted as enabledSend.
     */
    private void sendEvent(String category, String eventAction, String eventLabel, int metricsIndex, int metricsValue, boolean enabledSend) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(eventAction)
                .setLabel(eventLabel)
                .setCustomDimension(AppConfig.getInstance().eventConfig.getDimensionId(AppConfig.DimensionKey.videoSecondsViewed, 37), String.valueOf(secondsViewed))
                .setCustomMetric(metricsIndex, metricsValue);
        if (enabledSend) {
            tracker.send(builder.build());
            Logger.debug("GoogleAnalyticsManager", "GA: " + eventAction + " is firing");
        } else {
            queuedEvents.add(builder);
            Logger.debug("GoogleAnalyticsManager", "GA: adding " + eventAction + " to the queue");
        }
    }

    /**
     * isVod, videoTitle and loadTimeMs are kept here; callers overwrite them. A new load flushes
     * queuedEvents under the previous title first.
     */
    private void resetState() {
        checkpoint10Sent = false;
        checkpoint25Sent = false;
        checkpoint50Sent = false;
        checkpoint75Sent = false;
        playbackActive = false;
        adActive = false;
        secondsViewed = 0;
        lastPlayheadSec = 0;
        trackingStarted = false;
        // Must run while dimensions.values still holds the old keys, since clearDimensions uses
        // that key set to know which tracker fields to null.
        clearDimensions();
    }

    /**
     * Nulls each tracker-level "&cd" field named by the map's keys, so later hits stop carrying
     * them; for example, key "5" clears "&cd5". The map itself is left intact.
     */
    private void clearDimensions() {
        if (dimensions.values != null) {
            for (String key : dimensions.values.keySet()) {
                tracker.set("&cd" + key, null);
            }
        }
    }

    /**
     * Sends queued hits in the order they were queued, each relabelled with the current
     * videoTitle, then empties the queue.
     */
    private void flushQueuedEvents() {
        if (!queuedEvents.isEmpty()) {
            for (HitBuilders.EventBuilder builder : queuedEvents) {
                builder.setLabel(videoTitle);
                tracker.send(builder.build());
            }
            queuedEvents.clear();
            Logger.debug("GoogleAnalyticsManager", "GA: release event builds");
        }
    }

    /**
     * Tracker-level fields stick to every later hit until clearDimensions nulls them.
     */
    private void sendDimensions() {
        if (dimensions.values != null) {
            for (String key : dimensions.values.keySet()) {
                tracker.set("&cd" + key, dimensions.values.get(key));
            }
        }
    }

    @Override
    public boolean onPlayerEvent(DataEvent eventCode, String message, Bundle vars) {
        if (eventCode == DataEvent.VIDEO_LOAD_SUCCESS) {
            // Without videoJson the load is ignored entirely, and the previous video's state and
            // queue stay in place.
            if (vars.getString("videoJson") == null) {
                return false;
            }
            // Flushing before the reset sends the old hits while the tracker still holds the
            // previous dimension fields.
            flushQueuedEvents();
            resetState();
            try {
                JSONObject mediaItemJson = new JSONObject(vars.getString("videoJson"));
                String videoType = mediaItemJson.optString("video_type");
                // resetState keeps videoTitle, so a JSON without def_title leaves the previous
                // video's title in place.
                if (mediaItemJson.has("def_title")) {
                    videoTitle = mediaItemJson.getString("def_title");
                }
                // Only video_type "2" counts as live; a missing type gives "" from optString and
                // is treated as VOD. If parsing throws, isVod keeps the previous video's value.
                isVod = !videoType.equalsIgnoreCase("2");
            } catch (JSONException e) {
                e.printStackTrace();

            }
            //track custom dimensions right away only for VOD, Live waits for program metadata
            if (isVod) {
                dimensions.loadFromConfig();
                sendDimensions();
                Logger.debug("GoogleAnalyticsManager", "GA: trackCustomDimension for VOD!");
                trackingStarted = true;
            }
            // For VOD, trackingStarted is already true, so this hit is sent now; for live, it
            // waits in the queue.
            sendEvent("video", "video: player load", videoTitle, AppConfig.getInstance().eventConfig.getEventId(AppConfig.EventName.videoPlayerLoad, 30), 1, trackingStarted);
            loadTimeMs = System.currentTimeMillis();
        } else if (eventCode == DataEvent.NEW_PROGRAM_METADATA) {
            // A later program clears the previous program's tracker fields before the new set is
            // pushed.
            if (trackingStarted) {
                clearDimensions();
            }
            parseTitle(vars.getString("metaDataString"));
            // Tracking starts even if the title could not be parsed.
            trackingStarted = true;
            dimensions.loadFromConfig();
            sendDimensions();
            Logger.debug("GoogleAnalyticsManager", "GA: trackCustomDimension for Live!");
            // Runs after both the title and the dimensions are updated, so queued live hits go out
            // with the program title and its dimensions.
            flushQueuedEvents();
        }
        return false;
    }

    @Override
    public boolean onPlaybackEvent(VideoEvent eventCode, Bundle vars) {
        if (eventCode == VideoEvent.VIDEO_STARTED) {
            // Only the first start after a pause or end sends a hit; a repeated start is handed to
            // the superclass, whose result is returned.
            if (!playbackActive) {
                sendEvent("video", "video:start", videoTitle, AppConfig.getInstance().eventConfig.getEventId(AppConfig.EventName.videoStart, 31), 1, trackingStarted);
                playbackActive = true;
            } else {
                return super.onPlaybackEvent(eventCode, vars);
            }
        } else if (eventCode == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            // Content starting while an ad was active during playback closes that ad with a
            // complete hit; the content-start hit is sent in every case.
            if (adActive && playbackActive) {
                sendEvent("video", "video: ad complete", videoTitle, AppConfig.getInstance().eventConfig.getEventId(AppConfig.EventName.videoAdComplete, 41), 1, trackingStarted);
            }
            adActive = false;
            sendEvent("video", "video: content start", videoTitle, AppConfig.getInstance().eventConfig.getEventId(AppConfig.EventName.videoContentPlay, 32), 1, trackingStarted);
        } else if (eventCode == VideoEvent.STREAMINFO_AD_STARTED) {
            // Ad hits fire only while playback is active; an ad seen earlier just sets adActive.
            // Back-to-back ads send a complete for the first before the start of the next.
            if (playbackActive) {
                if (adActive) {
                    sendEvent("video", "video: ad complete", videoTitle, AppConfig.getInstance().eventConfig.getEventId(AppConfig.EventName.videoAdComplete, 41), 1, trackingStarted);
                }
                sendEvent("video", "video: ad start", videoTitle, AppConfig.getInstance().eventConfig.getEventId(AppConfig.EventName.videoAdStart, 40), 1, trackingStarted);
            }
            adActive = true;
        } else if (eventCode == VideoEvent.VIDEO_PAUSED) {
            sendEvent("video", "video: pause", videoTitle, AppConfig.getInstance().eventConfig.getEventId(AppConfig.EventName.videoPause, 34), 1, trackingStarted);
            playbackActive = false;
        } else if (eventCode == VideoEvent.VIDEO_RESUMED) {
            // Resume sends no hit; it only re-arms the start and ad checks.
            playbackActive = true;
        } else if (eventCode == VideoEvent.VIDEO_ENDED) {
            playbackActive = false;

            // When the bundle sets isStopped, no complete hit is sent; only an end without that
            // flag sends one.
            boolean isStopped = vars.getBoolean("isStopped", false);
            if (!isStopped) {
                sendEvent("video", "video: complete", videoTitle, AppConfig.getInstance().eventConfig.getEventId(AppConfig.EventName.videoComplete, 33), 1, trackingStarted);
            }
        } else if (eventCode == VideoEvent.VIDEO_PLAYHEAD) {
            // Starts tracking for a video that got no program metadata. For example, with
            // checkpointMs 5000, the first playhead more than 5000 ms after load pushes the
            // dimensions and flushes the queue.
            if (!trackingStarted && (System.currentTimeMillis() - loadTimeMs) > AppConfig.getInstance().playheadConfig.checkpointMs) {
                trackingStarted = true;
                if (dimensions.values != null) {
                    dimensions.values.clear();
                }
                dimensions.loadFromConfig();
                sendDimensions();
                flushQueuedEvents();
            }
            // ts arrives in milliseconds and is truncated to whole seconds; a missing ts counts as
            // 0.
            long ts = vars.containsKey("ts") ? vars.getLong("ts") / 1000 : 0; //seconds
            //Calculate seconds viewed only for case when Ad not active
            if (!adActive) {
                // A second is counted only when the playhead moves exactly one whole second past
                // lastPlayheadSec. For example, last 10 and ts 11 counts one second, while ts 40
                // (a seek) resyncs to 40 without counting. A diff of 0 (repeat ticks within a
                // second) changes nothing.
                long diff = ts - lastPlayheadSec;
                if (diff == 1) {
                    lastPlayheadSec++;
                    secondsViewed++;
                } else if (diff < 0 || diff > 1) {
                    lastPlayheadSec = ts;
                }
            }

            if (isVod && !adActive) { // videoView quartiles for vod
                // Integer division means a 130 s duration gives quartileTime 32, so the 25/50/75%
                // hits fire at ts 32, 64 and 96.
                long duration = vars.getLong("duration") / 1000;
                long quartileTime = duration / 4;
                // The else-if chain sends at most one checkpoint per callback, and each one fires
                // only when a playhead lands on that exact second.
                if (!checkpoint10Sent && ts == 10) {
                    checkpoint10Sent = true;
                    sendEvent("video", "video: 10sec content viewed", videoTitle, AppConfig.getInstance().eventConfig.getEventId(AppConfig.EventName.videoView10SecondsCheckPoint, 35), 1, trackingStarted);
                } else if (!checkpoint25Sent && ts == quartileTime) {
                    checkpoint25Sent = true;
                    sendEvent("video", "video: 25% viewed", videoTitle, AppConfig.getInstance().eventConfig.getEventId(AppConfig.EventName.videoView25CheckPoint, 36), 1, trackingStarted);
                } else if (!checkpoint50Sent && ts == quartileTime * 2) {
                    checkpoint50Sent = true;
                    sendEvent("video", "video: 50% viewed", videoTitle, AppConfig.getInstance().eventConfig.getEventId(AppConfig.EventName.videoView50CheckPoint, 37), 1, trackingStarted);
                } else if (!checkpoint75Sent && ts == quartileTime * 3) {
                    checkpoint75Sent = true;
                    sendEvent("video", "video: 75% viewed", videoTitle, AppConfig.getInstance().eventConfig.getEventId(AppConfig.EventName.videoView75CheckPoint, 38), 1, trackingStarted);
                }
            }
        }
        return false;
    }


    @Override
    public boolean onUserData(InternalEvent eventCode, Bundle evars) {
        // Parse failure keeps the previous userData, while valid JSON without a "googleanalytics"
        // object sets it to null.
        if (eventCode == InternalEvent.EVENT_USER_DATA) {
            String userDataStr = evars.getString("userData");
            if (userDataStr == null) {
                return false;
            }
            try {
                JSONObject userDataJson = new JSONObject(userDataStr);
                userData = userDataJson.optJSONObject("googleanalytics");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * values stays null until the first loadFromConfig with config dimensions, which is why every
     * reader checks it for null.
     */
    private class CustomDimensions {

        private Map<String, String> values;


        //will collect from google analytics userData json section,
        //expecting from there any values for custom dimensions
        private void fillFromUserData() {
            // User-data values overwrite config values that share a key.
            if (values == null) {
                values = new HashMap<>();
            }
            if (userData != null) {

                for (Iterator<String> i = userData.keys(); i.hasNext(); ) {
                    String key = i.next();
                    values.put(key, userData.optString(key));
                }
            }
        }

        // custom dimension index -> value pairs from the config, then user data on top
        private void loadFromConfig() {

            // With no config dimensionsJson, values and the tracker are left unchanged, and user
            // data is not applied either.
            if (AppConfig.getInstance().eventConfig.dimensionsJson != null) {
                // The map is replaced rather than merged, so keys from an earlier load that the
                // config lacks drop out of values.
                values = mapper.toStringMap(AppConfig.getInstance().eventConfig.dimensionsJson);
                fillFromUserData();
            }
        }
    }
}
