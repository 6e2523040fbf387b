/*
 * Reports ad playback to the Moat SDK. Player callbacks only update ad position state and post
 * messages. A Handler on the main looper handles them in posting order, and only there is the Moat
 * tracker created, started, stopped or sent events. An ad start creates a tracker, loads the
 * partner dimensions, starts tracking and dispatches the start event. Ad position is the playhead
 * minus the first playhead seen after that start. An end within 200 ms of the ad duration reports
 * complete, and any other end reports stopped.
 */
package app.analytics.conviva;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvilix.androidsdk.player.JalvilixSurfaceView;
import com.jalvilix.androidsdk.player.PlayerController;
import com.jalvilix.androidsdk.util.Logger;
import com.moat.analytics.mobile.nbz.MoatAdEvent;
import com.moat.analytics.mobile.nbz.MoatAdEventType;
import com.moat.analytics.mobile.nbz.MoatFactory;
import com.moat.analytics.mobile.nbz.ReactiveVideoTracker;
import com.moat.analytics.mobile.nbz.ReactiveVideoTrackerPlugin;

import java.util.HashMap;

import media.sdk.core.events.InternalBus.InternalEvent;
import app.analytics.util.JsonMapHelper;
import media.sdk.core.api.AppConfig;
import media.sdk.core.api.DataEvent;
import media.sdk.core.api.VideoEvent;

public class MoatVideoTracker extends AnalyticsListener {

    /**
     * Created by the InitializeTracker message; while null, dispatches and volume changes are
     * dropped.
     */
    private ReactiveVideoTracker videoTracker;
    /**
     * Set by attachPlayer and passed to trackVideoAd as the view being tracked.
     */
    private JalvilixSurfaceView surfaceView;

    private String partnerCode;

    private AdMetadata adMetadata = new AdMetadata();

    /**
     * True from an ad start until content starts; pause, resume and end are reported to Moat only
     * while it is set.
     */
    private boolean adStarted = false;
    /**
     * Whether startOffsetMs has been captured for the current ad.
     */
    private boolean positionSynced = false;
    private Handler handler;
    private long startOffsetMs = 0;
    private long adPositionMs = 0;
    private int adDurationMs = 0;
    private final JsonMapHelper helper;

    public MoatVideoTracker() {
        partnerCode = AppConfig.getInstance().partnerConfig.getString(AppConfig.PartnerSettings.partnerCode.toString());
        helper = JsonMapHelper.getInstance();
        initHandler();
    }

    /**
     * A position of -1 builds an event without a playhead.
     */
    private void dispatchAdEvent(int currentAdPositionMs, MoatAdEventType eventType) {
        Logger.debug("MoatManager", "Tracking MoatAdEvent: " + eventType.toString() + " at " + currentAdPositionMs + "ms");
        MoatAdEvent adEvent = (currentAdPositionMs == -1) ? new MoatAdEvent(eventType) : new MoatAdEvent(eventType, currentAdPositionMs);
        if (videoTracker != null) {
            videoTracker.dispatchEvent(adEvent);
        }
    }

    /**
     * adDurationMs is not cleared; every ad start overwrites it.
     */
    private void resetAdState() {
        adStarted = false;
        startOffsetMs = 0;
        adPositionMs = 0;
        positionSynced = false;
    }

    private void initHandler() {
        // The main looper runs every Moat call on one thread in the order the messages were
        // posted.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int msgId = msg.what;
                // Messages without an obj get null; each case that reads the bundle is posted with
                // one.
                Bundle bundle = (msg.obj != null) ? (Bundle) msg.obj : null;
                if (MoatMessage.InitializeTracker.matches(msgId)) {
                    // Every ad start posts this, so each ad gets a fresh tracker that replaces the
                    // previous one.
                    MoatFactory moatFactory = MoatFactory.create();
                    videoTracker = moatFactory.createCustomTracker(new ReactiveVideoTrackerPlugin(partnerCode));
                } else if (MoatMessage.StartAdTracking.matches(msgId)) {
                    int adDurationInMS = bundle.getInt("adDurationInMS");
                    if (videoTracker != null) {
                        // adMetadata.dimensions is loaded by onPlaybackEvent before this message
                        // is posted.
                        videoTracker.trackVideoAd(adMetadata.dimensions, adDurationInMS, surfaceView);
                    }
                } else if (MoatMessage.StopAdTracking.matches(msgId)) {
                    if (videoTracker != null) {
                        videoTracker.stopTracking();
                    }
                } else if (MoatMessage.AdVideoFirstQuartile.matches(msgId)) {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_FIRST_QUARTILE);
                } else if (MoatMessage.AdVideoMidpoint.matches(msgId)) {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_MID_POINT);
                } else if (MoatMessage.AdVideoThirdQuartile.matches(msgId)) {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_THIRD_QUARTILE);
                } else if (MoatMessage.AdVideoComplete.matches(msgId)) {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_COMPLETE);
                } else if (MoatMessage.AdPaused.matches(msgId)) {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_PAUSED);
                } else if (MoatMessage.AdPlaying.matches(msgId)) {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_PLAYING);
                } else if (MoatMessage.AdVideoStart.matches(msgId)) {
                    // The start event is always reported at position 0.
                    dispatchAdEvent(0, MoatAdEventType.AD_EVT_START);
                } else if (MoatMessage.AdStopped.matches(msgId)) {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_STOPPED);
                } else if (MoatMessage.MuteVolume.matches(msgId)) {
                    // Volume messages that arrive before the first ad has created a tracker are
                    // dropped.
                    if (videoTracker == null) {
                        return;
                    }
                    videoTracker.setPlayerVolume(MoatAdEvent.VOLUME_MUTED);
                } else if (MoatMessage.UnmuteVolume.matches(msgId)) {
                    if (videoTracker == null) {
                        return;
                    }
                    videoTracker.setPlayerVolume(MoatAdEvent.VOLUME_UNMUTED);
                } else if (MoatMessage.SetVolume.matches(msgId)) {
                    if (videoTracker == null) {
                        return;
                    }
                    float volume = bundle.getFloat("volume");
                    videoTracker.setPlayerVolume((double) volume);
                }

            }
        };
    }

    @Override
    public boolean onPlayerEvent(DataEvent eventCode, String message, Bundle vars) {
        if (eventCode == DataEvent.VIDEO_LOAD_SUCCESS) {
            // Clears the ad position state so a new video does not inherit the previous ad's
            // offset.
            resetAdState();
        }
        return false;
    }

    @Override
    public boolean onPlaybackEvent(VideoEvent eventCode, Bundle vars) {
        if (eventCode == VideoEvent.STREAMINFO_AD_STARTED) {
            adPositionMs = 0;
            // duration is in seconds, so 15 becomes 15000 ms.
            adDurationMs = (int) (vars.getDouble("duration") * 1000); // MSec
            positionSynced = false;

            //initialize the moat tracker before ad tracking starts
            handler.obtainMessage(MoatMessage.InitializeTracker.ordinal()).sendToTarget();

            adMetadata.loadDimensions();
            Bundle bundle = new Bundle();
            bundle.putInt("adDurationInMS", adDurationMs);
            handler.obtainMessage(MoatMessage.StartAdTracking.ordinal(), bundle).sendToTarget();
            handler.obtainMessage(MoatMessage.AdVideoStart.ordinal()).sendToTarget();
            adStarted = true;
        } else if (eventCode == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            adStarted = false;
        } else if (eventCode == VideoEvent.VIDEO_PLAYHEAD) {
            // "ots" wins over "ts" when both are present.
            long currentPosition;
            if (!vars.containsKey("ots")) {
                currentPosition = vars.getLong("ts");
            } else {
                currentPosition = vars.getLong("ots");
            }
            // The first playhead after an ad start becomes the zero point. For example, a first
            // tick of 120000 followed by 125000 gives adPositionMs 5000.
            if (adStarted && !positionSynced) {
                startOffsetMs = currentPosition;
                positionSynced = true;
            }
            adPositionMs = currentPosition - startOffsetMs;
        } else if (eventCode == VideoEvent.VIDEO_PAUSED) {
            if (!adStarted) {
                return false;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("adPositionMS", (int) adPositionMs);
            handler.obtainMessage(MoatMessage.AdPaused.ordinal(), bundle).sendToTarget();
        } else if (eventCode == VideoEvent.VIDEO_RESUMED) {
            if (!adStarted) {
                return false;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("adPositionMS", (int) adPositionMs);
            handler.obtainMessage(MoatMessage.AdPlaying.ordinal(), bundle).sendToTarget();
        } else if (eventCode == VideoEvent.VIDEO_ENDED) {
            if (!adStarted) {
                return false;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("adPositionMS", (int) adPositionMs);

            // A 200 ms tolerance applies: for a 15000 ms ad, ending at 14850 reports complete,
            // while ending at 9000 reports stopped. Tracking is stopped either way.
            if (Math.abs(adPositionMs - adDurationMs) <= 200) {
                handler.obtainMessage(MoatMessage.AdVideoComplete.ordinal(), bundle).sendToTarget();
            } else {
                handler.obtainMessage(MoatMessage.AdStopped.ordinal(), bundle).sendToTarget();
            }
            handler.obtainMessage(MoatMessage.StopAdTracking.ordinal()).sendToTarget();
        } else if (eventCode == VideoEvent.VIDEO_MUTED) {
            // Mute and unmute are forwarded whether or not an ad is playing.
            handler.obtainMessage(MoatMessage.MuteVolume.ordinal()).sendToTarget();
        } else if (eventCode == VideoEvent.VIDEO_UNMUTED) {
            handler.obtainMessage(MoatMessage.UnmuteVolume.ordinal()).sendToTarget();
        } else if (eventCode == VideoEvent.VIDEO_VOLUME_CHANGED) {
            // A volume change without a "volume" value is ignored.
            if (vars.containsKey("volume")) {
                Bundle bundle = new Bundle();
                bundle.putFloat("volume", vars.getFloat("volume"));
                handler.obtainMessage(MoatMessage.SetVolume.ordinal(), bundle).sendToTarget();
            }
        }
        return false;
    }

    @Override
    public void attachPlayer(PlayerController player) {
        this.surfaceView = player.playerContainer.getSurface();
    }

    @Override
    public boolean onUserData(InternalEvent eventCode, Bundle bundle) {
        // Ad progress events from the internal bus forward the current ad position to the matching
        // quartile event.
        if (eventCode == InternalEvent.EVENT_AD_25_PERCENT) {
            Bundle args = new Bundle();
            args.putInt("adPositionMS", (int) adPositionMs);
            handler.obtainMessage(MoatMessage.AdVideoFirstQuartile.ordinal(), args).sendToTarget();
        } else if (eventCode == InternalEvent.EVENT_AD_50_PERCENT) {
            Bundle args = new Bundle();
            args.putInt("adPositionMS", (int) adPositionMs);
            handler.obtainMessage(MoatMessage.AdVideoMidpoint.ordinal(), args).sendToTarget();
        } else if (eventCode == InternalEvent.EVENT_AD_75_PERCENT) {
            Bundle args = new Bundle();
            args.putInt("adPositionMS", (int) adPositionMs);
            handler.obtainMessage(MoatMessage.AdVideoThirdQuartile.ordinal(), args).sendToTarget();
        } else if (eventCode == InternalEvent.EVENT_AD_COMPLETE) {
            Bundle args = new Bundle();
            // The position is sent only if it lies within 200 ms of the duration; otherwise -1
            // sends the complete event without one.
            args.putInt("adPositionMS", Math.abs(adPositionMs - adDurationMs) <= 200 ? (int) adPositionMs : -1);
            Logger.debug("MoatManager", "AdVideoComplete is reached, currentAdPosition is " + adPositionMs);
            handler.obtainMessage(MoatMessage.AdVideoComplete.ordinal(), args).sendToTarget();
            handler.obtainMessage(MoatMessage.StopAdTracking.ordinal()).sendToTarget();
        } else {
            return false;
        }
        return false;
    }

    private class AdMetadata {
        private HashMap<String, String> dimensions;

        public void loadDimensions() {
            // With no config dimensions, the previous map is kept, or an empty one is made, so
            // trackVideoAd never gets null.
            if (AppConfig.getInstance().partnerConfig.dimensionsJson != null) {
                dimensions = helper.toStringMap(AppConfig.getInstance().partnerConfig.dimensionsJson);
            }
            if (dimensions == null) {
                dimensions = new HashMap<>();
            }
        }
    }

    /**
     * Ordinals serve as Message.what codes on both the posting and handling side, so the order of
     * the constants defines the ids.
     */
    private enum MoatMessage {
        InitializeTracker,
        StartAdTracking,
        AdVideoFirstQuartile,
        AdVideoMidpoint,
        AdVideoThirdQuartile,
        AdVideoComplete,
        AdPaused,
        AdPlaying,
        AdVideoStart,
        AdStopped,
        StopAdTracking,
        MuteVolume,
        UnmuteVolume,
        SetVolume;

        public boolean matches(int value) {
            return this.ordinal() == value;
        }

    }
}
