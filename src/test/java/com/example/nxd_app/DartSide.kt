/*
 * Each call's success, error or notImplemented answer is captured into one returned value after
 * queued main-looper work has run.
 */
package com.example.nxd_app

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Dart side of the app tests: starts MainActivity and calls its channels as Dart would. */
class DartSide {
    /**
     * Sentinels that keep a notImplemented answer and an absent reply apart from a null success
     * result.
     */
    object NotImplemented
    object NoReply

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val engine get() = activity.flutterEngine

    fun call(channel: String, method: String, args: String? = null): Any? {
        var reply: Any? = NoReply
        engine.dartExecutor.dartCall(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            // Errors come back as an AssertionError value rather than being thrown, so a test
            // compares them like any other reply.
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { reply = AssertionError(errorMessage) }
            override fun notImplemented() { reply = NotImplemented }
        })
        // Queued main-looper work is run before the reply is read; if nothing answered by then,
        // NoReply is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }
}
