package media.standin;

// Stand-in for a Chromecast receiver on the network and the cast framework's session events
// (play-services-cast-framework needs Google Play services and a real device). The host connects,
// starts a session and disconnects; senders load, play, pause and seek media on it. Its playhead
// runs on the device's clock while playing. It records every command it is sent.

import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastDevice {

    /** Session events, as the cast framework reports them to the app. */
    public interface Listener {
        void onConnected(CastDevice device);

        void onSessionStarted(CastDevice device);

        void onDisconnected(CastDevice device);
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public final String name;
    /** The commands received, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private String loadedUrl;
    private boolean playing;
    private long position;
    private long playingSince;

    public CastDevice(String name) {
        this.name = name;
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void connect() {
        for (Listener l : listeners) {
            l.onConnected(this);
        }
    }

    public void startSession() {
        for (Listener l : listeners) {
            l.onSessionStarted(this);
        }
    }

    public void disconnect() {
        pause();
        for (Listener l : listeners) {
            l.onDisconnected(this);
        }
    }

    private void record(String command) {
        commands.add(command);
        Log.i("CastDevice", name + ": " + command);
    }

    public synchronized void load(String url, String customData) {
        record("load " + url + (customData != null ? " " + customData : ""));
        loadedUrl = url;
        playing = false;
        position = 0;
    }

    public synchronized String getLoadedUrl() {
        return loadedUrl;
    }

    public synchronized void play() {
        record("play");
        if (!playing) {
            playing = true;
            playingSince = SystemClock.uptimeMillis();
        }
    }

    public synchronized void pause() {
        record("pause");
        position = getPosition();
        playing = false;
    }

    public synchronized void seek(long ms) {
        record("seek " + ms);
        position = ms;
        playingSince = SystemClock.uptimeMillis();
    }

    public synchronized void stop() {
        record("stop");
        position = getPosition();
        playing = false;
        loadedUrl = null;
    }

    /**
     * Only recorded: no volume is kept or applied, while a real receiver sets its volume.
     */
    public synchronized void setVolume(float volume) {
        record("volume " + volume);
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized long getPosition() {
        return playing ? position + SystemClock.uptimeMillis() - playingSince : position;
    }
}
