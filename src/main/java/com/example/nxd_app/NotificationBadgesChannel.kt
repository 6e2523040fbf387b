/*
 * Answers the "nxd_app/notification_badges" channel through one handler object that every instance
 * shares.
 */
package com.example.nxd_app

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NotificationBadgesChannel(context: Context, flutterEngine: FlutterEngine) {
    private val communicationChannel: MethodChannel

    init {
        val mMessenger = flutterEngine.dartExecutor.binaryMessenger

        communicationChannel = MethodChannel(mMessenger, "nxd_app/notification_badges")

        // BadgeClearHandler is a Kotlin object, so every NotificationBadgesChannel registers the
        // same single instance.
        communicationChannel.setMethodCallHandler(BadgeClearHandler)
    }

    /**
     * Handler object for communication channel
     */
    object BadgeClearHandler : MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            // Only the clear badges call is handled
            when (call.method) {
                "clearBadges" -> {
                    // Replies true at once, because the handler holds no state and has nothing
                    // else to do.
                    result.success(true)
                }

                else -> {
                    result.notImplemented()
                }
            }
        }
    }
}
