/*
 * Exercises the player core: session setup, playback by URL through the shadow media player and
 * through the ExoPlayer manager, MCP and MCP-direct loads with their nonce and token, playback
 * controls and their limits, the status report, the order of queued worker commands, and commands
 * sent straight to the host. Most tests use SETTINGS, then drive the player through its public API
 * and read bus events, backend requests and getStatus. The worker runs commands from
 * host.commandQueue, and settle waits for that queue to empty before moving time on.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import media.sdk.core.player.PlaybackOptions;
import media.sdk.core.player.VideoType;
import media.standin.PalNonceService;
import player.api.VideoPlayer;
import player.impl.CommandWorker.PlayerCommand;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerCoreTest extends PlayerTestBase {

    /**
     * Enables the palEnabled feature that the nonce checks below rely on.
     */
    private static final String SETTINGS = "{\"features\": {\"palEnabled\": true}}";

    @Test
    public void initPlayerMakesTheSessionThatTheBusServes() throws Exception {
        start(SETTINGS);
        // Initializing the player leaves exactly one active session and registers the controller
        // under PlayerController, and a plain URL load then plays.
        assertEquals(1, host.activeSessions.size());
        assertEquals(controller, host.componentRegistry.get("PlayerController"));
        host.videoPlayer.load(base + "media/vod-weather.mp4", VideoType.VIDEO_TYPE_URL, new PlaybackOptions());
        settle(500);
        assertTrue(events.contains("VIDEO_STARTED"));
        assertEquals("Playing", host.videoPlayer.getStatus().getString("state"));
    }

    @Test
    public void theExoPlayerManagerPlaysWhenTheSettingsAskForIt() throws Exception {
        start("{\"features\": {\"useExoPlayer\": true}}");
        // This clip is not registered with the shadow media player, so its playback rests on the
        // ExoPlayer manager that useExoPlayer selects.
        host.videoPlayer.load(base + "media/clip.mp3?seconds=4", VideoType.VIDEO_TYPE_URL, new PlaybackOptions());
        settle(0);
        // ExoPlayer loads and plays on its own threads, which move on as the clock does
        for (int i = 0; i < 1200 && !events.contains("VIDEO_ENDED"); i++) {
            // In the 100th round, about 1000 ms of main-looper time in, a 50% seek is made; the
            // loop stops at VIDEO_ENDED or after 1200 rounds.
            if (i == 100) {
                host.videoPlayer.seek(50);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(events.contains("VIDEO_STARTED"));
        // The reported duration is expected near 3970 ms, within 20 ms either way.
        assertEquals(3970, last("VIDEO_PREPARED").getLong("duration"), 20);
        // the seek buffers, then goes on: the loading view goes
        assertTrue(events.indexOf("VIDEO_BUFFERING_STARTED") < events.indexOf("VIDEO_BUFFERING_COMPLETED"));
        assertEquals(android.view.View.GONE, controller.loadingView.getVisibility());
        // The clip ended by itself, so isStopped is false, unlike after stop() in
        // controlsChangeThePlayback.
        assertFalse(last("VIDEO_ENDED").getBoolean("isStopped"));
    }

    @Test
    public void mcpLoadGetsANonceThenThePlaylistWithAdsFirst() throws Exception {
        start(SETTINGS);
        // The nonce service's request list is static and lives across tests, so only the increase
        // is counted.
        int nonces = PalNonceService.requests.size();
        host.videoPlayer.load("vod-news", VideoType.VIDEO_TYPE_MCP, new PlaybackOptions());
        settle(500);
        assertEquals(nonces + 1, PalNonceService.requests.size());
        // The nonce goes out as the paln query parameter of the first MCP request, and the pod's
        // first ad plays before the content.
        assertTrue(backend.requests.get(0).startsWith("GET /mcp/vod-news?failover=false&paln="));
        JSONObject status = host.videoPlayer.getStatus();
        assertTrue(status.getBoolean("isAd"));
        assertEquals("Playing", status.getString("state"));
    }

    @Test
    public void mcpDirectLoadSendsTheTokenAndNoNonce() throws Exception {
        start(SETTINGS);
        host.videoPlayer.loadWithToken("vod-plain", VideoType.VIDEO_TYPE_MCP_DIRECT, new PlaybackOptions(), false, "tok-1");
        settle(500);
        // An MCP-direct load uses its own path with the token, and the exact match shows that no
        // paln parameter is sent even with the nonce feature on.
        assertEquals("GET /mcpdirect/vod-plain?failover=false&token=tok-1", backend.requests.get(0));
        assertEquals("tok-1", last("LOAD_REQUESTED").getString("videoToken"));
        assertTrue(events.contains("VIDEO_STARTED"));
    }

    @Test
    public void unknownMcpIdFailsTheLoad() throws Exception {
        start(SETTINGS);
        // An id the backend doesn't know fails the load without preparing any media.
        host.videoPlayer.load("no-such-video", VideoType.VIDEO_TYPE_MCP_DIRECT, new PlaybackOptions());
        settle(0);
        assertTrue(events.contains("VIDEO_LOAD_FAILURE"));
        assertFalse(events.contains("VIDEO_PREPARED"));
    }

    @Test
    public void controlsChangeThePlayback() throws Exception {
        start(SETTINGS);
        VideoPlayer player = host.videoPlayer;
        player.load(base + "media/vod-weather.mp4", VideoType.VIDEO_TYPE_URL, new PlaybackOptions());
        settle(1000);
        assertTrue(player.pause());
        settle(0);
        assertEquals("Paused", player.getStatus().getString("state"));
        assertTrue(player.resume());
        // seek takes a percentage: 50 on the 60000 ms video puts the playhead at 30000 ms, and the
        // resume before it leaves the state Playing.
        assertTrue(player.seek(50));
        settle(0);
        JSONObject status = player.getStatus();
        assertEquals("Playing", status.getString("state"));
        assertEquals(30000, status.getLong("playheadTime"));
        assertEquals(60000, status.getLong("duration"));
        player.mute();
        player.setVolume(0.5f);
        settle(0);
        assertTrue(events.containsAll(Arrays.asList("VIDEO_MUTED", "VIDEO_VOLUME_CHANGED")));
        player.stop();
        settle(0);
        assertEquals("Stopped", player.getStatus().getString("state"));
        assertTrue(last("VIDEO_ENDED").getBoolean("isStopped"));
    }

    @Test
    public void aNewLoadEndsThePlayingVideoBeforeItLoads() throws Exception {
        start(SETTINGS);
        host.videoPlayer.load(base + "media/vod-weather.mp4", VideoType.VIDEO_TYPE_URL, new PlaybackOptions());
        settle(1500);
        // Loading a new item while one plays first ends the current video as stopped, before the
        // new load succeeds; curIsAd false records that content, not an ad, was playing.
        host.videoPlayer.load("vod-banner", VideoType.VIDEO_TYPE_MCP, new PlaybackOptions());
        settle(0);
        assertTrue(events.indexOf("VIDEO_ENDED") < events.lastIndexOf("VIDEO_LOAD_SUCCESS"));
        assertTrue(last("VIDEO_ENDED").getBoolean("isStopped"));
        assertFalse(last("VIDEO_ENDED").getBoolean("curIsAd"));
        // the banner is shown without the media player: nothing of it has played
        assertEquals(0, host.videoPlayer.getStatus().getLong("playheadTime"));
    }

    @Test
    public void controlsBeforeInitAndEmptyIdsAreRefused() throws Exception {
        start(SETTINGS);
        // A VideoPlayerImpl that was never given an activity and controller through initPlayer
        // refuses controls and has no status.
        VideoPlayer fresh = new player.impl.VideoPlayerImpl(host);
        assertFalse(fresh.pause());
        assertNull(fresh.getStatus());
        // An empty id is rejected before any load event is sent.
        assertFalse(host.videoPlayer.load("", VideoType.VIDEO_TYPE_MCP, new PlaybackOptions()));
        assertFalse(events.contains("VIDEO_LOAD_STARTED"));
    }

    @Test
    public void aLoadQueuesStopThenNonceThenPlay() throws Exception {
        start(SETTINGS);
        // With running false and a 100 ms pause, the worker takes no more commands, so the
        // commands a load queues stay in commandQueue and can be read in order.
        host.running = false;
        Thread.sleep(100);
        host.videoPlayer.load("vod-news", VideoType.VIDEO_TYPE_MCP, new PlaybackOptions());
        ArrayList<PlayerCommand> order = new ArrayList<>();
        host.commandQueue.forEach(r -> order.add(r.command));
        // An MCP load queues a stop of the current item, then the nonce request, then the MCP
        // play.
        assertEquals(Arrays.asList(PlayerCommand.STOP, PlayerCommand.PAL_GENERATE_NONCE, PlayerCommand.PLAY_MCP), order);
    }

    @Test
    public void seekAbove100IsClampedTo98Percent() throws Exception {
        start(SETTINGS);
        host.videoPlayer.load(base + "media/vod-weather.mp4", VideoType.VIDEO_TYPE_URL, new PlaybackOptions());
        settle(500);
        // Seeks above 100% are clamped to 98%: 0.98 × 60000 ms gives 58800 ms; no settle is needed
        // because the REQUEST_SEEK event is already on the bus when seek returns.
        host.videoPlayer.seek(150);
        assertEquals(58800, last("REQUEST_SEEK").getLong("seekPosition"));
    }

    @Test
    public void statusOfAnAdReportsItsPod() throws Exception {
        start(SETTINGS);
        host.videoPlayer.load("vod-news", VideoType.VIDEO_TYPE_MCP, new PlaybackOptions());
        settle(500);
        // While the first ad of the vod-news pod plays, adInfo reports two ads, index 1 and a 45 s
        // pod, and the status duration is the current ad's 15000 ms.
        JSONObject adInfo = host.videoPlayer.getStatus().getJSONObject("adInfo");
        assertEquals(2, adInfo.getInt("numAds"));
        assertEquals(1, adInfo.getInt("adIndex"));
        assertEquals(45, adInfo.getInt("adPodDur"));
        assertEquals(15000, host.videoPlayer.getStatus().getLong("duration"));
    }

    @Test
    public void commandsReachAdobeTheFeedsAndTheBackend() throws Exception {
        start(SETTINGS);
        // Commands are queued straight on the host, bypassing VideoPlayer, with null bundles where
        // a command takes no arguments.
        host.enqueue(PlayerCommand.ADOBE_LOGIN, null, null);
        Bundle feeds = new Bundle();
        // Of the two feed URLs only feed/news may give a ready event, and the count of exactly one
        // checks that feed/none gives none.
        feeds.putStringArrayList("urls", new ArrayList<>(Arrays.asList(base + "feed/news", base + "feed/none")));
        host.enqueue(PlayerCommand.JALVILIX_GET_MCP_FEED, feeds, null);
        Bundle event = new Bundle();
        event.putString("id", "late-news");
        event.putString("channelId", "live-channel");
        // A new-event command fetches the event by id and channel from the backend and sends its
        // metadata, whose event def_title must be Late news.
        host.enqueue(PlayerCommand.HANDLE_NEW_EVENT, event, null);
        settle(0);
        assertEquals("login", last("HANDLE_ADOBE_COMMAND").getString("command"));
        assertEquals(1, events.stream().filter("MCP_FEED_READY"::equals).count());
        assertEquals(base + "feed/news", last("MCP_FEED_READY").getString("url"));
        assertTrue(backend.requests.contains("GET /event?id=late-news&channelId=live-channel&type=mcpid"));
        assertEquals("Late news", new JSONObject(last("NEW_PROGRAM_METADATA").getString("metaDataString")).getJSONObject("event").getString("def_title"));
    }
}
