/*
 * Base for the session's media players. Subclasses supply the raw player calls and report back
 * through prepared, completed and fail; this class keeps the state machine and turns each step
 * into bus events. Public commands check state on the caller's thread, then post the player work
 * to the main handler, so commands from one thread run in order. load moves Idle to Preparing,
 * prepared() to Prepared, start and pause between Playing and Paused, and Completed, Stopped or
 * Error end an item. The per-item flags started, adPlayed and quartile are shared by start and the
 * playhead runnable.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import media.sdk.core.api.EventBus;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.events.InternalBus.InternalEvent;

import java.net.URL;

/**
 * A media player for the session. It plays one item at a time, is driven from any thread (the
 * player itself is used on the main thread) and posts the video events of what it does. While
 * playing it posts VIDEO_PLAYHEAD every 250 ms; an ad's quartiles and completion are posted as
 * internal events; content that starts after ads ends their pod, and each content item posts
 * STREAMINFO_CONTENT_STARTED when it first starts.
 */
public abstract class MediaPlayerManager extends SessionComponent {

    public enum PlaybackState {Idle, Preparing, Prepared, Playing, Paused, Stopped, Completed, Error}

    /** The kind of a playback error, sent as the ordinal under "err_what". */
    public enum ErrorCode {PlaybackError, RendererInitError, SourceError}

    /**
     * 250 ms gives four playhead events per second of playback.
     */
    private static final long PLAYHEAD_INTERVAL_MS = 250L;
    /**
     * Entry i goes out once the position passes (i + 1) quarters of the duration; completion is
     * sent separately by completed().
     */
    private static final InternalEvent[] QUARTILES = {InternalEvent.EVENT_AD_25_PERCENT, InternalEvent.EVENT_AD_50_PERCENT, InternalEvent.EVENT_AD_75_PERCENT};

    /** Set when the player cannot resume its item and must load it again. */
    public boolean requiresReload;
    /**
     * Written by main-thread tasks and directly by stop, fail and close, and read from any thread
     * by the public checks, hence volatile.
     */
    protected volatile PlaybackState state = PlaybackState.Idle;
    protected volatile Playable playable;
    protected volatile long duration;
    /**
     * The last known position in ms: set by load, prepared, pause, seekTo, stop and completed, and
     * refreshed by getCurrentPosition while playing.
     */
    protected volatile long position;
    protected final Handler main = new Handler(Looper.getMainLooper());
    private boolean suspended;
    /**
     * Whether the current item has started once; load clears it, so the item's first start posts
     * VIDEO_STARTED rather than VIDEO_RESUMED.
     */
    private boolean started;
    /**
     * Set by an ad's first start and cleared by the next content's first start; load does not
     * touch it, so several ads in a row end in one EVENT_AD_POD_END.
     */
    private boolean adPlayed;
    /**
     * Index of the next quartile for the current ad, 0 to 3; reset at the ad's first start.
     */
    private int quartile;
    /**
     * Volume and mute are kept apart so that unmute restores the last volume: muted plays at 0,
     * otherwise at volume.
     */
    private float volume = 1f;
    private boolean muted;
    private final Runnable playhead = new Runnable() {
        @Override
        public void run() {
            // Only a Playing state posts and reschedules, so the chain ends by itself when a tick
            // finds any other state.
            if (state == PlaybackState.Playing) {
                Bundle bundle = new Bundle();
                long ts = getCurrentPosition();
                long length = getDuration();
                // ts and position carry the same millisecond value under two keys.
                bundle.putLong("ts", ts);
                bundle.putLong("position", ts);
                bundle.putLong("duration", length);
                post(VideoEvent.VIDEO_PLAYHEAD, bundle);
                Playable item = playable;
                // Several quartiles can fire in one tick. For a 20000 ms ad first seen at ts
                // 10500, 10500 * 4 = 42000 passes 20000 and 40000 but not 60000, so 25% and 50% go
                // out together. A duration of 0 fires none, and content fires none.
                while (item != null && item.isAd() && length > 0 && quartile < QUARTILES.length && ts * 4 >= length * (quartile + 1)) {
                    EventBus.sendInternalEvent(QUARTILES[quartile++], new Bundle());
                }
                main.postDelayed(this, PLAYHEAD_INTERVAL_MS);
            }
        }
    };

    /** Makes the player for the URL and prepares it, on the main thread; prepared() follows. */
    protected abstract void preparePlayer(URL url, Playable item) throws Exception;

    /** Releases the player, on the main thread; false when there is none. */
    protected abstract boolean release();

    protected abstract void startPlayer();

    /** Pauses the player and returns its position. */
    protected abstract long pausePlayer();

    protected abstract void seekPlayer(long ms);

    protected abstract void setPlayerVolume(float volume);

    public abstract long getCurrentPosition();

    public abstract Object getVideoSize();

    public boolean load(Playable item) {
        // When every URL of the item has failed this is null, and load returns false without
        // touching the state or the current player.
        URL url = item.getPlaybackUrl();
        if (url == null) {
            return false;
        }
        // Switched on the caller's thread before the main-thread work, so every event posted from
        // here on carries the new item's uuid.
        playable = item;
        position = 0;
        onMain(() -> {
            // The old player is released and started cleared before preparing, so the new item's
            // first start posts VIDEO_STARTED.
            release();
            started = false;
            setState(PlaybackState.Preparing);
            try {
                preparePlayer(url, item);
            } catch (Exception e) {
                // A throw from preparePlayer becomes a PlaybackError event, and fail releases
                // whatever player was partly built.
                fail("Cannot play " + url + ": " + e.getMessage(), ErrorCode.PlaybackError);
            }
        });
        return true;
    }

    /**
     * The player is ready: it is moved to the item's saved position and VIDEO_PREPARED is posted.
     */
    protected void prepared(long itemDuration) {
        duration = itemDuration;
        position = 0;
        // A prepared item can be started as it is; completed, fail and stop set the flag again.
        requiresReload = false;
        setState(PlaybackState.Prepared);
        // seekTo in the extras resumes an item where it was: 30000 seeks to 30 s and sets position
        // to 30000, which a first content start reports as blockStartTime 30. A value of 0 or less
        // starts from 0.
        long seekTo = playable.getExtras().getLong("seekTo", 0);
        if (seekTo > 0) {
            seekPlayer(seekTo);
            position = seekTo;
        }
        // Applied once the player exists, so a volume or mute set while loading takes effect now.
        applyVolume();
        Bundle bundle = new Bundle();
        bundle.putLong("duration", duration);
        post(VideoEvent.VIDEO_PREPARED, bundle);
    }

    /** The item played to its end; an ad reports its completion first. */
    protected void completed() {
        // The reported position stays at the end, e.g. 20000 of 20000, until the next load or
        // stop.
        position = duration;
        // A completed item cannot be started again, since resume accepts only Paused and Prepared;
        // playing it again needs load.
        requiresReload = true;
        setState(PlaybackState.Completed);
        Playable item = playable;
        if (item != null && item.isAd()) {
            EventBus.sendInternalEvent(InternalEvent.EVENT_AD_COMPLETE, new Bundle());
        }
        postEnded(false);
    }

    protected void fail(String message, ErrorCode code) {
        // Releases first, so no player is held after an error and a retry has to go through load.
        release();
        requiresReload = true;
        setState(PlaybackState.Error);
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        // canRetry is always true, and err_what is the ErrorCode ordinal: 0 PlaybackError, 1
        // RendererInitError, 2 SourceError.
        bundle.putBoolean("canRetry", true);
        bundle.putInt("err_what", code.ordinal());
        post(VideoEvent.VIDEO_PLAYBACK_ERROR, bundle);
    }

    protected boolean isLoaded() {
        // The states in which a prepared player exists, so seekTo works and getDuration reports
        // the item's length.
        return state == PlaybackState.Prepared || state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The first start of an item posts VIDEO_STARTED, later ones VIDEO_RESUMED. Content that
     * starts after ads ends their pod (EVENT_AD_POD_END); content not started before posts
     * STREAMINFO_CONTENT_STARTED with the block (the whole item, from where it starts).
     */
    public void start() {
        Runnable start = () -> {
            // Checked again when the task runs, so a start queued before a stop or a fail does
            // nothing.
            if (state == PlaybackState.Prepared || state == PlaybackState.Paused) {
                startPlayer();
                setState(PlaybackState.Playing);
                post(started ? VideoEvent.VIDEO_RESUMED : VideoEvent.VIDEO_STARTED, new Bundle());
                Playable item = playable;
                // adPlayed is kept across load, so the next content item can tell that ads came
                // before it.
                if (!started && item != null && item.isAd()) {
                    adPlayed = true;
                    quartile = 0;
                } else if (!started && item != null) {
                    if (adPlayed) {
                        adPlayed = false;
                        EventBus.sendInternalEvent(InternalEvent.EVENT_AD_POD_END, new Bundle());
                    }
                    // The flag is never cleared here; a reloaded item that still awaits content
                    // posts this again after load clears started.
                    if (item.isAwaitingContent()) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("block", 0);
                        bundle.putInt("blockdur", item.getDuration());
                        // position is in ms and blockStartTime in whole seconds: a saved position
                        // of 30500 gives 30, while blockdur is the item's own duration in seconds.
                        bundle.putInt("blockStartTime", (int) (position / 1000));
                        post(VideoEvent.STREAMINFO_CONTENT_STARTED, bundle);
                    }
                }
                // Set only after the branches above, so they still see whether this is the item's
                // first start.
                started = true;
            }
        };
        // at once on the main thread, where the session starts an item on VIDEO_PREPARED: the
        // start comes before the ad events that the session posts next
        if (Looper.myLooper() == main.getLooper()) {
            start.run();
        } else {
            onMain(start);
        }
    }

    public boolean pause() {
        // The caller's-thread check gives the boolean answer; the posted task checks again because
        // the state may change before it runs.
        if (state != PlaybackState.Playing) {
            return false;
        }
        onMain(() -> {
            if (state == PlaybackState.Playing) {
                position = pausePlayer();
                setState(PlaybackState.Paused);
                post(VideoEvent.VIDEO_PAUSED, new Bundle());
            }
        });
        return true;
    }

    public boolean resume() {
        // Prepared counts too, so resume can give an item its first start, which then posts
        // VIDEO_STARTED.
        if (state != PlaybackState.Paused && state != PlaybackState.Prepared) {
            return false;
        }
        start();
        return true;
    }

    /**
     * Stops on the calling thread, so the stop and its VIDEO_ENDED come before what the caller does
     * next; the player is released on the main thread.
     */
    public boolean stop() {
        // Stopping an Idle, Stopped or Error player does nothing and still returns true.
        if (state != PlaybackState.Idle && state != PlaybackState.Stopped && state != PlaybackState.Error) {
            requiresReload = true;
            position = 0;
            setState(PlaybackState.Stopped);
            // Only the release is posted; setState has already removed the pending tick, so no
            // playhead event follows the stop.
            onMain(this::release);
            postEnded(true);
        }
        return true;
    }

    public boolean seekTo(long ms) {
        if (!isLoaded()) {
            return false;
        }
        onMain(() -> {
            if (isLoaded()) {
                // an item is one block, so a seek stays in it
                Bundle bundle = new Bundle();
                // seekPos is in seconds: 12500 ms gives 12.5.
                bundle.putDouble("seekPos", ms / 1000.0);
                bundle.putInt("fromBlockIndex", 0);
                bundle.putInt("toBlockIndex", 0);
                // EVENT_SEEK_STARTED goes out before the player moves, and position takes the
                // target at once without waiting for the player.
                EventBus.sendInternalEvent(InternalEvent.EVENT_SEEK_STARTED, bundle);
                seekPlayer(ms);
                position = ms;
            }
        });
        return true;
    }

    private void applyVolume() {
        setPlayerVolume(muted ? 0f : volume);
    }

    public boolean mute() {
        // Posted even when no player exists; the flag is kept and applied by prepared for the next
        // item.
        onMain(() -> {
            muted = true;
            applyVolume();
            post(VideoEvent.VIDEO_MUTED, new Bundle());
        });
        return true;
    }

    public boolean unmute() {
        onMain(() -> {
            muted = false;
            applyVolume();
            post(VideoEvent.VIDEO_UNMUTED, new Bundle());
        });
        return true;
    }

    public boolean setVolume(float newVolume) {
        onMain(() -> {
            // The value is stored and passed on as given, with no range check in this class.
            volume = newVolume;
            applyVolume();
            Bundle bundle = new Bundle();
            bundle.putFloat("volume", newVolume);
            post(VideoEvent.VIDEO_VOLUME_CHANGED, bundle);
        });
        return true;
    }

    public long getDuration() {
        // Outside the loaded and Completed states the duration reads 0, e.g. during Preparing or
        // after stop.
        return isLoaded() || state == PlaybackState.Completed ? duration : 0;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /** Used by the ExoPlayer manager only. */
    public void setAdViewProvider(f.g.b.b.f2.z0.h_2.a adViewProvider) {
    }

    /** Used by the ExoPlayer manager only. */
    public void setAdsLoader(f.g.b.b.a2.a.b adsLoader) {
    }

    protected void onMain(Runnable r) {
        // Always posts, even from the main thread, so the work runs after the current task; start
        // checks the looper itself to run at once there.
        main.post(r);
    }

    /**
     * Sets the state; entering Playing starts the playhead ticks.
     */
    protected void setState(PlaybackState newState) {
        state = newState;
        // Every state change first cancels the pending tick, so at most one playhead chain exists;
        // entering Playing starts a fresh one 250 ms later.
        main.removeCallbacks(playhead);
        if (newState == PlaybackState.Playing) {
            main.postDelayed(playhead, PLAYHEAD_INTERVAL_MS);
        }
    }

    /**
     * Posts the event with the item's uuid.
     */
    protected void post(VideoEvent event, Bundle bundle) {
        Playable item = playable;
        if (item != null) {
            // The uuid is that of the item set by the latest load.
            bundle.putSerializable("uuid", item.getUuid());
        }
        EventBus.sendVideoEvent(event, bundle);
    }

    protected void postEnded(boolean stopped) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isStopped", stopped);
        post(VideoEvent.VIDEO_ENDED, bundle);
    }

    @Override
    public void close() {
        // The release is posted but Idle is set at once, so later pause, resume, seekTo and stop
        // calls are refused or do nothing.
        onMain(this::release);
        setState(PlaybackState.Idle);
        super.close();
    }
}
