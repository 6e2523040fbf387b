package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.adobe.marketing.mobile.MobileCore;
import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.conviva.sdk.ConvivaAnalytics;
import com.jalvilix.androidsdk.player.MediaPlayerManager;
import com.jalvilix.androidsdk.player.PlayerController;
import com.moat.analytics.mobile.nbz.MoatFactory;

import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.events.InternalBus;
import media.sdk.core.events.InternalBus.InternalEvent;
import media.sdk.core.player.PlaybackOptions;
import media.sdk.core.player.PlayerHost;
import media.sdk.core.player.VideoType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The analytics plugins as the host creates them from the settings, fed through the bus the way the
 * player posts its events; each test checks what the vendor's stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginsTest {

    private static final String SETTINGS = "{\"playerName\": \"TestPlayer\","
            + "\"conviva\": {\"customerKey\": \"ck-1\", \"gatewayUrl\": \"http://127.0.0.1:1/conviva\"},"
            + "\"eventConfig\": {\"tracker_id\": \"UA-1\", \"dimensions\": {\"5\": \"news\"}},"
            + "\"partnerConfig\": {\"partnerCode\": \"partner-1\", \"dimensions\": {\"level1\": \"adv\"}},"
            + "\"playheadConfig\": {\"pingEnabled\": true, \"checkpointMs\": 60000},"
            + "\"settings\": {\"tracking_server\": \"hb.test\", \"adobeAppId\": \"app-1\", \"logLevel\": 2, \"chaptersEnabled\": true}}";
    private static final String NEWS = "{\"def_title\": \"News\", \"upload_id\": \"u-1\", \"video_type\": \"1\", \"duration\": 120}";

    private PlayerHost host;
    private Activity activity;

    @Before
    public void start() throws Exception {
        File settings = File.createTempFile("analytics", ".json");
        Files.write(settings.toPath(), SETTINGS.getBytes());
        host = PlayerHost.init(RuntimeEnvironment.getApplication(), settings);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConvivaAnalytics.sent.clear();
        MoatFactory.sent.clear();
        MediaHeartbeat.sent.clear();
        MobileCore.sent.clear();
    }

    @After
    public void stop() {
        host.shutdown();
    }

    /** The host's hook creates the enabled plugins; no player session takes the posted events. */
    private void createPlugins() {
        host.playerController = new PlayerController(activity);
        host.onPlayerInitialized();
    }

    private static Bundle bundle(Object... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof String) b.putString(key, (String) value);
            else if (value instanceof Boolean) b.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) b.putInt(key, (Integer) value);
            else if (value instanceof Long) b.putLong(key, (Long) value);
            else b.putDouble(key, (Double) value);
        }
        return b;
    }

    private static void loaded(String videoJson) {
        EventBus.sendDataEvent(DataEvent.VIDEO_LOAD_SUCCESS, "loaded", bundle("videoJson", videoJson, "playURL", "http://cdn.test/v.mp4?t=1", "isVod", true));
    }

    private static void playheads(long fromMs, long toMs, long stepMs, long durationMs) {
        for (long ts = fromMs; ts <= toMs; ts += stepMs) {
            EventBus.sendVideoEvent(VideoEvent.VIDEO_PLAYHEAD, bundle("ts", ts, "position", ts, "duration", durationMs, "curIsAd", false));
        }
    }

    private static List<String> matching(List<String> sent, String prefix) {
        return sent.stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void hookCreatesEveryEnabledPlugin() {
        createPlugins();
        List<String> names = host.plugins.stream().map(p -> p.getClass().getSimpleName()).collect(Collectors.toList());
        assertEquals(List.of("ConvivaManager", "GoogleAnalyticsTracker", "MoatVideoTracker", "VideoViewPinger",
                "HeartbeatManager", "AdobeExperienceTracker"), names);
    }

    @Test
    public void convivaReportsAPlayedUrlWithItsDurationOnceKnown() throws Exception {
        String url = "http://127.0.0.1:1/media/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 100));
        PlayerController controller = new PlayerController(activity);
        activity.setContentView(controller);
        host.getVideoPlayer().initPlayer(activity, controller);
        PlaybackOptions options = new PlaybackOptions();
        options.playback.autoPlay = true;
        host.getVideoPlayer().load2(url, VideoType.VIDEO_TYPE_URL, options);
        for (int i = 0; i < 40 && matching(ConvivaAnalytics.sent, "setContentInfo").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        String requested = matching(ConvivaAnalytics.sent, "reportPlaybackRequested").get(0);
        assertTrue(requested, requested.contains("Conviva.assetName=" + url) && requested.contains("Conviva.playerName=TestPlayer"));
        // the URL's load has no duration: it is left out, then sent once the media has started
        assertFalse(requested, requested.contains("Conviva.duration"));
        assertTrue(matching(ConvivaAnalytics.sent, "setContentInfo").get(0).contains("Conviva.duration=60,"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(ConvivaAnalytics.sent.contains("reportPlaybackMetric Conviva.playback_state [PLAYING]"));
    }

    @Test
    public void convivaTracksAdPodsPauseSeekAndEnd() {
        createPlugins();
        loaded(NEWS);
        EventBus.sendVideoEvent(VideoEvent.STREAMINFO_ADPOD_STARTED, bundle("type", "preroll", "duration", 45.0));
        EventBus.sendVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, bundle("type", "preroll", "adID", "car-15", "seq", 1, "duration", 15.0, "curIsAd", true));
        playheads(1000, 2000, 1000, 120000);
        EventBus.sendVideoEvent(VideoEvent.VIDEO_PAUSED, new Bundle());
        EventBus.sendInternalEvent(InternalEvent.REQUEST_SEEK, bundle("seekPosition", 42900L));
        EventBus.sendVideoEvent(VideoEvent.VIDEO_ENDED, bundle("isStopped", false));
        List<String> sent = ConvivaAnalytics.sent;
        assertTrue(sent.get(1), sent.get(1).startsWith("reportPlaybackRequested") && sent.get(1).contains("Conviva.duration=120,"));
        List<String> expected = List.of("reportAdBreakStarted CONTENT SERVER_SIDE", "reportAdStarted", "reportAdEnded", "reportAdBreakEnded",
                "reportPlaybackMetric Conviva.playback_state [PLAYING]", "reportPlaybackMetric Conviva.playback_state [PAUSED]",
                "reportPlaybackMetric Conviva.playback_seek_started [42]", "reportPlaybackEnded session");
        int at = 0;
        for (String s : sent) {
            if (at < expected.size() && s.startsWith(expected.get(at))) at++;
        }
        assertEquals(sent.toString(), expected.size(), at);
    }

    @Test
    public void convivaNamesThePodPosition() {
        createPlugins();
        loaded(NEWS);
        for (String type : new String[]{"midroll", "postroll", "preroll", "other"}) {
            EventBus.sendVideoEvent(VideoEvent.STREAMINFO_ADPOD_STARTED, bundle("type", type));
            EventBus.sendVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, bundle("type", type, "curIsAd", true));
        }
        List<String> positions = matching(ConvivaAnalytics.sent, "setAdInfo").stream()
                .map(s -> s.replaceAll(".*Conviva.podPosition=([^,}]*).*", "$1")).collect(Collectors.toList());
        assertEquals(List.of("Mid-roll", "Post-roll", "Pre-roll", "Pre-roll"), positions);
    }

    @Test
    public void googleAnalyticsSendsPlayerEventsAndCheckpoints() {
        createPlugins();
        EventBus.sendInternalEvent(InternalEvent.EVENT_USER_DATA, bundle("userData", "{\"googleanalytics\": {\"7\": \"user\"}}"));
        loaded("{\"def_title\": \"News\", \"video_type\": \"1\"}");
        EventBus.sendVideoEvent(VideoEvent.VIDEO_STARTED, new Bundle());
        playheads(0, 60000, 1000, 200000);
        List<String> hits = ShadowLog.getLogsForTag("GoogleAnalyticsManager").stream()
                .map(log -> log.msg).filter(msg -> msg.endsWith(" is firing")).collect(Collectors.toList());
        // quartiles of a 200 s video fall at 50, 100 and 150 s
        assertEquals(List.of("GA: video: player load is firing", "GA: video:start is firing",
                "GA: video: 10sec content viewed is firing", "GA: video: 25% viewed is firing"), hits);
    }

    @Test
    public void moatTracksAnAdFromStartToCompletion() {
        createPlugins();
        EventBus.sendVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, bundle("adID", "car-15", "seq", 1, "duration", 15.0, "curIsAd", true));
        playheads(0, 4000, 1000, 15000);
        EventBus.sendInternalEvent(InternalEvent.EVENT_AD_25_PERCENT, new Bundle());
        playheads(5000, 14000, 1000, 15000);
        playheads(14900, 14900, 1, 15000);
        EventBus.sendVideoEvent(VideoEvent.VIDEO_ENDED, bundle("isStopped", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("createCustomTracker partner-1", "trackVideoAd {level1=adv} 15000 ms on JalvilixSurfaceView",
                "dispatchEvent AD_EVT_START at 0 ms", "dispatchEvent AD_EVT_FIRST_QUARTILE at 4000 ms",
                "dispatchEvent AD_EVT_COMPLETE at 14900 ms", "stopTracking"), MoatFactory.sent);
    }

    @Test
    public void videoViewPingsAtTheirCheckpoints() {
        createPlugins();
        List<String> pings = new ArrayList<>();
        InternalBus.Listener listener = (event, extra) -> event == InternalEvent.EVENT_PING_REQUEST && pings.add(extra.getString("url"));
        EventBus.register(listener);
        loaded(NEWS);
        EventBus.sendInternalEvent(InternalEvent.EVENT_SMART_XML, bundle("type", "videoView", "url", "http://ping.test/v?id=1"));
        playheads(0, 16000, 250, 120000);
        // a seek jump only resyncs
        playheads(60000, 60000, 1, 120000);
        EventBus.unregister(listener);
        assertEquals(List.of("http://ping.test/v?id=1&init=1&ct=0", "http://ping.test/v?id=1&init=0&ct=5",
                "http://ping.test/v?id=1&init=0&ct=10"), pings);
    }

    @Test
    public void heartbeatTracksSessionAdBreakAdChapterAndCompletion() {
        createPlugins();
        loaded(NEWS);
        EventBus.sendVideoEvent(VideoEvent.STREAMINFO_ADPOD_STARTED, bundle("type", "preroll", "duration", 45.0));
        EventBus.sendVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, bundle("seq", 1, "duration", 15.0, "curIsAd", true));
        EventBus.sendVideoEvent(VideoEvent.STREAMINFO_CONTENT_STARTED, bundle("block", 0, "blockdur", 0, "blockStartTime", 0));
        EventBus.sendVideoEvent(VideoEvent.VIDEO_PAUSED, new Bundle());
        EventBus.sendVideoEvent(VideoEvent.VIDEO_ENDED, bundle("isStopped", false));
        List<String> sent = MediaHeartbeat.sent.stream().map(s -> s.replaceAll(" \\{}$", "")).collect(Collectors.toList());
        assertEquals(List.of("new MediaHeartbeat {trackingServer=hb.test, channel=, appVersion=unknown, ovp=unknown, playerName=JalvilixPlayer, ssl=false, debugLogging=false}",
                "trackSessionStart {id=u-1, length=120.0, mediaType=Video, name=News, streamType=vod}",
                "trackPlay",
                "trackEvent AdBreakStart {name=adBreakName, position=1, startTime=1.0} null",
                "trackEvent AdStart {id=adID, length=15.0, name=adName, position=1}",
                "trackEvent AdComplete null null",
                "trackEvent AdBreakComplete null null",
                "trackEvent ChapterStart {length=120.0, name=chapterName, position=1, startTime=0.0}",
                "trackPause",
                "trackEvent ChapterComplete null null",
                "trackComplete"), sent);
    }

    @Test
    public void adobeExperienceTracksSeekAndEndsTheSessionAfterAnError() {
        createPlugins();
        loaded(NEWS);
        EventBus.sendInternalEvent(InternalEvent.REQUEST_SEEK, bundle("seekPosition", 42000L));
        playheads(42000, 42001, 1, 120000);
        EventBus.sendVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, bundle("err_what", MediaPlayerManager.ErrorCode.RendererInitError.ordinal()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int sessionEnd = MobileCore.sent.size();
        // the tracker is gone: later playheads are dropped
        playheads(43000, 44000, 1000, 120000);
        List<String> sent = MobileCore.sent;
        assertEquals(List.of("Media.registerExtension", "Analytics.registerExtension", "Identity.registerExtension", "start", "configureWithAppID app-1"),
                sent.subList(2, 7));
        assertEquals("setLogLevel DEBUG", sent.get(1));
        assertTrue(sent.get(7), sent.get(7).startsWith("trackSessionStart {id=u-1, length=120.0, mediaType=Video, name=News, streamType=vod}"));
        assertEquals(List.of("trackEvent SeekStart null null", "trackEvent SeekComplete null null", "updateCurrentPlayhead 42.0",
                "trackError manifest_error", "trackPlay", "trackComplete", "trackSessionEnd"), sent.subList(8, 15));
        assertEquals(sessionEnd, sent.size());
    }
}
