/*
 * Connects CastDevice callbacks to the event bus and keeps the device to load on. The constructor
 * registers this object as a static CastDevice listener, and close must be called to unregister
 * it. Connect and session start store the device and post a CHROMECAST_* video event carrying its
 * name; disconnect clears it. loadUrl reads the stored device once, so a concurrent disconnect
 * either lets the load go to the old device or skips it.
 */
package com.jalvilix.androidsdk.player.cast;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.player.SessionComponent;

import media.sdk.core.api.EventBus;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.events.InternalBus;
import media.standin.CastDevice;

/**
 * Follows the cast session: a connected device, an established session and a disconnect become
 * CHROMECAST_* video events. It loads URLs on the connected device with the load's cast user data.
 */
public class ChromecastManager extends SessionComponent implements InternalBus.Listener, CastDevice.Listener {

    /**
     * Volatile so that a device set in a callback is seen by loadUrl and getSession on other
     * threads.
     */
    private volatile CastDevice device;
    /**
     * Set by the latest EVENT_CHROMECAST_USER_DATA; it is null until then and is passed to load as
     * it is.
     */
    private String chromecastUserData;

    public ChromecastManager(Context context) {
        CastDevice.addListener(this);
    }

    @Override
    public void onConnected(CastDevice castDevice) {
        device = castDevice;
        send(VideoEvent.CHROMECAST_CONNECTED, castDevice);
    }

    @Override
    public void onSessionStarted(CastDevice castDevice) {
        device = castDevice;
        send(VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED, castDevice);
    }

    @Override
    public void onDisconnected(CastDevice castDevice) {
        device = null;
        send(VideoEvent.CHROMECAST_DISCONNECTED, castDevice);
    }

    private void send(VideoEvent event, CastDevice castDevice) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", castDevice.name);
        EventBus.sendVideoEvent(event, bundle);
    }

    public void loadUrl(String url) {
        // Copied to a local first so the null check and the load use the same device.
        CastDevice castDevice = device;
        if (castDevice != null) {
            castDevice.load(url, chromecastUserData);
        }
    }

    public CastDevice getSession() {
        return device;
    }

    @Override
    public boolean handleInternalEvent(InternalBus.InternalEvent event, Bundle extra) {
        if (event == InternalBus.InternalEvent.EVENT_CHROMECAST_USER_DATA) {
            chromecastUserData = extra.getString("chromecastUserData");
        }
        return false;
    }

    @Override
    public void close() {
        CastDevice.removeListener(this);
        super.close();
    }
}
