/*
 * Stand-in for the Huawei Ads Kit identifier (com.huawei.hms:ads-identifier, served only by Huawei's
 * own repository): the HMS Core service that gives the device's open advertising id (OAID).
 * It keeps one random id per app data, as the device service keeps one per device, and logs each
 * request.
 */
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class AdvertisingIdClient {

    /**
     * Never fails: this only reads preferences, while the HMS client throws IOException when the
     * HMS Core service cannot be reached.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hms_ads_identifier", Context.MODE_PRIVATE);
        String id = prefs.getString("oaid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("oaid", id).apply();
        }
        Info info = new Info(id, prefs.getBoolean("limitAdTracking", false));
        Log.i("HmsAdsIdentifier", "getAdvertisingIdInfo for " + context.getPackageName() + ": " + info.getId());
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
