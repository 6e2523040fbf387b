/*
 * A plain SurfaceView with only the context constructor, so it can be built in code but not
 * inflated from XML.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the media player draws into.
 */
public class JalvilixSurfaceView extends SurfaceView {

    public JalvilixSurfaceView(Context context) {
        super(context);
    }
}
