/*
 * Builds the player view in a fixed stacking order and connects its taps to the event bus. The
 * constructor creates every child, then adds them from bottom to top: the surface container, the
 * ad container, the overlay, the loading, message and debug views, and the control bar last.
 * DisplaySession writes straight through to the control bar, while PlayerUi only stores values.
 * The three click handlers only post bus events and change no views themselves.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import media.sdk.core.ViewIds;
import media.sdk.core.api.EventBus;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.events.InternalBus;

/**
 * The player view the host puts in its layout: the video surface, the IMA ad container, an overlay
 * for display ads, the control bar, and loading, message and debug views. Taps on the video, the
 * play/pause button and the "why this ad" button go onto the bus.
 */
public class PlayerController extends FrameLayout {

    public enum PlayerAction {PLAY, PAUSE}

    public enum PlayerUiEvent {FULLSCREEN}

    /**
     * The container of the surfaces the media players draw into.
     */
    public static class PlayerContainer extends FrameLayout {
        private final JalvilixSurfaceView surface;

        PlayerContainer(Context context) {
            super(context);
            surface = new JalvilixSurfaceView(context);
            addView(surface);
        }

        public JalvilixSurfaceView getSurface() {
            return surface;
        }

        /** ExoPlayer draws into the same surface. */
        public JalvilixSurfaceView getExoPlayerView() {
            return surface;
        }
    }

    /**
     * What the view shows: the control bar's visibility, autoplay and the play/pause state.
     */
    public class DisplaySession {
        /**
         * Nothing in this class reads it; setAutoPlay only stores the value.
         */
        public boolean autoPlay;

        public void setDisplayMode(int visibility) {
            controlBar.setVisibility(visibility);
        }

        public void setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
        }

        /**
         * Only the action decides the icon: PLAY shows the playing state and any other action
         * shows the paused one. The extra argument is ignored.
         */
        public void sendAction(PlayerAction action, Object extra) {
            controlBar.setPlaying(action == PlayerAction.PLAY);
        }
    }

    /**
     * The UI modes switched on (value 1) or off (0).
     */
    public static class PlayerUi {
        /**
         * Starts at 0, so fullscreen counts as off until setUiMode is called.
         */
        public int fullscreen;

        /**
         * Events other than FULLSCREEN are ignored, and the value is stored as given without
         * checking that it is 0 or 1.
         */
        public void setUiMode(PlayerUiEvent event, int value) {
            if (event == PlayerUiEvent.FULLSCREEN) {
                fullscreen = value;
            }
        }
    }

    public final PlayerContainer playerContainer;
    public final FrameLayout overlayContainer;
    public final FrameLayout adContainer;
    public final JalvilixControlBarUI controlBar;
    public final ProgressBar loadingView;
    public final TextView messageView;
    public final TextView debugView;
    public final DisplaySession currentSession = new DisplaySession();
    public final PlayerUi playerUi = new PlayerUi();

    public PlayerController(Context context) {
        super(context);
        playerContainer = new PlayerContainer(context);
        adContainer = new FrameLayout(context);
        // The generated id lets the ad container be found by ViewIds.dfpAdContainer in the view
        // tree.
        adContainer.setId(ViewIds.dfpAdContainer);
        overlayContainer = new FrameLayout(context);
        controlBar = new JalvilixControlBarUI(context);
        loadingView = new ProgressBar(context);
        // The loading and message views start hidden; PlayerUIManager shows and hides them later.
        loadingView.setVisibility(GONE);
        messageView = new TextView(context);
        messageView.setVisibility(GONE);
        debugView = new TextView(context);
        // FrameLayout draws children in the order they are added, so this order is the z-order.
        // The control bar, added last, sits on top, and the ad and overlay containers cover the
        // video surface.
        addView(playerContainer);
        addView(adContainer);
        addView(overlayContainer);
        addView(loadingView);
        addView(messageView);
        addView(debugView);
        addView(controlBar);
        // Each tap posts a fresh empty Bundle. The play/pause button sends REQUEST_TOGGLE_PP and
        // does not change the icon itself.
        playerContainer.getSurface().setOnClickListener(v -> EventBus.sendVideoEvent(VideoEvent.VIDEOVIEW_TABBED, new Bundle()));
        controlBar.playPauseButton.setOnClickListener(v -> EventBus.sendInternalEvent(InternalBus.InternalEvent.REQUEST_TOGGLE_PP, new Bundle()));
        controlBar.whyThisAdButton.setOnClickListener(v -> EventBus.sendVideoEvent(VideoEvent.VIDEOVIEW_WHY_THIS_AD_CLICKED, new Bundle()));
    }
}
