/*
 * Mutable per-load options. The playback group is final, so callers change its fields in place
 * rather than replace it.
 */
package media.sdk.core.player;

import org.json.JSONObject;

/**
 * Options of one load: user data for the plugins, user data for the cast receiver, and how the
 * items start (muted, autoplay).
 */
public class PlaybackOptions {

    public static class Playback {
        public boolean muted;
        /**
         * Autoplay stays on unless a caller clears it; muted starts false.
         */
        public boolean autoPlay = true;
    }

    public JSONObject userData;
    public JSONObject chromecastUserData;
    public final Playback playback = new Playback();

    @Override
    public String toString() {
        return "{muted=" + playback.muted + ", autoPlay=" + playback.autoPlay + ", userData=" + userData
                + ", chromecastUserData=" + chromecastUserData + "}";
    }
}
