/*
 * Requests "videoView" pings while non-ad content plays, spaced by watched time. The ping base URL
 * comes from an EVENT_SMART_XML user-data event of type videoView, and a load clears both the URL
 * and the counters. Playhead steps of 500 ms or less add to the accumulated time. When the
 * accumulated whole seconds reach the checkpoint for the current ping count, an EVENT_PING_REQUEST
 * is sent with init and ct appended to the URL.
 */
package app.analytics.conviva;

import android.os.Bundle;

import com.jalvilix.androidsdk.util.Logger;

import media.sdk.core.events.InternalBus.InternalEvent;
import media.sdk.core.api.AppConfig;
import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.api.VideoEvent;

public class VideoViewPinger extends AnalyticsListener {

    private static final String TAG = "VideoViewPinger";
    private long lastPlayheadMs;
    private String baseUrl;
    private long accumulatedMs;
    private int pingCount;
    /**
     * The interval in seconds before each ping; the first fires on the first counted tick, and
     * every ping after the ninth waits 300 s.
     */
    private int[] checkpointSeconds = new int[]{0, 5, 10, 15, 30, 1 * 60, 2 * 60, 3 * 60, 5 * 60};

    @Override
    public boolean onPlayerEvent(DataEvent eventCode, String message, Bundle vars) {
        if (eventCode == DataEvent.VIDEO_LOAD_SUCCESS) {
            resetState();
        }
        return super.onPlayerEvent(eventCode, message, vars);
    }

    @Override
    public boolean onPlaybackEvent(VideoEvent eventCode, Bundle vars) {
        if (eventCode == VideoEvent.VIDEO_PLAYHEAD && AppConfig.getInstance().playheadConfig.pingEnabled
                && !vars.getBoolean("curIsAd") && baseUrl != null) {
            long playheadMs = vars.getLong("ts");
            // A step over 500 ms is taken as a seek; the playhead is resynced without adding time.
            if (Math.abs(playheadMs - lastPlayheadMs) > 500) {
                lastPlayheadMs = playheadMs;
                return false;
            }
            accumulatedMs += playheadMs - lastPlayheadMs;
            int delayIndex = Math.min(pingCount, checkpointSeconds.length - 1);

            // For example, at pingCount 1 the index is 1, so 5200 accumulated ms gives 5 ≥ 5 and
            // the second ping goes out with "&init=0&ct=5".
            if ((accumulatedMs / 1000) >= checkpointSeconds[delayIndex]) { // seconds
                int init = pingCount == 0 ? 1 : 0;
                int delay = checkpointSeconds[delayIndex];
                String url = baseUrl + "&init=" + init + "&ct=" + delay;
                accumulatedMs = 0;
                pingCount++;
                // The incoming bundle is reused as the ping request's payload.
                vars.putString("reason", "videoView");
                vars.putString("url", url);
                EventBus.sendInternalEvent(InternalEvent.EVENT_PING_REQUEST, vars);
            }
            lastPlayheadMs = playheadMs;
        }
        return false;
    }

    @Override
    public boolean onUserData(InternalEvent event, Bundle bundle) {
        if (event == InternalEvent.EVENT_SMART_XML) {
            String pingType = bundle.getString("type", "");
            if (pingType.equalsIgnoreCase("videoView")) {
                // A videoView entry without a url sets baseUrl to null, which stops pings.
                baseUrl = bundle.getString("url", null);
            }
            Logger.debug(TAG, "SS Param " + pingType + "\turl" + bundle.getString("url", null));
        }
        return false;
    }


    public void resetState() {
        lastPlayheadMs = 0;
        baseUrl = null;
        accumulatedMs = 0;
        pingCount = 0;
    }
}
