// Stand-in for the Adobe Experience Platform Mobile SDK core (com.adobe.marketing.mobile, not served by
// Maven Central): it records and prints what the app sends, so a run shows it. Only the members the app
// calls.
package com.adobe.marketing.mobile;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobileCore {

    /** Every call the app made to the platform and its media trackers, in order. */
    public static final List<String> sent = new CopyOnWriteArrayList<>();

    static void record(String call) {
        sent.add(call);
        System.out.println("  [AEP] " + call);
    }

    public static void setApplication(Application application) {
        record("setApplication " + (application == null ? null : application.getPackageName()));
    }

    public static void setLogLevel(LoggingMode mode) {
        record("setLogLevel " + mode);
    }

    /** Starts the registered extensions, then calls back. */
    public static void start(AdobeCallback callback) {
        record("start");
        callback.call(null);
    }

    public static void configureWithAppID(String appId) {
        record("configureWithAppID " + appId);
    }
}
