/*
 * Translates player, video and internal bus events into Conviva video and ad analytics reports.
 * The three event entry points map each incoming event to a ConvivaEvent, and reportEvent is the
 * one dispatcher that calls the Conviva SDK, sometimes calling itself to close or replay pods. The
 * handlers share mutable state: sessionId (NO_SESSION_KEY when no session exists), playbackState,
 * the ad, pod and seek flags, the last playhead, and the content metadata maps.
 * updateContentMetadata gathers content details from load bundles, and buildContentMetadata turns
 * them into the map sent when a session starts or its content info is refreshed. The constructor
 * sets up the SDK, a content session must start before most playback metrics are sent, and release
 * tears everything down.
 */
package app.analytics.conviva;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.conviva.sdk.ConvivaAdAnalytics;
import com.conviva.sdk.ConvivaAnalytics;
import com.conviva.sdk.ConvivaExperienceAnalytics;
import com.conviva.sdk.ConvivaSdkConstants;
import com.conviva.sdk.ConvivaVideoAnalytics;

import com.jalvilix.androidsdk.util.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import media.sdk.core.events.InternalBus.InternalEvent;
import app.analytics.util.JsonMapHelper;
import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.player.PlayerHost;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.api.AppConfig;

import java.net.URI;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConvivaExperienceAnalytics.ICallback so that setupPlayerInfo can register this object
 * on videoAnalytics; release unregisters it before releasing the SDK objects.
 */
public class ConvivaManager extends AnalyticsListener implements ConvivaExperienceAnalytics.ICallback {

    /**
     * Built in the constructor and set to null by release, so every report path checks it for null
     * first.
     */
    ConvivaVideoAnalytics videoAnalytics;
    /**
     * Built from videoAnalytics, so ad reports belong to the same playback session; it is also set
     * to null by release.
     */
    ConvivaAdAnalytics adAnalytics;

    private final static String TAG = "ConvivaManager";

    // session id reported when no Conviva session exists
    private static final int NO_SESSION_KEY = -2;

    /**
     * Set from videoAnalytics.getSessionId in startSession, and set back to NO_SESSION_KEY by
     * endSession and resetFields; playback metrics, ad bitrate and ad break calls are skipped
     * while it equals NO_SESSION_KEY.
     */
    private int sessionId;
    /**
     * Local playback state machine; VIDEO_PLAYHEAD and VIDEO_BUFFERING_STARTED use it to decide
     * whether to report playing or buffering.
     */
    private PlaybackState playbackState;
    /**
     * True after VIDEO_LOAD_SUCCESS and false after a load failure or release; VIDEO_ENDED is
     * ignored while it is false.
     */
    private boolean sessionActive;
    /**
     * True between CONVIVA_AD_START and stopAdReporting, or until a reset clears it.
     */
    private boolean adActive;
    /**
     * True between CONVIVA_AD_POD_START and CONVIVA_AD_POD_END; individual ads nest inside this.
     */
    private boolean adPodActive;
    /**
     * Set by EVENT_SEEK_STARTED and cleared when a seek end is reported from VIDEO_RESUMED or
     * VIDEO_PLAYHEAD.
     */
    private boolean seeking;
    /**
     * Set by buildContentMetadata when a VOD duration is zero or unparsable, which leaves
     * Conviva.duration out until VIDEO_STARTED clears the flag and rebuilds the content info.
     */
    private boolean durationUnknown;
    /**
     * Ensures that only the first content build per session can mark the duration as unknown, so
     * the rebuild after VIDEO_STARTED always sends a duration.
     */
    private boolean durationFallbackUsed;
    /**
     * Playhead in whole seconds, stored only while playing or when playback is first detected.
     */
    private float playheadPosition;
    /**
     * Position captured on the first playhead after a seek starts; -1 means it has not been
     * captured yet.
     */
    private float seekTarget;

    private Map<String, Object> contentMetadata;
    /**
     * Break-level ad metadata from buildAdBreakMetadata; buildAdMetadata copies it as the base for
     * each ad.
     */
    private HashMap<String, Object> adInfo;
    /**
     * Holds the "conviva" object from EVENT_USER_DATA; it becomes null when that key is absent,
     * and buildExtraMetadata checks for this.
     */
    private JSONObject convivaUserData;

    /**
     * resolve is applied to raw content values and to template tokens such as {{TITLE}};
     * toStringMap converts the config JSON objects into string maps.
     */
    private final JsonMapHelper metadataMapper;

    private AppConfig config;
    Context context;
    /**
     * Counts ad breaks in the current session: incremented on each pod start and zeroed by
     * resetFields.
     */
    private int podIndex;
    /**
     * Last content bitrate in kbps; -1 after resetSessionState, and only values above zero are
     * reported.
     */
    private int bitrate;
    /**
     * CDN name from the stream metadata event, used as Conviva.defaultResource when the content
     * info has none.
     */
    private String cdnProvider;
    /**
     * String values for the current content, such as assetName, streamUrl and duration, plus every
     * entry of config.metadata.
     */
    private HashMap<String, String> contentInfo;
    /**
     * Custom metadata as strings, taken from config.customMetadata.
     */
    private HashMap<String, String> extraMetadata;
    /**
     * Holds the c3.cm.* values filled when videoJson parses; buildContentMetadata merges it last,
     * so its keys override every other source.
     */
    private HashMap<String, String> cmMetadata;


    /**
     * Bundle from the latest STREAMINFO_ADPOD_STARTED, replayed as a pod start when a session
     * begins while an ad is active.
     */
    private Bundle lastBundle;

    /**
     * Sets up the SDK with the gateway URL and customer key from AppConfig, then builds the video
     * and ad analytics objects; any exception is logged and rethrown, so construction fails.
     */
    public ConvivaManager(Context context) {
        this.context = context;
        // resetFields runs before the maps below exist; it allocates contentInfo, contentMetadata
        // and adInfo itself.
        resetFields();
        sessionActive = false;
        resetSessionState();

        convivaUserData = new JSONObject();
        metadataMapper = JsonMapHelper.getInstance();
        // config must be read here, before the settings map below reads gatewayUrl and customerKey
        // from it.
        config = PlayerHost.getInstance().appConfig;
        contentInfo = new HashMap<>();
        extraMetadata = new HashMap<>();
        cmMetadata = new HashMap<>();
        try {
            Map<String, Object> settings = new HashMap<String, Object>();

            settings.put("gatewayUrl", config.gatewayUrl);
            settings.put("logLevel", ConvivaSdkConstants.LogLevel.DEBUG);

            ConvivaAnalytics.init(context, config.customerKey, settings);

            videoAnalytics = ConvivaAnalytics.buildVideoAnalytics(context);

            adAnalytics = ConvivaAnalytics.buildAdAnalytics(context, videoAnalytics);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "Conviva Analytics Manager couldn't be initialized.");
            throw e;
        }

        Logger.debug(TAG, "Conviva Analytics Manager is initialized with config.");
    }

    /**
     * Called after startSession on every session start, so the callback and framework details are
     * attached to each new session.
     */
    private void setupPlayerInfo() {
        if (videoAnalytics == null) {
            Logger.debug(TAG, "Cannot create player state instance. Client doesn't exist.");
            return;
        }
        try {
            videoAnalytics.setCallback(this);

            Map<String, Object> playerInfo = new HashMap<>();
            playerInfo.put("Conviva.framework", EventBus.getFrameworkName());
            playerInfo.put("Conviva.frameworkVersion", EventBus.getFrameworkVersion());
            videoAnalytics.setPlayerInfo(playerInfo);
        } catch (Exception e) {
            Logger.debug(TAG, "Cannot create player state instance:");
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive mapping: "MIDROLL" gives "Mid-roll" and "postroll" gives "Post-roll", while
     * null, "preroll" or "NA" all give "Pre-roll".
     */
    private String toPodPosition(String str) {
        if(str != null) {
            if (str.equalsIgnoreCase("midroll")) {
                return "Mid-roll";
            } else if (str.equalsIgnoreCase("postroll")) {
                return "Post-roll";
            }
        }
        return "Pre-roll";

    }

    /**
     * Copies the break-level adInfo and then overwrites or adds per-ad keys, so break fields such
     * as Conviva.podIndex carry through unless replaced; adInfo is never null because resetFields
     * allocates it.
     */
    private HashMap<String, Object> buildAdMetadata(Bundle b) {
        HashMap<String, Object> info = new HashMap<>(adInfo);
        String adId = resolveAdId(b);
        String assetName = resolveAdTitle(b);
        String frameworkName = b.getString("frameworkName") != null ? b.getString("frameworkName") : "Jalvilix Android SDK";
        String frameworkVersion = b.getString("frameworkVer") != null ? b.getString("frameworkVer") : "6.0.10";
        String ts = String.valueOf(new Timestamp(System.currentTimeMillis()).getTime());
        info.put("Conviva.assetName", assetName);
        // Conviva.streamUrl for an ad is the current time in milliseconds as text, not a URL.
        info.put("Conviva.streamUrl", ts);
        info.put("Conviva.framework", frameworkName);
        info.put("Conviva.frameworkVersion", frameworkVersion);
        // curIsVod defaults to true, so a bundle without that key reports isLive as false.
        info.put("Conviva.isLive", !b.getBoolean("curIsVod", true));
        info.put("Conviva.duration", b.get("duration"));
        info.put("Conviva.encodedFrameRate", 30);
        // This check is case-sensitive: only exactly "ima" gives Client Side, and anything else,
        // including null or "IMA", gives Server Side.
        info.put("c3.ad.technology", "ima".equals(b.getString("adStitcherType")) ? "Client Side" : "Server Side");
        info.put("c3.ad.id", adId);
        info.put("c3.ad.system", b.getString("system"));
        // A missing type becomes "NA", which toPodPosition maps to "Pre-roll".
        String str = b.getString("type", "NA");
        info.put("c3.ad.position", toPodPosition(str));
        info.put("c3.ad.isSlate", "false");
        info.put("c3.ad.mediaFileApiFramework", "NA");
        info.put("c3.ad.adStitcher", "NA");
        info.put("c3.ad.firstAdSystem", b.getString("firstAdSystem", "NA"));
        info.put("c3.ad.firstAdId", b.getString("firstAdId", "NA"));
        info.put("c3.ad.firstCreativeId", b.getString("firstCreativeId", "NA"));
        info.put("c3.ad.creativeId", b.getString("creativeId", "NA"));
        info.put("c3.ad.sequence", b.get("seq"));
        return info;
    }

    /**
     * Builds the break-level map used as adInfo; the technology label comes from adType, and NA is
     * used for any other value.
     */
    private HashMap<String, Object> buildAdBreakMetadata(Bundle b, String type, ConvivaSdkConstants.AdType adType) {
        HashMap<String, Object> metadata = new HashMap<>();
        // The default for curIsVod is the inverse of config.isLive, so a missing key falls back to
        // the app config's live flag.
        boolean isLive = !b.getBoolean("curIsVod", !PlayerHost.getInstance().appConfig.isLive);
        String adPosition = toPodPosition(type);
        // The duration is truncated: 29.9 becomes 29, and 0.4 becomes 0 and is then raised to 1
        // below.
        int adDuration = (int) b.getDouble("duration", 0);
        if(adDuration == 0) adDuration++; // a zero pod duration is reported as 1
        String adStitcherType = b.getString("adStitcherType", "NA");
        metadata.put("Conviva.assetName", "NA");
        metadata.put("Conviva.duration", adDuration);
        // In CONVIVA_AD_POD_START the counter is incremented before this call, so the first break
        // of a session reports 1.
        metadata.put("Conviva.podIndex", podIndex);
        metadata.put("Conviva.podPosition", adPosition);
        metadata.put("Conviva.isLive", isLive);
        metadata.put("Conviva.viewerId", metadataMapper.resolve(contentInfo.get("viewerId")));
        metadata.put("Conviva.playerName", metadataMapper.resolve(contentInfo.get("applicationName")));
        metadata.put("Conviva.framework", EventBus.getFrameworkName());
        metadata.put("Conviva.frameworkVersion", EventBus.getFrameworkVersion());
        metadata.put("c3.ad.adStitcher", adStitcherType);
        String technology = "NA";
        if (adType == ConvivaSdkConstants.AdType.CLIENT_SIDE) {
            technology = "Client Side";
        } else if (adType == ConvivaSdkConstants.AdType.SERVER_SIDE) {
            technology = "Server Side";
        }
        metadata.put("c3.ad.technology", technology);
        return metadata;
    }

    /**
     * Sent only while an ad is active within a session.
     */
    private void reportAdBitrate(int bitrate) {
        if ((adAnalytics != null) && (sessionId != NO_SESSION_KEY) && (adActive)) {
            adAnalytics.reportAdMetric("Conviva.playback_bitrate", new Object[]{bitrate});
        }
    }

    private void reportPlayerState(ConvivaSdkConstants.PlayerState state) {
        if ((videoAnalytics != null) && (sessionId != NO_SESSION_KEY)) {
            videoAnalytics.reportPlaybackMetric("Conviva.playback_state", new Object[]{state});
        }
    }

    /**
     * A non-empty adTitle wins; an empty or missing title falls back to the ad id, for example
     * adTitle "" with adId "x1" gives "x1".
     */
    private String resolveAdTitle(Bundle b) {
        String adTitle = "NA";
        if (b.containsKey("adTitle")) {
            if ((b.getString("adTitle", "")).length() > 0) {
                adTitle = b.getString("adTitle");
            } else {
                adTitle = resolveAdId(b);
            }
        } else {
            adTitle = resolveAdId(b);
        }
        return adTitle;
    }

    private void reportPlaybackBitrate(int bitrate) {
        if ((videoAnalytics != null) && (sessionId != NO_SESSION_KEY)) {
            videoAnalytics.reportPlaybackMetric("Conviva.playback_bitrate", new Object[]{bitrate});
        }
    }


    /**
     * Checks three spellings in order, and the first key present wins, so an "adid" entry holding
     * null returns null without trying the other spellings.
     */
    private String resolveAdId(Bundle b) {
        String adId = "NA";
        if (b.containsKey("adid")) {
            adId = b.getString("adid");
        } else if (b.containsKey("adId")) {
            adId = b.getString("adId");
        } else if (b.containsKey("adID")) {
            adId = b.getString("adID");
        }
        return adId;
    }

    private String resolveStreamUrl(Bundle b) {
        String assetUrl = "";
        if (b.containsKey("playURL")) {
            assetUrl = b.getString("playURL");
            String host = "", scheme = "", path = "";
            try {
                URI uri = URI.create(assetUrl);
                scheme = uri.getScheme();
                host = uri.getHost();
                path = uri.getPath();
                // A relative or opaque URI has a null part, so the full original string is kept.
                if (scheme != null && host != null && path != null) {
                    assetUrl = scheme + "://" + host + path;
                }

            } catch (Exception e) {
                // URI.create throws IllegalArgumentException on a malformed string; that is logged
                // and the unparsed playURL is kept.
                Logger.error(TAG, e.getMessage());
            }
        }
        return assetUrl;
    }

    /**
     * Rebuilds contentInfo and extraMetadata from three sources in order: videoJson, then the live
     * event in metaDataString, then config metadata. Later sources overwrite earlier ones.
     */
    private void updateContentMetadata(Bundle b) {
        contentInfo.clear();
        extraMetadata.clear();
        JSONObject videoJson;
        String assetName = "NA", assetUrl = "", duration = "", categoryName = "Null";

        String cmContentType = "Null", contentId = "Null", assetProviderName = "Null", brand="Null", channelNo = "Null";

        String cmShowTitle = "Null", cmEpisodeNumber = "Null", cmSeasonNumber = "Null", cmTrackingUrl = "Null", cmGenreList ="Null";

        if (b.getString("videoJson") != null) {
            try {
                videoJson = new JSONObject(b.getString("videoJson"));
                if (videoJson.has("def_title")) {
                    assetName = videoJson.getString("def_title");
                }
                if (videoJson.has("duration")) {
                    duration = videoJson.getString("duration");
                    contentInfo.put("duration", duration);
                }
                JSONArray categoryList = videoJson.optJSONArray("categories");
                if(categoryList != null && categoryList.length() > 0) {
                    categoryName = categoryList.optString(0,"Null");
                }
                // Only video_type "2" means Live; any other value, including a missing one, is
                // VOD.
                cmContentType = videoJson.optString("video_type").equals("2") ? "Live" : "VOD";
                channelNo = videoJson.optString("mcp_id","Null");
                contentId = videoJson.optString("upload_id","Null");
                cmSeasonNumber = videoJson.optString("season","Null");
                cmShowTitle = assetName;
                cmEpisodeNumber = videoJson.optString("episode_no","Null");
                cmGenreList = "Null";
                brand = config.metadata.optString("contentBrand","Null");
                cmTrackingUrl = config.metadata.optString("utmTrackingUrl","Null");
                assetProviderName = config.metadata.optString("assetProviderName","Null");

                cmMetadata.put("c3.cm.contentType",cmContentType);
                cmMetadata.put("c3.cm.channel",channelNo);
                cmMetadata.put("c3.cm.brand",brand);
                cmMetadata.put("c3.cm.categoryType",categoryName);
                cmMetadata.put("c3.cm.name",assetProviderName);
                cmMetadata.put("c3.cm.id",contentId);
                cmMetadata.put("c3.cm.seriesName",cmShowTitle);
                cmMetadata.put("c3.cm.seasonNumber",cmSeasonNumber);
                cmMetadata.put("c3.cm.showTitle",cmShowTitle);
                cmMetadata.put("c3.cm.episodeNumber",cmEpisodeNumber);
                cmMetadata.put("c3.cm.genre",cmGenreList);
                cmMetadata.put("c3.cm.genreList",cmGenreList);
                cmMetadata.put("c3.cm.utmTrackingUrl",cmTrackingUrl);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        assetUrl = resolveStreamUrl(b);

        // For live events, the event title replaces assetName ("videotitle" if the event has
        // none), and the duration is end minus start: for example, start 1000 and end 4600 store
        // "3600".
        if (b.getString("metaDataString") != null) {
            try {
                JSONObject allEventsStream = new JSONObject(b.getString("metaDataString"));
                JSONObject eventStream = allEventsStream.optJSONObject("event");
                if (eventStream != null) {
                    assetName = eventStream.optString("def_title", "videotitle");

                    String startTime = eventStream.optString("ts_broadcast_start");
                    String endTime = eventStream.optString("ts_broadcast_end");
                    // If either broadcast timestamp is missing, optString returns "" and parseLong
                    // throws NumberFormatException, which is caught; the title is already set and
                    // the earlier duration stays.
                    Long startTimeLong = Long.parseLong(startTime);
                    Long endTimeLong = Long.parseLong(endTime);
                    if (startTimeLong != null && endTimeLong != null) {
                        Long duration_long = endTimeLong - startTimeLong;
                        contentInfo.put("duration", String.valueOf(duration_long));
                    }

                }

            } catch (JSONException | NullPointerException | NumberFormatException jEx) {
                Logger.error(TAG, "Can't get metadata for Live");
                jEx.printStackTrace();
            }
        }

        contentInfo.put("assetName", assetName);
        contentInfo.put("streamUrl", assetUrl);
        try {

            // Custom metadata is read only when config.metadata is also present.
            if (config.metadata != null) {
                if (config.customMetadata != null) {
                    extraMetadata.putAll(metadataMapper.toStringMap(config.customMetadata));
                }

                // This runs after assetName and streamUrl are stored, so config metadata keys with
                // the same names overwrite them.
                contentInfo.putAll(metadataMapper.toStringMap(config.metadata));
            }

        } catch (Exception e) {
            Logger.error(TAG, "Can't map metadata");
        }


    }

    /**
     * Closes the ad before its enclosing pod, matching the nesting of the SDK calls.
     */
    private void endAdsAndPods(Bundle bundle) {
        if (adActive) {
            reportEvent(ConvivaEvent.CONVIVA_AD_END, bundle);
        }
        if (adPodActive) {
            reportEvent(ConvivaEvent.CONVIVA_AD_POD_END, bundle);
        }
    }

    /**
     * Clears the flag, then reports the ad player as stopped before ending the ad.
     */
    private void stopAdReporting() {
        adActive = false;
        if (adAnalytics != null) {
            adAnalytics.reportAdMetric("Conviva.playback_state", new Object[]{ConvivaSdkConstants.PlayerState.STOPPED});
            adAnalytics.reportAdEnded();
        }
    }

    /**
     * Returns an empty map when there is no custom metadata, even if user data exists. Otherwise
     * each custom key gets its resolved string, and then user data keys are added on top and
     * overwrite matching custom keys.
     */
    private HashMap<String, String> buildExtraMetadata() {
        HashMap<String, String> metadata = new HashMap<>();

        if (config.customMetadata == null || extraMetadata == null) {
            return metadata;
        }

        Iterator<String> iterator = config.customMetadata.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            metadata.put(key, metadataMapper.resolve(extraMetadata.get(key)));
        }

        if (convivaUserData != null) {
            iterator = convivaUserData.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                metadata.put(key, metadataMapper.resolve(convivaUserData.optString(key)));
            }
        }

        return metadata;
    }

    /**
     * sessionId is cleared first. The SDK is then closed from the inside out: the ad, then the
     * break, then playback. resetFields clears the per-session state last.
     */
    private void endSession() {

        sessionId = NO_SESSION_KEY;

        if ((adAnalytics != null) && adActive) {
            // Ends the ad directly without the STOPPED state report that stopAdReporting sends.
            adAnalytics.reportAdEnded();
        }

        if ((videoAnalytics != null) && adPodActive) {
            videoAnalytics.reportAdBreakEnded();
        }

        if (videoAnalytics != null) {
            videoAnalytics.reportPlaybackEnded();
        }

        resetFields();
    }

    /**
     * Returns false for every event type; only the cases that set event fall through to
     * reportEvent.
     */
    @Override
    public boolean onPlayerEvent(DataEvent eventType, String message, Bundle bundle) {
        ConvivaEvent event;
        switch (eventType) {
            case VIDEO_LOAD_SUCCESS:
                // resetFields runs before the end is reported, so the old session's ad and pod
                // flags are already false and endSession only reports playback ended.
                if (sessionId != NO_SESSION_KEY) {
                    resetFields();
                    reportEvent(ConvivaEvent.CONVIVA_SESSION_END, bundle);
                }
                sessionActive = true;
                // Content metadata must be refreshed before CONVIVA_SESSION_START, because
                // startSession builds the session's metadata from it.
                updateContentMetadata(bundle);
                event = ConvivaEvent.CONVIVA_SESSION_START;
                break;
            case VIDEO_LOAD_FAILURE:
                sessionActive = false;
                // Writes "VIDEO_LOAD_FAILURE" into the caller's bundle as the error reason.
                bundle.putString("reason", eventType.toString());
                event = ConvivaEvent.CONVIVA_SESSION_ERROR;
                break;
            case AD_LOADED:
                event = ConvivaEvent.CONVIVA_AD_LOAD;
                break;
            case AD_FAILURE:
                event = ConvivaEvent.CONVIVA_AD_SESSION_ERROR;
                break;
            case NEW_PROGRAM_METADATA:
                if (bundle.containsKey("metaDataString")) {
                    String metaDataString = bundle.getString("metaDataString");
                    // Any metadata string containing "exception" is logged and ignored, with no
                    // metadata update.
                    if (metaDataString.contains("exception")) {
                        Logger.debug(TAG, metaDataString);
                        return false;
                    }
                }
                updateContentMetadata(bundle);
                // Pushes the refreshed metadata to the existing session instead of starting a new
                // one.
                updateContentInfo();
                return false;
            case NEW_PROGRAM_WILL_START:
                endAdsAndPods(bundle);
                return false;
            default:
                return false;
        }

        reportEvent(event, bundle);

        return false;
    }

    /**
     * Ends the session while the analytics objects still exist, releases ad analytics before the
     * video analytics it was built from, and releases the global SDK last.
     */
    @Override
    public void release() {
        sessionActive = false;
        endSession();
        if (adAnalytics != null) {
            adAnalytics.release();
            adAnalytics = null;
        }

        if (videoAnalytics != null) {
            videoAnalytics.setCallback(null);
            videoAnalytics.release();
            videoAnalytics = null;
        }
        ConvivaAnalytics.release();
    }

    @Override
    public boolean onVideoEvent(VideoEvent event, Bundle bundle) {
        ConvivaEvent convivaEvent;

        switch (event) {
            // During an ad, buffering is reported only as an ad metric. For content, only
            // buffering after playback has been seen (state PLAYING and playhead above zero) is
            // reported; initial buffering is covered by the state sent at session start.
            case VIDEO_BUFFERING_STARTED:
                if (adActive) {
                    if (adAnalytics != null) {
                        adAnalytics.reportAdMetric("Conviva.playback_state",
                                new Object[]{ConvivaSdkConstants.PlayerState.BUFFERING});
                    }
                    return false;
                }
                endAdsAndPods(bundle);
                if (playbackState == PlaybackState.PLAYBACK_STATE_PLAYING &&
                        playheadPosition > 0) {
                    convivaEvent = ConvivaEvent.CONVIVA_BUFFERING_START;
                    break;
                }
                return false;
            case VIDEO_STARTED:
                // Runs once per session when the duration was unknown: the flag is cleared and the
                // content info rebuilt. Because durationFallbackUsed is now set, the rebuild sends
                // the duration even if it is still zero.
                endAdsAndPods(bundle);
                if (durationUnknown) {
                    durationUnknown = false;
                    updateContentInfo();
                }
                return false;
            case VIDEO_RESUMED:
                // A resume during a seek first reports the seek end, then the playing state.
                if (seeking) {
                    seeking = false;
                    seekTarget = -1;
                    reportEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_END, bundle);
                }
                convivaEvent = ConvivaEvent.CONVIVA_PLAYER_PLAYING;
                break;
            case VIDEO_PAUSED:
                convivaEvent = ConvivaEvent.CONVIVA_PLAYER_PAUSED;
                break;
            case VIDEO_PLAYHEAD:
                // The timestamp is integer-divided before conversion to float, so 1999 ms becomes
                // 1.0 second.
                float playheadTime = bundle.getLong("ts", 0) / 1000;
                boolean playheadPositionChanged = false;
                // Positions are whole seconds, so in practice a difference of one second or more
                // counts as a change.
                playheadPositionChanged = Math.abs(playheadPosition - playheadTime) > .5f;

                // The first tick after a seek records the target. A later tick ends the seek once
                // the stored position drifts more than 0.1 from it: with the target at 30, ticks
                // at 31 and then 32 end the seek on the 32 tick.
                if (seeking) {
                    if (seekTarget == -1) {
                        seekTarget = playheadTime;
                        playheadPosition = playheadTime;
                    } else if (Math.abs(playheadPosition - seekTarget) > .1f) {
                        // the playhead has moved away from the seek target
                        seeking = false;
                        seekTarget = -1;
                        reportEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_END, bundle);
                    }
                }

                // The first non-zero playhead outside an ad marks the start of content: any open
                // ad or pod is closed and playing is reported.
                if (playheadPosition == 0 && playheadTime > 0 && !bundle.getBoolean("curIsAd", false)) {
                    endAdsAndPods(bundle);
                    playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                    reportEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                }

                // Moving out of STOP or BUFFERING with a changed playhead reports playing; in any
                // other non-playing state the method returns without storing the position.
                if ((playbackState != PlaybackState.PLAYBACK_STATE_PLAYING) &&
                        (playheadPositionChanged &&
                                (playbackState == PlaybackState.PLAYBACK_STATE_STOP
                                        || playbackState == PlaybackState.PLAYBACK_STATE_BUFFERING)) ){
                    playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                    reportEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                }else{
                    if(playbackState != PlaybackState.PLAYBACK_STATE_PLAYING){
                        return false;
                    }
                }

                playheadPosition = playheadTime;
                return false;
            case VIDEO_PLAYBACK_ERROR:
                // With no session yet, one is started first, so the error below is reported and
                // then endSession closes that session.
                if (sessionId == NO_SESSION_KEY) {
                    reportEvent(ConvivaEvent.CONVIVA_SESSION_START, bundle);
                }
                bundle.putString("reason", event.toString());
                convivaEvent = ConvivaEvent.CONVIVA_SESSION_ERROR;
                break;
            case STREAMINFO_CONTENT_STARTED:
                endAdsAndPods(bundle);
                return false;
            case STREAMINFO_ADPOD_STARTED:
                // Stored before the pod starts so that a later CONVIVA_SESSION_START can replay
                // it; an open pod is closed before the new one begins.
                lastBundle = bundle;
                if (adPodActive) {
                    reportEvent(ConvivaEvent.CONVIVA_AD_POD_END, bundle);
                }
                convivaEvent = ConvivaEvent.CONVIVA_AD_POD_START;
                break;
            case STREAMINFO_AD_STARTED:
                convivaEvent = ConvivaEvent.CONVIVA_AD_START;
                break;
            case IMA_AD_SKIPPED:
                convivaEvent = ConvivaEvent.CONVIVA_AD_SKIPPED;
                break;
            case VIDEO_BITRATE_CHANGED:
                convivaEvent = ConvivaEvent.CONVIVA_BITRATE_UPDATE;
                break;
            case VIDEO_PLAYLIST_COMPLETED:
                if (bundle.getBoolean("curIsAd", false)) {
                    bundle.putBoolean("curIsAd", false);
                    endAdsAndPods(bundle);
                    return false;
                }
                return false;
            case VIDEO_ENDED:
                // Ignored unless a load succeeded; after the session ends, the ad flags, bitrate
                // and lastBundle are cleared.
                if (!sessionActive) return false;
                reportEvent(ConvivaEvent.CONVIVA_SESSION_END, bundle);
                resetSessionState();
                return false;
            default:
                return false;
        }
        reportEvent(convivaEvent, bundle);
        return false;
    }

    @Override
    public boolean onUserDataEvent(InternalEvent internalEvent, Bundle bundle) {
        switch (internalEvent) {
            case EVENT_USER_DATA:
                String userDataStr = bundle.getString("userData");
                if (userDataStr != null) {
                    try {
                        // Replaces the user data with the "conviva" sub-object, or with null if it
                        // is missing; a parse failure keeps the previous value.
                        convivaUserData = new JSONObject(userDataStr).optJSONObject("conviva");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case EVENT_AD_POD_END:
                if (adPodActive) {
                    reportEvent(ConvivaEvent.CONVIVA_AD_POD_END, bundle);
                }
                break;
            case EVENT_AD_COMPLETE:
                if (adActive) {
                    reportEvent(ConvivaEvent.CONVIVA_AD_END, bundle);
                }
                break;
            case EVENT_SEEK_STARTED:
                // The flag is set before the start is reported, so the playhead handler can begin
                // tracking the seek target.
                seeking = true;
                reportEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_START, bundle);
                break;
            case EVENT_JALVILIX_STREAM_METADATA_CHANGED:
                if (bundle != null) {
                    // Overwritten on every such event, with null when the key is absent; only a
                    // non-null value triggers a refresh of the content info.
                    cdnProvider = bundle.getString("jalvilixCDNProvider");
                    if (cdnProvider != null) {
                        updateContentInfo();
                    }
                }
                break;
            default:
                break;
        }

        return super.onUserDataEvent(internalEvent, bundle);
    }

    /**
     * The single dispatcher to the SDK. It calls itself for pod replay on session start and for
     * closing a pod on error, and it updates playbackState to match each reported player state.
     */
    public void reportEvent(ConvivaEvent event, Bundle bundle) {

        switch (event) {
            case CONVIVA_SESSION_START:
                // startSession must run first because reportPlayerState and the bitrate reports
                // check its sessionId.
                startSession();
                setupPlayerInfo();
                reportPlayerState(ConvivaSdkConstants.PlayerState.BUFFERING);

                // Replays a bitrate received before the session began; the -1 left by
                // resetSessionState is skipped.
                if (bitrate > 0) {
                    if (!adActive) {
                        reportPlaybackBitrate(bitrate);
                    } else {
                        reportAdBitrate(bitrate);
                    }
                }

                // When an ad was already running, the saved pod start is replayed, and the method
                // returns with playbackState left as AD_IN_PROGRESS.
                if (adActive) {
                    reportEvent(ConvivaEvent.CONVIVA_AD_POD_START, lastBundle);
                    return;
                }
                playbackState = PlaybackState.PLAYBACK_STATE_STOP;
                break;
            case CONVIVA_BUFFERING_START:
                reportPlayerState(ConvivaSdkConstants.PlayerState.BUFFERING);
                playbackState = PlaybackState.PLAYBACK_STATE_BUFFERING;
                break;
            case CONVIVA_PLAYER_PLAYING:
                reportPlayerState(ConvivaSdkConstants.PlayerState.PLAYING);
                playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;

                if (bitrate > 0) {
                    reportPlaybackBitrate(bitrate);
                }
                break;
            case CONVIVA_PLAYER_PAUSED:
                reportPlayerState(ConvivaSdkConstants.PlayerState.PAUSED);
                playbackState = PlaybackState.PLAYBACK_STATE_PAUSED;
                break;
            case CONVIVA_PLAYER_SEEK_START:
                // The seek position is truncated toward zero, so 12.8 becomes 12.
                int newPlayheadPosition = (int) bundle.getDouble("seekPos", 0);
                if ((videoAnalytics != null) && (sessionId != NO_SESSION_KEY)) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_started", new Object[]{newPlayheadPosition});
                }
                break;
            case CONVIVA_PLAYER_SEEK_END:
                if ((videoAnalytics != null) && (sessionId != NO_SESSION_KEY)) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_ended", new Object[]{});
                }
                break;
            case CONVIVA_AD_LOAD:
                // An ad still running is stopped before the next one is loaded; the break metadata
                // is rebuilt here without incrementing podIndex.
                if (adActive) {
                    stopAdReporting();
                }

                String adPosition = bundle.getString("type");
                String adStitcherType = bundle.getString("adStitcherType", "");
                // Any stitcher type other than "ima" in any case, including a missing one, is
                // treated as server side.
                ConvivaSdkConstants.AdType adPodType = ConvivaSdkConstants.AdType.SERVER_SIDE;
                if (adStitcherType.equalsIgnoreCase("ima")) {
                    adPodType = ConvivaSdkConstants.AdType.CLIENT_SIDE;
                }
                adInfo = buildAdBreakMetadata(bundle, adPosition, adPodType);
                HashMap<String, Object> adMetadata = buildAdMetadata(bundle);
                if (adAnalytics != null) {
                    adAnalytics.reportAdLoaded(adMetadata);
                }
                break;
            case CONVIVA_AD_START:
                if (adActive) {
                    stopAdReporting();
                }
                // The flag must be set before the bitrate report below, because reportAdBitrate
                // checks adActive.
                adActive = true;
                HashMap<String, Object> newInfo = buildAdMetadata(bundle);
                if (adAnalytics != null) {
                    adAnalytics.setAdInfo(newInfo);
                    adAnalytics.reportAdStarted();
                    adAnalytics.reportAdMetric("Conviva.playback_state",
                            new Object[]{ConvivaSdkConstants.PlayerState.PLAYING});
                }

                // The ad bitrate is passed as received, unlike CONVIVA_BITRATE_UPDATE, which
                // divides by 1000.
                if (bundle.containsKey("adBitrate")) {
                    int adBitrate = bundle.getInt("adBitrate", 0);
                    reportAdBitrate(adBitrate);
                }
                break;
            case CONVIVA_AD_POD_START:
                // With an "ima" stitcher the break runs in a separate player and is client side;
                // otherwise it is a server-side break within the content player.
                adPodActive = true;
                playbackState = PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS;
                String adPositionStr = bundle.getString("type");
                String adStitcherTypeStr = bundle.getString("adStitcherType", "");
                ConvivaSdkConstants.AdPlayer adPlayerType = ConvivaSdkConstants.AdPlayer.CONTENT;
                ConvivaSdkConstants.AdType podAdType = ConvivaSdkConstants.AdType.SERVER_SIDE;

                if (adStitcherTypeStr.equalsIgnoreCase("ima")) {
                    adPlayerType = ConvivaSdkConstants.AdPlayer.SEPARATE;
                    podAdType = ConvivaSdkConstants.AdType.CLIENT_SIDE;
                }
                // Incremented before the break metadata is built, so the first break of a session
                // reports podIndex 1.
                ++podIndex;
                adInfo = buildAdBreakMetadata(bundle, adPositionStr, podAdType);
                if ((videoAnalytics != null) && (sessionId != NO_SESSION_KEY)) {
                    videoAnalytics.reportAdBreakStarted(adPlayerType, podAdType);
                }
                break;
            case CONVIVA_AD_POD_END:
                adPodActive = false;
                // Returning to STOP means the next changed playhead in VIDEO_PLAYHEAD reports
                // playing again.
                playbackState = PlaybackState.PLAYBACK_STATE_STOP;
                if ((videoAnalytics != null) && (sessionId != NO_SESSION_KEY)) {
                    videoAnalytics.reportAdBreakEnded();
                }
                break;
            case CONVIVA_AD_END:
                stopAdReporting();
                break;
            case CONVIVA_AD_SKIPPED:
                if (adAnalytics != null) {
                    adAnalytics.reportAdSkipped();
                }
                break;
            case CONVIVA_BITRATE_UPDATE:
                // Converts to kbps: 2500000 becomes 2500. Values under 1000 become 0 and are not
                // reported, but they still overwrite the stored bitrate.
                bitrate = bundle.getInt("bitrate", 0) / 1000;
                if (bitrate > 0) {
                    // The bitrate goes to ad metrics only when a pod is in progress and the bundle
                    // marks the current item as an ad.
                    if (playbackState == PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS && bundle.getBoolean("curIsAd", false)) {
                        reportAdBitrate(bitrate);
                    } else {
                        reportPlaybackBitrate(bitrate);
                    }
                }
                break;
            case CONVIVA_SESSION_ERROR:
                String reason = "VIDEO_ERROR";
                if (bundle.getString("reason") != null) {
                    reason = bundle.getString("reason");
                }

                // A running ad is failed first and its flag is cleared, then any open pod is
                // closed.
                if (adActive && adAnalytics != null) {
                    adActive = false;
                    adAnalytics.reportAdFailed(reason);
                }

                if (adPodActive) {
                    reportEvent(ConvivaEvent.CONVIVA_AD_POD_END, bundle);
                }

                // Runs only if no ad remains active after the block above; the fatal playback
                // error then ends the whole session.
                if (videoAnalytics != null && !adActive) {
                    videoAnalytics.reportPlaybackError(reason, ConvivaSdkConstants.ErrorSeverity.FATAL);
                    endSession();
                }
                break;
            case CONVIVA_AD_SESSION_ERROR:
                // Builds per-ad metadata from the failing ad's bundle and uses its "message" entry
                // as the failure description.
                HashMap<String, Object> adStartInfo = buildAdMetadata(bundle);
                adAnalytics.setAdInfo(adStartInfo);
                String descriptionString = bundle.getString("message");
                adAnalytics.reportAdFailed(descriptionString);

                break;
            case CONVIVA_SESSION_END:
                endSession();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the metadata, requests playback and reads the new session id. A null videoAnalytics
     * or an SDK failure is caught and logged, leaving sessionId unchanged.
     */
    public void startSession() {
        try {
            contentMetadata = buildContentMetadata();
            videoAnalytics.reportPlaybackRequested(contentMetadata);
            sessionId = videoAnalytics.getSessionId();

            String sessionStatus = (sessionId != NO_SESSION_KEY) ?
                    "Session ID created :: " + sessionId : "Session key NOT created.";
            Logger.debug(TAG, sessionStatus);
        } catch (Exception e) {
            Logger.error(TAG, "Conviva Analytics Manager couldn't be created.");
        }
    }

    /**
     * Assembles the content map from resolved contentInfo values and templates, with fallbacks for
     * each field; the whole body is in one try, so an exception returns whatever was filled in up
     * to that point.
     */
    public Map<String, Object> buildContentMetadata() {
        Map<String, Object> metadata = new HashMap<>();
        try {
            // A non-empty resolved stream type takes priority over config.isLive: "LIVE" gives
            // true, and "vod" gives false.
            String streamType = metadataMapper.resolve("{{STREAMTYPE}}");

            boolean isLive = false;
            if ((streamType != null) && (!streamType.isEmpty())) {
                isLive = streamType.equalsIgnoreCase("live");
            } else {
                isLive = PlayerHost.getInstance().appConfig.isLive;
            }

            String streamUrl = metadataMapper.resolve(contentInfo.get("streamUrl"));
            if ((streamUrl == null) || (streamUrl.isEmpty())) {
                // An empty stream URL is replaced with the current time in milliseconds as text.
                streamUrl = String.valueOf(new Timestamp(System.currentTimeMillis()).getTime());
            }
            metadata.put("Conviva.streamUrl", streamUrl);

            String assetName = null;
            if (contentInfo.get("assetName") != null) {
                assetName = metadataMapper.resolve(contentInfo.get("assetName"));
            } else {
                assetName = metadataMapper.resolve("[[PROGRAM_NAME]]");
            }

            // If resolving still returns the raw "[[PROGRAM_NAME]]" token, the {{TITLE}} template
            // is used instead.
            assetName = assetName.equals("[[PROGRAM_NAME]]") ? metadataMapper.resolve("{{TITLE}}") : assetName;
            metadata.put("Conviva.assetName", assetName);
            metadata.put("Conviva.isLive", isLive);
            String deviceId = "";

            try {
                // The advertising id is used only when ad tracking is not limited, and is empty
                // otherwise. getAdvertisingIdInfo throws when called on the main thread, and any
                // exception falls back to ANDROID_ID.
                AdvertisingIdClient.Info adInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(PlayerHost.getInstance().contextRef.get());
                if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
                    deviceId = adInfo.getId();
                }
            } catch (Exception e) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                Logger.error(TAG, "Exception occured trying to fetch advertising ID");
            }

            metadata.put("Conviva.viewerId", deviceId);
            // A non-empty applicationName is used as is, without resolving; otherwise the
            // {{PLAYER_NAME}} template is resolved.
            String playerName = contentInfo.get("applicationName");
            if ((playerName == null) || (playerName.isEmpty())) {
                playerName = metadataMapper.resolve("{{PLAYER_NAME}}");
            }
            metadata.put("Conviva.playerName", playerName);
            // Falls back to the CDN provider last received through
            // EVENT_JALVILIX_STREAM_METADATA_CHANGED, which may still be null.
            String defaultResource = metadataMapper.resolve(contentInfo.get("defaultResource"));
            if ((defaultResource == null) || (defaultResource.isEmpty())) {
                defaultResource = cdnProvider;
            }
            metadata.put("Conviva.defaultResource", defaultResource);

            // Resolved custom and user data entries are merged here and overwrite any Conviva.*
            // keys set above with the same names.
            Map<String, String> resolvedExtraMetadata = buildExtraMetadata();
            if (!resolvedExtraMetadata.isEmpty()) {
                metadata.putAll(resolvedExtraMetadata);
            }

            String videoLength = null;
            if (!durationUnknown && contentInfo.get("duration") != null) {
                videoLength = metadataMapper.resolve(contentInfo.get("duration"));
            } else {
                videoLength = metadataMapper.resolve("{{VIDEO_LENGTH}}");
            }

            int intDuration = 0;
            try {
                // The duration is truncated, so "3600.5" gives 3600. For VOD, a zero or unparsable
                // value marks the duration unknown, but only the first time per session.
                Double convertedDuration = Double.parseDouble(videoLength);
                intDuration = convertedDuration.intValue();
                if (!isLive && intDuration == 0 && !durationFallbackUsed) {
                    durationUnknown = true;
                    durationFallbackUsed = true;
                }
            } catch (NumberFormatException nmEx) {
                if (!isLive && !durationFallbackUsed) {
                    durationUnknown = true;
                    durationFallbackUsed = true;
                }
            }

            // live streams report a fixed duration of one day
            if (isLive) {
                // Live streams always report 86400 whatever value was parsed.
                intDuration = 86400;
            }

            // Conviva.duration is omitted only while durationUnknown is set, so the first VOD
            // build without a length sends no duration.
            if (!durationUnknown) {
                metadata.put("Conviva.duration", intDuration);
            }

            metadata.put("Conviva.encodedFrameRate", 30);
            //These are for the custom values; the resolved values and user data put above stay
            this.extraMetadata.forEach(metadata::putIfAbsent);
            metadata.putAll(cmMetadata);

        } catch (Exception e) {
            Logger.debug(TAG, "Error creating Conviva content metadata:" + e.getLocalizedMessage());
        }

        return metadata;
    }

    /**
     * Clears only the ad flags, bitrate and lastBundle; sessionId, playbackState and podIndex are
     * left as they are, unlike resetFields.
     */
    public void resetSessionState() {
        lastBundle = null;
        bitrate = -1;
        adActive = false;
        adPodActive = false;
    }

    /**
     * Resets the per-session counters and state, and replaces contentInfo, contentMetadata and
     * adInfo with empty maps. The bitrate, lastBundle, extraMetadata, cmMetadata and cdnProvider
     * are left untouched.
     */
    public void resetFields() {
        podIndex = 0;
        sessionId = NO_SESSION_KEY;
        playheadPosition = 0;
        playbackState = PlaybackState.PLAYBACK_STATE_STOP;
        seeking = false;
        adActive = false;
        adPodActive = false;
        durationUnknown = false;
        durationFallbackUsed = false;
        seekTarget = -1;

        contentInfo = new HashMap<>();
        contentMetadata = new HashMap<>();
        adInfo = new HashMap<>();
    }

    /**
     * Rebuilds and pushes content info to the SDK when it exists; the rebuilt map is stored and
     * returned even without analytics.
     */
    public Map<String, Object> updateContentInfo() {
        contentMetadata = buildContentMetadata();
        if (videoAnalytics != null) {
            videoAnalytics.setContentInfo(contentMetadata);
        }
        return contentMetadata;
    }
}
