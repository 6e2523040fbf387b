/*
 * Drives playback of a list of Playable items by advancing an index, loading each item into a
 * media player manager and reacting to video and internal events until the list runs out. Each
 * event first gets the current item's state stamped into its bundle. handleEvent offers an event
 * to its registered handlers before acting on it itself, while handleInternalEvent acts first and
 * then offers it to its listeners. playPlaylist resets state so that index -1 becomes 0 on the
 * first advance; item endings, VOD ad failures and seeks past the end advance it again. Every
 * public method synchronizes on the session, and close nulls the managers that the guarded methods
 * check.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvilix.androidsdk.player.cast.ChromecastManager;
import com.jalvilix.androidsdk.player.cast.ChromecastSession;
import com.jalvilix.androidsdk.player.Playable;
import com.jalvilix.androidsdk.player.tracking.AdTracking;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.UrlBuilder;
import com.jalvilix.androidsdk.util.ThreadUtil;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import media.sdk.core.ViewIds;
import media.sdk.core.api.AppConfig;
import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.api.EventHandler;
import media.sdk.core.api.SdkException;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.events.InternalBus;
import media.sdk.core.events.InternalBus.InternalEvent;
import f.g.b.b.f2.z0.g_2;
import f.g.b.b.f2.z0.h_2;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a SessionComponent itself and also receives both kinds of events, but is not registered
 * in its own component or handler lists.
 */
public final class VideoSession extends SessionComponent implements EventHandler, InternalBus.Listener {
    private static final String LOG_TAG = "VideoSession";
    /**
     * Stays null unless the constructor's ad branch ran. It is also handed to the media player
     * manager there.
     */
    private f.g.b.b.a2.a.b adsLoader;
    /**
     * Pod counters reported by getVideoStatus for ad items. STREAMINFO_AD_STARTED updates them,
     * and every resetComponent replaces them with a zeroed instance.
     */
    private AdPodInfo adPodInfo;
    private AdDisplayManager adDisplayManager;
    /**
     * Held weakly so the session does not keep the context alive. Callers of get() must handle
     * null, as openUrlExternally does.
     */
    private WeakReference<Context> contextRef;
    /**
     * Null unless Chromecast is enabled in the config; only the Chromecast branches of handleEvent
     * use it.
     */
    private ChromecastManager chromecastManager;
    /**
     * Kept from playPlaylist and passed back unchanged whenever the session replays a list itself
     * (continuous playback and the toggle reload).
     */
    private Playable primarySession;
    /**
     * Built only in the constructor's ad branch; playPlaylist reads its ad view group.
     */
    h_2.a adOverlayProvider;
    /**
     * The item at playlistIndex. It is null before the first advance and after resetComponent.
     */
    private Playable currentSession;
    private WeakReference<PlayerController> playerUIRef;
    /**
     * Wall-clock millis when playNextBlock began loading; VIDEO_PREPARED reports now minus this as
     * loadingDelay. It is -1 after a reset.
     */
    private long loadStartTime;
    private PlayerUIManager playerUIManager;
    private MediaPlayerManager mediaPlayerManager;
    private VastManager vastManager;
    /**
     * Every component here is reset before each advance and closed by close; replaceMediaPlayer
     * swaps the media player entry in this list.
     */
    private ArrayList<SessionComponent> components;
    /**
     * Consulted in insertion order, and the first handler returning true stops dispatch, so the
     * constructor's add order sets priority.
     */
    private ArrayList<EventHandler> eventHandlers;
    /**
     * Same first-claim rule as eventHandlers, and also used to ask whether a listener will show
     * the click-through dialog itself.
     */
    private ArrayList<InternalBus.Listener> internalListeners;
    /**
     * When set, resumeVideo and STREAMINFO_AD_STARTED take a suspended media player out of
     * suspension.
     */
    private boolean resumePending;
    /**
     * Set by a successful pauseVideo and cleared by a successful resumeVideo or the ad branch of
     * playPlaylist. While set, prepared items do not auto-start and a VIDEO_STARTED is paused
     * again.
     */
    private boolean paused;
    /**
     * Becomes true on the first VIDEO_STARTED after a reset; later starts then return true from
     * handleEvent.
     */
    private boolean playlistStarted;
    /**
     * Starts at -1 after a reset; playNextItemInPlaylist increments it before reading, so the
     * first item played is index 0.
     */
    private int playlistIndex;
    private ArrayList<Playable> playlist;
    /**
     * Set from LOAD_REQUESTED; a non-empty value selects the token URL for Chromecast.
     */
    private String videoToken;

    /**
     * Values copied from STREAMINFO_AD_STARTED bundles; adPodDuration is stored as a long but read
     * and written through int keys.
     */
    private class AdPodInfo {
        long adPodDuration;
        int numAds;
        int adIndex;
    }

    /**
     * Builds every component up front and registers them in the component and handler lists, where
     * the add order decides which one claims an event first. A null playerUi throws SdkException
     * before anything is created. The media player manager is ExoPlayer-based or native depending
     * on a feature flag, and Chromecast support is added only when enabled. The ad loader and
     * overlay provider are built last, after resetComponent, so they can hand the player UI's ad
     * container to the media player manager.
     */
    public VideoSession(Context context, PlayerController playerUi) {
        this.loadStartTime = -1L;
        this.resumePending = false;
        this.adsLoader = null;
        this.adOverlayProvider = null;
        if (playerUi == null) {
            throw new SdkException("JalvilixSDK NPE: JalvilixPlayerUI element cannot be null.");
        }
        this.contextRef = new WeakReference<>(context);
        this.playerUIRef = new WeakReference<>(playerUi);
        // Raw ArrayLists created empty here; close clears them but never nulls them.
        this.components = new ArrayList();
        this.eventHandlers = new ArrayList();
        this.internalListeners = new ArrayList();

        this.playerUIManager = new PlayerUIManager(context, playerUi);
        this.components.add(this.playerUIManager);
        this.vastManager = new VastManager();
        this.components.add(this.vastManager);
        this.adDisplayManager = new AdDisplayManager(playerUi.overlayContainer);
        this.components.add(this.adDisplayManager);

        // The media player renders into the player UI's container, either its ExoPlayer view or
        // its surface.
        if (AppConfig.getInstance().features.useExoPlayer) {
            this.mediaPlayerManager = new ExoMediaPlayerManager(playerUi.playerContainer.getExoPlayerView());
        } else {
            this.mediaPlayerManager = new NativeMediaPlayerManager(context, playerUi.playerContainer.getSurface());
        }
        this.components.add(this.mediaPlayerManager);

        PlaybackAnalytics playbackAnalytics = new PlaybackAnalytics();
        this.components.add(playbackAnalytics);

        AdStateTracker adStateTracker = new AdStateTracker();
        this.components.add(adStateTracker);

        UiEventHandler uiEventHandler = new UiEventHandler();
        this.components.add(uiEventHandler);

        // Without this flag chromecastManager stays null and the Chromecast events have nothing to
        // talk to.
        if (AppConfig.getInstance().features.chromecastEnabled) {
            this.chromecastManager = new ChromecastManager(context);
            this.components.add(this.chromecastManager);
        }

        // The ad display and media player managers are components only and get no events through
        // these lists. PlaybackAnalytics, AdStateTracker and ChromecastManager only listen to
        // internal events, and the VAST manager is offered an event only after the UI components
        // decline it.
        this.eventHandlers.add(this.playerUIManager);
        this.internalListeners.add(this.playerUIManager);
        this.eventHandlers.add(uiEventHandler);
        this.internalListeners.add(uiEventHandler);
        this.internalListeners.add(adStateTracker);
        this.internalListeners.add(playbackAnalytics);
        this.eventHandlers.add(this.vastManager);
        this.internalListeners.add(this.vastManager);
        if (this.chromecastManager != null) {
            this.internalListeners.add(this.chromecastManager);
        }
        // Gives adPodInfo its first instance and sets playlistIndex to -1; without it adPodInfo
        // would be null and the index would start at 0.
        resetComponent();
        // IMA is set up only when DFP is supported and IMA is enabled. Otherwise adsLoader stays
        // null, and playPlaylist checks for that.
        if (AppConfig.getInstance().adProviders.supports(AppConfig.AdProvider.dfp) && AppConfig.getInstance().adConfig.imaEnabled) {
            f.g.b.b.a2.a.b.c adsLoaderBuilder = new f.g.b.b.a2.a.b.c(context);
            // Width and height are passed on only when configured; a null Integer is skipped
            // rather than unboxed.
            if (AppConfig.getInstance().adSettings.imaSettings.adWidth != null) {
                adsLoaderBuilder.h(AppConfig.getInstance().adSettings.imaSettings.adWidth.intValue());
            }
            if (AppConfig.getInstance().adSettings.imaSettings.adHeight != null) {
                adsLoaderBuilder.g(AppConfig.getInstance().adSettings.imaSettings.adHeight.intValue());
            }
            adsLoaderBuilder.e(new ImaAdListener());
            // The settings come from the shared ImaSdkFactory instance; ad breaks auto-play and
            // the debug flag follows the config.
            ImaSdkSettings imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
            imaSdkSettings.setAutoPlayAdBreaks(true);
            imaSdkSettings.setPlayerType("jalvilix-android");
            imaSdkSettings.setPlayerVersion("6.0.10");
            imaSdkSettings.setDebugMode(AppConfig.getInstance().adSettings.imaSettings.debugMode);
            adsLoaderBuilder.f(imaSdkSettings);
            // The ad tag URL is read from the ad settings once, at construction.
            Uri adTagUri = Uri.parse(AppConfig.getInstance().adSettings.getString(AppConfig.AdConfigKey.adTagUrl));
            this.adsLoader = adsLoaderBuilder.b(adTagUri);
            // Loader errors become AD_FAILURE data events through onAdError.
            this.adsLoader.J().addAdErrorListener(event -> {
                onAdError(event);
            });
            // The provider converts this same list on every call, so views added to it later are
            // included.
            final ArrayList<View> overlayViews = AppConfig.getInstance().features.overlayViews;
            this.adOverlayProvider = new h_2.a() {
                    @Override
                public List<h_2.c> getAdOverlayInfos() {
                        return g_2.a(this);
                    }

                    @Override
                public ViewGroup getAdViewGroup() {
                        // Looked up by view id inside the player UI on each call.
                        return (FrameLayout) playerUi.findViewById(ViewIds.dfpAdContainer);
                    }

                    @Override
                public View[] getAdOverlayViews() {
                        return overlayViews.toArray(new View[overlayViews.size()]);
                    }
                };
            this.adsLoader.e(3);
            // Only this branch gives the media player manager an ad view provider and loader;
            // without ads configured it gets neither.
            this.mediaPlayerManager.setAdViewProvider(this.adOverlayProvider);
            this.mediaPlayerManager.setAdsLoader(this.adsLoader);
        }
    }

    /**
     * Posts the client-side ad events for the current item and is called only from the
     * VIDEO_PREPARED branch of handleEvent. For the first ad of a pod it scans forward, numbers
     * each ad and posts STREAMINFO_ADPOD_STARTED. It then posts STREAMINFO_AD_STARTED with
     * metadata, sequence, companions, verifications and click URLs. It returns without posting
     * when there is no valid current item.
     */
    private void notifyAdStarted() {
        Playable playable = this.currentSession;
        if (playable == null || !playable.isValid()) {
            return;
        }
        // VAST items skip this, so the VAST manager's ad is not replaced here for them.
        if (!this.currentSession.isVast()) {
            this.vastManager.setAd(this.currentSession.getAdData());
        }
        String adId = this.currentSession.getAdData().getAdId();
        String title = this.currentSession.getAdData().getTitle();
        String description = this.currentSession.getAdData().getDescription();
        int bitrate = this.currentSession.getAdData().getBitrate();
        // The type depends on position only: an ad at index 0 is a preroll, and an ad at any other
        // index is labelled postroll.
        String adSequence = "postroll";
        if (this.playlistIndex == 0) {
            adSequence = "preroll";
        }
        JSONArray adCompanions = this.currentSession.getAdData().getCompanions();
        JSONArray adVerifications = this.currentSession.getAdData().getVerifications();
        Bundle eventBundle = new Bundle();
        if (adId != null) {
            eventBundle.putString("adID", adId);
        }
        if (title != null) {
            eventBundle.putString("adTitle", title);
        }
        if (description != null) {
            eventBundle.putString("adDescription", description);
        }
        eventBundle.putInt("adBitrate", bitrate);
        int currentIndex = this.playlistIndex;
        // a pod starts when this is the first item or the previous item was not an ad
        if (currentIndex == 0 || !this.playlist.get(currentIndex - 1).isAd()) {
            Bundle adPodBundle = new Bundle();
            ArrayList<Integer> adDurations = new ArrayList<>();
            // Example: a playlist of [ad 15, ad 30, content] at index 0 gives adseq 1 and 2,
            // durations [15, 30], numOfAds 2 and a pod duration of 45. The loop stops at the first
            // non-ad item or at the end of the list.
            int adPosition = this.playlistIndex;
            int adpodDuration = 0;
            ArrayList<Playable> list = this.playlist;
            while (adPosition < list.size() && list.get(adPosition).isAd()) {
                adDurations.add(list.get(adPosition).getDuration());
                // Later ads of the pod skip this block, so the adseq written here is what their
                // own calls read back further down.
                list.get(adPosition).getExtras().putInt("adseq", (adPosition - this.playlistIndex) + 1);
                adpodDuration += list.get(adPosition).getDuration();
                adPosition++;
            }
            adPodBundle.putString("type", adSequence);
            adPodBundle.putInt("numOfAds", adDurations.size());
            adPodBundle.putDouble("duration", adpodDuration);
            adPodBundle.putBoolean("clientside", true);
            adPodBundle.putIntegerArrayList("durations", adDurations);
            // numAds and podDur go only into the first ad's bundle; the STREAMINFO_AD_STARTED
            // branch keeps earlier adPodInfo values when these keys are missing.
            eventBundle.putInt("numAds", adDurations.size());
            eventBundle.putInt("podDur", adpodDuration);
            Logger.debug(LOG_TAG, "Pod extra is " + adPodBundle);
            EventBus.sendVideoEvent(VideoEvent.STREAMINFO_ADPOD_STARTED, adPodBundle);
        }
        eventBundle.putString("type", adSequence);
        // A missing companion or verification list becomes "[]", so these keys always carry a JSON
        // array string.
        eventBundle.putString("companions", adCompanions != null ? adCompanions.toString() : "[]");
        eventBundle.putString("verifications", adVerifications != null ? adVerifications.toString() : "[]");
        eventBundle.putBoolean("clientside", true);
        // getInt yields 0 when the item never got an adseq.
        int adSequenceNumber = this.currentSession.getExtras().getInt("adseq");
        eventBundle.putInt("seq", adSequenceNumber);
        eventBundle.putDouble("duration", this.currentSession.getDuration());
        HashMap<String, ArrayList<String>> xmlAdData = this.currentSession.getAdData().getClickUrls();
        // The first clickthrough entry is used; click tracking URLs are added only when that list
        // is non-empty.
        String clickUrl = xmlAdData.get("clickthrough").get(0);
        eventBundle.putString("clickThroughURL", clickUrl);
        ArrayList<String> trackingUrls = xmlAdData.get("clicktracking");
        if (trackingUrls != null && trackingUrls.size() > 0) {
            eventBundle.putStringArrayList("clickTrackingURL", trackingUrls);
        }
        EventBus.sendVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, eventBundle);
    }

    /**
     * Moves to the next index and starts that item. It returns false after posting
     * VIDEO_PLAYLIST_COMPLETED when there is no list or the index passes the end. It returns false
     * after a playback error when no URL is left. It returns true once the item goes to the VAST
     * ad display, a resume seek or playNextBlock. Null entries are skipped by recursing, and every
     * component is reset before each attempt.
     */
    private boolean playNextItemInPlaylist() {
        Logger.debug(LOG_TAG, "playNextItemInPlaylist()");
        resetComponents();
        // The index is advanced even when the list is exhausted. Example: with 3 items at index 2
        // it becomes 3, which is at least 3, so the playlist completes.
        int nextPlaylistIndex = this.playlistIndex + 1;
        this.playlistIndex = nextPlaylistIndex;
        if (this.playlist == null || nextPlaylistIndex >= this.playlist.size()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", "Playlist is completed.");
            EventBus.sendVideoEvent(VideoEvent.VIDEO_PLAYLIST_COMPLETED, bundle);
            Logger.debug(LOG_TAG, "Playlist finished.");
            return false;
        }
        // The list entry is read while holding the list's own monitor.
        synchronized (this.playlist){
            this.currentSession = this.playlist.get(this.playlistIndex);
        }
        if (this.currentSession == null) {
            return playNextItemInPlaylist();
        }
        // A single-URL item gets its primary URL appended as a backup, so failover has a second
        // URL to try, which is the same one.
        if (this.currentSession.getUrlCount() == 1) {
            this.currentSession.addBackupUrl(this.currentSession.getPlaybackUrl());
            Logger.debug(LOG_TAG, "No backup URL. Adding primary URL as backup.");
        }
        URL sessionUrl = this.currentSession.getPlaybackUrl();
        if (sessionUrl == null) {
            Bundle bundle = new Bundle();
            bundle.putString("message", "Failover: All backup URLs has failed.");
            bundle.getBoolean("canRetry", false);
            EventBus.sendVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, bundle);
            return false;
        }
        this.currentSession.setCurrentUrl(sessionUrl);
        this.playerUIManager.prepareForNextItem();
        // Tracking data is sent only for VOD content items, not ads, and only when tracking is
        // enabled.
        if (this.currentSession.isVod() && !this.currentSession.isAd() && AppConfig.getInstance().features.trackingEnabled) {
            AdTracking.send(this.currentSession.getTrackingData());
        }
        // VAST items are shown by the ad display manager and are not loaded through playNextBlock
        // here.
        if (this.currentSession.isVast()) {
            this.adDisplayManager.show(this.currentSession.getAdData());
            return true;
        }
        // A positive seekTo extra is a resume position set by playhead or Chromecast handling. If
        // seekTo succeeds the item is not loaded through playNextBlock; if it fails, loading falls
        // through from the start.
        if (this.currentSession.isVod() && this.currentSession.getExtras().getLong("seekTo", 0) > 0) {
            this.playerUIManager.prepareForSeek();
            if (this.mediaPlayerManager.seekTo(this.currentSession.getExtras().getLong("seekTo", 0))) {
                return true;
            }
        }
        playNextBlock(null);
        return true;
    }

    /**
     * Resets only the components; the session's own playlist fields are reset separately by
     * resetComponent.
     */
    private synchronized void resetComponents() {
        for (SessionComponent s : this.components) {
            s.resetComponent();
        }
    }

    /**
     * Replaces current Media Player Manager with a new one
     */
    private void replaceMediaPlayer(final MediaPlayerManager mediaPlayerManager) {
        // pause playback
        this.mediaPlayerManager.pause();
        // The old manager is paused and closed before the swap so both players never play
        // together.
        this.mediaPlayerManager.close();
        this.components.remove(this.mediaPlayerManager);
        // Swapping the entry in components lets later resets and close reach the new manager.
        this.mediaPlayerManager = mediaPlayerManager;
        this.components.add(mediaPlayerManager);
        this.playlistIndex--; // reverting index back due to following method will increase it by one
        // Replays the same item on the new player, and a seekTo extra stored before the swap
        // resumes it at that position.
        if (this.playlist != null) {
            this.playNextItemInPlaylist();
        }
    }

    /**
     * Reports an ad error as an AD_FAILURE data event, with the current item's state when there is
     * one. The error type is sent as its enum ordinal, and the title and id are fixed
     * placeholders.
     */
    private void onAdError(final AdErrorEvent adErrorEvent) {
        Bundle bundle = new Bundle();
        AdError error = adErrorEvent.getError();
        // An event without an error object posts nothing.
        if (error != null) {
            bundle.putString("message", error.getMessage());
            bundle.putInt("errorType", error.getErrorType().ordinal());
            bundle.putInt("errorCode", error.getErrorCode().getErrorNumber());
            bundle.putString("adTitle", "NA");
            bundle.putString("adId", "NA");
            bundle.putBoolean("curIsAd", true);
            Playable playable = this.currentSession;
            // curIsVod comes from the current item and is false when there is none.
            bundle.putBoolean("curIsVod", playable != null && playable.isVod());
            bundle.putBundle("extra", playable != null ? playable.getExtras() : null);
            bundle.putDouble("duration", 0.0d);
            EventBus.sendDataEvent(DataEvent.AD_FAILURE, "", bundle);
        }

    }

    /**
     * Loads the current item into the media player manager and sets the control bar to VOD or live
     * mode. The bundle, when given, is the error bundle from a failover, and any further error is
     * posted with it so its keys carry over. It returns false with no current item or when load
     * fails, in which case a non-retryable VIDEO_PLAYBACK_ERROR is posted. A missing playback URL
     * also posts that error.
     */
    private boolean playNextBlock(Bundle bundle) {
        Logger.debug(LOG_TAG, "playNextBlock()");
        if (this.currentSession == null) {
            // There is no Playable entry here
            Logger.debug(LOG_TAG, "playNextBlock fails, session closed. Cannot play next segment." + (this.currentSession == null) + " Thread ID " + Thread.currentThread().getId());
            return false;
        }
        Logger.debug(LOG_TAG, "playNextBlock: Is Ad: " + this.currentSession.isAd() + " isVOD: " + this.currentSession.isVod());
        this.currentSession.startAttempt();
        URL playbackUrl = this.currentSession.getPlaybackUrl();
        if (playbackUrl == null) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            // handleEvent's failover branch treats canRetry false as final, except for VOD ad
            // items.
            bundle.putBoolean("canRetry", false);
            EventBus.sendVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, bundle);
            return true;
        }
        // Start time for the loadingDelay that VIDEO_PREPARED reports.
        this.loadStartTime = System.currentTimeMillis();
        this.playerUIManager.showLoading();
        Logger.debug(LOG_TAG, "Playing next video: " + playbackUrl + " ");
        // The current item is read again after load, and a null item there returns false.
        if (this.mediaPlayerManager.load(this.currentSession)) {
            if (this.currentSession == null) {
                return false;
            }
            if (this.currentSession.isVod()) {
                this.playerUIManager.setControlBarMode(JalvilixControlBarUI.Mode.VOD);
                return true;
            }
            this.playerUIManager.setControlBarMode(JalvilixControlBarUI.Mode.LIVE);
            return true;
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("canRetry", false);
        EventBus.sendVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, bundle);
        return false;
    }

    /**
     * Stops at the first handler that returns true; the order comes from the constructor's
     * registrations.
     */
    private synchronized boolean handleByEventHandlers(VideoEvent event, Bundle extra) {
        Iterator<EventHandler> it = this.eventHandlers.iterator();
        while (it.hasNext()) {
            EventHandler eventHandler = it.next();
            if (eventHandler.handleEvent(event, extra)) {
                Logger.debug(LOG_TAG, eventHandler.getClass() + " handled event: " + event);
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the full listener list, then applies the same first-claim rule. For
     * SHOW_CLICKTHROUGH_DIALOG a false result means no listener took the dialog and the session
     * shows its own.
     */
    private synchronized boolean notifyInternalListeners(InternalEvent event, Bundle extra) {
        for (int i = 0; i < this.internalListeners.size(); i++) {
            Logger.debug(LOG_TAG, "Listeners : " + (i + 1) + "/" + this.internalListeners.size() + " : " + this.internalListeners.get(i).getClass().getSimpleName());
        }
        Iterator<InternalBus.Listener> it = this.internalListeners.iterator();
        while (it.hasNext()) {
            InternalBus.Listener internalListener = it.next();
            Logger.debug(LOG_TAG, internalListener.getClass().getSimpleName() + " onInternalEvent for : " + event);
            if (internalListener.handleInternalEvent(event, extra)) {
                Logger.debug(LOG_TAG, internalListener.getClass() + " handled event: " + event);
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the URL with an ACTION_VIEW intent through the weakly held context and returns false
     * if that context is gone. Its only caller ignores the result.
     */
    private boolean openUrlExternally(String url) {
        Intent browserIntent = new Intent("android.intent.action.VIEW");
        // NEW_TASK is required when an activity is started from a context that may not be an
        // activity.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.setData(Uri.parse(url));
        Context relatedContext = this.contextRef.get();
        if (relatedContext == null) {
            Logger.warn(LOG_TAG, "EVENT_DIALOG_DISMISSED ignored. Context is released.");
            return false;
        }
        relatedContext.startActivity(browserIntent);
        return true;
    }

    /**
     * Returns false when there is no media player or its resume fails, and paused stays set in
     * either case.
     */
    public synchronized boolean resumeVideo() {
        if (this.mediaPlayerManager == null) {
            Logger.warn(LOG_TAG, "JalvilixVideoSession::resumeVideo has failed. Media Player is not created");
            return false;
        }
        // Takes the player out of suspension only while a resume is pending.
        if (this.resumePending) {
            if (this.mediaPlayerManager.isSuspended()) {
                this.mediaPlayerManager.setSuspended(false);
            }
        }
        // paused is cleared only after resume reports success.
        if (!this.mediaPlayerManager.resume()) {
            return false;
        }
        this.paused = false;
        return true;
    }

    /**
     * Returns false when the media player manager is gone, for example after close.
     */
    public synchronized boolean unmute() {
        if (this.mediaPlayerManager == null) {
            Logger.warn(LOG_TAG, "JalvilixVideoSession::unmute has failed. mediaPlayerManager not created");
            return false;
        }
        return this.mediaPlayerManager.unmute();
    }

    /**
     * Closes every component, empties the three lists, runs the base close and resets playlist
     * state, then nulls the managers. After this, the guarded public methods fail softly, and
     * handleEvent and handleInternalEvent return false once isClosed reports true.
     */
    @Override
    public synchronized void close() {
        Logger.debug(LOG_TAG, "Starting to close session. ThreadID: " + Thread.currentThread().getId());
        if (this.components != null) {
            for (SessionComponent s : this.components) {
                s.close();
            }
        }
        // Clearing the lists stops any further dispatch to the closed components.
        this.eventHandlers.clear();
        this.internalListeners.clear();
        this.components.clear();
        super.close();
        resetComponent();
        // The managers are nulled last because the loop above and resetComponent run first.
        this.playerUIManager = null;
        this.mediaPlayerManager = null;
        this.adDisplayManager = null;
        this.vastManager = null;
    }

    /**
     * Stamps the current item's state into extra, which therefore must not be null. It then offers
     * the event to the registered handlers and applies the session's own reaction only if none
     * claims it. It returns true when a handler claims the event, on a VIDEO_STARTED other than
     * the first, when a null click URL is tapped, and with the result of failover or advancing.
     * Keys added in the branches below are not seen by the handlers in this call.
     */
    @Override
    public synchronized boolean handleEvent(VideoEvent event, Bundle extra) {
        if (isClosed()) {
            Logger.warn(LOG_TAG, VideoSession.class + " is called after being closed. " + event);
            return false;
        }
        if (this.currentSession != null) {
            // A curIsAd value set by the sender is kept; the other stamped keys are always
            // overwritten.
            if (!extra.containsKey("curIsAd")) {
                extra.putBoolean("curIsAd", this.currentSession.isAd());
            }
            extra.putBoolean("curIsVod", this.currentSession.isVod());
            extra.putBundle("extra", this.currentSession.getExtras());
            extra.putSerializable("uuid", this.currentSession.getUuid());
            if (this.currentSession.getAdData() != null) {
                extra.putString("adID", this.currentSession.getAdData().getAdId());
            }
        }
        if (handleByEventHandlers(event, extra)) {
            return true;
        }
        // duration and loadingDelay are added after the handlers have run, so only code later in
        // this branch sees them.
        if (event == VideoEvent.VIDEO_PREPARED) {
            extra.putLong("duration", this.mediaPlayerManager.getDuration());
            extra.putLong("loadingDelay", System.currentTimeMillis() - this.loadStartTime);
            // With no current item the player is unmuted; otherwise the item's muted option
            // decides.
            if (this.currentSession == null || !this.currentSession.getOptions().playback.muted) {
                this.mediaPlayerManager.unmute();
            } else {
                this.mediaPlayerManager.mute();
            }
            // Playback starts only when the session is not paused, an item exists and it has
            // autoPlay on. Otherwise the UI shows the paused state and the player waits.
            if (this.paused || this.currentSession == null || !this.currentSession.getOptions().playback.autoPlay) {
                if (this.currentSession != null) {
                    Logger.warn(LOG_TAG, "AutoPlay: " + this.currentSession.getOptions().playback.autoPlay);
                }
                Logger.warn(LOG_TAG, "Pause state:" + this.paused);
                this.playerUIManager.setPausedState(true);
            } else {
                this.mediaPlayerManager.start();
            }
            // Runs for every prepared item, whether or not it started.
            notifyAdStarted();
        } else if (event == VideoEvent.VIDEO_PAUSED) {
            Logger.debug(LOG_TAG, "Video paused");
        } else if (event == VideoEvent.VIDEO_STARTED) {
            // A start that arrives while the session is paused is paused again at once.
            if (this.paused) {
                pauseVideo();
            } else {
                if (this.currentSession != null) {
                    this.currentSession.setFailed(false);
                }
                Logger.debug(LOG_TAG, "Video started");
            }
            // The playlist's first start is the video's; a later item's start goes no further.
            if (this.playlistStarted) {
                return true;
            }
            this.playlistStarted = true;
        } else if (event != VideoEvent.VIDEO_RESUMED) {
            if (event == VideoEvent.VIDEO_PLAYHEAD) {
                // Stores the playhead ts as the VOD item's seekTo only when the bundle's uuid
                // differs from the item's own.
                if (this.currentSession != null && this.currentSession.isVod() && extra.getSerializable("uuid") != null) {
                    if (this.currentSession.getUuid().compareTo((UUID) extra.getSerializable("uuid")) != 0) {
                        this.currentSession.getExtras().putLong("seekTo", extra.getLong("ts"));
                    }
                }
            } else if (event == VideoEvent.VIDEO_PLAYBACK_ERROR) {
                // Without a current item the error is left to other handling.
                if (this.currentSession == null) {
                    return false;
                }
                String errorMessage = extra.getString("message");
                Logger.warn(LOG_TAG, "Media player error has occurred: " + errorMessage);
                Logger.error(LOG_TAG, "Media player error has occurred: " + errorMessage);
                // Failover runs when the error allows a retry or the item is a VOD ad. A VOD ad
                // skips to the next item, other VOD content reloads through playNextBlock with
                // this bundle, and live content requests REQUEST_VIDEO_FAILOVER. Any other error
                // shows the error UI.
                if (extra.getBoolean("canRetry")
                        || (this.currentSession.isVod() && this.currentSession.isAd())) {
                    this.currentSession.setFailed(true);
                    // The 750 ms sleep runs on the calling thread while the session monitor is
                    // held, so every other synchronized call waits for it.
                    ThreadUtil.sleep(750);
                    Logger.debug(LOG_TAG, "Invoking failover scenario!!!");
                    // The ternary's ad-and-VOD test picks between skipping a failed VOD ad and
                    // reloading failed VOD content.
                    if (this.currentSession.isVod()) {
                        return this.currentSession.isAd() && this.currentSession.isVod() ? playNextItemInPlaylist() : playNextBlock(extra);
                    }
                    Logger.debug(LOG_TAG, "Invoking failover scenario for Live.");
                    EventBus.sendInternalEvent(InternalEvent.REQUEST_VIDEO_FAILOVER, extra);
                    return true;
                }
                this.playerUIManager.showError();
            } else if (event == VideoEvent.CHROMECAST_CONNECTED) {
                // A non-empty token from LOAD_REQUESTED builds a token URL; otherwise the
                // configured default token is used.
                if (this.videoToken != null && this.videoToken.length() > 0) {
                    this.chromecastManager.loadUrl(UrlBuilder.buildUrlWithToken(AppConfig.getInstance().baseUrl, this.videoToken, Boolean.TRUE));
                } else {
                    this.chromecastManager.loadUrl(UrlBuilder.buildUrl(AppConfig.getInstance().baseUrl, AppConfig.getInstance().defaultToken));
                }
            } else if (event == VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED) {
                // The current position is saved as seekTo before the swap, so replaceMediaPlayer's
                // replay resumes there through the seek path.
                ChromecastSession chromecastSession = new ChromecastSession(this.contextRef.get());
                chromecastSession.setSession(this.chromecastManager.getSession());
                if (this.videoToken != null && this.videoToken.length() > 0) {
                    chromecastSession.setVideoToken(this.videoToken);
                }
                if (this.currentSession != null && this.mediaPlayerManager != null) {
                    this.currentSession.getExtras().putLong("seekTo", this.mediaPlayerManager.getCurrentPosition());
                }
                replaceMediaPlayer(chromecastSession);
            } else if (event == VideoEvent.CHROMECAST_DISCONNECTED) {
                // The swap back to a native player is posted to the main looper, so it runs later
                // on the main thread after this call returns.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                    public void run() {
                            VideoSession.this.replaceMediaPlayer(new NativeMediaPlayerManager(VideoSession.this.contextRef.get(), VideoSession.this.playerUIRef.get().playerContainer.getSurface()));
                        }
                    });
            } else if (event == VideoEvent.STREAMINFO_AD_STARTED) {
                // Missing keys keep the earlier values. Example: in a two-ad pod the first ad sets
                // numAds 2, seq 1 and podDur 45, and the second ad updates only seq to 2.
                this.adPodInfo.numAds = extra.getInt("numAds", this.adPodInfo.numAds);
                this.adPodInfo.adIndex = extra.getInt("seq");
                this.adPodInfo.adPodDuration = extra.getInt("podDur", (int) this.adPodInfo.adPodDuration);
                if (this.resumePending && this.mediaPlayerManager.isSuspended()) {
                    this.mediaPlayerManager.setSuspended(false);
                }
            } else if (event == VideoEvent.VIDEO_ENDED) {
                // An ending marked isStopped does nothing.
                if (!extra.getBoolean("isStopped", false)) {
                    // Ads, and any item when continuous playback is off, advance to the next item.
                    // Content with continuous playback replays the whole current list from its
                    // first item with the same primary session.
                    if (!AppConfig.getInstance().adConfig.continuousPlayback || this.currentSession.isAd()) {
                        return playNextItemInPlaylist();
                    } else {
                        playPlaylist(this.playlist, this.primarySession);
                        return true;
                    }
                }
            } else if (event == VideoEvent.VIDEOVIEW_TABBED) {
                if (this.currentSession != null) {
                    // A tap during an ad leads to the click-through dialog when the VAST manager
                    // has a URL; a tap on content goes to the UI manager.
                    if (this.currentSession.isAd() && this.vastManager != null) {
                        String clickUrl = this.vastManager.getClickThroughUrl();
                        if (clickUrl == null) {
                            Logger.warn(LOG_TAG, "Vast click through URL is null");
                            return true;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "AdClick");
                        bundle.putString("url", clickUrl);
                        // With the dialog feature off nothing is shown. With it on, the session
                        // shows its own dialog only if no internal listener claims the request.
                        // The type and url keys are what the EVENT_DIALOG_DISMISSED branch reads.
                        if (AppConfig.getInstance().features.clickThroughDialogEnabled
                                && !notifyInternalListeners(InternalEvent.SHOW_CLICKTHROUGH_DIALOG, bundle)) {
                            this.playerUIManager.showYesNoDialog("Would you like to get more information?", bundle);
                        }
                    } else {
                        this.playerUIManager.onVideoViewTapped();
                    }
                }
            } else if (event == VideoEvent.VIDEOVIEW_AD_ICON_DISAPLAYED) {
                Logger.debug(LOG_TAG, "VAST Icon displayed. Tracking view...");
                EventBus.sendInternalEvent(InternalEvent.EVENT_VAST_ICON_DISPLAYED, null);
            }
        } else {
            Logger.debug(LOG_TAG, "Video resumed");
        }
        // Uses the same dialog path as an ad tap, with the icon click URL and type AdIconClick.
        if (event == VideoEvent.VIDEOVIEW_WHY_THIS_AD_CLICKED) {
            Logger.debug(LOG_TAG, "VAST Icon click URL: " + this.vastManager.getIconClickUrl());
            Bundle bundle = new Bundle();
            bundle.putString("type", "AdIconClick");
            bundle.putString("url", this.vastManager.getIconClickUrl());
            if (AppConfig.getInstance().features.clickThroughDialogEnabled
                    && !notifyInternalListeners(InternalEvent.SHOW_CLICKTHROUGH_DIALOG, bundle)) {
                this.playerUIManager.showYesNoDialog("Would you like to get more information about why you're seeing this ad?", bundle);
            }
        } else if (event == VideoEvent.STREAMINFO_CONTENT_STARTED && this.currentSession != null) {
            this.currentSession.setAwaitingContent(false);
        }
        return false;
    }

    /**
     * Unlike handleEvent, this method acts on most events itself first and then offers them to the
     * internal listeners. REQUEST_SEEK is acted on only when no listener claims it. It returns
     * true when a listener claims the event or when stream beacon or stream time data arrives
     * while not playing; otherwise it returns false.
     */
    @Override
    public synchronized boolean handleInternalEvent(InternalEvent event, Bundle extra) {
        if (isClosed()) {
            Logger.warn(LOG_TAG, VideoSession.class + " is called after being closed. " + event);
            return false;
        }
        // Unlike handleEvent, curIsAd is always overwritten here, and the ad title and description
        // are added as well.
        if (this.currentSession != null) {
            extra.putBoolean("curIsAd", this.currentSession.isAd());
            extra.putBoolean("curIsVod", this.currentSession.isVod());
            extra.putBundle("extra", this.currentSession.getExtras());
            extra.putSerializable("uuid", this.currentSession.getUuid());
            if (this.currentSession.getAdData() != null) {
                extra.putString("adID", this.currentSession.getAdData().getAdId());
                extra.putString("adTitle", this.currentSession.getAdData().getTitle());
                extra.putString("adDescription", this.currentSession.getAdData().getDescription());
            }
        }
        if (event == InternalEvent.LOAD_REQUESTED) {
            this.videoToken = extra.getString("videoToken");
        } else if (event == InternalEvent.EVENT_STREAM_BEACON) {
            // Beacon and stream-time data are forwarded only while playing; returning true when
            // not playing also keeps them from the listeners.
            if (this.mediaPlayerManager.getState() != MediaPlayerManager.PlaybackState.Playing) {
                return true;
            }
            EventBus.sendDataEvent(DataEvent.NEW_BEACON_INFO, "Beacon data: " + extra.toString(), extra);
        } else if (event == InternalEvent.EVENT_STREAM_TIME) {
            if (this.mediaPlayerManager.getState() != MediaPlayerManager.PlaybackState.Playing) {
                return true;
            }
            EventBus.sendDataEvent(DataEvent.NEW_STREAM_TIME_INFO, "Current Stream Time: " + extra.toString(), extra);
        } else if (event == InternalEvent.EVENT_AD_FREE_POD && this.playlist != null) {
            // drop the leading ads of the playlist
            Iterator<Playable> plIter = this.playlist.iterator();
            while (plIter.hasNext()) {
                Playable ps = plIter.next();
                if (ps.isAd()) {
                    plIter.remove();
                    // Example: at index 0 with [ad, ad, content], the two removals take the index
                    // to -1 and it is clamped there, so the next advance plays the content at
                    // index 0.
                    this.playlistIndex = Math.max(this.playlistIndex - 1, -1);
                } else {
                    break;
                }
            }
        } else if (event == InternalEvent.EVENT_DIALOG_DISMISSED) {
            // Acts only on a positive answer to a YesNo dialog with a type. A missing url, or URL
            // opening disabled, returns false without tracking.
            String id = extra.getString("id");
            if (id != null && id.equalsIgnoreCase("YesNo")) {
                String type = extra.getString("type");
                if (type != null && extra.getBoolean("isPositive")) {
                    String url = extra.getString("url");
                    if (url == null || !AppConfig.getInstance().features.openUrlEnabled) {
                        return false;
                    }
                    // Ad and icon clicks post their tracking event before the URL is opened; other
                    // types only open the URL.
                    if (type.equalsIgnoreCase("AdClick")) {
                        EventBus.sendInternalEvent(InternalEvent.EVENT_VAST_CLICKED, extra);
                    } else if (type.equalsIgnoreCase("AdIconClick")) {
                        EventBus.sendInternalEvent(InternalEvent.EVENT_VAST_ICON_CLICKED, extra);
                    }
                    openUrlExternally(url);
                }
            }
        } else if (event == InternalEvent.UPDATE_PLAY_PAUSE_ICON) {
            // The icon shows the playing state only when the player reports Playing.
            this.playerUIManager.updatePlayPauseIcon(this.mediaPlayerManager.getState() == MediaPlayerManager.PlaybackState.Playing);
        } else if (event == InternalEvent.REQUEST_TOGGLE_PP) {
            // The toggle is ignored, returning false, with no current item or during an ad.
            if (this.currentSession == null) {
                return false;
            }
            if (this.currentSession.isAd()) {
                return false;
            }
            // A player that needs a reload gets the current item, reset, replayed as a one-item
            // playlist. Pause and resume go straight to the media player manager and do not change
            // the session's paused flag.
            if (this.mediaPlayerManager.requiresReload) {
                ArrayList<Playable> pl = new ArrayList<>();
                this.currentSession.reset();
                pl.add(this.currentSession);
                playPlaylist(pl, this.primarySession);
            } else if (this.mediaPlayerManager.getState() == MediaPlayerManager.PlaybackState.Playing) {
                this.mediaPlayerManager.pause();
            } else {
                this.mediaPlayerManager.resume();
            }
        } else if (event == InternalEvent.EVENT_JALVILIX_STREAM_METADATA_CHANGED) {
            extra.getString("jalvilixSessionID", null);
        }
        // Listeners see extra after the session's own changes to it.
        if (notifyInternalListeners(event, extra)) {
            return true;
        }
        // A seek is rejected with no item, a duration below 1 or an ad. Negative positions are
        // ignored, and a position at or past the end advances to the next item. Example: with
        // duration 60000, a seekPosition of 30000 seeks and one of 60000 advances.
        if (event == InternalEvent.REQUEST_SEEK) {
            long seekPosition = extra.getLong("seekPosition");
            long videoDuration = this.mediaPlayerManager.getDuration();
            if (this.currentSession == null || videoDuration < 1 || this.currentSession.isAd()) {
                return false;
            }
            // After the duration check above, only the sign of seekPosition is still being tested
            // here.
            if (videoDuration > 0 && seekPosition >= 0) {
                if (seekPosition < videoDuration) {
                    this.mediaPlayerManager.seekTo(seekPosition);
                } else {
                    playNextItemInPlaylist();
                }
            }
        }
        return false;
    }

    /**
     * Clears only playlist state. paused, resumePending, primarySession, videoToken and the
     * managers are kept, and the next advance starts at index 0.
     */
    @Override
    public synchronized void resetComponent() {
        Logger.debug(LOG_TAG, "VideoSession resetComponent fired");
        this.currentSession = null;
        this.loadStartTime = -1L;
        this.playlistIndex = -1;
        this.playlist = null;
        this.playlistStarted = false;
        this.adPodInfo = new AdPodInfo();
    }

    /**
     * Only logs a warning when the UI manager is gone, for example after close.
     */
    public synchronized void printDebug(String debug) {
        if (this.playerUIManager == null) {
            Logger.warn(LOG_TAG, "JalvilixVideoSession::printDebug has failed. playerUIManager not created");
        } else {
            this.playerUIManager.printDebug(debug);
        }
    }

    /**
     * The volume is passed through unchanged; this method does no range check.
     */
    public synchronized boolean setVolume(float volume) {
        if (this.mediaPlayerManager == null) {
            Logger.warn(LOG_TAG, "JalvilixVideoSession::setVolume has failed. mediaPlayerManager not created");
            return false;
        }
        return this.mediaPlayerManager.setVolume(volume);
    }

    /**
     * Converts a percentage into a position and posts a REQUEST_SEEK internal event carrying
     * seekPosition, the key that the seek branch of handleInternalEvent reads. It returns true
     * once the event is posted, not when the seek is done. It rejects live items, ads and a
     * missing item.
     */
    public synchronized boolean seekVideoPercent(int seekPosPercent) {
        if (this.mediaPlayerManager == null) {
            Logger.warn(LOG_TAG, "JalvilixVideoSession::seekVideoPercent has failed. Media Player is not created");
            return false;
        }
        if (this.currentSession == null || !this.currentSession.isVod() || this.currentSession.isAd()) {
            Logger.warn(LOG_TAG, "Invalid playable for seek operation.");
            return false;
        }
        Bundle extra = new Bundle();
        // Example: 25 percent of a 200000 duration gives 50000. Values over 100 reach the end and
        // advance, negative values are ignored by the seek branch, and the cast to long truncates.
        float percent = seekPosPercent / 100.0f;
        extra.putLong("seekPosition", (long) (this.mediaPlayerManager.getDuration() * percent));
        EventBus.sendInternalEvent(InternalEvent.REQUEST_SEEK, extra);
        return true;
    }

    /**
     * Starts a new list from its first item and returns the result of that first advance. A null
     * list posts VIDEO_PLAYLIST_COMPLETED and returns false.
     */
    public synchronized boolean playPlaylist(ArrayList<Playable> newPlaylist, Playable primarySession) {
        resetComponent();
        // The caller's list object itself is stored, so EVENT_AD_FREE_POD removes entries from it.
        this.playlist = newPlaylist;
        this.primarySession = primarySession;
        // Only with ads configured is the ad container passed to the loader and the paused and
        // pending flags cleared; otherwise paused carries over from earlier playback.
        if (AppConfig.getInstance().adProviders.supports(AppConfig.AdProvider.dfp) && AppConfig.getInstance().adConfig.imaEnabled && this.adsLoader != null) {
            this.adsLoader.e0(this.adOverlayProvider.getAdViewGroup());
            this.resumePending = false;
            this.paused = false;
        }
        return playNextItemInPlaylist();
    }

    /**
     * Succeeds when there is no media player or its stop succeeds; the playlist is changed only on
     * success.
     */
    public synchronized boolean stopVideo(boolean clearPlaylist) {
        if (this.mediaPlayerManager == null || this.mediaPlayerManager.stop()) {
            // The playlist is replaced with an empty one but the index is kept, so the next
            // advance reports the playlist as completed.
            if (clearPlaylist) {
                this.playlist = new ArrayList<>();
            }
            return true;
        }
        Logger.warn(LOG_TAG, "Stop video has failed");
        return false;
    }

    /**
     * Returns the value given to the last playPlaylist call.
     */
    public synchronized Playable getPrimarySession() {
        return this.primarySession;
    }

    /**
     * Builds a JSON snapshot of player and item state, or returns null if a put fails.
     */
    public synchronized JSONObject getVideoStatus() {
        JSONObject statusVal;
        String playerName = EventBus.getPlayerName();
        try {
            statusVal = new JSONObject();
            statusVal.put("playerType", "nativePlayer");
            statusVal.put("playerName", playerName);
            statusVal.put("state", this.mediaPlayerManager.getState());
            statusVal.put("videoSize", this.mediaPlayerManager.getVideoSize());
            if (this.currentSession != null) {
                String videoStatus = this.currentSession.isVod() ? "vod" : "live";
                statusVal.put("videoType", videoStatus);
                statusVal.put("isAd", this.currentSession.isAd());
                // Playhead and duration are reported only for VOD items.
                if (this.currentSession.isVod()) {
                    statusVal.put("playheadTime", this.mediaPlayerManager.getCurrentPosition());
                    statusVal.put("duration", this.mediaPlayerManager.getDuration());
                }
                // adInfo holds the counters last taken from STREAMINFO_AD_STARTED, which are zero
                // after a reset.
                if (this.currentSession.isAd()) {
                    JSONObject adReport = new JSONObject();
                    adReport.put("numAds", this.adPodInfo.numAds);
                    adReport.put("adIndex", this.adPodInfo.adIndex);
                    adReport.put("adPodDur", this.adPodInfo.adPodDuration);
                    statusVal.put("adInfo", adReport);
                }
            }
        } catch (JSONException jex) {
            Logger.warn(LOG_TAG, "getVideoStatus() has failed due to " + jex.getMessage());
            return null;
        }
        return statusVal;
    }

    /**
     * Returns false when the media player manager is gone, for example after close.
     */
    public synchronized boolean mute() {
        if (this.mediaPlayerManager == null) {
            Logger.warn(LOG_TAG, "JalvilixVideoSession::mute has failed. mediaPlayerManager not created");
            return false;
        }
        return this.mediaPlayerManager.mute();
    }

    /**
     * Returns false when there is no media player or its pause fails.
     */
    public synchronized boolean pauseVideo() {
        if (this.mediaPlayerManager == null) {
            Logger.warn(LOG_TAG, "JalvilixVideoSession::pause has failed. Media Player is not created");
            return false;
        }
        if (!this.mediaPlayerManager.pause()) {
            return false;
        }
        // paused stays set across items, so later prepared items wait until resumeVideo succeeds.
        this.paused = true;
        return true;
    }
}
