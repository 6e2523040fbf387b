/*
 * Turns a load request into a PlaylistResult and announces the outcome on the EventBus. The two
 * MCP getters build a request URL from the configured base URL and share fetch, which downloads
 * and parses the answer on the calling thread, converts each item with toPlayable and picks the
 * primary item. getUrlPlaylist builds a one-item playlist without any network call. A parsed
 * answer sends VIDEO_LOAD_SUCCESS through loadSucceeded; a caught IO, URL or JSON error sends
 * VIDEO_LOAD_FAILURE through loadFailed.
 */
package media.sdk.core.service;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.player.AdData;
import com.jalvilix.androidsdk.player.Playable;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.PlaylistResult;
import com.jalvilix.androidsdk.util.UrlUtils;

import media.sdk.core.api.AppConfig;
import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.events.InternalBus.InternalEvent;
import media.sdk.core.player.PlaybackOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Blocking client of the MCP playlist backend at the config's baseUrl; URL playlists are built
 * locally. Each load reports VIDEO_LOAD_SUCCESS or VIDEO_LOAD_FAILURE on the bus and a failed one
 * returns null; a playlist's view-ping address follows as EVENT_SMART_XML.
 */
public final class McpClient {

    private static final String logTag = "McpClient";

    private McpClient() {
    }

    public static PlaylistResult getMcpPlaylist(String mcpId, boolean isFailover, PlaybackOptions options, String videoToken, String palNonce) {
        // appendPath adds "mcp" and the percent-encoded id after the base URL's path. The failover
        // parameter is always sent, as true or false.
        Uri.Builder uri = Uri.parse(AppConfig.getInstance().baseUrl).buildUpon().appendPath("mcp").appendPath(mcpId)
                .appendQueryParameter("failover", String.valueOf(isFailover));
        // A null token or nonce leaves its parameter out.
        if (videoToken != null) {
            uri.appendQueryParameter("token", videoToken);
        }
        if (palNonce != null) {
            uri.appendQueryParameter("paln", palNonce);
        }
        return fetch(uri.build().toString(), options);
    }

    public static PlaylistResult getMcpDirectPlaylist(String mcpId, boolean isFailover, PlaybackOptions options, String videoToken) {
        // The same request as getMcpPlaylist, under the "mcpdirect" segment and with no nonce
        // parameter.
        Uri.Builder uri = Uri.parse(AppConfig.getInstance().baseUrl).buildUpon().appendPath("mcpdirect").appendPath(mcpId)
                .appendQueryParameter("failover", String.valueOf(isFailover));
        if (videoToken != null) {
            uri.appendQueryParameter("token", videoToken);
        }
        return fetch(uri.build().toString(), options);
    }

    /**
     * One VOD content item playing the URL.
     */
    public static PlaylistResult getUrlPlaylist(String url, PlaybackOptions options) {
        try {
            // The first two flags are false, as toPlayable sets them for a "content" item; the
            // item is VOD with duration 0, the single URL, no ad data and no tracking list.
            Playable content = new Playable(false, false, true, 0, Collections.singletonList(new URL(url)), null, null, options);
            ArrayList<Playable> playlist = new ArrayList<>();
            playlist.add(content);
            JSONObject video = new JSONObject().put("def_title", url).put("video_type", "1");
            // Reported as a success before returning. A URL playlist always says isVod true and
            // has no metadata, which loadSucceeded turns into "{}".
            loadSucceeded(video, url, null, true);
            return new PlaylistResult(playlist, content);
        } catch (MalformedURLException | JSONException e) {
            // A string that is not a valid URL lands here, sending a failure event and returning
            // null.
            loadFailed(url, e);
            return null;
        }
    }

    /**
     * A new event (program) of the channel: the program metadata the backend answers for it goes on
     * the bus as NEW_PROGRAM_METADATA.
     */
    public static void handleNewEvent(String id, String channelId, boolean isMcpId) {
        // Builds the base URL plus an "event" segment, with id, channelId and type query
        // parameters; type is "mcpid" or "other".
        String url = Uri.parse(AppConfig.getInstance().baseUrl).buildUpon().appendPath("event")
                .appendQueryParameter("id", id).appendQueryParameter("channelId", channelId)
                .appendQueryParameter("type", isMcpId ? "mcpid" : "other").build().toString();
        try {
            Bundle bundle = new Bundle();
            // Blocking download on the calling thread; the raw answer is passed on unparsed.
            bundle.putString("metaDataString", UrlUtils.get(url));
            EventBus.sendDataEvent(DataEvent.NEW_PROGRAM_METADATA, "New program metadata.", bundle);
        } catch (IOException e) {
            // A failed request is only logged: no data event is sent for that program.
            Logger.error(logTag, "New event " + id + " failed: " + e.getMessage());
        }
    }

    private static PlaylistResult fetch(String url, PlaybackOptions options) {
        try {
            // The body must be a JSON object with an "items" array, or the whole load fails.
            JSONObject answer = new JSONObject(UrlUtils.get(url));
            ArrayList<Playable> playlist = new ArrayList<>();
            Playable primary = null;
            JSONArray items = answer.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                Playable playable = toPlayable(items.getJSONObject(i), options);
                playlist.add(playable);
                // The primary item is the first that is not an ad. For example, items [ad,
                // content, ad] give the second item, and an answer made only of ads leaves it
                // null.
                if (primary == null && !playable.isAd()) {
                    primary = playable;
                }
            }
            JSONObject video = answer.optJSONObject("video");
            // With no primary item the play URL is null and the load is reported as VOD; otherwise
            // isVod follows the primary item.
            loadSucceeded(video, primary != null ? String.valueOf(primary.getPlaybackUrl()) : null,
                    answer.optJSONObject("metadata"), primary == null || primary.isVod());
            // The null default makes an absent viewPing skip the event instead of sending an empty
            // address.
            String viewPing = answer.optString("viewPing", null);
            if (viewPing != null) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "videoView");
                bundle.putString("url", viewPing);
                // Sent after the success event, so listeners already know about the load when the
                // view-ping address arrives.
                EventBus.sendInternalEvent(InternalEvent.EVENT_SMART_XML, bundle);
            }
            // The playlist keeps the backend's item order, ads included.
            return new PlaylistResult(playlist, primary);
        } catch (IOException | JSONException e) {
            // One bad item, such as missing urls or a malformed URL, fails the whole playlist, not
            // just that item.
            loadFailed(url, e);
            return null;
        }
    }

    private static Playable toPlayable(JSONObject item, PlaybackOptions options) throws JSONException, MalformedURLException {
        // Any kind other than "content" counts as an ad; "vast" also sets the second flag.
        String kind = item.optString("kind", "content");
        ArrayList<URL> urls = new ArrayList<>();
        // "urls" is required; a missing array or an invalid entry throws to fetch.
        JSONArray list = item.getJSONArray("urls");
        for (int i = 0; i < list.length(); i++) {
            urls.add(new URL(list.getString(i)));
        }
        JSONArray tracking = item.optJSONArray("tracking");
        ArrayList<String> trackingUrls = new ArrayList<>();
        // An absent tracking array gives an empty list, not null.
        for (int i = 0; tracking != null && i < tracking.length(); i++) {
            trackingUrls.add(tracking.getString(i));
        }
        JSONObject ad = item.optJSONObject("ad");
        // vod defaults to true and duration to 0 when the item omits them. Ad data exists only
        // when an "ad" object is present.
        return new Playable(!"content".equals(kind), "vast".equals(kind), item.optBoolean("vod", true), item.optInt("duration"),
                urls, ad != null ? new AdData(ad) : null, trackingUrls, options);
    }

    private static void loadSucceeded(JSONObject video, String playUrl, JSONObject metadata, boolean isVod) {
        Bundle bundle = new Bundle();
        // Absent JSON becomes "{}", so listeners can always parse videoJson and metaDataString;
        // only playURL may be null.
        bundle.putString("videoJson", video != null ? video.toString() : "{}");
        bundle.putString("playURL", playUrl);
        bundle.putString("metaDataString", metadata != null ? metadata.toString() : "{}");
        bundle.putBoolean("isVod", isVod);
        EventBus.sendDataEvent(DataEvent.VIDEO_LOAD_SUCCESS, "Video load has succeeded.", bundle);
    }

    private static void loadFailed(String url, Exception e) {
        Logger.error(logTag, "Playlist " + url + " failed: " + e.getMessage());
        Bundle bundle = new Bundle();
        // The exception's message, which may be null.
        bundle.putString("message", e.getMessage());
        EventBus.sendDataEvent(DataEvent.VIDEO_LOAD_FAILURE, "Video load has failed.", bundle);
    }
}
