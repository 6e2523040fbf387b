/*
 * Applies session state to a PlayerController's views. Every view change goes through onMain,
 * which runs it at once on the main thread or posts it to a main-looper Handler otherwise, so
 * posted changes run later in the order they were posted. handleEvent shows or hides the loading
 * spinner as buffering and playback events arrive. showYesNoDialog turns a button press into an
 * EVENT_DIALOG_DISMISSED internal event. No state is kept here beyond the views' own visibility
 * and text.
 */
package com.jalvilix.androidsdk.player;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import media.sdk.core.api.EventBus;
import media.sdk.core.api.EventHandler;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.events.InternalBus;

/**
 * Drives the player view for the session: loading, error, control bar, play/pause icon and the
 * yes/no dialog. Calls may come from any thread; the view is changed on the main thread.
 */
public class PlayerUIManager extends SessionComponent implements EventHandler, InternalBus.Listener {

    private final Context context;
    private final PlayerController ui;
    /**
     * Bound to the main looper so that runnables posted from worker threads run on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public PlayerUIManager(Context context, PlayerController ui) {
        this.context = context;
        this.ui = ui;
    }

    /**
     * On the main thread the change runs before onMain returns. From other threads it is queued,
     * so the caller cannot rely on the view being updated when the call returns.
     */
    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            main.post(r);
        }
    }

    public void prepareForNextItem() {
        // Only the message view is hidden; the loading view keeps whatever state it has.
        onMain(() -> ui.messageView.setVisibility(View.GONE));
    }

    public void prepareForSeek() {
        showLoading();
    }

    public void showLoading() {
        onMain(() -> ui.loadingView.setVisibility(View.VISIBLE));
    }

    public void setControlBarMode(JalvilixControlBarUI.Mode mode) {
        onMain(() -> {
            ui.controlBar.setMode(mode);
            // Setting a mode also makes the bar visible, which undoes an earlier tap that hid it.
            ui.controlBar.setVisibility(View.VISIBLE);
        });
    }

    public void setPausedState(boolean paused) {
        onMain(() -> {
            // A known paused or playing state means loading has ended, so the spinner is hidden
            // first. Example: setPausedState(true) hides the spinner and calls setPlaying(false).
            ui.loadingView.setVisibility(View.GONE);
            ui.controlBar.setPlaying(!paused);
        });
    }

    public void showError() {
        onMain(() -> {
            // The spinner is hidden so it does not stay up under the error text.
            ui.loadingView.setVisibility(View.GONE);
            ui.messageView.setText("This video cannot be played.");
            ui.messageView.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Asks the question; the answer goes onto the bus as EVENT_DIALOG_DISMISSED with id "YesNo",
     * isPositive and the given bundle's type and url.
     */
    public void showYesNoDialog(String question, Bundle extra) {
        // Only the two buttons lead to dismissed; no cancel listener is set, so closing the dialog
        // any other way sends no event.
        onMain(() -> new AlertDialog.Builder(context)
                .setMessage(question)
                .setPositiveButton("Yes", (dialog, which) -> dismissed(extra, true))
                .setNegativeButton("No", (dialog, which) -> dismissed(extra, false))
                .show());
    }

    private void dismissed(Bundle extra, boolean positive) {
        // Copying the caller's bundle keeps the added id and isPositive keys out of it. All of its
        // keys are carried over, not just type and url.
        Bundle bundle = new Bundle(extra);
        bundle.putString("id", "YesNo");
        bundle.putBoolean("isPositive", positive);
        EventBus.sendInternalEvent(InternalBus.InternalEvent.EVENT_DIALOG_DISMISSED, bundle);
    }

    /**
     * A tap on the video shows or hides the control bar.
     */
    public void onVideoViewTapped() {
        // Toggles between VISIBLE and GONE; a bar that is INVISIBLE counts as not visible and
        // becomes VISIBLE.
        onMain(() -> ui.controlBar.setVisibility(ui.controlBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    }

    public void updatePlayPauseIcon(boolean playing) {
        onMain(() -> ui.controlBar.setPlaying(playing));
    }

    public void printDebug(String debug) {
        onMain(() -> ui.debugView.setText(debug));
    }

    /**
     * The loading view follows buffering and playback; no event is consumed.
     */
    @Override
    public boolean handleEvent(VideoEvent event, Bundle extra) {
        if (event == VideoEvent.VIDEO_BUFFERING_STARTED) {
            showLoading();
        } else if (event == VideoEvent.VIDEO_STARTED || event == VideoEvent.VIDEO_RESUMED || event == VideoEvent.VIDEO_BUFFERING_COMPLETED) {
            // The spinner is hidden directly rather than through setPausedState, so the play/pause
            // icon is left unchanged.
            onMain(() -> ui.loadingView.setVisibility(View.GONE));
        }
        return false;
    }

    @Override
    public boolean handleInternalEvent(InternalBus.InternalEvent event, Bundle extra) {
        // Internal events are received but all ignored.
        return false;
    }
}
