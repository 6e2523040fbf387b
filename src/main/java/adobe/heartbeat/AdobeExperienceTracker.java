/*
 * Forwards player, data and internal events from the SDK bus into an Adobe Media tracker, turning
 * them into session, chapter, ad break, ad, playback, seek, buffer, bitrate and error calls. The
 * three listener callbacks update the info objects and PlayerState flags, then route through the
 * fire helpers into fireEvent, the only place that calls the tracker. PlayerState sets the order:
 * a session must be loaded before anything but load and error is sent, and finishCurrentEvent
 * closes any open chapter, ad or break before the next one opens. Live streams start their session
 * from program metadata, a stream beacon or a metadata timeout; VOD sessions start on load
 * success.
 */
package adobe.heartbeat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Assurance;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.MediaTracker;
import com.adobe.marketing.mobile.MobileCore;
import com.jalvilix.androidsdk.player.MediaPlayerManager;
import com.jalvilix.androidsdk.util.Logger;

import media.sdk.core.api.AppConfig;
import media.sdk.core.api.DataEvent;
import media.sdk.core.api.VideoEvent;
import app.analytics.conviva.AnalyticsListener;
import media.sdk.core.events.InternalBus.InternalEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdobeExperienceTracker sends information from the video player to the Adobe Analytics and Adobe
 * Media Analytics libraries using the listener pattern.
 *
 */

@SuppressWarnings("FieldCanBeLocal")
public class AdobeExperienceTracker extends AnalyticsListener {

    /**
     * Created once in initialize and set to null by releaseTracker; while null, fireEvent and the
     * start helpers send nothing, and nothing in this class creates a new one.
     */
    private MediaTracker tracker;

    /**
     * Recomputed on every VIDEO_PLAYHEAD event; only when true is the new playhead pushed to the
     * tracker.
     */
    boolean playheadChanged = false;

    /**
     * The previous playhead sample in whole seconds, compared with videoInfo.playhead using a 0.8
     * s threshold.
     */
    double lastPlayhead = 0;
    private PlayerState state = new PlayerState();
    private final MetadataHelper metadataHelper = new MetadataHelper();
    /**
     * Field initializers run before the constructor body, so the log level and Assurance URL are
     * already read when initialize uses them.
     */
    private AdobeConfig adobeConfig = new AdobeConfig();
    private VideoInfo videoInfo = new VideoInfo();
    private AdInfo adInfo = new AdInfo();
    private StreamSettings streamSettings = new StreamSettings();
    private ChapterInfo chapterInfo = new ChapterInfo();
    /**
     * Nonzero only while a live stream waits for program metadata; VIDEO_STARTED sets it, and both
     * metadata arrival and the timeout clear it to 0.
     */
    private long metadataRequestTime;

    /**
     * Initializer for AdobeExperienceTracker.
     */
    public AdobeExperienceTracker(){

        initialize();
    }

    /**
     * Runs on the main looper one second after an error or onReset; once the tracker is released,
     * later events are only logged.
     */
    private void resetAfterDelay() {
        releaseTracker();

    }

    private void initialize() {

        MobileCore.setApplication( AppConfig.getInstance().applicationRef.get() );
        // logLevel is used as an index into LoggingMode's constants, so it must lie between 0 and
        // the number of constants minus one.
        MobileCore.setLogLevel( LoggingMode.values()[adobeConfig.logLevel] );

        try
        {
            // Assurance is registered only when an Assurance URL is configured; the other three
            // extensions are always registered before start.
            if (adobeConfig.griffonUrl != null) {
                Assurance.registerExtension();
            }
            Media.registerExtension();
            Analytics.registerExtension();
            Identity.registerExtension();
            // Extensions must be registered before MobileCore.start, which receives a callback
            // that holds this tracker.
            MobileCore.start( new StartCallback(this ) );
        }
        catch( InvalidInitException e)
        {
            // A failed registration is only logged; the tracker below is still created.
            Logger.debug("AdobeExperienceManager", e.toString());
        }

        tracker = Media.createTracker();
    }

    /**
     * Closes any open chapter, ad and break and ends the session, then resets every info object.
     * When a video is loaded, fireVideoUnload calls back into this method; that second pass sees
     * videoLoaded false and only resets.
     */
    private void finishSession(){
        if( state.videoLoaded ) {
            finishCurrentEvent();
            fireVideoUnload();
        }
        state.reset();
        videoInfo.reset();
        adInfo.reset();
        streamSettings.reset();
        chapterInfo.reset();
    }

    private void resetCounters() {
        adInfo.adPodIndex = 0; // start from 0 since it would be incremented to 1 before first use
        chapterInfo.chapterNumber = 1L;
    }

    /**
     * Seconds since midnight UTC, from 0 to 86399; at 01:02:03 UTC this gives 3600 + 120 + 3 =
     * 3723.
     */
    private int getUtcSecondsOfDay() {
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        return calendar.get( Calendar.HOUR_OF_DAY )*60*60
                + calendar.get( Calendar.MINUTE )*60
                + calendar.get( Calendar.SECOND );

    }

    /**
     * Key lookup order is "adid", then "adId", then "adID"; when none is present the id is "NA".
     */
    private String getAdId(Bundle eventData) {
        String adIdMetadata = "NA";
        if(eventData.containsKey("adid")) {
            adIdMetadata = eventData.getString("adid");
        } else if(eventData.containsKey("adId")) {
            adIdMetadata = eventData.getString("adId");
        } else if(eventData.containsKey("adID")) {
            adIdMetadata = eventData.getString("adID");
        }

        return adIdMetadata;
    }

    /**
     * Synchronized so that the state flags and the tracker call for each event change together.
     */
    private synchronized void fireEvent(final PlayerEvent playerEvent) {
        // Load and error are the only events allowed before a session exists, so an error can be
        // reported even for a load that failed.
        if (playerEvent != PlayerEvent.VIDEO_LOAD && playerEvent != PlayerEvent.VIDEO_ERROR && !state.videoLoaded) {
            Logger.debug("AdobeExperienceManager", "AdobeExperience event: ignored " + playerEvent + " video is not loaded yet.");
            return;
        }

        if (tracker == null) {

            Logger.debug("AdobeExperienceManager", "AdobeExperience event: " + playerEvent.toString() + " is not fired because vplugin is not initialized yet");
            return;
        }

        Logger.debug("AdobeExperienceManager", "AdobeExperience FIRING " + playerEvent + "!");

        Logger.debug("AdobeExperienceManager", "AdobeExperience event: " + playerEvent + " ");

        switch(playerEvent) {
            case VIDEO_LOAD:
                // Opens the Adobe session with the media object built from videoInfo plus the
                // session parameters from metadataHelper.
                tracker.trackSessionStart(createMediaData(), metadataHelper.sessionParams());
                break;
            case VIDEO_UNLOAD:
                tracker.trackSessionEnd();
                // Clearing these makes the next session's first finishCurrentEvent send a fresh
                // PLAY.
                state.inAd = false;
                state.started = false;
                break;
            case PLAY:
                tracker.trackPlay();
                // A PLAY during an ad marks the break as pending so finishCurrentEvent will close
                // it; outside an ad it marks content as started.
                if(state.inAd) {
                    state.adBreakPending = true;
                }
                else {
                    state.started = true;
                }
                state.playing = true;
                break;
            case PAUSE:

                tracker.trackPause();
                state.playing = false;
                break;
            case SEEK_START:
                tracker.trackEvent(Media.Event.SeekStart, null, null);
                break;
            case SEEK_COMPLETE:
                tracker.trackEvent(Media.Event.SeekComplete, null, null);
                break;
            case BUFFER_START:
                tracker.trackEvent(Media.Event.BufferStart, null, null);
                break;
            case BUFFER_COMPLETE:
                tracker.trackEvent(Media.Event.BufferComplete, null, null);
                break;
            case AD_START:
                state.inAd = true;
                tracker.trackEvent(Media.Event.AdStart, createAdData(), metadataHelper.getAdMetadata());
                break;
            case AD_COMPLETE:
                // Without an open break the ad is not completed and the trailing "fired" log is
                // skipped.
                if(!state.adBreakActive) {
                    return;
                }
                state.inAd = false;
                tracker.trackEvent(Media.Event.AdComplete, null, null);
                break;
            case AD_BREAK_COMPLETE:
                tracker.trackEvent(Media.Event.AdBreakComplete, null, null);
                state.adBreakActive = false;
                break;
            case AD_BREAK_START:
                // A second break start while one is open is dropped, so pod starts never nest.
                if(state.adBreakActive) {
                    return;
                }
                tracker.trackEvent(Media.Event.AdBreakStart, createAdBreakData(), null);
                state.adBreakActive = true;
                break;
            case CHAPTER_START:
                state.inChapter = true;
                tracker.trackEvent(Media.Event.ChapterStart, createChapterData(), metadataHelper.getChapterMetadata());
                break;
            case CHAPTER_COMPLETE:
                state.inChapter = false;
                tracker.trackEvent(Media.Event.ChapterComplete, null, null);
                break;
            case VIDEO_COMPLETE:
                tracker.trackComplete();
                break;
            case VIDEO_ERROR:
                // ErrorType names go out in lowercase, for example LOAD_FAILURE becomes
                // "load_failure"; the tracker is released one second later.
                tracker.trackError(state.lastError.toLowerCase(Locale.ENGLISH));
                scheduleDelayedReset();
                break;
            case BITRATE_CHANGE:


                // loadTime holds the startup delay only after VIDEO_STARTED has run; 2750 ms gives
                // 2.75 s.
                final double startupTime =  videoInfo.loadTime / 1000.0;
                // Only bitrate is updated from events, so fps stays 30 and dropped frames stay 0
                // unless a reset changes them.
                HashMap<String, Object> qoeData = Media.createQoEObject(streamSettings.bitrate, startupTime,
                        streamSettings.fps, streamSettings.droppedFrames);
                tracker.updateQoEObject(qoeData);
                tracker.trackEvent(Media.Event.BitrateChange, null, null);
                break;
            default:
                Logger.debug("AdobeExperienceManager", "Unhandled player event: " + playerEvent.toString());
                break;
        }

        Logger.debug("AdobeExperienceManager", "AdobeExperience event: " + playerEvent.toString() + " fired.");
    }

    /**
     * Handles a new live program: it completes and unloads any current session, resets counters,
     * reads title, upload id and broadcast span, and then opens a session and its first chapter.
     */
    private void handleMetadata(String metadata) {
        try {
            JSONObject event = new JSONObject(metadata);

            // Unloading runs finishSession, which resets videoInfo and chapterInfo, so the fields
            // below are filled in after the reset.
            if (state.videoLoaded) {
                fireVideoComplete();
                fireVideoUnload();
            }

            if (state.inChapter) {
                finishCurrentEvent();
            }

            // Resetting here makes the program's ad pods count from 1 again and its first chapter
            // number 1.
            resetCounters();

            JSONObject eventData = event.optJSONObject("event");
            // Without an "event" object the counters stay reset but no session or chapter is
            // started.
            if (eventData == null) {
                Logger.error("AdobeExperienceManager", "AdobeExperience is unable to parse event metadata ");
                return;
            }

            if (eventData.has("def_title")) {
                chapterInfo.chapterName = eventData.getString("def_title");
            }
            if (eventData.has("upload_id")) {
                chapterInfo.blockId = eventData.getString("upload_id");
            }

            // The chapter length is the broadcast end minus the broadcast start, via
            // getBroadcastDuration.
            if(eventData.has("ts_broadcast_start") && eventData.has("ts_broadcast_end"))
                chapterInfo.chapterDuration = getBroadcastDuration(eventData);

            // After the unload above, videoLoaded is false here, so each program opens a new
            // session that lasts the broadcast span.
            if (!state.videoLoaded) {
                videoInfo.duration = getBroadcastDuration(eventData);
                fireVideoLoad();
            }

            fireChapterStart();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on seek start; when the seek crosses blocks the chapter flag is dropped without a
     * ChapterComplete, so the next content start can open a new chapter instead of being refused
     * by fireChapterStart.
     */
    private synchronized void clearChapterState(boolean newBlock) {
        Logger.debug("AdobeExperienceManager", "AdobeExperience clear event states: " + newBlock);
        if (newBlock)
            state.inChapter = false;

    }

    /**
     * Uses "adTitle" when present and falls back to the ad id lookup otherwise.
     */
    private String getAdTitle(Bundle eventData) {
        String adTitle;
        if(eventData.containsKey("adTitle")) {
            adTitle = eventData.getString("adTitle", "NA");
        } else {
            adTitle = getAdId(eventData);
        }

        return adTitle;
    }

    private void updateVideoInfo(Bundle eventData) {
        if(eventData.containsKey("isVod") || eventData.containsKey("curIsVod")) {
            // "curIsVod" takes priority over "isVod", and true is the default when the chosen
            // key's value is missing.
            videoInfo.isVod = eventData.getBoolean("curIsVod",eventData.getBoolean("isVod", true));
        }
        if (eventData.containsKey("videoJson")) {
            try {
                String streamObjStr = eventData.getString("videoJson");
                // A null videoJson sets duration to 0 and takes the VOD flag from "isVod".
                if(streamObjStr == null) {
                    videoInfo.duration = 0;
                    videoInfo.isVod = eventData.getBoolean("isVod", true);
                }
                else {
                    JSONObject streamObj = new JSONObject(eventData.getString("videoJson"));
                    videoInfo.duration = 0;
                    videoInfo.videoName = streamObj.optString("def_title");
                    videoInfo.uploadId = streamObj.optString("upload_id");

                    String videoType = streamObj.optString("video_type");
                    if(videoType != null && !videoType.isEmpty()) {
                        videoInfo.isVod = !videoType.equalsIgnoreCase("2"); // 2  correspond to live video, else it is vod always
                    }
                    // The VOD duration comes from the JSON "duration" in seconds, defaulting to 0.
                    if(videoInfo.isVod) {
                        videoInfo.duration = streamObj.optInt("duration", 0);
                    } else {
                        videoInfo.duration = 24 * 60 * 60; // 24 hours duration in seconds for live video
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Without videoJson the name and id come straight from the bundle, using the defaults
            // "videoname" and "videoid".
            videoInfo.duration = 0;
            videoInfo.videoName = eventData.getString("def_title", "videoname");
            videoInfo.uploadId = eventData.getString("upload_id", "videoid");
        }
    }

    private synchronized void scheduleDelayedReset() {
        // 1000 ms gives the error or reset events already queued time to be handled before the
        // tracker is released.
        new Handler(Looper.getMainLooper()).postDelayed(() -> resetAfterDelay(), 1000);
    }

    /**
     * The session is completed and unloaded while the tracker is still set, because fireEvent
     * sends nothing once it is null.
     */
    private void releaseTracker() {
        if( tracker == null ) return;
        if( state.videoLoaded ) {
            fireVideoComplete();
            fireVideoUnload();
        }
        tracker = null;
    }

    /**
     * Closes whatever is open, in a fixed order: a first PLAY if content never started, then the
     * chapter, then the ad, and then the break, so completes never come before a play.
     */
    private void finishCurrentEvent() {
        if( !state.videoLoaded ) {
            Logger.error("AdobeExperienceManager", "finishCurrentEvent before video load");
            return;
        }
        Logger.debug("AdobeExperienceManager", "AdobeExperience: IsChapter: " + state.inChapter + "\tisAd: " + state.inAd);
        if(!state.started) {
            fireEvent(PlayerEvent.PLAY);
            // Set even when the PLAY ran during an ad, where fireEvent itself leaves started
            // false, so PLAY is sent at most once per session.
            state.started = true;
        }
        if (state.inChapter) fireEvent(PlayerEvent.CHAPTER_COMPLETE);
        if (state.inAd) fireEvent(PlayerEvent.AD_COMPLETE);
        // A break is closed only when it is both open and marked pending, by a PLAY during an ad
        // or by a content start; a slate or ad start alone leaves it open.
        if(state.adBreakActive && state.adBreakPending) {
            fireEvent(PlayerEvent.AD_BREAK_COMPLETE);
        }
        state.adBreakPending = false;
    }

    /**
     * Checks the loaded state and the tracker before AD_START, because fireEvent sets inAd only
     * when it gets past its own checks.
     */
    private void fireAdStart() {
        if( !state.videoLoaded ) {
            Logger.error("AdobeExperienceManager", "fireAdStart before video load");
            return;
        }
        if(tracker == null) {
            Logger.debug("AdobeExperienceManager", "AdobeExperience event: AD_START is not fired. AdobeExperience library not initialized.");
            return;
        }
        fireEvent(PlayerEvent.AD_START);

    }

    /**
     * Refuses while a chapter is open, then closes the current ad, break or chapter before
     * starting the new one with chapterInfo's current values.
     */
    private void fireChapterStart() {
        if (state.inChapter) {
            Logger.error("AdobeExperienceManager", "Chapter has already started. Cannot fire chapter start");
            return;
        }
        if (tracker == null) {
            Logger.debug("AdobeExperienceManager", "AdobeExperience event: CHAPTER_START is not fired because vplugin is not initialized yet");
            return;
        }
        finishCurrentEvent();
        fireEvent(PlayerEvent.CHAPTER_START);

    }

    /**
     * Sends Complete but leaves the session loaded; only fireVideoUnload ends it.
     */
    private void fireVideoComplete() {
        if( state.videoLoaded ) {
            finishCurrentEvent();
            fireEvent(PlayerEvent.VIDEO_COMPLETE);
        }
    }

    private void fireVideoLoad() {
        if( state.videoLoaded ) {
            Logger.error("AdobeExperienceManager", "fireVideoLoad() called event though video is already loaded!");
            return;
        }
        // Set before firing so later events pass fireEvent's loaded check; playing true lets the
        // next VIDEO_PAUSED send a PAUSE.
        state.videoLoaded = true;
        state.playing = true;

        fireEvent(PlayerEvent.VIDEO_LOAD);

    }

    /**
     * The order matters: SessionEnd is sent while videoLoaded is still true, otherwise fireEvent
     * would drop it, and then the flag is cleared so finishSession only resets.
     */
    private void fireVideoUnload() {
        if( !state.videoLoaded ) {
            Logger.error("AdobeExperienceManager", "fireVideoUnload() called but video not loaded yet!");
            return;
        }
        fireEvent(PlayerEvent.VIDEO_UNLOAD);
        state.videoLoaded = false;
        finishSession();
    }

    /**
     * A metadata override for the break name wins over adName (for example "Mid-roll"); the pod
     * index is the break position and the playhead its start time.
     */
    private HashMap<String,Object> createAdBreakData() {
        String adBreakName = metadataHelper.getValue(AppConfig.MetadataKeys.adBreakName, adInfo.adName);
        return Media.createAdBreakObject(adBreakName, adInfo.adPodIndex, videoInfo.playhead);
    }

    private HashMap<String,Object> createAdData() {
        return Media.createAdObject(adInfo.adName, adInfo.adId, adInfo.sequence, adInfo.adDuration);
    }


    /**
     * Negative durations become 0; live chapters are set to -1.0 and so always report 0.
     */
    private HashMap<String, Object> createChapterData() {
        String chapterName = metadataHelper.getValue(AppConfig.MetadataKeys.chapterName, chapterInfo.chapterName);
        if(chapterInfo.chapterDuration < 0.0) {
            chapterInfo.chapterDuration = 0.0;
        }

        return Media.createChapterObject(chapterName, chapterInfo.chapterNumber, chapterInfo.chapterDuration, chapterInfo.chapterStart);
    }

    /**
     * A negative duration is sent as 0; isVod selects the stream type "vod" or "live".
     */
    private HashMap<String, Object> createMediaData()  {
        String name = metadataHelper.getValue(AppConfig.MetadataKeys.videoName, videoInfo.videoName);
        String id = metadataHelper.getValue(AppConfig.MetadataKeys.videoID, videoInfo.uploadId);
        String streamType = videoInfo.isVod ? "vod":"live";
        double duration = Math.max(videoInfo.duration, 0);

        return Media.createMediaObject(name, id, duration, streamType, Media.MediaType.Video);
    }


    // AnalyticsListener methods
    @Override
    public boolean onDataEvent(final DataEvent dataEvent, final String message, final Bundle eventData)
    {
        Logger.debug("AdobeExperienceManager", "onDataEvent " + dataEvent + " " + eventData);
        // metadataHelper sees every data event before this class acts on it, so overrides for the
        // names are ready when the media object is built.
        metadataHelper.handleDataEvent(dataEvent, message, eventData);
        if(dataEvent == DataEvent.VIDEO_LOAD_SUCCESS) {
            // Ends any previous session and clears all state before the new video is described and
            // loaded.
            finishSession();
            // Holds the load-success time here; VIDEO_STARTED turns it into the startup delay.
            videoInfo.loadTime = new Date().getTime();
            updateVideoInfo(eventData);
            fireVideoLoad();
        } else if( dataEvent == DataEvent.VIDEO_LOAD_FAILURE ) {
            state.lastError = ErrorType.LOAD_FAILURE.toString();
            fireEvent(PlayerEvent.VIDEO_ERROR);
        } else if(dataEvent == DataEvent.NEW_PROGRAM_METADATA){
            // Arriving metadata cancels the live metadata timeout.
            metadataRequestTime = 0;
            handleMetadata(eventData.getString("metaDataString"));
            adInfo.adPodIndex = 0;
        }
        return false;
    }

    @Override
    public void onReset( ) {
        scheduleDelayedReset();
    }


    @Override
    public boolean onVideoEvent(final VideoEvent videoEvent, final Bundle eventData)
    {
        // Playhead events come often, so they are not logged.
        if(videoEvent != VideoEvent.VIDEO_PLAYHEAD){
            Logger.debug("AdobeExperienceManager", "onVideoEvent " + videoEvent + " " + eventData);
        }
        switch(videoEvent) {
            case VIDEO_PLAYBACK_ERROR:
                // err_what maps to an error type: the renderer init error's ordinal is a manifest
                // error, -4 is excessive buffering, and any other code is a crash.
                int errorCode = eventData.getInt("err_what");
                if(errorCode == MediaPlayerManager.ErrorCode.RendererInitError.ordinal()) {
                    state.lastError = ErrorType.MANIFEST_ERROR.toString();
                } else if(errorCode ==  -4) {
                    state.lastError = ErrorType.EXCESSIVE_BUFFERING.toString();
                } else {
                    state.lastError = ErrorType.VIDEO_CRASH.toString();
                }
                fireEvent(PlayerEvent.VIDEO_ERROR);
                break;

            case VIDEO_ENDED:
                // A natural end sends Complete and keeps the session; a stop ends the session.
                if(!eventData.getBoolean("isStopped", false)) {
                    fireVideoComplete();
                } else {
                    Logger.debug("AdobeExperienceManager", "AdobeExperience unloading video.");
                    fireVideoUnload();
                }
                break;

            case VIDEO_STARTED:
                // Example: a load success at 10,000 ms and a start at 12,750 ms give loadTime
                // 2750.
                videoInfo.loadTime = new Date().getTime() - videoInfo.loadTime;

                // Live streams start the metadata timeout clock that the playhead handler checks.
                if( !videoInfo.isVod ) {
                    metadataRequestTime = System.currentTimeMillis();
                }
                break;
            case VIDEO_BUFFERING_STARTED:

                fireEvent(PlayerEvent.BUFFER_START);
                break;
            case VIDEO_BUFFERING_COMPLETED:
                fireEvent(PlayerEvent.BUFFER_COMPLETE);
                // When buffering ends during a seek, the seek is completed with it.
                if(state.seeking) {
                    fireEvent(PlayerEvent.SEEK_COMPLETE);
                    state.seeking = false;
                }
                break;
            case VIDEO_PAUSED:
                // The playing flag stops repeated pause or resume events from sending duplicate
                // calls.
                if(state.playing) {
                    fireEvent(PlayerEvent.PAUSE);
                }
                break;
            case VIDEO_RESUMED:
                if(!state.playing) {
                    fireEvent(PlayerEvent.PLAY);
                }
                break;
            case STREAMINFO_ADPOD_STARTED:
                // For an IMA stitcher, playback is marked as started before the pod so that the ad
                // break follows a play.
                if(eventData.getString("adStitcherType","").toLowerCase().equalsIgnoreCase("ima")) {
                    if(!state.playing) {
                        fireEvent(PlayerEvent.PLAY);
                        state.playing = true;
                    }
                }
                finishCurrentEvent();
                if(eventData.containsKey("contentTS")) {
                    videoInfo.playhead = eventData.getDouble("contentTS");
                }
                adInfo.sequence = 0;
                if(eventData.containsKey("adPodIndex")) {
                    // The event's pod index counts from 0, so 0 becomes 1; without it the previous
                    // index is incremented.
                    adInfo.adPodIndex = eventData.getInt("adPodIndex") + 1;
                } else {
                    adInfo.adPodIndex = adInfo.adPodIndex + 1;
                }

                String type = eventData.getString("type");
                // The pod type picks the break name: "midroll" gives Mid-roll, "postroll" gives
                // Post-roll, and anything else, or no type, gives Pre-roll.
                adInfo.adName = "Pre-roll";
                if(type != null) {
                    if (type.equalsIgnoreCase("midroll"))
                        adInfo.adName = "Mid-roll";
                    else if (type.equalsIgnoreCase("postroll"))
                        adInfo.adName = "Post-roll";
                }

                fireEvent(PlayerEvent.AD_BREAK_START);
                break;

            case STREAMINFO_AD_STARTED:
                finishCurrentEvent();
                adInfo.adId = getAdId(eventData);
                adInfo.adName = getAdTitle(eventData);
                // For VOD the "seq" value is used, and values below 1 are raised by one (0 becomes
                // 1); for live the count restarts at 0 on each pod and content start.
                if(videoInfo.isVod) {
                    adInfo.sequence = eventData.getInt("seq");
                    if (adInfo.sequence < 1) {
                        adInfo.sequence = adInfo.sequence + 1;
                    }
                } else {
                    adInfo.sequence = adInfo.sequence + 1;
                }
                adInfo.adDuration = eventData.getDouble("duration", 0);
                fireAdStart();
                break;
            case STREAMINFO_SLATE_STARTED:
                finishCurrentEvent();
                // A slate is tracked as an ad of its own: a new pod index, the next sequence
                // number and duration -1.
                adInfo.adPodIndex = adInfo.adPodIndex + 1;
                adInfo.sequence = adInfo.sequence + 1;
                adInfo.adDuration = -1;

                PlayerEvent completeEvent;
                // Completes whichever ad or chapter is still flagged after finishCurrentEvent,
                // then starts the slate as an ad.
                if(state.inAd) {
                    completeEvent = PlayerEvent.AD_COMPLETE;
                }
                else if(state.inChapter) {
                    completeEvent =   PlayerEvent.CHAPTER_COMPLETE;
                }
                else {
                    fireAdStart();
                    break;
                }

                fireEvent(completeEvent);
                fireAdStart();
                break;
            case STREAMINFO_CONTENT_STARTED:
                adInfo.sequence = 0;
                // Marking the break pending lets finishCurrentEvent close any open ad break before
                // the chapter starts.
                state.adBreakPending = true;
                finishCurrentEvent();
                if( videoInfo.isVod ) {

                    // A positive "blockdur" sets the chapter length; otherwise it is the whole
                    // video's duration.
                    if(eventData.getInt("blockdur") > 0) {
                        chapterInfo.chapterDuration = (double)eventData.getInt("blockdur");
                    } else {
                        chapterInfo.chapterDuration = videoInfo.duration;
                    }
                    // The block index counts from 0, so block 0 becomes chapter 1.
                    chapterInfo.chapterNumber = (long)eventData.getInt("block") + 1;
                    chapterInfo.chapterStart = eventData.getInt("blockStartTime");
                } else {
                    // A live chapter has no known length, so it goes out as 0; it takes the next
                    // number and starts at the current playhead.
                    chapterInfo.chapterDuration = -1.0;
                    chapterInfo.chapterNumber = chapterInfo.chapterNumber + 1L;
                    chapterInfo.chapterStart = videoInfo.playhead;
                }
                fireChapterStart();
                break;
            case VIDEO_BITRATE_CHANGED:
                streamSettings.bitrate = eventData.getInt("bitrate");
                fireEvent(PlayerEvent.BITRATE_CHANGE);
                break;
            case VIDEO_PLAYHEAD:
                if(!videoInfo.isVod) {
                    // Live playhead is seconds of day in UTC. Example: with playhead 3724 and the
                    // last sample 3724, a tick at 3725 finds no change and stores 3725; the next
                    // tick finds a gap of 1 > 0.8 and sets the playhead to the current second.
                    playheadChanged = Math.abs(videoInfo.playhead - lastPlayhead) > 0.8f;

                    int utcSecondsOfDay = getUtcSecondsOfDay();

                    if(playheadChanged){
                        videoInfo.playhead = utcSecondsOfDay;
                        Logger.debug("PLAYHEADUPDATED", "Playhead " + videoInfo.playhead);
                    }
                    lastPlayhead = utcSecondsOfDay;
                }
                else {
                    // VOD position is in milliseconds and is rounded to seconds, so 12,400 ms
                    // becomes 12; the duration is updated on every tick.
                    playheadChanged = Math.abs(videoInfo.playhead - lastPlayhead) > 0.8f;
                    if ( playheadChanged ) {
                        videoInfo.playhead = Math.round(eventData.getLong("position") / 1000.0);
                    }
                    videoInfo.duration = eventData.getLong("duration") / 1000.0;
                    lastPlayhead = Math.round(eventData.getLong("position") / 1000.0);
                }

                // A playhead tick also ends a pending seek.
                if(state.seeking) {
                    fireEvent(PlayerEvent.SEEK_COMPLETE);
                    state.seeking = false;
                }

                if(metadataRequestTime != 0) {
                    // When live metadata is slower than the configured timeout, the session and a
                    // chapter are started with the stream info already at hand; fireVideoLoad
                    // refuses if a session is already loaded.
                    if(System.currentTimeMillis() - metadataRequestTime > AppConfig.getInstance().timeouts.metadataTimeoutMillis) {
                        metadataRequestTime = 0;
                        Logger.debug("AdobeExperienceManager", "Metadata Lookup timeout occurred! Force starting HB Analytics");
                        fireVideoLoad();
                        fireChapterStart();
                    }
                }

                if(playheadChanged && tracker != null) {
                    tracker.updateCurrentPlayhead(videoInfo.playhead);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onInternalEvent(final InternalEvent internalEvent, final Bundle eventData)
    {

        // Caption print requests are not logged.
        if(internalEvent != InternalEvent.REQUEST_CC_PRINT_TO_TEXTBOX ) {
            Logger.debug("AdobeExperienceManager", "onInternalEvent " + internalEvent + " " + eventData);
        }

        switch(internalEvent) {

            case EVENT_NEW_METADATA:
                byte[] meta = eventData.getByteArray("metadata");
                if (meta != null)
                {
                    new String(meta);
                }
                break;
            case EVENT_STREAM_BEACON:
                // Only a live stream with no session loads from the beacon; isVod is false after a
                // reset, so this runs before any VOD flag is known.
                if(!state.videoLoaded && !videoInfo.isVod) {
                    videoInfo.isVod = eventData.getBoolean("curIsVod", true);
                    videoInfo.videoName = eventData.getString("title", "No Name");
                    videoInfo.uploadId = eventData.getString("event_id", "No ID");
                    videoInfo.duration = eventData.getDouble("duration", 0);
                    fireVideoLoad();
                }
                break;
            case REQUEST_SEEK:
                // The seeking flag is cleared by the next buffer completion or playhead tick,
                // which send SeekComplete.
                state.seeking = true;
                fireEvent(PlayerEvent.SEEK_START);
                break;
            case EVENT_USER_DATA:
                String userData = eventData.getString("userData");
                if(userData != null) {
                    try {
                        JSONObject userObj = new JSONObject(userData);
                        // Replaces the heartbeat settings that metadataHelper uses; org.json gives
                        // null when the "heartbeat" key is missing or is not an object.
                        metadataHelper.heartbeatJson = userObj.optJSONObject("heartbeat");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case EVENT_SEEK_STARTED:
                int fromBlockIndex = eventData.getInt("fromBlockIndex");
                int toBlockIndex = eventData.getInt("toBlockIndex");
                clearChapterState(fromBlockIndex != toBlockIndex);
                break;
            case EVENT_INCOMING_VAST_AD:
                // The VAST ad duration is used only for live streams; for VOD the AD_STARTED
                // bundle supplies it.
                if( !videoInfo.isVod ) {
                    adInfo.adDuration = eventData.getDouble("duration", 0.0);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The broadcast span is end minus start, for example 1000.5 and 4600.5 give 3600.0; a missing
     * or non-numeric timestamp makes parseDouble throw, and 0.0 is returned.
     */
    double getBroadcastDuration(JSONObject eventData) {
        String startTime = eventData.optString("ts_broadcast_start");
        String endTime = eventData.optString("ts_broadcast_end");

        try {
            Double broadStartTime = Double.parseDouble(startTime);
            Double broadEndTime = Double.parseDouble(endTime);

            if(broadStartTime != null && broadEndTime != null) {
                return broadEndTime - broadStartTime;
            }
            return videoInfo.duration;

        } catch (NumberFormatException e) {

            Logger.debug("AdobeExperienceManager", e.toString());
            return 0.0;
        }

    }

    /**
     * The internal event names that fireEvent maps onto tracker calls; a constant with no case of
     * its own falls to the default log.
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
     * Names reported through trackError in lowercase, with lastError holding the chosen name.
     */
    private enum ErrorType {
        MANIFEST_ERROR,
        EXCESSIVE_BUFFERING,
        LOAD_FAILURE,
        VIDEO_CRASH
    }

    /**
     * Playhead and duration are in seconds; loadTime holds a timestamp after load success, a
     * startup delay in milliseconds after VIDEO_STARTED, and -1 after a reset.
     */
    private class VideoInfo {

        double playhead;
        double duration;
        boolean isVod;
        long loadTime;

        String videoName;
        String uploadId;

        private VideoInfo(){
            reset();
        }

        private void reset() {
            playhead = 0;
            duration = 0;
            isVod = false;
            loadTime = -1L;
            videoName = "videoName";
            uploadId = "uploadId";
        }
    }

    /**
     * Without a constructor, its fields keep Java defaults (0 and null) until finishSession first
     * calls reset.
     */
    private class AdInfo {
        long adPodIndex;
        long sequence;
        double adDuration;
        String adId;
        String adName;

        private void reset() {
            adPodIndex = 0;
            sequence = 0;
            adDuration = 1;
            adId = "adId";
            adName = "adName";
        }
    }

    /**
     * reset leaves blockId untouched and sets the chapter number to 0, whereas resetCounters sets
     * it to 1.
     */
    private class ChapterInfo {
        private Double chapterDuration;
        private Long chapterNumber;
        private double chapterStart;
        public String blockId;
        public String chapterName;

        private ChapterInfo(){
            reset();
        }

        private void reset() {
            chapterDuration = -1.0;
            chapterNumber = 0L;
            chapterStart = 0.0;
            chapterName = "videoName";
        }



    }

    /**
     * Defaults used for QoE reports: 1,048,576 bits per second, 30 fps and no dropped frames.
     */
    private class StreamSettings {
        private long droppedFrames;
        private double fps;
        private long bitrate;

        private StreamSettings(){
            reset();
        }

        private void reset(){
            droppedFrames = 0;
            fps = 30;
            bitrate = 1024L*1024L;
        }
    }

    /**
     * Flags shared by all handlers; fireEvent, finishCurrentEvent and the fire helpers read them
     * to keep tracker calls in a valid order, and reset clears them all.
     */
    class PlayerState {
        boolean videoLoaded;
        boolean playing;
        boolean inAd;
        String lastError = "";
        boolean inChapter;
        boolean started;
        boolean adBreakPending;
        boolean adBreakActive;
        boolean seeking;

        PlayerState(){
            reset();
        }

        void reset() {
            videoLoaded = false;
            playing = false;
            inChapter = false;
            started = false;
            inAd = false;
            adBreakPending = false;
            adBreakActive = false;
            lastError = "";
            seeking = false;
        }
    }

    /**
     * Read from AppConfig settings once, when the tracker is constructed.
     */
    private class AdobeConfig {
        private final String adobeAppId = AppConfig.getInstance().settings.getString(AppConfig.ConfigKey.adobeAppId.toString());
        private final String griffonUrl = AppConfig.getInstance().settings.getString(AppConfig.ConfigKey.griffonUrl.toString());
        private Integer logLevel = AppConfig.getInstance().settings.logLevel;

    }
}
