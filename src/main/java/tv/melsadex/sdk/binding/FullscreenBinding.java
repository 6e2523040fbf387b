package tv.melsadex.sdk.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import tv.melsadex.sdk.resources.ResourceId;
import tv.melsadex.sdk.resources.ResourceLayout;
import tv.melsadex.sdk.renderer.MediaView;

/**
 * A view binding class for the `melsadex_fullscreen_activity` layout resource file.
 */
public final class FullscreenBinding {
    /**
     * Root of the inflated layout. bind casts the given view to RelativeLayout, so a layout with
     * another root type fails there with a ClassCastException.
     */
    private final RelativeLayout rootView;

    /**
     * The container of the fullscreen header.
     */
    public final RelativeLayout fullscreenHeaderContainer;

    /**
     * The view displaying the button to close fullscreen.
     */
    public final ImageView closeButton;

    /**
     * The view displaying the call to action.
     */
    public final TextView cta;

    /**
     * The ad choices logo.
     */
    public final ImageView adChoice;

    /**
     * The view used by the SDK to display multimedia content.
     */
    public final MediaView mediaView;

    private FullscreenBinding(RelativeLayout rootView, RelativeLayout fullscreenHeaderContainer, ImageView closeButton, TextView cta, ImageView adChoice, MediaView mediaView) {
        this.rootView = rootView;
        this.fullscreenHeaderContainer = fullscreenHeaderContainer;
        this.closeButton = closeButton;
        this.cta = cta;
        this.adChoice = adChoice;
        this.mediaView = mediaView;
    }

    public RelativeLayout getRootView() {
        return rootView;
    }

    /**
     * Inflate a new view hierarchy from the specified xml resource.
     */
    public static FullscreenBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so the root's XML layout params are not resolved against any
        // container, and the view stays detached.
        return inflate(inflater, null, false);
    }

    /**
     * Inflate a new view hierarchy from the specified xml resource. Throws
     * {@link NullPointerException} if {@code parent} is {@code null} and {@code attachToParent} is {@code true}.
     */
    public static FullscreenBinding inflate(LayoutInflater inflater,
                                            ViewGroup parent, boolean attachToParent) {
        // Passing the parent with false lets the inflater build layout params for that parent
        // without attaching. Attaching is done below, only when asked.
        View root = inflater.inflate(ResourceLayout.melsadex_fullscreen_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the given {@code View} to a new {@code FullscreenBinding} instance.
     */
    public static FullscreenBinding bind(View rootView) {
        int id;
        // Each step stores its id before the lookup. On break, the message therefore names the
        // first missing view in this order, and only that one.
        missingId: {
            id = ResourceId.fullscreen_header_container;
            RelativeLayout fullscreenHeaderContainer = ViewBindings.findChildViewById(rootView, id);
            if (fullscreenHeaderContainer == null) {
                break missingId;
            }

            id = ResourceId.melsadex_close_fullscreen;
            ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = ResourceId.melsadex_inread_cta;
            TextView cta = ViewBindings.findChildViewById(rootView, id);
            if (cta == null) {
                break missingId;
            }

            id = ResourceId.melsadex_inread_header_adchoice;
            ImageView adChoice = ViewBindings.findChildViewById(rootView, id);
            if (adChoice == null) {
                break missingId;
            }

            id = ResourceId.melsadex_media_view_full_screen;
            MediaView mediaView = ViewBindings.findChildViewById(rootView, id);
            if (mediaView == null) {
                break missingId;
            }

            // Reached only when all five views were found.
            return new FullscreenBinding((RelativeLayout) rootView, fullscreenHeaderContainer,
                    closeButton, cta, adChoice, mediaView);
        }
        // Turns the numeric id into its resource name so the exception says which view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
