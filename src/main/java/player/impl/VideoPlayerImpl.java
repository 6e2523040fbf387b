/*
 * Implements VideoPlayer on top of a PlayerHost and a single VideoSession. initPlayer must run
 * first: it builds the session from the given controller, records it in the host's session lists,
 * leaves it hidden and paused, and registers the controller. Loads are not played here;
 * loadWithToken validates its input, queues STOP, an optional nonce command and a play command for
 * CommandWorker, and returns at once. Mute, pause, resume, seek, volume and unmute call the
 * session synchronously, and each of these, like getStatus, refuses to act while no session
 * exists.
 */
package player.impl;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalvilix.androidsdk.player.PalNonceManager;
import com.jalvilix.androidsdk.player.PlayerController;
import com.jalvilix.androidsdk.player.VideoSession;
import com.jalvilix.androidsdk.util.Logger;

import media.sdk.core.api.AppConfig;
import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.player.PlaybackOptions;
import media.sdk.core.player.PlayerHost;
import media.sdk.core.player.VideoType;
import player.api.VideoPlayer;
import media.sdk.core.events.InternalBus.InternalEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerImpl extends VideoPlayer {

    /**
     * Tagged with EventBus's simple name, matching CommandWorker's log lines.
     */
    private final static String logTag = EventBus.class.getSimpleName();
    private final PlayerHost owner;
    /**
     * Set only when loadWithToken queues one of the three play commands; otherwise it stays null
     * or keeps the previous type.
     */
    private VideoType videoType = null;
    /**
     * Null until initPlayer succeeds; every control method checks it before use.
     */
    private VideoSession player = null;

    public VideoPlayerImpl(PlayerHost owner) {
        this.owner = owner;
    }

    @Override
    public VideoType getVideoType() { return videoType;}

    @Override
    public JSONObject getStatus() {
        Logger.info(logTag, "JalvilixSDK::getStatus:");
        if (player == null) {
            Logger.error(logTag, "Player is not initialized");
            return null;
        }
        return player.getVideoStatus();
    }

    @Override
    public VideoSession getPlayer() {

        return player;
    }

    @Override
    public boolean initPlayer(Context context, PlayerController controller) {
        Logger.info(logTag, "JalvilixSDK::initPlayer:");
        if(context == null || controller == null) {
            Logger.error(logTag, "Player initialization failed. Do not pass null parameters");
            return false;
        } else {
            owner.playerController = controller;
            this.player = new VideoSession(context, this.owner.playerController);
            Logger.logObject(this.player);
            owner.videoSessions.add(0, this.player);
            owner.activeSessions.add(0, this.player);
            // Configures the controller's current session: hidden with View.GONE, no autoplay, and
            // sent PLAY then PAUSE so that it ends up paused.
            owner.playerController.currentSession.setDisplayMode(View.GONE);
            owner.playerController.currentSession.setAutoPlay(false);
            owner.playerController.currentSession.sendAction(PlayerController.PlayerAction.PLAY, null);
            owner.playerController.currentSession.sendAction(PlayerController.PlayerAction.PAUSE, null);
            owner.playerController.playerUi.setUiMode(PlayerController.PlayerUiEvent.FULLSCREEN, 0);
            // The controller is registered before the PalNonceManager lookup. onPlayerInitialized
            // runs last, after the session and the nonce manager are wired up.
            this.owner.componentRegistry.register(controller);
            PalNonceManager palNonceManager = (PalNonceManager)this.owner.componentRegistry.get(PalNonceManager.class.getSimpleName());
            if(palNonceManager != null) {
                palNonceManager.attachController(this.owner.playerController);
            }

            this.owner.onPlayerInitialized();
            return true;
        }
    }


    @Override
    public boolean load(String videoId, VideoType mediaType, PlaybackOptions playbackOptions) {
        Logger.info(logTag, "JalvilixSDK::load() " + videoId + " | " + mediaType);

        // Plain loads clear the host's autoPlay flag and carry no failover or token.
        owner.autoPlay = false;
        return loadWithToken(videoId, mediaType, playbackOptions, false, null);
    }

    @Override
    public boolean loadWithToken(String id, VideoType type, PlaybackOptions options, boolean useFailover, String token) {
        // the token itself is not written to the log
        Logger.info(logTag, "JalvilixSDK::load() " + id + " | " + type + " | failover:" + useFailover + " | token:" + (token != null ? "***" : null));
        // The start time is stamped before validation, so a rejected load still overwrites it.
        owner.loadStartTime = System.currentTimeMillis();

        if (id == null || id.isEmpty() || type == null) {
            Logger.error(logTag, "Please don't set video to null.");
            return false;
        }
        if (this.player == null) {
            Logger.error(logTag, "Player is not initialized");
            return false;
        }
        // The event is posted before options are applied. The result of updatePlaybackOptions is
        // ignored, so null options only log an error and the load continues.
        owner.postEvent(DataEvent.VIDEO_LOAD_STARTED, "Video load has started.", null);
        updatePlaybackOptions(options);
        // STOP goes in first so that CommandWorker, draining in FIFO order, stops current playback
        // before the new play command. For an MCP load with an enabled nonce manager, the queue
        // receives STOP, then PAL_GENERATE_NONCE, then PLAY_MCP.
        owner.enqueue(CommandWorker.PlayerCommand.STOP, null, null);

        try {
            // toString(1) pretty-prints the config with one-space indentation. A JSONException
            // here only prints a stack trace.
            Logger.info(logTag, "JalvilixSDK::load() JalvilixConfig: " + AppConfig.getConfig().toString(1));
            Logger.info(logTag, "JalvilixSDK::load() JalvilixPlaybackOptions: " + options);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("mcpId", id);
        // optionally pass token
        if (token != null && token.length() > 0) {
            bundle.putString("videoToken", token);
        }
        bundle.putBoolean("isFailover", useFailover);

        PalNonceManager palNonceManager;

        if (type == VideoType.VIDEO_TYPE_MCP) {
            palNonceManager = (PalNonceManager) owner.componentRegistry.get(PalNonceManager.class.getSimpleName());
            if (palNonceManager != null && palNonceManager.isEnabled()) {
                owner.enqueue(CommandWorker.PlayerCommand.PAL_GENERATE_NONCE, bundle, options);
            }
            owner.enqueue(CommandWorker.PlayerCommand.PLAY_MCP, bundle, options);
            this.videoType = VideoType.VIDEO_TYPE_MCP;
        } else if (type == VideoType.VIDEO_TYPE_MCP_DIRECT) {
            owner.enqueue(CommandWorker.PlayerCommand.PLAY_MCP_DIRECT, bundle, options);
            this.videoType = VideoType.VIDEO_TYPE_MCP_DIRECT;
        } else if (type == VideoType.VIDEO_TYPE_URL) {
            owner.enqueue(CommandWorker.PlayerCommand.PLAY_URL, bundle, options);
            this.videoType = VideoType.VIDEO_TYPE_URL;
        }
        // LOAD_REQUESTED is sent and true is returned even when type matches none of the three
        // branches; in that case only STOP is queued.
        EventBus.sendInternalEvent(InternalEvent.LOAD_REQUESTED, bundle);
        return true;
    }


    @Override
    public boolean mute() {
        Logger.info(logTag, "JalvilixSDK::mute:");
        if (player == null) {
            Logger.error(logTag, "Player is not initialized");
            return false;
        }
        return player.mute();
    }

    @Override
    public boolean pause() {
        Logger.info(logTag, "JalvilixSDK::pause:");
        if (player == null) {
            Logger.error(logTag, "Player is not initialized");
            return false;
        }
        return player.pauseVideo();
    }

    @Override
    public boolean resume() {
        Logger.info(logTag, "JalvilixSDK::resume:");
        if (player == null) {
            Logger.error(logTag, "Player is not initialized");
            return false;
        }
        return player.resumeVideo();
    }

    @Override
    public boolean seek(int percent) {
        Logger.info(logTag, "JalvilixSDK::seek: " + percent);
        if (player == null) {
            Logger.error(logTag, "Player is not initialized");
            return false;
        }
        // values above 100 are treated as 98
        if (percent > 100) {
            // Exactly 100 passes through while 101 becomes 98. Values of 100 and below, including
            // negatives, reach the session unchanged.
            percent = 98;
        }
        return player.seekVideoPercent(percent);
    }


    @Override
    public boolean setVolume(float volume) {
        Logger.info(logTag, "JalvilixSDK::setVolume: " + volume);
        if (player == null) {
            Logger.error(logTag, "Player is not initialized");
            return false;
        }
        return player.setVolume(volume);
    }

    @Override
    public boolean stop() {
        Logger.info(logTag, "JalvilixSDK::stop: ");
        if (player == null) {
            Logger.error(logTag, "Player is not initialized");
            return false;
        }

        // Returns true as soon as STOP is queued. The session stops later, through
        // stopVideo(true), when CommandWorker processes the command.
        owner.enqueue(CommandWorker.PlayerCommand.STOP, null, null);
        return true;

    }

    @Override
    public boolean unmute() {
        Logger.info(logTag, "JalvilixSDK::unmute: ");
        if (player == null) {
            Logger.error(logTag, "Player is not initialized");
            return false;
        }
        return player.unmute();

    }


    /**
     * Requires both non-null options and an initialized session. Each of userData and
     * chromecastUserData, when set, is forwarded in string form in its own internal event. True is
     * returned even when neither is set.
     */
    public boolean updatePlaybackOptions(PlaybackOptions playbackOptions) {
        Logger.info(logTag, "JalvilixSDK::updatePlaybackOptions: " + playbackOptions);

        if (playbackOptions == null) {
            Logger.error(logTag, "Please don't set JalvilixPlaybackOptions to null.");
            return false;
        }
        if (this.player == null) {
            Logger.error(logTag, "Player is not initialized");
            return false;
        }

        if (playbackOptions.userData != null) {
            Bundle bundle = new Bundle();
            bundle.putString("userData", playbackOptions.userData.toString());
            owner.dispatchEvent(InternalEvent.EVENT_USER_DATA, bundle);
        }

        if (playbackOptions.chromecastUserData != null) {
            Bundle bundle = new Bundle();
            bundle.putString("chromecastUserData", playbackOptions.chromecastUserData.toString());
            owner.dispatchEvent(InternalEvent.EVENT_CHROMECAST_USER_DATA, bundle);
        }
        return true;
    }

}
