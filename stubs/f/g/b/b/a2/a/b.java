/*
 * Each e0 call starts a new thread that makes one HTTP request with no timeout set and no retry;
 * the h and g values, the view group and the content types reach only the log. The ExoPlayer IMA
 * loader instead uses these to set up its loading and ad display.
 */
package f.g.b.b.a2.a;

// Stand-in for ExoPlayer's IMA extension ads loader (ImaAdsLoader, obfuscated names kept as the
// player calls them; not served at any version). It asks the ad tag URL for a VAST response on
// each ad request and reports the outcome to the IMA listeners on the main thread: an ad as LOADED, a failure as an
// IMA AdErrorEvent. It plays no ads itself; it logs what it is asked.

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class b {

    private static final String TAG = "ImaAdsLoaderStandIn";

    /** The builder: timeouts or bitrate (h, g), the ad event listener (e), settings (f), build for an ad tag (b). */
    public static class c {
        private final Context context;
        private AdEvent.AdEventListener listener;
        private ImaSdkSettings settings;

        public c(Context context) {
            this.context = context;
        }

        /**
         * Only logs the value; it changes nothing in how ads are requested.
         */
        public c h(int value) {
            Log.d(TAG, "builder h(" + value + ")");
            return this;
        }

        public c g(int value) {
            Log.d(TAG, "builder g(" + value + ")");
            return this;
        }

        public c e(AdEvent.AdEventListener listener) {
            this.listener = listener;
            return this;
        }

        public c f(ImaSdkSettings settings) {
            this.settings = settings;
            return this;
        }

        public b b(Uri adTag) {
            return new b(adTag, listener, settings);
        }
    }

    /** The IMA ads loader the errors come through. */
    public static class a {
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();

        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            errorListeners.add(listener);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Uri adTag;
    private final AdEvent.AdEventListener listener;
    private final ImaSdkSettings settings;
    private final a adsLoader = new a();
    private int[] contentTypes = new int[0];

    b(Uri adTag, AdEvent.AdEventListener listener, ImaSdkSettings settings) {
        this.adTag = adTag;
        this.listener = listener;
        this.settings = settings;
    }

    public a J() {
        return adsLoader;
    }

    /** The supported content types. */
    public void e(int... types) {
        contentTypes = types;
    }

    /**
     * Requests ads for the ad tag, showing them in the given view group.
     */
    public void e0(ViewGroup adViewGroup) {
        // The view group is never used, so no ad UI is drawn in it.
        Log.i(TAG, "requestAds " + adTag + " types " + Arrays.toString(contentTypes) + " player " + (settings != null ? settings.getPlayerType() : null));
        new Thread(() -> {
            String vast;
            try {
                vast = fetch(adTag.toString());
            } catch (Exception e) {
                fail(AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, "Ad request failed: " + e.getMessage());
                return;
            }
            // Only a text search for an Ad element: the VAST is not parsed. A response with an ad
            // that IMA would reject still gives LOADED here.
            if (!vast.contains("<Ad ") && !vast.contains("<Ad>")) {
                fail(AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "Empty VAST response from " + adTag);
                return;
            }
            // The LOADED event has a null ad and null ad data, while IMA's LOADED event carries
            // the loaded ad, so a listener that reads getAd() gets null here.
            main.post(() -> listener.onAdEvent(new AdEvent() {
                    public Ad getAd() {
                        return null;
                    }

                    public AdEventType getType() {
                        return AdEventType.LOADED;
                    }

                    public Map<String, String> getAdData() {
                        return null;
                    }
                }));
        }, TAG).start();
    }

    private void fail(AdError.AdErrorCode code, String message) {
        AdError error = new AdError(AdError.AdErrorType.LOAD, code, message);
        for (AdErrorEvent.AdErrorListener l : adsLoader.errorListeners) {
            main.post(() -> l.onAdError(new AdErrorEvent() {
                public AdError getError() {
                    return error;
                }

                public Object getUserRequestContext() {
                    return null;
                }
            }));
        }
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
