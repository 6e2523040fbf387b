/*
 * Declares the operations a host uses on a player: status and type queries, session setup through
 * initPlayer, loading by id and type with optional failover and token, and playback controls. Each
 * operation reports success as a boolean. In VideoPlayerImpl, every boolean operation other than
 * initPlayer returns false until initPlayer has created a session.
 */
package player.api;

import android.content.Context;

import com.jalvilix.androidsdk.player.PlayerController;
import com.jalvilix.androidsdk.player.VideoSession;

import media.sdk.core.player.PlaybackOptions;
import media.sdk.core.player.VideoType;

import org.json.JSONObject;

/**
 * Player operations: initialization, loading, playback control and status.
 */
public abstract class VideoPlayer {

    public abstract VideoType getVideoType();

    public abstract JSONObject getStatus();

    public abstract VideoSession getPlayer();

    public abstract boolean initPlayer(Context context, PlayerController controller);

    public abstract boolean load(String videoId, VideoType mediaType, PlaybackOptions playbackOptions);

    public abstract boolean loadWithToken(String id, VideoType type, PlaybackOptions options, boolean useFailover, String token);

    public abstract boolean mute();

    public abstract boolean pause();

    public abstract boolean resume();

    public abstract boolean seek(int progress);

    public abstract boolean setVolume(float volume);

    public abstract boolean stop();

    public abstract boolean unmute();
}
