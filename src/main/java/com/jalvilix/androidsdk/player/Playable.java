/*
 * Holds one playlist item's flags, ad data and options together with an ordered list of playback
 * URLs and a cursor into it. A failure advances the cursor, and addBackupUrl appends more URLs.
 * reset rewinds to the first URL and drops the saved seek position. The URL methods share the
 * object's lock, and players read the extras bundle for a start position.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import media.sdk.core.player.PlaybackOptions;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One playlist item (an ad, a VAST display ad or content; VOD or live) with its primary and backup
 * URLs. Each failure moves playback to the next URL; when none is left the playback URL is null.
 */
public class Playable {

    /**
     * A random uuid per item, added to every video event the player posts while this item is
     * loaded.
     */
    private final UUID uuid = UUID.randomUUID();
    private final boolean ad, vast, vod;
    private final int duration;
    private final ArrayList<URL> urls;
    private final AdData adData;
    private final Object trackingData;
    private final PlaybackOptions options;
    private final Bundle extras = new Bundle();
    private int urlIndex;
    private boolean awaitingContent;

    public Playable(boolean ad, boolean vast, boolean vod, int duration, List<URL> urls, AdData adData,
                    Object trackingData, PlaybackOptions options) {
        this.ad = ad;
        this.vast = vast;
        this.vod = vod;
        this.duration = duration;
        // The list is copied, so later changes to the caller's list do not reach the item; a null
        // list throws.
        this.urls = new ArrayList<>(urls);
        this.adData = adData;
        this.trackingData = trackingData;
        // A null options argument is replaced by a default instance, so getOptions never returns
        // null.
        this.options = options != null ? options : new PlaybackOptions();
        // Content starts out awaiting content and ads never do, so only content posts
        // STREAMINFO_CONTENT_STARTED on its first start.
        this.awaitingContent = !ad;
    }

    /**
     * Whether this item is an ad with its ad data, so ad-start events can be sent for it.
     */
    public boolean isValid() {
        return ad && adData != null;
    }

    public boolean isAd() {
        return ad;
    }

    public boolean isVast() {
        return vast;
    }

    public boolean isVod() {
        return vod;
    }

    /** Seconds. */
    public int getDuration() {
        return duration;
    }

    public AdData getAdData() {
        return adData;
    }

    public Object getTrackingData() {
        return trackingData;
    }

    public PlaybackOptions getOptions() {
        return options;
    }

    public Bundle getExtras() {
        return extras;
    }

    public UUID getUuid() {
        return uuid;
    }

    public synchronized int getUrlCount() {
        return urls.size();
    }

    public synchronized void addBackupUrl(URL url) {
        urls.add(url);
    }

    /**
     * The URL to play now, or null when every URL has failed.
     */
    public synchronized URL getPlaybackUrl() {
        // With two URLs, one failure moves the index to 1 and returns the backup, and a second
        // gives null; a backup added after that becomes index 2 and plays next.
        return urlIndex < urls.size() ? urls.get(urlIndex) : null;
    }

    /** Nothing reads the current URL or the attempts: the playback URL is the one that plays. */
    public void setCurrentUrl(URL url) {
    }

    public void startAttempt() {
    }

    /**
     * A failure moves to the next URL; clearing it keeps the URL that plays.
     */
    public synchronized void setFailed(boolean failed) {
        if (failed) {
            // Each true call advances one step with no upper bound; past the end the playback URL
            // stays null until reset.
            urlIndex++;
        }
    }

    /** Content that has not started yet; its first start posts STREAMINFO_CONTENT_STARTED. */
    public boolean isAwaitingContent() {
        return awaitingContent;
    }

    public void setAwaitingContent(boolean awaitingContent) {
        this.awaitingContent = awaitingContent;
    }


    /**
     * Back to the first URL, for a replay.
     */
    public synchronized void reset() {
        urlIndex = 0;
        // Without seekTo, prepared starts the replay from 0.
        extras.remove("seekTo");
    }
}
