/*
 * Declares the internal event names and their listener interface. The class holds no state and
 * cannot be instantiated. EventBus.sendInternalEvent offers each event first to the host's active
 * sessions, then to registered Listener objects, and stops at the first that returns true.
 */
package media.sdk.core.events;

import android.os.Bundle;

/**
 * The SDK's internal events and their listener; they travel on {@link media.sdk.core.api.EventBus}.
 */
public final class InternalBus {

    private InternalBus() {
    }

    /**
     * Returning true consumes the event.
     */
    public interface Listener {
        /**
         * Through EventBus the bundle is never null, because it substitutes an empty one.
         */
        boolean handleInternalEvent(InternalEvent event, Bundle extra);
    }

    public enum InternalEvent {
        LOAD_REQUESTED,
        EVENT_USER_DATA,
        EVENT_CHROMECAST_USER_DATA,
        HANDLE_ADOBE_COMMAND,
        REQUEST_VIDEO_FAILOVER,
        REQUEST_SEEK,
        REQUEST_TOGGLE_PP,
        UPDATE_PLAY_PAUSE_ICON,
        SHOW_CLICKTHROUGH_DIALOG,
        EVENT_DIALOG_DISMISSED,
        EVENT_VAST_ICON_DISPLAYED,
        EVENT_VAST_CLICKED,
        EVENT_VAST_ICON_CLICKED,
        EVENT_INCOMING_VAST_AD,
        EVENT_STREAM_BEACON,
        EVENT_STREAM_TIME,
        EVENT_AD_FREE_POD,
        EVENT_JALVILIX_STREAM_METADATA_CHANGED,
        EVENT_NEW_METADATA,
        EVENT_SMART_XML,
        EVENT_PING_REQUEST,
        EVENT_SEEK_STARTED,
        EVENT_AD_POD_END,
        EVENT_AD_COMPLETE,
        EVENT_AD_25_PERCENT,
        EVENT_AD_50_PERCENT,
        EVENT_AD_75_PERCENT,
        REQUEST_CC_PRINT_TO_TEXTBOX
    }
}
