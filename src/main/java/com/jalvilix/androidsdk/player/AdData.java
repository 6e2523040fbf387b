/*
 * Wraps one JSON object and reads it on demand: each getter looks up its key on every call. A
 * missing string key gives null, a missing number 0, and a missing array null. Only the click URL
 * lists are copied at construction, into a map keyed "clickthrough" and "clicktracking".
 */
package com.jalvilix.androidsdk.player;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The VAST data of one ad item: ids, texts, click-through and click-tracking URLs, icon click,
 * companions and verifications.
 */
public class AdData {

    private final JSONObject ad;
    private final HashMap<String, ArrayList<String>> clickUrls = new HashMap<>();

    public AdData(JSONObject ad) {
        this.ad = ad;
        // Both keys always get an entry, so getClickUrls().get("clicktracking") is never null,
        // only an empty list when the array is absent.
        for (String key : new String[]{"clickthrough", "clicktracking"}) {
            ArrayList<String> urls = new ArrayList<>();
            JSONArray list = ad.optJSONArray(key);
            for (int i = 0; list != null && i < list.length(); i++) {
                // Entries keep the array's order, and duplicates are kept.
                urls.add(list.optString(i));
            }
            clickUrls.put(key, urls);
        }
    }

    public String getAdId() {
        return ad.optString("adId", null);
    }

    public String getTitle() {
        return ad.optString("title", null);
    }

    public String getDescription() {
        return ad.optString("description", null);
    }

    public int getBitrate() {
        // optInt turns a numeric string into its number and gives 0 when the key is missing or
        // holds no number.
        return ad.optInt("bitrate");
    }

    /** Seconds the ad shows for. */
    public int getDuration() {
        return ad.optInt("duration");
    }

    public JSONArray getCompanions() {
        return ad.optJSONArray("companions");
    }

    public JSONArray getVerifications() {
        return ad.optJSONArray("verifications");
    }

    public String getIconClickUrl() {
        return ad.optString("iconClickThrough", null);
    }

    /**
     * The same map is returned on every call, so a caller that changes it changes what later
     * callers see.
     */
    public HashMap<String, ArrayList<String>> getClickUrls() {
        return clickUrls;
    }
}
