/*
 * Ids come from View.generateViewId once, when the class loads, and stay fixed for the process.
 */
package media.sdk.core;

import android.view.View;

/**
 * Ids of the views the SDK looks up in its player view.
 */
public final class ViewIds {

    public static final int dfpAdContainer = View.generateViewId();

    private ViewIds() {
    }
}
