/*
 * All view work runs on the main looper. show posts a task that swaps in a TextView holding the
 * ad's title, then schedules the shared end task after the ad's duration. resetComponent cancels a
 * pending end and posts the view's removal, and close does that before the base close.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import media.sdk.core.api.EventBus;
import media.sdk.core.api.VideoEvent;

/**
 * Shows a VAST display ad over the player, without the media player, for the ad's duration; then
 * the item ends like a video does.
 */
public class AdDisplayManager extends SessionComponent {

    private final ViewGroup overlay;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView adView;
    private final Runnable end = () -> {
        removeAd();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isStopped", false);
        EventBus.sendVideoEvent(VideoEvent.VIDEO_ENDED, bundle);
    };

    public AdDisplayManager(ViewGroup overlay) {
        this.overlay = overlay;
    }

    public void show(AdData adData) {
        main.post(() -> {
            // Removing first keeps at most one ad view in the overlay when show is called again.
            removeAd();
            adView = new TextView(overlay.getContext());
            adView.setText(adData.getTitle());
            overlay.addView(adView);
            // Duration is in seconds: a 15 s ad ends after 15 * 1000L = 15000 ms. The long literal
            // keeps the product in long range, and a duration of 0 ends on the looper's next pass.
            main.postDelayed(end, adData.getDuration() * 1000L);
        });
    }

    private void removeAd() {
        if (adView != null) {
            overlay.removeView(adView);
            adView = null;
        }
    }

    @Override
    public void resetComponent() {
        main.removeCallbacks(end);
        main.post(this::removeAd);
    }

    @Override
    public void close() {
        resetComponent();
        super.close();
    }
}
