/*
 * Owns the SDK's runtime state behind one static instance. init loads the settings, makes the
 * video player, registers the host on the bus and starts a worker thread that consumes
 * commandQueue. enqueue is the producer side: it locks the queue and notifies on it. Plugins are
 * created only when the player reports it is initialized. shutdown reverses init, and init always
 * shuts down any previous host first, so at most one host is on the bus at a time.
 */
package media.sdk.core.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jalvilix.androidsdk.player.PalNonceManager;
import com.jalvilix.androidsdk.player.PlayerController;
import com.jalvilix.androidsdk.player.VideoSession;
import com.jalvilix.androidsdk.util.Logger;

import media.sdk.core.api.AppConfig;
import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.events.InternalBus;
import media.sdk.core.events.InternalBus.InternalEvent;
import media.sdk.core.player.command.CommandRequest;
import player.api.VideoPlayer;
import player.impl.CommandWorker;
import player.impl.VideoPlayerImpl;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's host object: it loads the settings, makes the video player, runs the command worker on
 * its own thread while running, holds the command queue and the component registry, and creates the
 * analytics plugins the settings enable.
 */
public class PlayerHost implements InternalBus.Listener {

    private static final String logTag = "PlayerHost";
    private static PlayerHost instance;

    /**
     * Holds the application context weakly. get() may return null once it is collected, and
     * createPlugins passes on whatever it returns.
     */
    public final WeakReference<Context> contextRef;
    public final AppConfig appConfig;
    public final ComponentRegistry componentRegistry = new ComponentRegistry();
    /**
     * Guarded by its own monitor: enqueue and shutdown lock it and call notify, which is how a
     * thread waiting on it is woken.
     */
    public final Deque<CommandRequest> commandQueue = new ArrayDeque<>();
    public final List<VideoSession> videoSessions = new CopyOnWriteArrayList<>();
    /** The sessions the bus hands video and internal events to. */
    public final List<VideoSession> activeSessions = new CopyOnWriteArrayList<>();
    /** The analytics plugins, registered on the bus. */
    public final List<Object> plugins = new ArrayList<>();
    /**
     * Volatile, so the worker thread sees shutdown's write without holding a lock.
     */
    public volatile boolean running;
    public PlayerController playerController;
    public VideoPlayer videoPlayer;
    public boolean autoPlay;
    public long loadStartTime;
    /**
     * The most recent play command, kept for failover; enqueue writes it under commandQueue's
     * lock.
     */
    private CommandRequest lastPlayRequest;
    private Thread worker;

    private PlayerHost(Context context, AppConfig config) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // retained.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.appConfig = config;
    }

    /**
     * Starts the SDK with the given settings file and returns its host.
     */
    public static synchronized PlayerHost init(Context context, File settingsFile) throws IOException, JSONException {
        // The old host is shut down first, which stops its worker and takes it off the bus, so two
        // hosts never receive the same events.
        if (instance != null) {
            instance.shutdown();
        }
        PlayerHost host = new PlayerHost(context, AppConfig.load(context, settingsFile));
        host.videoPlayer = new VideoPlayerImpl(host);
        host.componentRegistry.register(new PalNonceManager(context));
        EventBus.register(host);
        // Set before the thread starts, so its first check sees true.
        host.running = true;
        host.worker = new Thread(new CommandWorker(host), "JalvilixCommandWorker");
        host.worker.start();
        // Published last. Until this line getInstance returns null (after the shutdown above), and
        // the bus offers events to no sessions.
        instance = host;
        return host;
    }

    public static PlayerHost getInstance() {
        return instance;
    }

    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    public void postEvent(DataEvent event, String message, Bundle data) {
        EventBus.sendDataEvent(event, message, data);
    }

    public void dispatchEvent(InternalEvent event, Bundle data) {
        EventBus.sendInternalEvent(event, data);
    }

    public void enqueue(CommandWorker.PlayerCommand command, Bundle data, Object extra) {
        synchronized (commandQueue) {
            // a copy: the caller's bundle goes on through the bus, where the session stamps it
            CommandRequest request = new CommandRequest(command, data != null ? new Bundle(data) : null, extra);
            // Only the three play commands count as loads that failover can repeat; other commands
            // leave lastPlayRequest unchanged.
            if (command == CommandWorker.PlayerCommand.PLAY_MCP || command == CommandWorker.PlayerCommand.PLAY_MCP_DIRECT
                    || command == CommandWorker.PlayerCommand.PLAY_URL) {
                lastPlayRequest = request;
            }
            commandQueue.addLast(request);
            // Wakes one waiting thread; init starts a single worker, so notify suffices.
            commandQueue.notify();
        }
    }

    /**
     * Called at the end of initPlayer, once the session and the controller are wired.
     */
    public void onPlayerInitialized() {
        Logger.info(logTag, "JalvilixSDK::onPlayerInitialized");
        // The guard makes repeated initializations create the plugins once. When the settings
        // enable none, createPlugins runs on every call, and the bus's duplicate check keeps the
        // helper registered only once.
        if (plugins.isEmpty()) {
            createPlugins();
        }
    }

    /**
     * Creates the analytics plugins the settings enable and registers each on the bus.
     */
    private void createPlugins() {
        // a plugin is enabled by its settings: Conviva's customer key, the GA tracker id, the Moat partner code,
        // view pings, the heartbeat tracking server, the Adobe app id
        Context context = contextRef.get();
        if (appConfig.customerKey != null) {
            plugins.add(new app.analytics.conviva.ConvivaManager(context));
        }
        if (appConfig.eventConfig.getString(AppConfig.ConfigKey.tracker_id.toString()) != null) {
            plugins.add(new app.analytics.conviva.GoogleAnalyticsTracker(context));
        }
        if (appConfig.partnerConfig.getString(AppConfig.PartnerSettings.partnerCode.toString()) != null) {
            plugins.add(new app.analytics.conviva.MoatVideoTracker());
        }
        if (appConfig.playheadConfig.pingEnabled) {
            plugins.add(new app.analytics.conviva.VideoViewPinger());
        }
        if (appConfig.settings.getConfigValue(AppConfig.ConfigKey.tracking_server.toString()) != null) {
            plugins.add(new adobe.heartbeat.HeartbeatManager());
        }
        if (appConfig.settings.getString(AppConfig.ConfigKey.adobeAppId.toString()) != null) {
            plugins.add(new adobe.heartbeat.AdobeExperienceTracker());
        }
        // the placeholders' stream type follows each reported load before the plugins read it
        EventBus.register(app.analytics.util.JsonMapHelper.getInstance());
        // Every plugin must implement AnalyticsListener, or this cast throws. Each is attached to
        // the current playerController before it is put on the bus.
        for (Object plugin : plugins) {
            ((app.analytics.conviva.AnalyticsListener) plugin).attachPlayer(playerController);
            EventBus.register(plugin);
        }
    }

    /**
     * A live item that fails asks for failover: the last load is made again with failover on, once.
     */
    @Override
    public boolean handleInternalEvent(InternalEvent event, Bundle extra) {
        // Only REQUEST_VIDEO_FAILOVER is handled, and only after a play load whose data was not
        // itself flagged isFailover. Anything else returns false, so the bus keeps offering the
        // event.
        if (event == InternalEvent.REQUEST_VIDEO_FAILOVER && lastPlayRequest != null
                && !lastPlayRequest.data.getBoolean("isFailover")) {
            CommandRequest request = lastPlayRequest;
            // made after the session has handled the error, which it does holding its lock
            new Handler(Looper.getMainLooper()).post(() -> videoPlayer.loadWithToken(request.data.getString("mcpId"),
                    videoPlayer.getVideoType(), (PlaybackOptions) request.extra, true, request.data.getString("videoToken")));
            // Consumed, so no later listener sees this failover request.
            return true;
        }
        return false;
    }

    /**
     * Stops the worker, closes the sessions and takes the host and its plugins off the bus.
     */
    public synchronized void shutdown() {
        // Cleared before the notify below, so the woken worker sees that the host is no longer
        // running.
        running = false;
        synchronized (commandQueue) {
            commandQueue.notify();
        }
        for (VideoSession session : videoSessions) {
            session.close();
        }
        activeSessions.clear();
        videoSessions.clear();
        EventBus.unregister(this);
        EventBus.unregister(app.analytics.util.JsonMapHelper.getInstance());
        for (Object plugin : plugins) {
            ((app.analytics.conviva.AnalyticsListener) plugin).release();
            EventBus.unregister(plugin);
        }
        // The static is cleared only while this host is still current, so shutting down a replaced
        // host leaves the new one in place.
        if (instance == this) {
            instance = null;
        }
    }
}
