/*
 * A singleton that listens on the bus and also serves the plugins. handleDataEvent records each
 * load's stream type, and resolve rewrites placeholders through playerValue. playerValue reads the
 * player name from the bus, that recorded stream type, or the current video player's status.
 * toStringMap does not depend on player state.
 */
package app.analytics.util;

import android.os.Bundle;

import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.player.PlayerHost;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns configured metadata into the values the plugins send: JSON objects into string maps, and
 * placeholders into the current player's values. {{PLAYER_NAME}} and {{VIDEO_LENGTH}} (seconds,
 * known once the media has a duration) come from the player, {{STREAMTYPE}} ("vod" or "live") from
 * the load last reported (VIDEO_LOAD_SUCCESS, which the helper reads on the bus before the plugins);
 * a {{...}} placeholder without a value becomes empty, a [[...]] one stays as written.
 */
public final class JsonMapHelper implements EventBus.DataListener {

    private static final JsonMapHelper instance = new JsonMapHelper();
    /**
     * Group 1 captures names written in {{...}}, group 2 those in [[...]]; names are word
     * characters only, so {{VIDEO-LENGTH}} does not match and is left as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(\\w+)}}|\\[\\[(\\w+)]]");
    /**
     * volatile, so a value written in handleDataEvent is visible to resolve on any thread; it is
     * null until the first load.
     */
    private volatile String streamType;

    private JsonMapHelper() {
    }

    public static JsonMapHelper getInstance() {
        return instance;
    }

    @Override
    public boolean handleDataEvent(DataEvent event, String message, Bundle extra) {
        if (event == DataEvent.VIDEO_LOAD_SUCCESS) {
            // A load without isVod counts as vod.
            streamType = extra.getBoolean("isVod", true) ? "vod" : "live";
        }
        return false;
    }

    /**
     * Every entry as a string; a null object gives an empty map.
     */
    public HashMap<String, String> toStringMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString renders numbers and booleans as text and nested objects as their JSON
                // text.
                map.put(key, json.optString(key));
            }
        }
        return map;
    }

    /**
     * A null value stays null; text without placeholders comes back as it is.
     */
    public String resolve(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(value);
        StringBuffer resolved = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            String playerValue = playerValue(name);
            // For example, "{{PLAYER_NAME}}-[[VIDEO_LENGTH]]" with player name "main" and no
            // status gives "main-[[VIDEO_LENGTH]]"; with a duration of 95400 ms it gives
            // "main-95".
            String replacement = playerValue != null ? playerValue : (matcher.group(1) != null ? "" : matcher.group());
            // quoteReplacement makes a $ or \ in a value appear literally instead of acting as a
            // group reference.
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(resolved);
        return resolved.toString();
    }

    private String playerValue(String name) {
        if (name.equals("PLAYER_NAME")) {
            return EventBus.getPlayerName();
        }
        if (name.equals("STREAMTYPE")) {
            return streamType;
        }
        PlayerHost host = PlayerHost.getInstance();
        // Without a host or player, the status is null and VIDEO_LENGTH counts as unknown.
        JSONObject status = host != null && host.getVideoPlayer() != null ? host.getVideoPlayer().getStatus() : null;
        if (status == null) {
            return null;
        }
        if (name.equals("VIDEO_LENGTH") && status.optLong("duration") > 0) {
            // Milliseconds become whole seconds, truncated: 95400 gives 95, and a duration of 0 or
            // less gives no value.
            return String.valueOf(status.optLong("duration") / 1000);
        }
        return null;
    }
}
