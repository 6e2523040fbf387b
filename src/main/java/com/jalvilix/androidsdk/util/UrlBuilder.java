/*
 * Both builders parse the base URL, append a "play" path segment and add a token query parameter,
 * with Uri.Builder doing the encoding.
 */
package com.jalvilix.androidsdk.util;

import android.net.Uri;

/**
 * Builds the playback URL the cast receiver loads from the backend's address and a token.
 */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    /**
     * A URL for the given video token; isVideoToken marks it as a per-video token.
     */
    public static String buildUrlWithToken(String baseUrl, String token, Boolean isVideoToken) {
        // The flag is written in its string form, so a null flag gives videoToken=null. Example:
        // token t with true appends /play and ?token=t&videoToken=true.
        return Uri.parse(baseUrl).buildUpon().appendPath("play").appendQueryParameter("token", token)
                .appendQueryParameter("videoToken", String.valueOf(isVideoToken)).build().toString();
    }

    public static String buildUrl(String baseUrl, String token) {
        return Uri.parse(baseUrl).buildUpon().appendPath("play").appendQueryParameter("token", token).build().toString();
    }
}
