/*
 * Listener for video events, offered after the active sessions decline them.
 */
package media.sdk.core.api;

import android.os.Bundle;

/**
 * Receives video events; returning true consumes the event.
 */
public interface EventHandler {

    boolean handleEvent(VideoEvent event, Bundle extra);
}
