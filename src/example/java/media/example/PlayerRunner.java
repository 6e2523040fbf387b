/*
 * Runs a script of host calls against the player SDK under Robolectric. Each line becomes a
 * command and up to two arguments, call dispatches it to the host, the video player, the
 * controller's views, the cast device or the backend, and settle lets the command worker and the
 * main looper finish before output. The runner registers itself on the event bus in start and
 * prints every video, internal and data event as it passes, so events caused by a command print
 * above its reply. Fields are filled by commands (start sets host and backend, init the activity
 * and controller, cast connect the device), so those must come first. The finally block shuts
 * everything down even when a line throws.
 */
package media.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.jalvilix.androidsdk.player.PlayerController;

import media.sdk.core.api.AppConfig;
import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.api.EventHandler;
import media.sdk.core.api.VideoEvent;
import media.sdk.core.events.InternalBus;
import media.sdk.core.player.PlaybackOptions;
import media.sdk.core.player.PlayerHost;
import media.sdk.core.player.VideoType;
import media.standin.CastDevice;
import media.standin.McpBackend;
import player.impl.CommandWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The player SDK's example: plays a script of host calls against the SDK under Robolectric and
 * prints each reply and every event that passes the bus.
 * mvn -B test -Dtest=PlayerRunner -Dscript=src/example/java/media/example/player.script
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRunner implements EventHandler, InternalBus.Listener, EventBus.DataListener {

    /**
     * Set by start; commands that use the player fail before then.
     */
    private PlayerHost host;
    /**
     * Serves requests at the configured base URL; the backend command reads and clears its request
     * log.
     */
    private McpBackend backend;
    private Activity activity;
    private PlayerController controller;
    /**
     * Created by cast connect and used by the other cast verbs.
     */
    private CastDevice castDevice;
    /**
     * How many analytics log entries were already printed, so each line prints only new ones.
     */
    private int gaShown;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "src/example/java/media/example/player.script");
        try {
            for (String line : Files.readAllLines(new File(script).toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                // At most three pieces: the command, one argument, and the unsplit rest of the
                // line, so JSON with spaces stays whole in b.
                String[] w = line.split("\\s+", 3);
                Object reply = call(w[0], w.length > 1 ? w[1] : null, w.length > 2 ? w[2] : null);
                // Settled before printing so events and logs caused by the command appear under
                // it.
                settle();
                // Google Analytics is the real library: what the tracker sends shows in its log
                List<ShadowLog.LogItem> ga = ShadowLog.getLogsForTag("GoogleAnalyticsManager");
                // Prints only the entries added since the previous line.
                ga.subList(gaShown, ga.size()).forEach(item -> System.out.println("  [GA] " + item.msg));
                gaShown = ga.size();
                if (reply != null) {
                    System.out.println("< " + reply);
                }
            }
        } finally {
            // host and backend stay null when the script stops before start.
            if (host != null) {
                host.shutdown();
            }
            if (backend != null) {
                backend.stop();
            }
            EventBus.unregister(this);
        }
    }

    private Object call(String cmd, String a, String b) throws Exception {
        switch (cmd) {
            case "start": {
                host = PlayerHost.init(org.robolectric.RuntimeEnvironment.getApplication(), new File(a));
                backend = McpBackend.withShippedData();
                // The backend listens at whatever base URL AppConfig holds after init, and every
                // later {base} substitution uses the same value.
                backend.start(AppConfig.getInstance().baseUrl);
                // Registered only after the host exists, so no events are printed before start.
                EventBus.register(this);
                return "backend at " + AppConfig.getInstance().baseUrl;
            }
            case "media":
                // Registers a URL under the base URL with a duration of b ms and a preparation
                // delay of 200 ms. For example, "media clip.mp4 60000" makes base + clip.mp4 play
                // for 60 s.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppConfig.getInstance().baseUrl + a),
                        new ShadowMediaPlayer.MediaInfo(Integer.parseInt(b), 200));
                return null;
            case "init":
                // A plain Activity whose whole content view is the controller.
                activity = Robolectric.buildActivity(Activity.class).setup().get();
                controller = new PlayerController(activity);
                activity.setContentView(controller);
                return host.getVideoPlayer().initPlayer(activity, controller);
            case "load": {
                // b holds the id, then optional JSON options; {base} is replaced in both before
                // splitting.
                String[] idAndOptions = b.replace("{base}", AppConfig.getInstance().baseUrl).split("\\s+", 2);
                JSONObject o = new JSONObject(idAndOptions.length > 1 ? idAndOptions[1] : "{}");
                PlaybackOptions options = new PlaybackOptions();
                options.playback.muted = o.optBoolean("muted");
                // Absent keys give muted false and autoPlay true.
                options.playback.autoPlay = o.optBoolean("autoPlay", true);
                options.userData = o.optJSONObject("userData");
                options.chromecastUserData = o.optJSONObject("chromecastUserData");
                // The type comes from a: "vod" gives VIDEO_TYPE_VOD, and "vodDirect" becomes
                // VODDIRECT, then VOD_DIRECT, giving VIDEO_TYPE_VOD_DIRECT. An unknown type
                // throws.
                VideoType type = VideoType.valueOf("VIDEO_TYPE_" + a.toUpperCase().replace("DIRECT", "_DIRECT"));
                // A literal "" in the script stands for an empty id.
                String id = idAndOptions[0].equals("\"\"") ? "" : idAndOptions[0];
                // Either key routes to loadWithToken, with failover defaulting to false and the
                // token to null.
                if (o.has("token") || o.has("failover")) {
                    return host.getVideoPlayer().loadWithToken(id, type, options, o.optBoolean("failover"), o.optString("token", null));
                }
                return host.getVideoPlayer().load(id, type, options);
            }
            case "pause": return host.getVideoPlayer().pause();
            case "resume": return host.getVideoPlayer().resume();
            case "seek": return host.getVideoPlayer().seek(Integer.parseInt(a));
            case "mute": return host.getVideoPlayer().mute();
            case "unmute": return host.getVideoPlayer().unmute();
            case "volume": return host.getVideoPlayer().setVolume(Float.parseFloat(a));
            case "stop": return host.getVideoPlayer().stop();
            case "status": return host.getVideoPlayer().getStatus();
            case "enqueue":
                // Puts a command straight on the host's queue, with the JSON converted by
                // toBundle.
                host.enqueue(CommandWorker.PlayerCommand.valueOf(a), toBundle(new JSONObject(b != null ? b.replace("{base}", AppConfig.getInstance().baseUrl) : "{}")), null);
                return null;
            case "advance":
                // Settles first so queued commands run before the clock moves, then advances the
                // main looper by a ms.
                settle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(a)));
                return null;
            case "internal":
                // Sends the event as if it came from the SDK; the runner's own handler prints it
                // like any other.
                EventBus.sendInternalEvent(InternalBus.InternalEvent.valueOf(a), toBundle(new JSONObject(b != null ? b : "{}")));
                return null;
            case "video":
                EventBus.sendVideoEvent(VideoEvent.valueOf(a), toBundle(new JSONObject(b != null ? b : "{}")));
                return null;
            case "tap": return controller.playerContainer.getSurface().performClick();
            case "whyad": return controller.controlBar.whyThisAdButton.performClick();
            case "toggle": return controller.controlBar.playPauseButton.performClick();
            case "icon": return controller.controlBar.isPlaying() ? "pause icon" : "play icon";
            case "dialog": {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // A missing or dismissed dialog is reported without clicking anything.
                if (dialog == null || !dialog.isShowing()) {
                    return "no dialog";
                }
                String message = String.valueOf(shadowOf(dialog).getMessage());
                // Any answer other than "yes" clicks the negative button.
                dialog.getButton("yes".equals(a) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                return "answered " + a + " to: " + message;
            }
            case "intent": {
                // Each call consumes the next recorded intent, so repeated calls step through them
                // in order.
                Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
                return intent == null ? "no intent" : intent.getAction() + " " + intent.getData();
            }
            case "cast":
                if (a.equals("connect")) {
                    castDevice = new CastDevice(b != null ? b : "Living room");
                    castDevice.connect();
                } else if (a.equals("session")) {
                    castDevice.startSession();
                } else if (a.equals("disconnect")) {
                    castDevice.disconnect();
                } else {
                    // Any other verb reports the device's commands and its position.
                    return castDevice.commands + " at " + castDevice.getPosition() + " ms";
                }
                return null;
            case "backend": {
                // Copied before clearing, so each backend call returns only the requests made
                // since the previous one.
                List<String> requests = new ArrayList<>(backend.requests);
                backend.requests.clear();
                return requests;
            }
            default:
                // An unknown command becomes the reply, and the run continues.
                return "unknown command " + cmd;
        }
    }

    /** Lets the command worker finish its queue, then runs what is due on the main thread. */
    private void settle() throws InterruptedException {
        // Three rounds give work that one side hands to the other after a round another chance to
        // finish. Each round waits for the queue to empty, pauses 50 ms, then runs main-thread
        // tasks that are due.
        for (int round = 0; round < 3; round++) {
            if (host != null) {
                while (true) {
                    // Emptiness is read while holding the queue's monitor.
                    synchronized (host.commandQueue) {
                        if (host.commandQueue.isEmpty()) {
                            break;
                        }
                    }
                    // An empty queue means the last command was taken, not that it finished, hence
                    // the 50 ms pause after this loop.
                    Thread.sleep(10);
                }
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Booleans stay boolean, ints and longs become longs, arrays become string lists, and anything
     * else becomes text via String.valueOf. For example, {"pos": 5, "ok": true, "ids": ["a","b"]}
     * gives long 5, boolean true and the list [a, b].
     */
    private static Bundle toBundle(JSONObject json) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer || value instanceof Long) {
                bundle.putLong(key, ((Number) value).longValue());
            } else if (value instanceof JSONArray) {
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(((JSONArray) value).getString(i));
                }
                bundle.putStringArrayList(key, list);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    /**
     * Keys are sorted and uuid and extra are left out, so output is stable across runs. For
     * example, {b=1, a=x, uuid=…} prints as {a=x, b=1}.
     */
    private static String show(Bundle bundle) {
        StringBuilder text = new StringBuilder("{");
        for (String key : new TreeSet<>(bundle.keySet())) {
            if (!key.equals("uuid") && !key.equals("extra")) {
                // The separator is added only once something follows the opening brace.
                text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
            }
        }
        return text.append('}').toString();
    }

    @Override
    public boolean handleEvent(VideoEvent event, Bundle extra) {
        // playheads come every 250 ms: only one each five seconds is printed
        if (event != VideoEvent.VIDEO_PLAYHEAD || extra.getLong("ts") % 5000 < 250) System.out.println("  video " + event + " " + show(extra));
        // False leaves the event unconsumed, like every handler here.
        return false;
    }

    @Override
    public boolean handleInternalEvent(InternalBus.InternalEvent event, Bundle extra) {
        System.out.println("  internal " + event + " " + show(extra));
        return false;
    }

    @Override
    public boolean handleDataEvent(DataEvent event, String message, Bundle extra) {
        System.out.println("  data " + event + " \"" + message + "\" " + show(extra));
        return false;
    }
}
