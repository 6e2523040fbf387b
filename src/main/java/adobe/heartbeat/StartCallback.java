/*
 * Passed to the Adobe Experience Platform start; when called, it configures MobileCore with the
 * app id from the settings, ignores the value argument, and uses the tracker only to name it in
 * the debug log.
 */
package adobe.heartbeat;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.MobileCore;
import com.jalvilix.androidsdk.util.Logger;

import media.sdk.core.api.AppConfig;

/**
 * Runs once the Adobe Experience Platform has started its extensions: configures it with the
 * settings' Adobe app id.
 */
class StartCallback implements AdobeCallback<Object> {

    private final AdobeExperienceTracker tracker;

    StartCallback(AdobeExperienceTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void call(Object value) {
        // The id is read when the callback runs, so the settings must hold it by the time the
        // platform has started.
        MobileCore.configureWithAppID(AppConfig.getInstance().settings.getString(AppConfig.ConfigKey.adobeAppId.toString()));
        Logger.debug("AdobeExperienceManager", "Adobe Experience Platform started for " + tracker);
    }
}
