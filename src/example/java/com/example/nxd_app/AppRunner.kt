/*
 * Drives the Flutter host activity under Robolectric from a line-based script, with the runner
 * acting as the Dart side. run splits each line into words and dispatches on the first word. It
 * then idles the main looper and prints what the step produced: the reply, started intents and new
 * log lines. State that spans lines lives in run's locals (platform views by id, a stack of
 * launched activities, the last started intent) and in fields for the ad server and log progress.
 * Order matters: launch needs an intent recorded by an earlier line, and tap, show ID and ratio
 * need a view created by an earlier view line.
 */
package com.example.nxd_app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.elvivo.nxd_app.ExtraFlutterPlugin
import com.elvivo.nxd_app.NativoAdsPlugin
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import tv.melsadex.adserver.AdServer
import tv.melsadex.sdk.AdOpportunityTrackerView
import tv.melsadex.sdk.AdPlacementSettings
import tv.melsadex.sdk.AdRequestSettings
import tv.melsadex.sdk.MelsadexSDK
import tv.melsadex.sdk.NativeAd
import tv.melsadex.sdk.NativeAdListener

/**
 * The app's start: MainActivity under Robolectric (the host), with the Dart side played from a script
 * (-Dscript=FILE, default src/example/app.script), one call a line:
 *   call CHANNEL METHOD [JSON]       invoke a channel method, print the reply
 *   view TYPE ID WxH [JSON]          create platform view ID of TYPE with creation args, laid out at W x H px
 *   tap ID [NAME]                    tap platform view ID, or its child view with id NAME (then print whether
 *                                    that view is still shown and whether a fullscreen dialog is showing)
 *   show [ID]                        print the texts shown by platform view ID, or by the current activity
 *   launch                           start the activity of the last started intent, as the host would
 *   up                               press the up arrow on the current activity; when it finishes, its
 *                                    result goes to the activity that started it
 *   result REQUEST RESULT            deliver an activity result to MainActivity
 *   notifications on|off             turn the app's notifications on or off
 *   idle [MS]                        run the main looper, advancing its clock by MS
 *   wait MS                          let background work run for MS of real time, running the main looper
 *   melsadex [JSON]                  start the Melsadex ad-server stand-in (once, at -Dmelsadex.server, default
 *                                    http://127.0.0.1:8089, where the bundled default config points) and point
 *                                    the SDK's remote-config fetch at it; with JSON, cache that SDK config as an
 *                                    earlier launch would have ({base}: its address); print the cached config
 *   ratio ID R                       the in-read player of Melsadex view ID reports creative ratio R
 *   native PID                       request a Melsadex native ad for placement PID
 *   # ...                            comment
 * After each line it prints what native code sent to Dart, the intents started and the new log lines.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    /**
     * One activity started by launch. The controller keeps it alive and lets up tear it down,
     * caller is the activity that was current when launch ran and receives its result, and
     * requestCode decides whether a result is delivered at all.
     */
    private class Launched(val controller: ActivityController<out Activity>, val caller: Activity, val requestCode: Int)

    /**
     * A getter, so every use fetches the shadow of the main looper afresh rather than holding one.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Count of ShadowLog entries already handled; printLogs skips this many, so each step shows
     * only its own new lines.
     */
    private var logsShown = 0
    /**
     * Cleared before each call and set by the reply callback, so the check after idling tells
     * whether native code answered during this step.
     */
    private var replied = false
    /**
     * Created by the first melsadex line and reused by later ones, so the server starts once per
     * run.
     */
    private var adServer: AdServer? = null
    /**
     * Address returned by the server's start. It prefixes the remote-config URL and replaces
     * {base} in cached configs, and stays empty until melsadex has run.
     */
    private var adServerBase = ""

    @Test
    fun run() {
        // setup() takes the activity through create, start, resume and visible, so the engine and
        // its plugins exist before the first script line.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = main.flutterEngine
        val dart = engine.dartExecutor
        // Keyed by the id the script gave; a later view line with the same id replaces the earlier
        // entry.
        val views = HashMap<Int, PlatformView>()
        // Stack of activities started by launch; its top is the current activity, and main is
        // current when it is empty.
        val launched = ArrayList<Launched>()
        // The most recent intent seen after any step. It stays set after launch, so a second
        // launch without a new intent starts the same intent again.
        var lastStarted: IntentForResult? = null
        println("plugins: ExtraFlutterPlugin=${engine.plugins.has(ExtraFlutterPlugin::class.java)}, " +
            "NativoAdsPlugin=${engine.plugins.has(NativoAdsPlugin::class.java)}")
        println("view types: ${engine.platformViewsController.viewTypes}")
        println("channels: ${dart.channels}")

        for (line in File(System.getProperty("script", "src/example/app.script")).readLines()) {
            if (line.isBlank() || line.trim().startsWith("#")) continue
            println("> $line")
            // Words are split on runs of whitespace after trimming; commands that take JSON
            // re-split the raw line with rest, so spaces inside the JSON survive.
            val words = line.trim().split(Regex("\\s+"))
            // Evaluated per line, so after launch or up the following commands act on the new top
            // activity.
            val current = launched.lastOrNull()?.controller?.get() ?: main
            when (words[0]) {
                "call" -> {
                    replied = false
                    // rest(line, 3) is everything after the method name, or null when there is
                    // nothing, and each call gets a fresh reply object.
                    dart.dartCall(words[1], words[2], rest(line, 3), reply())
                }
                "view" -> {
                    // For example, "300x250" gives width 300 and height 250.
                    val (width, height) = words[3].split("x").map { it.toInt() }
                    // A failed creation is printed and the script continues; views then keeps no
                    // new entry for that id.
                    try {
                        views[words[2].toInt()] = engine.platformViewsController
                            .createView(words[1], words[2].toInt(), rest(line, 4), width, height)
                    } catch (e: Exception) {
                        println("  error: $e")
                    }
                }
                "tap" -> views.getValue(words[1].toInt()).view.let { root ->
                    val view = words.getOrNull(2)?.let { name ->
                        root.findViewById<View>(root.resources.getIdentifier(name, "id", root.context.packageName)) ?: error("no view $name")
                    } ?: root
                    println("  tapped: ${view.performClick()}")
                    // Idled so that work the click posts to the main thread runs before visibility
                    // and dialogs are checked.
                    looper.idle()
                    // Reported only for a named child: whether the tap hid it, and whether the
                    // latest dialog Robolectric tracked is showing.
                    if (view != root) println("  shown: ${view.isShown}, fullscreen dialog: ${ShadowDialog.getLatestDialog()?.isShowing == true}")
                }
                "show" -> show(words.getOrNull(1)?.let { views.getValue(it.toInt()).view } ?: current.window.decorView)
                "launch" -> {
                    val started = lastStarted ?: error("no started intent")
                    // The target class is loaded from the intent's component name, so an intent
                    // without an explicit component fails here.
                    val cls = Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java)
                    // The caller is recorded as the activity current at this moment, so up later
                    // returns the result to it.
                    launched.add(Launched(Robolectric.buildActivity(cls, started.intent).setup(), current, started.requestCode))
                    println("  current: ${cls.simpleName}")
                }
                "up" -> {
                    // Simulates the action-bar up arrow; whether the activity finishes depends on
                    // its own menu handling.
                    shadowOf(current).clickMenuItem(android.R.id.home)
                    val top = launched.lastOrNull()
                    // The stack is popped only when the top launched activity actually finished;
                    // pressing up on main, or on an activity that stays, changes nothing.
                    if (top != null && current.isFinishing) {
                        launched.removeAt(launched.size - 1)
                        val resultCode = shadowOf(current).resultCode
                        println("  finished with result $resultCode; current: ${top.caller.javaClass.simpleName}")
                        // Drives the finished activity through the rest of its lifecycle, as the
                        // system would.
                        top.controller.pause().stop().destroy()
                        // Only a request code of zero or more gets a result, as with
                        // startActivityForResult.
                        if (top.requestCode >= 0) {
                            // The code and intent recorded by the finished activity's setResult go
                            // to its caller.
                            shadowOf(top.caller).callOnActivityResult(top.requestCode, resultCode, shadowOf(current).resultIntent)
                        }
                    }
                }
                "result" -> shadowOf(main).callOnActivityResult(words[1].toInt(), words[2].toInt(), null)
                "notifications" -> shadowOf(main.getSystemService(NotificationManager::class.java))
                    .setNotificationsEnabled(words[1] == "on")
                "idle" -> looper.idleFor(Duration.ofMillis(words.getOrNull(1)?.toLong() ?: 0))
                "wait" -> {
                    // Waits in real time for work on background threads that the paused looper
                    // does not control. The main looper is drained every 20 ms so that posts from
                    // those threads are handled.
                    val end = System.currentTimeMillis() + words[1].toLong()
                    while (System.currentTimeMillis() < end) {
                        Thread.sleep(20)
                        looper.idle()
                    }
                }
                "melsadex" -> melsadex(rest(line, 1))
                "ratio" -> views.getValue(words[1].toInt()).view.findViewWithTag<WebView>("MelsadexAdPlayerWebView")
                    .let { shadowOf(it).getJavascriptInterface("adPlayerOutput") }
                    .let { it.javaClass.getMethod("notifyPlayerEvent", String::class.java)
                        .invoke(it, "{\"type\":\"AdSizeChange\",\"ratio\":${words[2]}}") }
                "native" -> MelsadexSDK.createNativePlacement(main, words[1].toInt(), AdPlacementSettings.fromMap(mapOf()))
                    .requestAd(AdRequestSettings(), object : NativeAdListener {
                        override fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView) = println("  native: tracker view")
                        // Each asset prints as its type followed by its text, else its URL, else
                        // nothing.
                        override fun onAdReceived(nativeAd: NativeAd) = println("  native: ad received ${nativeAd.ad.assets.map { "${it.type} ${it.text ?: it.url ?: ""}".trim() }}")
                        override fun onFailToReceiveAd(failReason: String) = println("  native: failed $failReason")
                    })
                else -> error("unknown command: $line")
            }
            // Runs main-thread work posted by the command before its effects are printed.
            looper.idle()
            // A reply that comes later from background work is still printed by the callback,
            // under whichever step is running then.
            if (words[0] == "call" && !replied) println("  no reply (yet)")
            dart.takeSent().forEach { println("  to Dart: $it") }
            while (true) {
                // Only intents started through main are drained here; each is remembered for
                // launch, and the loop ends when none are left.
                val started = shadowOf(main).nextStartedActivityForResult ?: break
                lastStarted = started
                // Extras are sorted by key so the printed order is stable.
                val extras = started.intent.extras?.let { b -> b.keySet().sorted().associateWith { b.get(it) } }
                println("  started: ${started.intent.component?.shortClassName ?: started.intent.action} " +
                    (started.intent.dataString?.let { "$it " } ?: "") +
                    "extras=$extras request=${started.requestCode}")
            }
            printLogs()
        }
    }

    private fun melsadex(config: String?) {
        // The first call creates the server from shipped data and starts it at the configured
        // address; later calls reuse it and leave the address unchanged.
        val server = adServer ?: AdServer.withShippedData().also { adServer = it }.also {
            adServerBase = it.start(System.getProperty("melsadex.server", "http://127.0.0.1:8089"))
            // Published as a system property so the SDK's remote-config request goes to this
            // server.
            System.setProperty("melsadex.remoteConfig", adServerBase + "remote_config_v5.json")
        }
        // The SDK's config cache; writing here lets the SDK find a config as if an earlier launch
        // had fetched it.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MelsadexConfigFile", Context.MODE_PRIVATE)
        // Without JSON, the cache is only read. commit writes synchronously, so the value is
        // stored before the print below and before the next line.
        config?.let { prefs.edit().putString("Config", it.replace("{base}", adServerBase)).commit() }
        println("  ad server: $adServerBase, ${server.requests.size} requests so far; SDK's cached config: ${prefs.getString("Config", null)}")
    }

    /**
     * Splits into at most words + 1 pieces, so the last piece is the untouched remainder. For
     * example, "call ch m {"a": 1}" with words 3 gives {"a": 1}, and a line of only three words
     * gives null.
     */
    private fun rest(line: String, words: Int) = line.trim().split(Regex("\\s+"), words + 1).getOrNull(words)

    private fun reply() = object : MethodChannel.Result {
        override fun success(result: Any?) = replied("reply: ${StandardMessageCodec.INSTANCE.encodeMessage(result)}")
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = replied("error: $errorCode $errorMessage")
        override fun notImplemented() = replied("notImplemented")
    }

    private fun replied(reply: String) {
        replied = true
        println("  $reply")
    }

    /**
     * Depth-first over the view tree. WebView is tested before ViewGroup, so a WebView prints only
     * the data it last loaded with a base URL and its children are not walked. TextViews, buttons
     * included, print non-empty text, and other view kinds print nothing.
     */
    private fun show(view: View) {
        when (view) {
            is WebView -> shadowOf(view).lastLoadDataWithBaseURL?.let { println("  web: ${it.data}") }
            is TextView -> if (view.text.isNotEmpty()) println("  text: ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }

    private fun printLogs() {
        val logs = ShadowLog.getLogs()
        for (log in logs.drop(logsShown)) {
            // Only INFO and higher levels print; a throwable is appended in brackets.
            if (log.type >= Log.INFO) println("  log ${log.tag}: ${log.msg}" + (log.throwable?.let { " ($it)" } ?: ""))
        }
        // Taken from the same list that was iterated, so the next call starts after the last entry
        // seen.
        logsShown = logs.size
    }
}
