/*
 * Construction starts the server on a free port before the system property and the stored config
 * are written, so both can carry its address. Tests then use waitFor to drive the main looper
 * while the SDK talks to that server.
 */
package tv.melsadex.sdk

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.melsadex.adserver.AdServer

/**
 * Starts the ad-server stand-in, points the SDK's remote-config fetch and cached config at it (or
 * writes the given config, "{base}" standing for the server's address).
 */
class AdServerFixture(config: String = """{"adServerEndpoint":{"url":"{base}ad"},"collector":{"sampleRate":1.0,"url":"{base}collector"}}""") {
    val app: Context = RuntimeEnvironment.getApplication()
    val server: AdServer = AdServer.withShippedData()
    private val base = server.start("http://127.0.0.1:0")

    /**
     * commit writes synchronously, so the config is stored before any placement is created, and
     * each fixture overwrites the previous Config value.
     */
    init {
        System.setProperty("melsadex.remoteConfig", base + "remote_config_v5.json")
        app.getSharedPreferences("MelsadexConfigFile", Context.MODE_PRIVATE).edit()
            .putString("Config", config.replace("{base}", base)).commit()
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // check throws IllegalStateException with "timed out" once 10000 ms of wall time pass;
            // between checks the main looper is drained and the thread sleeps 10 ms so background
            // work can progress.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
