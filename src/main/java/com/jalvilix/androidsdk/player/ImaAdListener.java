/*
 * Every IMA event is logged at debug level by its type. Only LOADED and SKIPPED go on to the bus:
 * LOADED as a data event with a fixed message and SKIPPED as a video event, both with empty
 * bundles. All other types stop at the log.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.jalvilix.androidsdk.util.Logger;

import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.api.VideoEvent;

/**
 * Passes IMA ad events onto the bus: a loaded ad as AD_LOADED, a skipped one as IMA_AD_SKIPPED.
 */
public class ImaAdListener implements AdEvent.AdEventListener {

    @Override
    public void onAdEvent(AdEvent adEvent) {
        Logger.debug("ImaAdListener", "IMA ad event: " + adEvent.getType());
        if (adEvent.getType() == AdEvent.AdEventType.LOADED) {
            EventBus.sendDataEvent(DataEvent.AD_LOADED, "IMA ad loaded", new Bundle());
        } else if (adEvent.getType() == AdEvent.AdEventType.SKIPPED) {
            EventBus.sendVideoEvent(VideoEvent.IMA_AD_SKIPPED, new Bundle());
        }
    }
}
