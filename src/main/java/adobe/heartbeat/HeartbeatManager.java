/*
 * Turns player data, video and internal bus events into MediaHeartbeat session tracking calls. The
 * three listener callbacks update flags, counters and stream, ad and chapter state, then route
 * through small fire helpers to one synchronized dispatcher that makes the library call. A
 * tracking session opens on video load (at once for VOD, for live after program metadata or a
 * metadata timeout) and is closed by unload, a new metadata block or a delayed end. The flags and
 * counters are shared mutable state, so helpers check them to avoid firing duplicate or unmatched
 * start and complete events.
 */
package adobe.heartbeat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import media.sdk.core.events.InternalBus;
import app.analytics.conviva.AnalyticsListener;
import media.sdk.core.api.AppConfig;
import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.api.VideoEvent;
import com.adobe.mobile.Config;
import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.adobe.primetime.va.simple.MediaHeartbeatConfig;
import com.adobe.primetime.va.simple.MediaObject;
import com.jalvilix.androidsdk.player.MediaPlayerManager;
import com.jalvilix.androidsdk.util.Logger;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as an analytics listener whose callbacks all return false, and passed to
 * MediaHeartbeat as its delegate in initHeartbeat.
 */
public class HeartbeatManager extends AnalyticsListener implements MediaHeartbeat.MediaHeartbeatDelegate {
    private static final String TAG = "AdobeHeartBeat2Manager";

    private PlayerConfig config;
    private MediaHeartbeat mediaHeartbeat;
    private final MetadataHelper metadataHelper;
    /**
     * Position and duration are kept in seconds, with live playback using a duration of -1 once
     * the video JSON marks it live.
     */
    private StreamState playbackState;
    private AdCounter adCounter;
    private BitrateState bitrateState;
    private ChapterState chapterState;
    /**
     * Wall-clock millis when live playback started waiting for program metadata; zero means no
     * metadata timeout is pending.
     */
    private long metadataRequestTime;

    // state of the heartbeat session, ad break, ad and chapter
    private EventFlags flags = new EventFlags();
    /**
     * The enum constant name becomes the error text, lowercased when sent, e.g. LOAD_FAILURE is
     * reported as "load_failure".
     */
    private enum ErrorType {
        MANIFEST_ERROR,
        EXCESSIVE_BUFFERING,
        LOAD_FAILURE,
        VIDEO_CRASH
    }

    /**
     * Only the bitrate field is written, on a bitrate change; the tracking call itself takes no
     * bitrate argument here.
     */
    private class BitrateState {
        private long bitrate;

        private BitrateState() {
            reset();
        }

        private void reset() {}
    }

    /**
     * loadTime first holds the load timestamp in millis and is turned into an elapsed duration
     * when playback starts; -1 means no load recorded.
     */
    private class StreamState {
        double position;
        double duration;

        boolean isVod;
        long loadTime;

        private StreamState() {
            reset();
        }

        private void reset() {
            this.position = 0;
            this.duration = 0;
            this.isVod = false;
            this.loadTime = -1;
        }
    }

    /**
     * Snapshot of the app settings used to build the MediaHeartbeat configuration, with a fallback
     * for every missing string value.
     */
    private class PlayerConfig {
        private String trackingServer;
        private String sdkVersion;
        private String ovp;
        private String channel;
        private String playerName;
        private boolean debugLogging;
        private boolean ssl;

        /**
         * Each string setting counts as missing when null or empty; only channel falls back to an
         * empty string, the others to a fixed placeholder.
         */
        private PlayerConfig() {
            String version = AppConfig.getInstance().settings.getConfigValue(AppConfig.ConfigKey.sdk.toString());
            if (version == null || version.length() == 0) {
                Logger.debug(TAG, "Invalid SDK version. Using Default value: \"unknown\" as SDK." + EventBus.getDebugInfo());
                version = "unknown";
            }

            String ovp = AppConfig.getInstance().settings.getConfigValue(AppConfig.ConfigKey.ovp.toString());
            if (ovp == null || ovp.length() == 0) {
                Logger.debug(TAG, "Invalid OVP value. Using Default value: \"unknown\" as OVP.");
                ovp = "unknown";
            }

            String trackingURL = AppConfig.getInstance().settings.getConfigValue(AppConfig.ConfigKey.tracking_server.toString());
            if (trackingURL == null || trackingURL.length() == 0) {
                Logger.debug(TAG, "Invalid trackingURL. Using test value.");
                trackingURL = "test.heartbeat.com";
            }

            String channel = AppConfig.getInstance().settings.getConfigValue(AppConfig.ConfigKey.channel.toString());
            if (channel == null || channel.length() == 0) {
                Logger.debug(TAG, "Invalid channel. Using  Default value: the empty string as channel.");
                channel = "";
            }

            String playerName = AppConfig.getInstance().settings.getConfigValue(AppConfig.ConfigKey.video_playername.toString());
            if (playerName == null || playerName.length() == 0) {
                Logger.debug(TAG, "Invalid playerName. Using 'JalvilixPlayer' as playerName.");
                playerName = "JalvilixPlayer";
            }

            this.trackingServer = trackingURL;
            this.sdkVersion = version;
            this.ovp = ovp;
            this.channel = channel;
            this.playerName = playerName;
            this.debugLogging = AppConfig.getInstance().settings.debugLogging;
            this.ssl = AppConfig.getInstance().settings.ssl;
        }
    }

    /**
     * podIndex and adIndex give the positions passed to the ad break and ad objects; with no
     * constructor, all fields stay zero until reset() runs.
     */
    private class AdCounter {
        long podIndex;
        long adIndex;
        /**
         * Set from the ad start bundle, from an incoming VAST ad on live streams, or to -1 for a
         * slate.
         */
        double adDuration;

        private void reset() {
            podIndex = 0;
            adIndex = 0;
            adDuration = 1;
        }
    }

    /**
     * Describes the current content block passed to createChapterObject; reset gives index 0 and a
     * duration of -1.
     */
    private class ChapterState {
        private Double blockDuration;
        private Long blockIndex;
        private double blockStartTime;

        private ChapterState() {
            reset();
        }

        private void reset() {
            blockDuration = -1.0;
            blockIndex = 0L;
            blockStartTime = 0;
        }
    }

    /**
     * Internal event names dispatched by fireEvent; APPLICATION_ERROR and TIMED_METADATA have no
     * case there and only reach the default log.
     */
    private enum PlayerEvent {
        VIDEO_LOAD,
        VIDEO_UNLOAD,
        PLAY,
        PAUSE,
        SEEK_START,
        SEEK_COMPLETE,
        BUFFER_START,
        BUFFER_COMPLETE,
        VIDEO_COMPLETE,
        AD_START,
        AD_COMPLETE,
        AD_BREAK_START,
        AD_BREAK_COMPLETE,
        CHAPTER_START,
        CHAPTER_COMPLETE,
        BITRATE_CHANGE,
        APPLICATION_ERROR,
        VIDEO_ERROR,
        TIMED_METADATA
    }

    /**
     * Shared flags read by every fire helper to keep start and complete events paired across
     * callbacks.
     */
    class EventFlags {
        /**
         * adBreakPending lets finishCurrentEvent close an active ad break; it is set when content
         * starts or play resumes during an ad, and cleared after each finish.
         */
        boolean videoLoaded, playing, adActive, chapterActive, playStarted, adBreakPending, adBreakActive, seekPending;
        String errorMessage = "";

        EventFlags() {
            reset();
        }

        /**
         * seekPending is cleared too, so a seek started before a reset never produces a
         * SEEK_COMPLETE afterwards.
         */
        void reset() {
            videoLoaded = false;
            playing = false;
            chapterActive = false;
            playStarted = false;
            adActive = false;
            adBreakPending = false;
            adBreakActive = false;
            errorMessage = "";
            seekPending = false;
        }
    }

    /**
     * Synchronized so flag updates and the matching library call happen together when callbacks
     * arrive on different threads.
     */
    private synchronized void fireEvent(PlayerEvent eventName) {

        // Before a load only VIDEO_LOAD and VIDEO_ERROR pass, so a load failure can still be
        // reported without an open session.
        if (!((eventName == PlayerEvent.VIDEO_LOAD) || (eventName == PlayerEvent.VIDEO_ERROR) || flags.videoLoaded)) {
            Logger.debug(TAG, "Heartbeat2 event: ignored " + eventName + " video is not loaded yet.");
            return;
        }

        // Once endSessionDelayed has cleared mediaHeartbeat, every event is dropped here.
        if (mediaHeartbeat == null) {
            Logger.debug(TAG, "Heartbeat2 event: " + eventName.toString() + " is not fired because vplugin is not initialized yet");
            return;
        }

        Logger.debug(TAG, "HeartbeatHH FIRING " + eventName + "!");
        switch (eventName) {
            case VIDEO_LOAD:
                mediaHeartbeat.trackSessionStart(createMediaObject(), metadataHelper.sessionParams());
                break;

            case VIDEO_UNLOAD:
                mediaHeartbeat.trackSessionEnd();
                flags.adActive = false;
                flags.playStarted = false;
                break;

            // A play during an ad marks the break as pending so the next finishCurrentEvent also
            // completes the ad break; otherwise it records that content play has started.
            case PLAY:
                mediaHeartbeat.trackPlay();
                if (flags.adActive) {
                    flags.adBreakPending = true;
                } else {
                    flags.playStarted = true;
                }
                flags.playing = true;
                break;

            case PAUSE:
                mediaHeartbeat.trackPause();
                flags.playing = false;
                break;

            case SEEK_START:
                mediaHeartbeat.trackEvent(MediaHeartbeat.Event.SeekStart, null, null);
                break;

            case SEEK_COMPLETE:
                mediaHeartbeat.trackEvent(MediaHeartbeat.Event.SeekComplete, null, null);
                break;

            case BUFFER_START:
                mediaHeartbeat.trackEvent(MediaHeartbeat.Event.BufferStart, null, null);
                break;

            case BUFFER_COMPLETE:
                mediaHeartbeat.trackEvent(MediaHeartbeat.Event.BufferComplete, null, null);
                break;

            case VIDEO_COMPLETE:
                mediaHeartbeat.trackComplete();
                break;

            // Returns early on a repeated start, so a second ad pod start does not open a nested
            // break and skips the fired log.
            case AD_BREAK_START:
                if (flags.adBreakActive) {
                    return;
                }
                mediaHeartbeat.trackEvent(MediaHeartbeat.Event.AdBreakStart, createAdBreakObject(), null);
                flags.adBreakActive = true;
                break;

            case AD_BREAK_COMPLETE:
                mediaHeartbeat.trackEvent(MediaHeartbeat.Event.AdBreakComplete, null, null);
                flags.adBreakActive = false;
                break;

            // The ad flag is set before the call, and stays set even if AD_COMPLETE is later
            // skipped for lack of an active break.
            case AD_START:
                flags.adActive = true;
                mediaHeartbeat.trackEvent(MediaHeartbeat.Event.AdStart, createAdObject(), metadataHelper.getAdMetadata());
                break;

            case AD_COMPLETE:
                if (!flags.adBreakActive) { return; } // skip if called without ad break start
                flags.adActive = false;
                mediaHeartbeat.trackEvent(MediaHeartbeat.Event.AdComplete, null, null);
                break;

            case CHAPTER_COMPLETE:
                if (!AppConfig.getInstance().settings.chaptersEnabled) {
                    // with chapters disabled this is handled like VIDEO_COMPLETE
                    mediaHeartbeat.trackComplete();
                    break;
                }
                flags.chapterActive = false;
                mediaHeartbeat.trackEvent(MediaHeartbeat.Event.ChapterComplete, null, null);
                break;

            case CHAPTER_START:
                if (!AppConfig.getInstance().settings.chaptersEnabled) break;
                flags.chapterActive = true;
                mediaHeartbeat.trackEvent(MediaHeartbeat.Event.ChapterStart, createChapterObject(), metadataHelper.getChapterMetadata());
                break;

            case BITRATE_CHANGE:
                mediaHeartbeat.trackEvent(MediaHeartbeat.Event.BitrateChange, null, null);
                break;

            // The error is tracked and the session is ended one second later rather than at once.
            case VIDEO_ERROR:
                mediaHeartbeat.trackError(flags.errorMessage.toLowerCase(Locale.ENGLISH));
                endSessionDelayed();
                break;
            default:
                Logger.debug(TAG, "Unhandled player event: " + eventName.toString());
                break;
        }

        Logger.debug(TAG, "Heartbeat2 event: " + eventName.toString() + " fired.");
    }

    /**
     * Completes and unloads any session already open, then starts a fresh one; it returns after
     * the reset without loading when the payload has no "event" object.
     */
    private void handleMetadata(String metadata) {
        try {
            JSONObject mdata = new JSONObject(metadata);

            // Unloading also runs resetState, which puts the block index back to 0, so
            // resetCounters must come after it.
            if (flags.videoLoaded) {
                fireVideoComplete();
                fireVideoUnload();
            }
            // Sets pod index 0 and block index 1, so the first chapter of the new program is
            // reported as block 1.
            resetCounters();

            JSONObject eventMetadata = mdata.optJSONObject("event");
            // If the JSON itself is invalid, the JSONException is printed and nothing is reset or
            // fired.
            if (eventMetadata == null) {
                Logger.error(TAG, "Heartbeat2 is unable to parse event metadata ");
                return;
            }

            fireVideoLoad();
            fireChapterStart();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing chapterActive lets the next content start fire a new CHAPTER_START, which
     * fireChapterStart refuses while a chapter is active.
     */
    private synchronized void clearEventStates(boolean newBlock) {
        Logger.debug(TAG, "Heartbeat2 clear event states: " + newBlock);
        if (newBlock) {
            flags.chapterActive = false;
        }
    }

    /**
     * Posts to the main looper after 1000 ms; the null check keeps two pending posts from ending
     * the session twice.
     */
    private synchronized void endSessionDelayed() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mediaHeartbeat != null) {
                    mediaHeartbeat.trackSessionEnd();
                    mediaHeartbeat = null;
                }
            }
        }, 1000);
    }

    /**
     * Closes whatever is open, in the order chapter, ad, ad break, before a new ad, chapter or
     * completion is tracked.
     */
    private void finishCurrentEvent() {
        if (!flags.videoLoaded) {
            Logger.error(TAG, "finishCurrentEvent before video load");
            return;
        }
        Logger.debug(TAG, "Heartbeat2: IsChapter: " + flags.chapterActive + "\tisAd: " + flags.adActive);
        // Makes sure a play is tracked before any completion; when PLAY hits during an ad the
        // dispatcher itself leaves playStarted false, so it is forced true here.
        if (!flags.playStarted) {
            fireEvent(PlayerEvent.PLAY);
            flags.playStarted = true;
        }
        if (flags.chapterActive) {
            fireEvent(PlayerEvent.CHAPTER_COMPLETE);
        }
        if (flags.adActive) {
            fireEvent(PlayerEvent.AD_COMPLETE);
        }
        // The break is closed only when content resumed or play restarted during an ad, not merely
        // because a new ad in the same pod started.
        if (flags.adBreakActive && flags.adBreakPending) {
            fireEvent(PlayerEvent.AD_BREAK_COMPLETE);
        }
        // Cleared on every call, so a pending break close is used at most once.
        flags.adBreakPending = false;
    }

    private void fireAdStart() {
        if (!flags.videoLoaded) {
            Logger.error(TAG, "fireAdStart before video load");
            return;
        }

        if (mediaHeartbeat == null) {
            Logger.debug(TAG, "Heartbeat2 event: AD_START is not fired. MediaHeartbeat library not initialized.");
            return;
        }

        fireEvent(PlayerEvent.AD_START);
    }

    /**
     * The chapter check runs before the null check, and both run before finishCurrentEvent, so a
     * refused start closes nothing.
     */
    private void fireChapterStart() {
        if (flags.chapterActive) {
            Logger.error(TAG, "Chapter has already started. Cannot fire chapter start");
            return;
        }

        if (mediaHeartbeat == null) {
            Logger.debug(TAG, "Heartbeat2 event: CHAPTER_START is not fired because vplugin is not initialized yet");
            return;
        }

        // Closing the previous chapter or ad first keeps one chapter open at a time.
        finishCurrentEvent();
        fireEvent(PlayerEvent.CHAPTER_START);
    }

    private void fireVideoComplete() {
        if (flags.videoLoaded) {
            finishCurrentEvent();
            fireEvent(PlayerEvent.VIDEO_COMPLETE);
        }
    }

    /**
     * Sets videoLoaded before dispatching so fireEvent's loaded check passes for everything that
     * follows.
     */
    private void fireVideoLoad() {
        if (flags.videoLoaded) {
            Logger.error(TAG, "fireVideoLoad() called event though video is already loaded!");
            return;
        }
        // playing is set so the first VIDEO_RESUMED does not fire a duplicate PLAY.
        flags.videoLoaded = true;
        flags.playing = true;
        fireEvent(PlayerEvent.VIDEO_LOAD);
    }

    /**
     * Ends the session, then clears every flag and counter through resetState.
     */
    private void fireVideoUnload() {
        if (!flags.videoLoaded) {
            Logger.error(TAG, "fireVideoUnload() called but video not loaded yet!");
            return;
        }
        fireEvent(PlayerEvent.VIDEO_UNLOAD);
        // Cleared before resetState so its own loaded check skips a second finish and unload.
        flags.videoLoaded = false;
        resetState();
    }

    /**
     * Uses the pod index set when the pod started and the latest ad duration, which is 1 after a
     * reset.
     */
    private MediaObject createAdBreakObject() {
        return MediaHeartbeat.createAdBreakObject(
                metadataHelper.getValue(AppConfig.MetadataKeys.adBreakName, "adBreakName"),
                adCounter.podIndex,
                adCounter.adDuration
        );
    }

    private MediaObject createAdObject() {
        return MediaHeartbeat.createAdObject(
                metadataHelper.getValue(AppConfig.MetadataKeys.adName, "adName"),
                metadataHelper.getValue(AppConfig.MetadataKeys.adID, "adID"),
                adCounter.adIndex,
                adCounter.adDuration
        );
    }

    private MediaObject createChapterObject() {
        if (!AppConfig.getInstance().settings.chaptersEnabled) return null;
        String name = metadataHelper.getValue(AppConfig.MetadataKeys.chapterName, "chapterName");
        Long offset = chapterState.blockIndex;
        // For VOD, or when the fallback setting is off, the block start time is used; otherwise
        // whole seconds are taken mod 86400, e.g. 90061000 ms gives 90061 s, then 3661 (01:01:01).
        Double startTime = playbackState.isVod || !AppConfig.getInstance().settings.localTimeFallback
                            ? chapterState.blockStartTime
                            : (double)(new Date().getTime() / 1000) % 86400; // seconds since midnight (UTC)

        return MediaHeartbeat.createChapterObject(name, offset, chapterState.blockDuration, startTime);
    }

    /**
     * Length is 0 when no video JSON arrived, -1 for live, or the JSON duration for VOD at load
     * time.
     */
    private MediaObject createMediaObject() {
        String name = metadataHelper.getValue(AppConfig.MetadataKeys.videoName, "videoName");
        String id = metadataHelper.getValue(AppConfig.MetadataKeys.videoID, "videoID");
        double length = playbackState.duration;
        String streamType = playbackState.isVod ? "vod" : "live";
        MediaHeartbeat.MediaType mediaType = MediaHeartbeat.MediaType.Video;
        return MediaHeartbeat.createMediaObject(name, id, length, streamType, mediaType);
    }

    /**
     * Replaces the config built by the constructor with a fresh snapshot and creates the
     * MediaHeartbeat instance with this object as delegate.
     */
    private void initHeartbeat() {
        config = new PlayerConfig();
        MediaHeartbeatConfig heartbeatConfig = new MediaHeartbeatConfig();
        heartbeatConfig.trackingServer = config.trackingServer;
        heartbeatConfig.channel = config.channel;
        heartbeatConfig.appVersion = config.sdkVersion;
        heartbeatConfig.ovp = config.ovp;
        heartbeatConfig.playerName = config.playerName;
        heartbeatConfig.ssl = config.ssl;
        heartbeatConfig.debugLogging = config.debugLogging;
        mediaHeartbeat = new MediaHeartbeat(this, heartbeatConfig);
    }

    /**
     * Finishes and unloads an open session before clearing state, so state is never reset while a
     * session is still open.
     */
    private void resetState() {
        if (flags.videoLoaded) {
            finishCurrentEvent();
            fireVideoUnload();
        }
        flags.reset();
        playbackState.reset();
        adCounter.reset();
        bitrateState.reset();
        chapterState.reset();
    }

    /**
     * Only pod and block indices are reset; flags and durations are left as they are.
     */
    private void resetCounters() {
        adCounter.podIndex = 0;
        chapterState.blockIndex = 1L;
    }

    /**
     * The app context must be handed to the library config before MediaHeartbeat is created, and
     * state objects must exist before any callback arrives.
     */
    public HeartbeatManager() {
        super();
        Config.setContext(AppConfig.getInstance().contextProvider.get());
        metadataHelper = new MetadataHelper();
        config = new PlayerConfig();
        playbackState = new StreamState();
        adCounter = new AdCounter();
        bitrateState = new BitrateState();
        chapterState = new ChapterState();
        initHeartbeat();
    }

    /**
     * Every data event goes to the metadata helper first, so metadata lookups in later events see
     * the newest values.
     */
    @Override
    public boolean onDataEvent(DataEvent dataEvent, String message, Bundle data) {
        metadataHelper.handleDataEvent(dataEvent, message, data);
        // A new load clears earlier state, closing any session still open.
        if (dataEvent == DataEvent.VIDEO_LOAD_SUCCESS) {
            resetState();
            // Start of the load-to-start timing finished on VIDEO_STARTED.
            playbackState.loadTime = new Date().getTime();
            try {
                // With no video JSON, the stream type comes from the bundle's isVod flag,
                // defaulting to VOD.
                if (data.getString("videoJson") == null) {
                    playbackState.duration = 0;
                    playbackState.isVod = data.getBoolean("isVod", true);
                } else {
                    JSONObject video = new JSONObject(data.getString("videoJson"));

                    String videoType = video.optString("video_type");
                    playbackState.duration = 0;
                    if (videoType.equalsIgnoreCase("2")) { // live
                        playbackState.isVod = false;
                        playbackState.duration = -1;
                    } else { // vod
                        playbackState.isVod = true;
                        playbackState.duration = video.optInt("duration");
                    }
                }
                // Live streams wait for program metadata, or for the metadata timeout checked on
                // playhead updates, before opening a session.
                if (playbackState.isVod) {
                    fireVideoLoad();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (dataEvent == DataEvent.VIDEO_LOAD_FAILURE) {
            flags.errorMessage = ErrorType.LOAD_FAILURE.toString();
            fireEvent(PlayerEvent.VIDEO_ERROR);
        } else if (dataEvent == DataEvent.NEW_PROGRAM_METADATA) {
            // Clearing the timer stops the playhead check from force-starting a session that
            // metadata is about to start.
            metadataRequestTime = 0;
            handleMetadata(data.getString("metaDataString"));
            adCounter.podIndex = 0;
        }
        return false;
    }

    @Override
    public void onReset() {
        endSessionDelayed();
    }

    /**
     * Maps player and stream-info events onto heartbeat events, updating position, counters and
     * block data first.
     */
    @Override
    public boolean onVideoEvent(VideoEvent videoEvent, Bundle data) {
        switch (videoEvent) {
            case VIDEO_BUFFERING_COMPLETED:
                fireEvent(PlayerEvent.BUFFER_COMPLETE);
                // A seek is completed by whichever comes first, buffering completing or a playhead
                // update.
                if (flags.seekPending) {
                    fireEvent(PlayerEvent.SEEK_COMPLETE);
                    flags.seekPending = false;
                }
                break;
            case VIDEO_BUFFERING_STARTED:
                fireEvent(PlayerEvent.BUFFER_START);
                break;
            case VIDEO_PAUSED:
                // The playing flag guards PAUSE and PLAY against repeats; the dispatcher updates
                // it.
                if (flags.playing) {
                    fireEvent(PlayerEvent.PAUSE);
                }
                break;
            case VIDEO_RESUMED:
                if (!flags.playing) {
                    fireEvent(PlayerEvent.PLAY); // avoid duplicate firings to heartbeat SDK
                }
                break;
            case VIDEO_STARTED:
                 // e.g. loaded at 1000 ms and started at 3500 ms gives a load time of 2500 ms.
                 playbackState.loadTime = new Date().getTime() - playbackState.loadTime;
                 if (!playbackState.isVod) {
                     metadataRequestTime = System.currentTimeMillis();
                 }
                break;
            case VIDEO_PLAYHEAD:
                if (!playbackState.isVod) {
                    // Live position comes from the stream timestamp, e.g. a ts of 1500 ms becomes
                    // 1.5 s; VOD also refreshes the duration.
                    playbackState.position = data.getLong("ts") / 1000.0;
                } else {
                    playbackState.duration = data.getLong("duration") / 1000.0;
                    playbackState.position = data.getLong("position") / 1000.0;
                }
                if (flags.seekPending) {
                    fireEvent(PlayerEvent.SEEK_COMPLETE);
                    flags.seekPending = false;
                }
                // Once the metadata timeout elapses with no program metadata, the session is
                // started anyway; the timer is zeroed so this runs once.
                if (metadataRequestTime != 0 && (System.currentTimeMillis() - metadataRequestTime > AppConfig.getInstance().timeouts.metadataTimeout)) {
                    metadataRequestTime = 0;
                    Logger.debug(TAG, "Metadata Lookup timeout occurred! Force starting HB Analytics");
                    fireVideoLoad();
                    fireChapterStart();
                }
                break;
            case VIDEO_BITRATE_CHANGED:
                bitrateState.bitrate = data.getInt("bitrate");
                fireEvent(PlayerEvent.BITRATE_CHANGE);
                break;
            case VIDEO_PLAYBACK_ERROR:
                // RendererInitError is matched by enum ordinal, -4 maps to excessive buffering,
                // and any other code counts as a crash.
                int errorCode = data.getInt("err_what");

                if ((errorCode == MediaPlayerManager.ErrorCode.RendererInitError.ordinal())) {
                    flags.errorMessage = ErrorType.MANIFEST_ERROR.toString();
                } else if (errorCode == -4) {
                    flags.errorMessage = ErrorType.EXCESSIVE_BUFFERING.toString();
                } else {
                    flags.errorMessage = ErrorType.VIDEO_CRASH.toString();
                }
                fireEvent(PlayerEvent.VIDEO_ERROR);
                break;
            case VIDEO_ENDED:
                // A stopped end unloads the session; a natural end tracks completion and keeps the
                // session open.
                boolean isStopped = data.getBoolean("isStopped", false);

                if (!isStopped) {
                    fireVideoComplete();
                } else {
                    Logger.debug(TAG, "HeartbeatHH unloading video.");
                    fireVideoUnload();
                }
                break;
            case STREAMINFO_ADPOD_STARTED:
                // For a stitcher type of "ima", compared case-insensitively, a play is tracked
                // first if playback was not marked playing.
                if (data.getString("adStitcherType", "").toLowerCase().equalsIgnoreCase("ima")) {
                    if (!flags.playing) {
                        fireEvent(PlayerEvent.PLAY);
                        flags.playing = true;
                    }
                }
                finishCurrentEvent();

                if (data.containsKey("contentTS")) {
                    playbackState.position = data.getDouble("contentTS");
                }

                adCounter.adIndex = 0;
                if (data.containsKey("adPodIndex")) {
                    // The bundle index is zero-based, so an adPodIndex of 0 becomes pod 1; without
                    // it the pod index is incremented.
                    adCounter.podIndex = data.getInt("adPodIndex") + 1;
                } else {
                    adCounter.podIndex++;
                }
                fireEvent(PlayerEvent.AD_BREAK_START);
                break;
            case STREAMINFO_AD_STARTED:
                finishCurrentEvent();
                // VOD ads carry their position in "seq"; live ads are numbered by counting starts
                // since the pod or content reset.
                if (playbackState.isVod) {
                    adCounter.adIndex = data.getInt("seq");
                } else {
                    adCounter.adIndex++;
                }
                // The duration from the bundle replaces any VAST duration set earlier.
                adCounter.adDuration = data.getDouble("duration");
                fireAdStart();
                break;
            // A slate is tracked as an ad with duration -1, in a pod and at an index counted up
            // from the previous values.
            case STREAMINFO_SLATE_STARTED:
                finishCurrentEvent();
                adCounter.podIndex++;
                adCounter.adIndex++;
                adCounter.adDuration = -1;

                // Fires a complete for an ad or chapter flag that finishCurrentEvent left set,
                // with an ad taking precedence.
                PlayerEvent completeEvent = flags.adActive ? PlayerEvent.AD_COMPLETE : null;

                if (completeEvent == null && flags.chapterActive) {
                    completeEvent = PlayerEvent.CHAPTER_COMPLETE;
                }
                if (completeEvent != null) {
                    fireEvent(completeEvent);
                }
                fireAdStart();
                break;
            case STREAMINFO_CONTENT_STARTED:
                adCounter.adIndex = 0;
                // Set before finishing so an active ad break is completed when content resumes.
                flags.adBreakPending = true;
                finishCurrentEvent();
                if (playbackState.isVod) {
                    // A block duration of zero or less falls back to the video duration.
                    chapterState.blockDuration = data.getInt("blockdur") > 0 ? data.getInt("blockdur") : playbackState.duration;
                    // e.g. a "block" of 0 gives block index 1, matching the index set by
                    // resetCounters.
                    chapterState.blockIndex = (long) (data.getInt("block") + 1);
                    chapterState.blockStartTime = data.getInt("blockStartTime");
                } else {
                    // Live blocks have no known length, are numbered by counting starts, and begin
                    // at the current playhead.
                    chapterState.blockDuration = -1.0;
                    chapterState.blockIndex++;
                    chapterState.blockStartTime = playbackState.position;
                }
                fireChapterStart();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Seek, block change, ad duration and user data events from the internal bus.
     */
    @Override
    public boolean onInternalEvent(InternalBus.InternalEvent internalEvent, Bundle data) {
        switch (internalEvent) {
            case REQUEST_SEEK:
                // The matching SEEK_COMPLETE is sent later, from buffering completed or a playhead
                // update.
                flags.seekPending = true;
                fireEvent(PlayerEvent.SEEK_START);
                break;
            case EVENT_SEEK_STARTED:
                int fromBlockIndex = data.getInt("fromBlockIndex"), toBlockIndex = data.getInt("toBlockIndex");
                // Only a seek that crosses block boundaries clears the chapter so a new one can
                // start.
                clearEventStates(fromBlockIndex != toBlockIndex);
                break;
            case EVENT_INCOMING_VAST_AD:
                // VOD ads take their duration from the ad start event instead.
                if (!playbackState.isVod) {
                    adCounter.adDuration = data.getInt("dur");
                }
                break;
            case EVENT_NEW_METADATA:
                byte[] bytes = data.getByteArray("metadata");
                if (bytes != null) {
                    String metadata = new String(bytes);
                }
                break;
            case EVENT_USER_DATA:
                // The "heartbeat" object of the user data JSON is stored for the metadata helper.
                String userData = data.getString("userData");

                if (userData != null) {
                    try {
                        JSONObject userDataJSON = new JSONObject(userData);
                        // optJSONObject gives null when the key is absent, which replaces any
                        // earlier value.
                        metadataHelper.heartbeatJson = userDataJSON.optJSONObject("heartbeat");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }
}
