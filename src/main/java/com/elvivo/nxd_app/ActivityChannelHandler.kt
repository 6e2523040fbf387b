/*
 * Everything happens at construction: building one attaches a handler to the engine's Dart
 * executor messenger, and the channel object itself is kept in no field.
 */
package com.elvivo.nxd_app

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Registers the channel "nxd_app/activity" on the engine's messenger. It handles no method: every
 * call is answered notImplemented.
 */
class ActivityChannelHandler(activity: Activity, flutterEngine: FlutterEngine) {
    init {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "nxd_app/activity")
            .setMethodCallHandler { _, result -> result.notImplemented() }
    }
}
