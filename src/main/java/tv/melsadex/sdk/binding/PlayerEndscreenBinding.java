/*
 * Wraps the inflated end screen layout and exposes its replay and call controls, with their
 * labels, as typed fields. inflate builds the view hierarchy and passes its root to bind. bind
 * looks up each required child in a fixed order and builds the binding only when every lookup
 * succeeds; otherwise it throws, naming the first id it could not find.
 */
package tv.melsadex.sdk.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import tv.melsadex.sdk.resources.ResourceId;
import tv.melsadex.sdk.resources.ResourceLayout;

/**
 * Binding for the melsadex_player_endscreen layout, whose root view must be a ConstraintLayout
 * because bind casts it.
 */
public final class PlayerEndscreenBinding {
    /**
     * bind casts the given view to ConstraintLayout, so a root of any other type fails with
     * ClassCastException before a binding is built.
     */
    private final ConstraintLayout rootView;

    public final TextView callButtonLabel;

    public final ImageView callButton;

    public final ImageView replayButton;

    public final TextView replayLabel;


    /**
     * Only bind calls this, after every lookup has succeeded, so none of the stored views is null.
     */
    private PlayerEndscreenBinding(ConstraintLayout rootView, TextView callButtonLabel, ImageView callButton, ImageView replayButton, TextView replayLabel, Guideline melsadexGuidelineVer) {
        this.rootView = rootView;
        this.callButtonLabel = callButtonLabel;
        this.callButton = callButton;
        this.replayButton = replayButton;
        this.replayLabel = replayLabel;
    }

    public ConstraintLayout getRootView() {
        return rootView;
    }

    /**
     * Inflate a new view hierarchy from the specified xml resource. Throws
     * {@link NullPointerException} if {@code parent} is {@code null} and {@code attachToParent} is {@code true}.
     */
    public static PlayerEndscreenBinding inflate(LayoutInflater inflater,
                                                 ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false and then calling addView returns the layout's own
        // root in both cases; a non-null parent still supplies the root's layout params.
        View root = inflater.inflate(ResourceLayout.melsadex_player_endscreen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the given {@code View} to a new {@code PlayerEndscreenBinding} instance.
     */
    public static PlayerEndscreenBinding bind(View rootView) {
        int id;
        // Each step writes its id before the lookup, so when a break leaves this block, id holds
        // the first missing view; for example, a missing replay label leaves id at
        // melsadex_endscreen_replay_label.
        missingId: {
            id = ResourceId.melsadex_endcsreen_call_button_label;
            TextView callButtonLabel = ViewBindings.findChildViewById(rootView, id);
            if (callButtonLabel == null) {
                break missingId;
            }

            id = ResourceId.melsadex_endscreen_call_button;
            ImageView callButton = ViewBindings.findChildViewById(rootView, id);
            if (callButton == null) {
                break missingId;
            }

            id = ResourceId.melsadex_endscreen_replay;
            ImageView replayButton = ViewBindings.findChildViewById(rootView, id);
            if (replayButton == null) {
                break missingId;
            }

            id = ResourceId.melsadex_endscreen_replay_label;
            TextView replayLabel = ViewBindings.findChildViewById(rootView, id);
            if (replayLabel == null) {
                break missingId;
            }

            // The guideline is required too, so a layout without melsadex_guideline_ver fails here
            // even when all four controls were found.
            id = ResourceId.melsadex_guideline_ver;
            Guideline melsadexGuidelineVer = ViewBindings.findChildViewById(rootView, id);
            if (melsadexGuidelineVer == null) {
                break missingId;
            }

            return new PlayerEndscreenBinding((ConstraintLayout) rootView, callButtonLabel,
                    callButton, replayButton, replayLabel, melsadexGuidelineVer);
        }
        // This runs only after a failed lookup, and getResourceName turns the numeric id into its
        // readable resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
