package tv.melsadex.sdk.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import tv.melsadex.sdk.resources.ResourceId;
import tv.melsadex.sdk.resources.ResourceLayout;
import tv.melsadex.sdk.renderer.MediaView;
import tv.melsadex.sdk.renderer.RichTextView;

/**
 * A view binding class for the `melsadex_inread_container` layout resource file.
 */
public final class InreadContainerBinding {
    /**
     * Held privately and cast from the view passed to bind, so the layout root must be a
     * RelativeLayout.
     */
    private final RelativeLayout rootView;

    /**
     * The view displaying the button to close the ad.
     */
    public final ImageView closeButton;

    /**
     * The view displaying the countdown before the close button gets displayed.
     */
    public final TextView closeCountdown;

    /**
     * The container of the close button.
     */
    public final RelativeLayout closeContainer;

    /**
     * The view displaying the container of resize button
     */
    public final LinearLayout resizeContainer;

    /**
     * The view displaying the call to action.
     */
    public final TextView cta;

    /**
     * The view displaying the content of the ad footer.
     */
    public final RichTextView footerTitle;

    /**
     * The ad choices logo.
     */
    public final ImageView headerAdChoice;

    /**
     * The view displaying the container of the ad header.
     */
    public final RelativeLayout headerContainer;

    /**
     * The view displaying the content of the ad header.
     */
    public final TextView headerTitle;

    /**
     * The view used to display multimedia content.
     */
    public final MediaView mediaView;

    /**
     * The ad choices logo on top of the media view.
     */
    public final ImageView mediaViewAdChoice;

    /**
     * Every field is set from a lookup that bind has already checked for null, so none of them is
     * null.
     */
    private InreadContainerBinding(RelativeLayout rootView, ImageView closeButton,
            TextView closeCountdown, RelativeLayout closeContainer, LinearLayout resizeContainer, TextView cta,
            RichTextView footerTitle, ImageView headerAdChoice, RelativeLayout headerContainer,
            TextView headerTitle, MediaView mediaView, ImageView mediaViewAdChoice) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.closeCountdown = closeCountdown;
        this.closeContainer = closeContainer;
        this.resizeContainer = resizeContainer;
        this.cta = cta;
        this.footerTitle = footerTitle;
        this.headerAdChoice = headerAdChoice;
        this.headerContainer = headerContainer;
        this.headerTitle = headerTitle;
        this.mediaView = mediaView;
        this.mediaViewAdChoice = mediaViewAdChoice;
    }

    /**
     * Passing the parent with false lets the inflater build layout params for that parent without
     * attaching. The view is added only when attachToParent is true, and a null parent then throws
     * NullPointerException.
     */
    public static InreadContainerBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflates melsadex_inread_container; bind then requires all eleven ids to exist under the
        // root.
        View root = inflater.inflate(ResourceLayout.melsadex_inread_container, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static InreadContainerBinding bind(View rootView) {
        int id;
        // id always holds the id of the lookup in progress. After a break it names the first
        // missing view in the order below, and later ones are not checked.
        missingId: {
            id = ResourceId.melsadex_inread_close;
            ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = ResourceId.melsadex_inread_close_countdown;
            TextView closeCountdown = ViewBindings.findChildViewById(rootView, id);
            if (closeCountdown == null) {
                break missingId;
            }

            id = ResourceId.melsadex_inread_container_close;
            RelativeLayout closeContainer = ViewBindings.findChildViewById(rootView, id);
            if (closeContainer == null) {
                break missingId;
            }

            id = ResourceId.melsadex_inread_container_resize;
            LinearLayout resizeContainer = ViewBindings.findChildViewById(rootView, id);
            if (resizeContainer == null) {
                break missingId;
            }

            // Uses the same id as the call to action in the fullscreen layout, so both layouts
            // must declare melsadex_inread_cta.
            id = ResourceId.melsadex_inread_cta;
            TextView cta = ViewBindings.findChildViewById(rootView, id);
            if (cta == null) {
                break missingId;
            }

            id = ResourceId.melsadex_inread_footer_title;
            RichTextView footerTitle = ViewBindings.findChildViewById(rootView, id);
            if (footerTitle == null) {
                break missingId;
            }

            // Uses the same id as the fullscreen ad choices logo, so a change to
            // melsadex_inread_header_adchoice affects both bindings.
            id = ResourceId.melsadex_inread_header_adchoice;
            ImageView headerAdChoice = ViewBindings.findChildViewById(rootView, id);
            if (headerAdChoice == null) {
                break missingId;
            }

            id = ResourceId.melsadex_inread_header_container;
            RelativeLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
            if (headerContainer == null) {
                break missingId;
            }

            id = ResourceId.melsadex_inread_header_title;
            TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
            if (headerTitle == null) {
                break missingId;
            }

            id = ResourceId.melsadex_inread_mediaview;
            MediaView mediaView = ViewBindings.findChildViewById(rootView, id);
            if (mediaView == null) {
                break missingId;
            }

            id = ResourceId.melsadex_inread_mediaview_adchoice;
            ImageView mediaViewAdChoice = ViewBindings.findChildViewById(rootView, id);
            if (mediaViewAdChoice == null) {
                break missingId;
            }

            // Reached only when all eleven lookups succeeded.
            return new InreadContainerBinding((RelativeLayout) rootView, closeButton, closeCountdown, closeContainer, resizeContainer,
                    cta, footerTitle, headerAdChoice, headerContainer, headerTitle,
                    mediaView, mediaViewAdChoice);
        }
        // The resource name rather than the number makes the error point to the view that the
        // layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
