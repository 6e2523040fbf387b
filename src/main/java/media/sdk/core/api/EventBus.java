/*
 * Dispatches three kinds of events through one static list of listener objects that outlives any
 * host. The same bundle instance travels the whole chain, so whatever a session writes into it is
 * visible to the listeners after it. Listeners are tried in the order they first registered.
 * Without a PlayerHost there are no sessions, and video and internal events go straight to the
 * listeners.
 */
package media.sdk.core.api;

import android.os.Bundle;

import com.jalvilix.androidsdk.player.VideoSession;

import media.sdk.core.events.InternalBus;
import media.sdk.core.player.PlayerHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's one event bus. Video and internal events go first to the host's active sessions (which
 * stamp the current item's state into the bundle), then to every registered listener; data events go
 * to the registered listeners. A listener object may implement any of the three listener types. The
 * first session or listener that answers true consumes the event: it goes no further.
 */
public final class EventBus {

    /**
     * Receives data events; returning true consumes the event.
     */
    public interface DataListener {
        boolean handleDataEvent(DataEvent event, String message, Bundle extra);
    }

    /**
     * Copy-on-write, so dispatch iterates a snapshot. A callback may register or unregister
     * without a ConcurrentModificationException, and a listener added during dispatch misses the
     * event in flight.
     */
    private static final List<Object> listeners = new CopyOnWriteArrayList<>();

    private EventBus() {
    }

    public static void register(Object listener) {
        // Registration is deduplicated by equals, so registering twice still delivers each event
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(Object listener) {
        listeners.remove(listener);
    }

    public static void sendVideoEvent(VideoEvent event, Bundle extra) {
        // A null extra becomes an empty bundle, so no receiver ever gets null.
        Bundle bundle = extra != null ? extra : new Bundle();
        for (VideoSession session : sessions()) {
            if (session.handleEvent(event, bundle)) {
                return;
            }
        }
        for (Object listener : listeners) {
            if (listener instanceof EventHandler && ((EventHandler) listener).handleEvent(event, bundle)) {
                return;
            }
        }
    }

    public static void sendInternalEvent(InternalBus.InternalEvent event, Bundle extra) {
        Bundle bundle = extra != null ? extra : new Bundle();
        for (VideoSession session : sessions()) {
            if (session.handleInternalEvent(event, bundle)) {
                return;
            }
        }
        for (Object listener : listeners) {
            if (listener instanceof InternalBus.Listener && ((InternalBus.Listener) listener).handleInternalEvent(event, bundle)) {
                return;
            }
        }
    }

    public static void sendDataEvent(DataEvent event, String message, Bundle extra) {
        Bundle bundle = extra != null ? extra : new Bundle();
        for (Object listener : listeners) {
            if (listener instanceof DataListener && ((DataListener) listener).handleDataEvent(event, message, bundle)) {
                return;
            }
        }
    }

    /**
     * Before init or after shutdown there is no host, and the empty list sends events straight to
     * listeners. Otherwise this is the host's live list, not a copy.
     */
    private static List<VideoSession> sessions() {
        PlayerHost host = PlayerHost.getInstance();
        return host != null ? host.activeSessions : new CopyOnWriteArrayList<>();
    }

    public static String getFrameworkName() {
        return "Jalvilix Android SDK";
    }

    public static String getFrameworkVersion() {
        return "6.0.10";
    }

    public static String getPlayerName() {
        return AppConfig.getInstance().playerName;
    }

    public static String getDebugInfo() {
        return getFrameworkName() + " " + getFrameworkVersion() + " | player: " + getPlayerName() + " | sessions: " + sessions().size();
    }
}
