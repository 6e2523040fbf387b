/*
 * Parses a JSON settings file into a process-wide AppConfig and hands out the current one. load
 * reads the file, builds a new instance and replaces the previous one. getInstance returns that
 * instance, or creates an all-defaults one from an empty object if nothing has been loaded; both
 * methods synchronize on the class. The constructor passes each top-level section to a typed
 * holder, which reads flags and numbers into public fields once and keeps the raw JSON for string
 * lookups. Since each load makes a new instance, references taken before a later load keep the old
 * values.
 */
package media.sdk.core.api;

import android.app.Application;
import android.content.Context;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The SDK settings, read from one JSON settings file. Each section of the file fills the field of
 * the same name; a missing section or key keeps its default.
 */
public final class AppConfig {

    public enum AdProvider {dfp}

    public enum AdConfigKey {adTagUrl}

    public enum ConfigKey {tracker_id, sdk, ovp, tracking_server, channel, video_playername, adobeAppId, griffonUrl}

    public enum DimensionKey {videoSecondsViewed}

    public enum EventName {
        videoPlayerLoad, videoStart, videoContentPlay, videoComplete, videoPause, videoView10SecondsCheckPoint,
        videoView25CheckPoint, videoView50CheckPoint, videoView75CheckPoint, videoAdStart, videoAdComplete
    }

    public enum PartnerSettings {partnerCode}

    public enum MetadataKeys {adBreakName, adName, adID, chapterName, videoName, videoID}

    /** String values of a section, read by key. */
    public static class Section {
        /**
         * Never null: a missing section is replaced by an empty object, so every lookup falls back
         * to its default instead of throwing.
         */
        final JSONObject json;

        Section(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
        }

        public String getString(String key) {
            // An absent key gives null; numbers and booleans come back as text, for example 5 as
            // "5".
            return json.optString(key, null);
        }
    }

    public static class Features extends Section {
        public boolean useExoPlayer, chromecastEnabled, trackingEnabled, clickThroughDialogEnabled, openUrlEnabled, palEnabled;
        /** Views the host lays over the player; IMA is told not to count them as obstructions. */
        public ArrayList<View> overlayViews = new ArrayList<>();

        Features(JSONObject json) {
            super(json);
            useExoPlayer = this.json.optBoolean("useExoPlayer");
            chromecastEnabled = this.json.optBoolean("chromecastEnabled");
            trackingEnabled = this.json.optBoolean("trackingEnabled");
            // These two default to true and stay on unless the file sets them to false; every
            // other flag here defaults to false.
            clickThroughDialogEnabled = this.json.optBoolean("clickThroughDialogEnabled", true);
            openUrlEnabled = this.json.optBoolean("openUrlEnabled", true);
            palEnabled = this.json.optBoolean("palEnabled");
        }
    }

    public static class AdProviders {
        private final JSONArray providers;

        AdProviders(JSONArray providers) {
            // A missing list supports no provider.
            this.providers = providers != null ? providers : new JSONArray();
        }

        public boolean supports(AdProvider provider) {
            for (int i = 0; i < providers.length(); i++) {
                // Entries are compared as text against the constant's name, so case must match.
                // For example, "dfp" supports AdProvider.dfp but "DFP" does not.
                if (provider.name().equals(providers.optString(i))) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class AdSettings extends Section {
        public final ImaSettings imaSettings;

        AdSettings(JSONObject json) {
            super(json);
            // A missing imaSettings object still gives an ImaSettings with defaults, never null.
            imaSettings = new ImaSettings(this.json.optJSONObject("imaSettings"));
        }

        public String getString(AdConfigKey key) {
            return getString(key.name());
        }
    }

    public static class ImaSettings extends Section {
        public Integer adWidth, adHeight;
        public boolean debugMode;

        ImaSettings(JSONObject json) {
            super(json);
            // Integer rather than int, so an absent key stays null and can be told apart from 0; a
            // value that is present but not a number becomes 0.
            adWidth = this.json.has("adWidth") ? this.json.optInt("adWidth") : null;
            adHeight = this.json.has("adHeight") ? this.json.optInt("adHeight") : null;
            debugMode = this.json.optBoolean("debugMode");
        }
    }

    public static class AdConfig extends Section {
        public boolean imaEnabled, continuousPlayback;

        AdConfig(JSONObject json) {
            super(json);
            imaEnabled = this.json.optBoolean("imaEnabled");
            continuousPlayback = this.json.optBoolean("continuousPlayback");
        }
    }

    public static class PlayheadConfig extends Section {
        public boolean pingEnabled;
        public long checkpointMs;

        PlayheadConfig(JSONObject json) {
            super(json);
            pingEnabled = this.json.optBoolean("pingEnabled");
            // Defaults to 0 when the key is absent or is not a number.
            checkpointMs = this.json.optLong("checkpointMs");
        }
    }

    /** Ids of analytics dimensions and events, and fixed dimension values. */
    public static class EventConfig extends Section {
        public final JSONObject dimensionsJson;

        EventConfig(JSONObject json) {
            super(json);
            // Falls back to an empty object, so callers can read dimensionsJson without a null
            // check.
            dimensionsJson = this.json.optJSONObject("dimensions") != null ? this.json.optJSONObject("dimensions") : new JSONObject();
        }

        /**
         * Looks up the key's constant name in the dimensionIds object; a missing object or key
         * gives defaultId. Example: {"dimensionIds":{"videoSecondsViewed":7}} returns 7.
         */
        public int getDimensionId(DimensionKey key, int defaultId) {
            JSONObject ids = json.optJSONObject("dimensionIds");
            return ids != null ? ids.optInt(key.name(), defaultId) : defaultId;
        }

        /**
         * The same lookup in eventIds, keyed by the EventName constant's name.
         */
        public int getEventId(EventName name, int defaultId) {
            JSONObject ids = json.optJSONObject("eventIds");
            return ids != null ? ids.optInt(name.name(), defaultId) : defaultId;
        }
    }

    public static class PartnerConfig extends Section {
        public final JSONObject dimensionsJson;

        PartnerConfig(JSONObject json) {
            super(json);
            dimensionsJson = this.json.optJSONObject("dimensions") != null ? this.json.optJSONObject("dimensions") : new JSONObject();
        }
    }

    public static class Settings extends Section {
        public boolean debugLogging, ssl, chaptersEnabled, localTimeFallback;
        public Integer logLevel;

        Settings(JSONObject json) {
            super(json);
            debugLogging = this.json.optBoolean("debugLogging");
            ssl = this.json.optBoolean("ssl");
            chaptersEnabled = this.json.optBoolean("chaptersEnabled");
            localTimeFallback = this.json.optBoolean("localTimeFallback");
            // Null when absent, the same as the ImaSettings sizes.
            logLevel = this.json.has("logLevel") ? this.json.optInt("logLevel") : null;
        }

        /**
         * Same as getString: the key's value as text, or null.
         */
        public String getConfigValue(String key) {
            return getString(key);
        }
    }

    public static class Timeouts {
        public final long metadataTimeout, metadataTimeoutMillis;

        Timeouts(JSONObject json) {
            // 0 when the section or key is absent. metadataTimeoutMillis holds the same number
            // with no conversion.
            metadataTimeout = json != null ? json.optLong("metadataTimeout") : 0L;
            metadataTimeoutMillis = metadataTimeout;
        }
    }

    /**
     * Replaced on every load, and only read or written under the class lock in load and
     * getInstance.
     */
    private static AppConfig instance;

    /**
     * The whole parsed file, kept for getConfig.
     */
    private final JSONObject config;
    public String baseUrl, defaultToken, playerName;
    public final Features features;
    public final AdProviders adProviders;
    public final AdConfig adConfig;
    public final AdSettings adSettings;
    public final PlayheadConfig playheadConfig;
    public final EventConfig eventConfig;
    public final PartnerConfig partnerConfig;
    public final Settings settings;
    public final Timeouts timeouts;
    /** Conviva gateway, customer key and content metadata. */
    public String gatewayUrl, customerKey;
    public boolean isLive;
    public JSONObject metadata, customMetadata;
    /** The application context, under the names the plugins read it by. */
    public final WeakReference<Context> contextProvider;
    public final WeakReference<Application> applicationRef;

    private AppConfig(JSONObject json, Context context) {
        config = json;
        baseUrl = json.optString("baseUrl", null);
        defaultToken = json.optString("defaultToken", null);
        // Falls back to EventBus.getFrameworkName() when the file has no playerName.
        playerName = json.optString("playerName", EventBus.getFrameworkName());
        features = new Features(json.optJSONObject("features"));
        adProviders = new AdProviders(json.optJSONArray("adProviders"));
        adConfig = new AdConfig(json.optJSONObject("adConfig"));
        adSettings = new AdSettings(json.optJSONObject("adSettings"));
        playheadConfig = new PlayheadConfig(json.optJSONObject("playheadConfig"));
        eventConfig = new EventConfig(json.optJSONObject("eventConfig"));
        partnerConfig = new PartnerConfig(json.optJSONObject("partnerConfig"));
        settings = new Settings(json.optJSONObject("settings"));
        timeouts = new Timeouts(json.optJSONObject("timeouts"));
        // A missing "conviva" section becomes an empty object, so the keys below fall back to
        // null, false or new empty objects.
        JSONObject conviva = json.optJSONObject("conviva") != null ? json.optJSONObject("conviva") : new JSONObject();
        gatewayUrl = conviva.optString("gatewayUrl", null);
        customerKey = conviva.optString("customerKey", null);
        isLive = conviva.optBoolean("isLive");
        metadata = conviva.optJSONObject("metadata") != null ? conviva.optJSONObject("metadata") : new JSONObject();
        customMetadata = conviva.optJSONObject("customMetadata") != null ? conviva.optJSONObject("customMetadata") : new JSONObject();
        // Only the application context is kept, and weakly, so a passed Activity is not held. With
        // a null context both references hold null.
        Context app = context != null ? context.getApplicationContext() : null;
        contextProvider = new WeakReference<>(app);
        // Holds null when the application context is not an Application instance.
        applicationRef = new WeakReference<>(app instanceof Application ? (Application) app : null);
    }

    /**
     * Reads the settings file and makes it the SDK's configuration.
     */
    public static synchronized AppConfig load(Context context, File settingsFile) throws IOException, JSONException {
        // The whole file is read as UTF-8 text. An unreadable file or invalid JSON throws before
        // the assignment, so the previous instance stays in place.
        String text = new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8);
        instance = new AppConfig(new JSONObject(text), context);
        return instance;
    }

    /**
     * The loaded configuration; all defaults until a settings file is loaded.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            // Built with a null context, so contextProvider and applicationRef are empty in this
            // default.
            instance = new AppConfig(new JSONObject(), null);
        }
        return instance;
    }

    /**
     * The settings as read from the file.
     */
    public static JSONObject getConfig() {
        // Goes through getInstance, so it never returns null; before any load it returns an empty
        // object.
        return getInstance().config;
    }
}
