// Stand-in for GA's Tracker (see GoogleAnalytics): fields set on it ride on every later hit.
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final TreeMap<String, String> fields = new TreeMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    /** A null value removes the field. */
    public void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public void send(Map<String, String> hit) {
        TreeMap<String, String> params = new TreeMap<>(fields);
        params.putAll(hit);
        GoogleAnalytics.record("send " + params);
    }
}
