package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import media.sdk.core.api.AppConfig;
import media.sdk.core.api.EventBus;
import media.sdk.core.events.InternalBus.InternalEvent;
import media.sdk.core.player.PlaybackOptions;
import media.sdk.core.player.VideoType;
import media.standin.CastDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerAdsTest extends PlayerTestBase {

    /**
     * Loads an id as an MCP video with default playback options, the path that fetches a playlist
     * from the backend.
     */
    private void load(String id) {
        host.videoPlayer.load(id, VideoType.VIDEO_TYPE_MCP, new PlaybackOptions());
    }

    @Test
    public void aPodPlaysItsAdsThenTheContent() throws Exception {
        start("{}");
        load("vod-news");
        settle(500);
        // After 500 ms the two-ad pod of vod-news has begun with its first ad, car-15.
        assertEquals(2, last("STREAMINFO_ADPOD_STARTED").getInt("numOfAds"));
        assertEquals("car-15", last("STREAMINFO_AD_STARTED").getString("adID"));
        // At 15500 ms the 15000 ms first ad is over, so the second ad (seq 2) is playing and the
        // first ad's quartile and complete events have fired, while the pod has not yet ended.
        settle(15000);
        assertEquals(2, last("STREAMINFO_AD_STARTED").getInt("seq"));
        assertTrue(events.containsAll(Arrays.asList("EVENT_AD_25_PERCENT", "EVENT_AD_50_PERCENT", "EVENT_AD_75_PERCENT", "EVENT_AD_COMPLETE")));
        assertFalse(events.contains("EVENT_AD_POD_END"));
        // A further 30500 ms brings the clock to 46000 ms, past the 45 s pod, so the 120000 ms
        // content plays; the pod-end event must come directly before the content-start event.
        settle(30500);
        assertFalse(host.videoPlayer.getStatus().getBoolean("isAd"));
        assertEquals(120000, host.videoPlayer.getStatus().getLong("duration"));
        assertEquals(events.indexOf("EVENT_AD_POD_END") + 1, events.indexOf("STREAMINFO_CONTENT_STARTED"));
    }

    @Test
    public void anAdFreePodMidPodGoesOnToTheContent() throws Exception {
        start("{}");
        // before any playlist there is nothing to drop
        EventBus.sendInternalEvent(InternalEvent.EVENT_AD_FREE_POD, null);
        load("vod-news");
        settle(500);
        // Sent while the first ad plays, the ad-free-pod event ends the pod; 15000 ms later the
        // 120000 ms content is playing and the playlist is not reported as completed.
        EventBus.sendInternalEvent(InternalEvent.EVENT_AD_FREE_POD, null);
        settle(15000);
        assertFalse(events.contains("VIDEO_PLAYLIST_COMPLETED"));
        assertEquals(120000, host.videoPlayer.getStatus().getLong("duration"));
    }

    @Test
    public void continuousPlaybackStartsTheListAgain() throws Exception {
        // With continuousPlayback on, the 60000 ms vod-plain video ends within the 60500 ms settle
        // and the list starts again, giving a second VIDEO_STARTED instead of a playlist-completed
        // event.
        start("{\"adConfig\": {\"continuousPlayback\": true}}");
        load("vod-plain");
        settle(60500);
        assertEquals(2, events.stream().filter("VIDEO_STARTED"::equals).count());
        assertFalse(events.contains("VIDEO_PLAYLIST_COMPLETED"));
    }

    @Test
    public void aVastItemIsShownWithoutThePlayerThenTheContentPlays() throws Exception {
        start("{}");
        load("vod-banner");
        settle(500);
        // The banner item is shown as one overlay view, and the media player is never prepared
        // while it is up; after 6000 ms in all it is removed and the content starts.
        assertEquals(1, controller.overlayContainer.getChildCount());
        assertFalse(events.contains("VIDEO_PREPARED"));
        settle(5500);
        assertEquals(0, controller.overlayContainer.getChildCount());
        assertTrue(events.contains("VIDEO_STARTED"));
    }

    @Test
    public void aFailingVodUrlPlaysItsBackup() throws Exception {
        start("{}");
        load("vod-failing");
        settle(1500);
        // Within 1500 ms the failing URL has been given up and playback runs from the backup,
        // whose registered duration is 90000 ms.
        assertEquals("Playing", host.videoPlayer.getStatus().getString("state"));
        assertEquals(90000, host.videoPlayer.getStatus().getLong("duration"));
    }

    @Test
    public void failingLiveContentReloadsOnceWithFailover() throws Exception {
        start("{}");
        load("live-channel");
        settle(1500);
        // Failing live content is requested again once with failover=true, and the reload still
        // plays as live.
        assertTrue(backend.requests.contains("GET /mcp/live-channel?failover=true"));
        assertEquals("live", host.videoPlayer.getStatus().getString("videoType"));
        assertEquals("Playing", host.videoPlayer.getStatus().getString("state"));
    }

    @Test
    public void tappingAnAdAsksThenOpensTheClickThrough() throws Exception {
        start("{}");
        load("vod-news");
        settle(500);
        // Tapping the video surface during an ad raises a confirmation dialog; only its positive
        // button sends the click event, opens the click-through address and, within 200 ms, calls
        // the ad's click-tracking path on the backend.
        controller.playerContainer.getSurface().performClick();
        settle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        assertEquals("AdClick", last("EVENT_VAST_CLICKED").getString("type"));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("https://ads.example.test/car", intent.getDataString());
        settle(200);
        assertTrue(backend.requests.contains("GET /track/click/car-15"));
    }

    @Test
    public void noDialogWhenTheSettingsTurnItOff() throws Exception {
        // With clickThroughDialogEnabled off, the why-this-ad button shows no dialog; Robolectric
        // resets its latest-dialog record between tests, so null means none was made in this test.
        start("{\"features\": {\"clickThroughDialogEnabled\": false}}");
        load("vod-news");
        settle(500);
        controller.controlBar.whyThisAdButton.performClick();
        settle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theToggleFollowsPlaybackAndSkipsAds() throws Exception {
        start("{}");
        load("vod-news");
        settle(500);
        // During the ad pod the toggle leaves playback running; once 45500 ms more have passed,
        // the 45 s pod is over and the same button pauses the content and shows the paused state.
        controller.controlBar.playPauseButton.performClick();
        settle(0);
        assertEquals("Playing", host.videoPlayer.getStatus().getString("state"));
        settle(45500);
        controller.controlBar.playPauseButton.performClick();
        settle(0);
        assertEquals("Paused", host.videoPlayer.getStatus().getString("state"));
        assertFalse(controller.controlBar.isPlaying());
    }

    @Test
    public void streamDataReachesTheDataBusOnlyWhilePlaying() throws Exception {
        start("{}");
        load("vod-plain");
        settle(500);
        // A beacon sent while playing reaches the data bus as NEW_BEACON_INFO, while the
        // stream-time event sent after the pause is held back.
        EventBus.sendInternalEvent(InternalEvent.EVENT_STREAM_BEACON, null);
        host.videoPlayer.pause();
        settle(0);
        EventBus.sendInternalEvent(InternalEvent.EVENT_STREAM_TIME, null);
        assertTrue(events.contains("NEW_BEACON_INFO"));
        assertFalse(events.contains("NEW_STREAM_TIME_INFO"));
    }

    @Test
    public void castingMovesPlaybackToTheDeviceAndBack() throws Exception {
        start("{\"features\": {\"chromecastEnabled\": true}}");
        // The casting feature is switched on in the settings, and the token given here becomes
        // part of the address the device is first given.
        host.videoPlayer.loadWithToken("vod-plain", VideoType.VIDEO_TYPE_MCP_DIRECT, new PlaybackOptions(), false, "tok-9");
        settle(3000);
        CastDevice device = new CastDevice("tv");
        device.connect();
        assertEquals(base + "play?token=tok-9&videoToken=true", device.getLoadedUrl());
        // Starting the session hands the device the media file itself; a 50% seek on the 60000 ms
        // video reaches the device as seek 30000.
        device.startSession();
        settle(0);
        assertTrue(device.isPlaying());
        assertEquals(base + "media/vod-weather.mp4", device.getLoadedUrl());
        assertTrue(host.videoPlayer.seek(50));
        settle(0);
        assertTrue(device.commands.contains("seek 30000"));
        // After the device disconnects, playback is back on the local player with the same 60000
        // ms video.
        device.disconnect();
        settle(500);
        assertEquals("Playing", host.videoPlayer.getStatus().getString("state"));
        assertEquals(60000, host.videoPlayer.getStatus().getLong("duration"));
    }

    @Test
    public void anImaErrorReachesTheBusAsAdFailureEvenAfterTheSessionCloses() throws Exception {
        // The ad tag points at the backend's vast/empty response, and the first load is expected
        // to end in AD_FAILURE with error code 1009.
        start("{\"adProviders\": [\"dfp\"], \"adConfig\": {\"imaEnabled\": true}, \"adSettings\": {\"adTagUrl\": \"" + base + "vast/empty\"}}");
        assertTrue(AppConfig.getInstance().adConfig.imaEnabled);
        load("vod-plain");
        settle(300);
        assertEquals(1009, last("AD_FAILURE").getInt("errorCode"));
        // the second load's ad request is answered after the host has shut down
        backend.requests.clear();
        load("vod-plain");
        // Polls at most 300 times, 10 ms apart, until the second ad request reaches the backend,
        // so shutdown happens while that request is still unanswered.
        for (int i = 0; i < 300 && !backend.requests.contains("GET /vast/empty"); i++) {
            Thread.sleep(10);
        }
        // Shutting down, waiting 200 ms of real time and then running the main looper lets the
        // late answer be delivered; it must still be counted as a second AD_FAILURE.
        host.shutdown();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.stream().filter("AD_FAILURE"::equals).count());
    }
}
