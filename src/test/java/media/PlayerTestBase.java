/*
 * One backend runs per test class, and each test builds a PlayerHost from a settings file and
 * registers this object on the bus for video, internal and data events. Everything arriving
 * through the three handlers is appended to events and bundles, which tests query with last, while
 * settle moves the worker and the main looper forward between steps.
 */
package media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.jalvilix.androidsdk.player.PlayerController;

import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.api.EventHandler;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.events.InternalBus;
import media.sdk.core.player.PlayerHost;
import media.standin.McpBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the SDK against the MCP backend stand-in and records what passes the bus. */
public abstract class PlayerTestBase implements EventHandler, InternalBus.Listener, EventBus.DataListener {

    /**
     * Static, so one server serves every test of a class; port 0 lets the system pick a free port,
     * and base is the address start returns, prefixed to every media path.
     */
    protected static McpBackend backend;
    protected static String base;
    protected PlayerHost host;
    protected Activity activity;
    protected PlayerController controller;
    /**
     * Parallel lists: the bundle at index i belongs to the event name at index i, and
     * copy-on-write lists let handlers on other threads append while a test iterates.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final List<Bundle> bundles = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = McpBackend.withShippedData();
        base = backend.start("http://127.0.0.1:0/");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Starts the SDK with the given settings (baseUrl added) and initializes the player. */
    protected void start(String settings) throws Exception {
        File file = File.createTempFile("player", ".json");
        // The settings are parsed as JSON, so malformed test settings fail here, and baseUrl
        // always replaces any value they give.
        Files.write(file.toPath(), new JSONObject(settings).put("baseUrl", base).toString().getBytes());
        host = PlayerHost.init(RuntimeEnvironment.getApplication(), file);
        EventBus.register(this);
        // Each entry is file:duration in ms; the shadow media player reports that duration and
        // takes 100 ms to prepare, which settle(500) comfortably covers.
        for (String media : new String[]{"vod-news.mp4:120000", "ad-car.mp4:15000", "ad-bank.mp4:30000",
                "vod-weather.mp4:60000", "vod-sports.mp4:90000", "vod-cooking.mp4:30000", "live-backup.m3u8:3600000"}) {
            String[] m = media.split(":");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "media/" + m[0]), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(m[1]), 100));
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new PlayerController(activity);
        activity.setContentView(controller);
        host.getVideoPlayer().initPlayer(activity, controller);
        // Requests made during start-up are cleared, so each test sees only those its own steps
        // cause.
        backend.requests.clear();
    }

    @After
    public void shutdown() {
        EventBus.unregister(this);
        // host is still null if a test failed before start had built it.
        if (host != null) {
            host.shutdown();
        }
    }

    /** Lets the worker finish its queue, then runs the main looper for the given time. */
    protected void settle(long ms) throws InterruptedException {
        // Three rounds, because main-looper work can queue new commands for the worker: each round
        // waits under the queue's lock until it is empty, gives the worker 50 ms more, then drains
        // the looper.
        for (int round = 0; round < 3; round++) {
            while (true) {
                synchronized (host.commandQueue) {
                    if (host.commandQueue.isEmpty()) {
                        break;
                    }
                }
                Thread.sleep(10);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only then is the clock moved on by ms; settle(0) still runs all three rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected Bundle last(String event) {
        // Searches from the end, so the most recent event of that name wins; null when it was
        // never recorded.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).equals(event)) {
                return bundles.get(i);
            }
        }
        return null;
    }

    private boolean record(String name, Bundle extra) {
        events.add(name);
        // The bundle is copied so later changes by the sender don't alter what was recorded;
        // record returns false for every event.
        bundles.add(new Bundle(extra));
        return false;
    }

    @Override
    public boolean handleEvent(VideoEvent event, Bundle extra) {
        return record(event.name(), extra);
    }

    @Override
    public boolean handleInternalEvent(InternalBus.InternalEvent event, Bundle extra) {
        return record(event.name(), extra);
    }

    @Override
    public boolean handleDataEvent(DataEvent event, String message, Bundle extra) {
        return record(event.name(), extra);
    }
}
