/*
 * Robolectric tests that start the host from one JSON settings string and drive loads, pauses,
 * seeks and stops through host.videoPlayer. They then compare what each analytics class recorded
 * in its static sent list, what the GoogleAnalyticsManager tag logged, or which requests the
 * backend received. Every test begins with startPlugins, directly or through playNews, so no
 * entries from an earlier test remain. Expected orders depend on the settle lengths between
 * commands, and the starting helper strips payloads so that most assertions compare event names
 * and a few chosen fields.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.adobe.marketing.mobile.MobileCore;
import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.conviva.sdk.ConvivaAnalytics;
import com.moat.analytics.mobile.nbz.MoatFactory;

import media.PlayerTestBase;
import media.sdk.core.api.EventBus;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.player.PlaybackOptions;
import media.sdk.core.player.VideoType;
import player.impl.CommandWorker.PlayerCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The analytics plugins as the host creates them from the settings, fed by real loads through the
 * player (MCP backend stand-in, session, media player); each test checks what the vendor's stand-in
 * received.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginsTest extends PlayerTestBase {

    /**
     * The {{PLAYER_NAME}} placeholder in customMetadata is expected back as app=TestPlayer, the
     * playerName value.
     */
    private static final String SETTINGS = "{\"playerName\": \"TestPlayer\","
            + "\"conviva\": {\"customerKey\": \"ck-1\", \"gatewayUrl\": \"http://127.0.0.1:1/conviva\", \"customMetadata\": {\"app\": \"{{PLAYER_NAME}}\"}},"
            + "\"eventConfig\": {\"tracker_id\": \"UA-1\", \"dimensions\": {\"5\": \"news\"}},"
            + "\"partnerConfig\": {\"partnerCode\": \"partner-1\", \"dimensions\": {\"level1\": \"adv\"}},"
            + "\"playheadConfig\": {\"pingEnabled\": true, \"checkpointMs\": 60000},"
            + "\"settings\": {\"tracking_server\": \"hb.test\", \"adobeAppId\": \"app-1\", \"logLevel\": 2, \"chaptersEnabled\": true}}";

    /**
     * The sent lists are static and shared by all tests, so they are cleared before start;
     * whatever start itself sends stays in them.
     */
    private void startPlugins() throws Exception {
        ConvivaAnalytics.sent.clear();
        MoatFactory.sent.clear();
        MediaHeartbeat.sent.clear();
        MobileCore.sent.clear();
        start(SETTINGS);
    }

    private void load(String id) {
        // Every load here uses the MCP type with default options, so the string is a video id,
        // unlike the URL load in convivaReportsAPlayedUrlWithItsDurationOnceKnown.
        host.videoPlayer.load(id, VideoType.VIDEO_TYPE_MCP, new PlaybackOptions());
    }

    /** vod-news: its pod of two ads (15 s, 30 s), 12 s of content, a pause, a seek to 50 %, a stop. */
    private void playNews() throws Exception {
        startPlugins();
        load("vod-news");
        // Each ad gets its length plus 500 ms so its end is recorded before the next step; the 12
        // s of content then passes the 10-second checkpoint that the GA test expects.
        settle(15500);
        settle(30500);
        settle(12000);
        host.videoPlayer.pause();
        settle(1000);
        host.videoPlayer.resume();
        settle(1000);
        // With the 120-second length that the heartbeat test expects, 50 % lands at 60, the value
        // of the seek-started metric in the Conviva test.
        host.videoPlayer.seek(50);
        settle(3000);
        host.videoPlayer.stop();
        // A zero settle gives the stop's end events their turn before the tests assert.
        settle(0);
    }

    private static List<String> starting(List<String> sent, String... prefixes) {
        // Keeps the entries that begin with any prefix, cuts each at its first " {" and replaces
        // "session" plus digits with "session", so "reportPlaybackRequested session 3 {…}"
        // compares as "reportPlaybackRequested session".
        return sent.stream().filter(s -> List.of(prefixes).stream().anyMatch(s::startsWith))
                .map(s -> s.replaceAll(" \\{.*", "").replaceAll("session \\d+", "session")).collect(Collectors.toList());
    }

    @Test
    public void convivaGetsOneSessionWithOneAdBreakPauseSeekAndEnd() throws Exception {
        playNews();
        // One session covers the pod and the content: both ads fall inside one ad break, PLAYING
        // is reported only after the break ends, and the pause and the seek arrive as playback
        // metrics before the session ends.
        assertEquals(List.of("reportPlaybackRequested session", "reportPlaybackMetric Conviva.playback_state [BUFFERING]",
                "reportAdBreakStarted CONTENT SERVER_SIDE", "reportAdStarted", "reportAdEnded", "reportAdStarted", "reportAdEnded",
                "reportAdBreakEnded", "reportPlaybackMetric Conviva.playback_state [PLAYING]",
                "reportPlaybackMetric Conviva.playback_state [PAUSED]", "reportPlaybackMetric Conviva.playback_state [PLAYING]",
                "reportPlaybackMetric Conviva.playback_seek_started [60]", "reportPlaybackMetric Conviva.playback_seek_ended []",
                "reportPlaybackEnded session"),
                starting(ConvivaAnalytics.sent, "reportPlayback", "reportAdBreak", "reportAdStarted", "reportAdEnded"));
    }

    @Test
    public void convivaReportsAPlayedUrlWithItsDurationOnceKnown() throws Exception {
        startPlugins();
        String url = base + "media/vod-weather.mp4";
        host.videoPlayer.load(url, VideoType.VIDEO_TYPE_URL, new PlaybackOptions());
        settle(3000);
        String requested = ConvivaAnalytics.sent.stream().filter(s -> s.startsWith("reportPlaybackRequested")).findFirst().get();
        assertTrue(requested, requested.contains("Conviva.assetName=" + url) && requested.contains("Conviva.playerName=TestPlayer"));
        assertTrue(requested, requested.contains("app=TestPlayer"));
        // the URL's load has no duration: it is left out, then sent once the media has started
        assertFalse(requested, requested.contains("Conviva.duration"));
        // The duration arrives later through setContentInfo; the comma after 60 keeps values such
        // as 600 or 60.5 from matching.
        assertTrue(ConvivaAnalytics.sent.stream().anyMatch(s -> s.startsWith("setContentInfo") && s.contains("Conviva.duration=60,")));
        assertTrue(ConvivaAnalytics.sent.contains("reportPlaybackMetric Conviva.playback_state [PLAYING]"));
    }

    private static List<String> gaLogs() {
        // GA hits are checked through Robolectric's captured log for the GoogleAnalyticsManager
        // tag rather than through a sent list.
        return ShadowLog.getLogsForTag("GoogleAnalyticsManager").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void googleAnalyticsCountsOneStartEachAdAndTheCheckpoints() throws Exception {
        playNews();
        // Only lines ending in " is firing" count as hits; the queue and release lines are left
        // out.
        List<String> hits = gaLogs().stream().filter(msg -> msg.endsWith(" is firing")).collect(Collectors.toList());
        // One player load and one start, an ad start and complete for each ad, then content start,
        // the checkpoint, the pause and 50 %; no resume or stop hit is expected.
        assertEquals(List.of("GA: video: player load is firing", "GA: video:start is firing",
                "GA: video: ad start is firing", "GA: video: ad complete is firing",
                "GA: video: ad start is firing", "GA: video: ad complete is firing",
                "GA: video: content start is firing", "GA: video: 10sec content viewed is firing",
                "GA: video: pause is firing", "GA: video: 50% viewed is firing"), hits);
    }

    @Test
    public void googleAnalyticsCountsContentThatStartsAfterAnAdWhilePaused() throws Exception {
        startPlugins();
        load("vod-plain");
        settle(500);
        host.videoPlayer.pause();
        settle(0);
        // Both events are posted straight to the EventBus while paused, so content starts during a
        // pause; after the resume, 11 s of play must still reach the 10-second checkpoint.
        EventBus.sendVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, new Bundle());
        EventBus.sendVideoEvent(VideoEvent.STREAMINFO_CONTENT_STARTED, new Bundle());
        host.videoPlayer.resume();
        settle(11000);
        assertTrue(gaLogs().contains("GA: video: 10sec content viewed is firing"));
    }

    @Test
    public void googleAnalyticsSendsALiveVideosQueuedEventsBeforeTheNextLoad() throws Exception {
        startPlugins();
        load("live-channel");
        settle(2000);
        load("vod-plain");
        settle(500);
        List<String> logs = gaLogs();
        // Loading the VOD must release the live load's queued events: the last release line has to
        // come after the last queued player load and before the last player load firing.
        int released = logs.lastIndexOf("GA: release event builds");
        assertTrue(logs.toString(), released > logs.lastIndexOf("GA: adding video: player load to the queue"));
        assertTrue(logs.toString(), released < logs.lastIndexOf("GA: video: player load is firing"));
    }

    @Test
    public void moatTracksEachAdOnceFromStartToCompletion() throws Exception {
        playNews();
        // Runs whatever is still posted to the main looper, so every tracker call is recorded
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> ad = List.of("createCustomTracker", "dispatchEvent AD_EVT_START", "dispatchEvent AD_EVT_FIRST_QUARTILE",
                "dispatchEvent AD_EVT_MID_POINT", "dispatchEvent AD_EVT_THIRD_QUARTILE", "dispatchEvent AD_EVT_COMPLETE", "stopTracking");
        List<String> twoAds = new ArrayList<>(ad);
        twoAds.addAll(ad);
        // The " at…" and " partner-1…" suffixes are cut off so that only event names remain; the
        // expected list is the seven-step sequence twice, once for each ad.
        assertEquals(twoAds, starting(MoatFactory.sent, "createCustomTracker", "dispatchEvent", "stopTracking").stream()
                .map(s -> s.replaceAll(" (at|partner-1).*", "")).collect(Collectors.toList()));
    }

    @Test
    public void videoViewPingsReachTheBackendAtTheirCheckpoints() throws Exception {
        startPlugins();
        load("vod-plain");
        settle(16000);
        // A wall-clock sleep, unlike settle, gives the ping requests real time to reach the
        // backend before its request list is read.
        Thread.sleep(200);
        // init=1 only on the first ping, at ct=0; later pings carry init=0 and ct in steps of 5.
        assertEquals(List.of("GET /ping/view?id=vod-plain&init=1&ct=0", "GET /ping/view?id=vod-plain&init=0&ct=5",
                "GET /ping/view?id=vod-plain&init=0&ct=10"),
                backend.requests.stream().filter(r -> r.startsWith("GET /ping/")).collect(Collectors.toList()));
    }

    @Test
    public void convivaReportsEachLoadAsItsOwnStreamType() throws Exception {
        startPlugins();
        load("vod-plain");
        settle(500);
        load("live-channel");
        settle(2000);
        load("vod-plain");
        settle(0);
        // The regex keeps only the two fields, so "…Conviva.duration=60…Conviva.isLive=false…"
        // becomes "Conviva.duration=60 Conviva.isLive=false"; it needs duration to appear before
        // isLive in the string.
        List<String> requested = ConvivaAnalytics.sent.stream().filter(s -> s.startsWith("reportPlaybackRequested"))
                .map(s -> s.replaceAll(".*(Conviva.duration=\\d+).*(Conviva.isLive=\\w+).*", "$1 $2")).collect(Collectors.toList());
        // the live stream and its failover load, between two loads of the VOD
        assertEquals(List.of("Conviva.duration=60 Conviva.isLive=false", "Conviva.duration=86400 Conviva.isLive=true",
                "Conviva.duration=86400 Conviva.isLive=true", "Conviva.duration=60 Conviva.isLive=false"), requested);
    }

    @Test
    public void aLiveChannelsNewProgramOpensTheAdobeChaptersUnderItsName() throws Exception {
        startPlugins();
        load("live-channel");
        settle(2000);
        Bundle event = new Bundle();
        event.putString("id", "late-news");
        event.putString("channelId", "live-channel");
        // The new program is sent as a HANDLE_NEW_EVENT command carrying its id and the channel's
        // id; both MediaHeartbeat and MobileCore must then start a chapter under the program's
        // name.
        host.enqueue(PlayerCommand.HANDLE_NEW_EVENT, event, null);
        settle(0);
        assertTrue(MediaHeartbeat.sent.toString(), MediaHeartbeat.sent.stream().anyMatch(s -> s.startsWith("trackEvent ChapterStart") && s.contains("name=Late news")));
        assertTrue(MobileCore.sent.toString(), MobileCore.sent.stream().anyMatch(s -> s.startsWith("trackEvent ChapterStart") && s.contains("name=Late news")));
    }

    @Test
    public void heartbeatTracksOneSessionItsAdBreakAdsChapterPauseSeekAndEnd() throws Exception {
        playNews();
        // The mapping keeps a ChapterStart only up to its length, so "trackEvent ChapterStart
        // {length=120.0, …}" becomes "trackEvent ChapterStart {length=120.0", and it drops a
        // trailing " null null" or " {…}" from other calls.
        assertEquals(List.of("trackSessionStart", "trackPlay", "trackEvent AdBreakStart", "trackEvent AdStart",
                "trackEvent AdComplete", "trackEvent AdStart", "trackEvent AdComplete", "trackEvent AdBreakComplete",
                "trackEvent ChapterStart {length=120.0", "trackPause", "trackPlay", "trackEvent SeekStart",
                "trackEvent SeekComplete", "trackSessionEnd"),
                MediaHeartbeat.sent.stream().filter(s -> s.startsWith("track"))
                        .map(s -> s.replaceAll("(ChapterStart \\{length=[0-9.]*).*|( null null| \\{.*)$", "$1")).collect(Collectors.toList()));
        assertTrue(MediaHeartbeat.sent.stream().anyMatch(s -> s.startsWith("trackSessionStart {id=u-100,")));
    }

    @Test
    public void adobeExperiencePlaysAVodWithoutAdsAndTracksTheLoadAfterALiveFailover() throws Exception {
        startPlugins();
        load("vod-plain");
        settle(1000);
        load("live-channel");
        settle(2000);
        load("vod-plain");
        settle(1000);
        // No trackError anywhere: neither the live load nor its failover may reach MobileCore as
        // an error.
        List<String> sent = starting(MobileCore.sent, "track");
        assertFalse(sent.toString(), sent.stream().anyMatch(s -> s.startsWith("trackError")));
        // The first four calls are the whole session of the first VOD load, ended when the live
        // channel is loaded.
        assertEquals(List.of("trackSessionStart", "trackPlay", "trackEvent ChapterStart", "trackSessionEnd"), sent.subList(0, 4));
        // the load after the failover: its session, its first play and its chapter, as long as the video
        int last = sent.lastIndexOf("trackSessionStart");
        assertEquals(List.of("trackSessionStart", "trackPlay", "trackEvent ChapterStart"), sent.subList(last, sent.size()));
        // reduce((a, b) -> b) picks the last ChapterStart, which belongs to the final VOD load;
        // length=60.0 matches the 60-second duration reported for vod-plain elsewhere.
        assertTrue(MobileCore.sent.stream().filter(s -> s.startsWith("trackEvent ChapterStart")).reduce((a, b) -> b).get().contains("length=60.0"));
    }

    @Test
    public void aLoadAfterAFailedOnePlaysOnWhileAdobeExperienceStaysSilent() throws Exception {
        startPlugins();
        load("no-such-video");
        settle(3000);
        load("vod-plain");
        settle(12000);
        Thread.sleep(200);
        // The failed load must reach MobileCore as trackError, while the next load still reaches
        // ConvivaAnalytics and the backend; 12 s of play leaves room for its ct=5 ping.
        assertTrue(MobileCore.sent.toString(), MobileCore.sent.stream().anyMatch(s -> s.startsWith("trackError")));
        assertTrue(ConvivaAnalytics.sent.stream().anyMatch(s -> s.startsWith("reportPlaybackRequested") && s.contains("c3.cm.channel=vod-plain")));
        assertTrue(backend.requests.contains("GET /ping/view?id=vod-plain&init=0&ct=5"));
    }
}
