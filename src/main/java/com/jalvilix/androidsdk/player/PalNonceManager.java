/*
 * Makes a nonce on demand and caches it. generateNonce reads the attached controller's width and
 * height and passes them with the app's package name to the nonce service. It stores the result in
 * a volatile field, which getNonce returns until the next call. isEnabled reads the feature flag
 * from the app config on every call.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;

import com.jalvilix.androidsdk.util.Logger;

import media.sdk.core.api.AppConfig;
import media.standin.PalNonceService;

/**
 * Gets a PAL nonce for MCP playlist requests, when the settings enable PAL. The nonce describes the
 * player view it is attached to.
 */
public class PalNonceManager {

    private final Context context;
    private PlayerController controller;
    private volatile String nonce;

    public PalNonceManager(Context context) {
        // The application context is kept, so holding this manager does not hold an activity.
        this.context = context.getApplicationContext();
    }

    public void attachController(PlayerController controller) {
        this.controller = controller;
    }

    public boolean isEnabled() {
        return AppConfig.getInstance().features.palEnabled;
    }

    /**
     * Makes a new nonce; returns once it is there.
     */
    public void generateNonce() {
        // Without an attached controller the size is 0 by 0.
        int width = controller != null ? controller.getWidth() : 0;
        int height = controller != null ? controller.getHeight() : 0;
        nonce = PalNonceService.generateNonce("jalvilix-android", context.getPackageName(), width, height);
        Logger.debug("PalNonceManager", "PAL nonce generated");
    }

    public String getNonce() {
        // Null until the first generateNonce has returned.
        return nonce;
    }
}
