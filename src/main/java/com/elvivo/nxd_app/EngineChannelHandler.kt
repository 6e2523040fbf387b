/*
 * All the work happens in init, as in the activity channel handler: a handler is attached to the
 * engine's Dart executor messenger, and the channel object is kept in no field.
 */
package com.elvivo.nxd_app

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Registers the channel "nxd_app/engine" on the engine's messenger. It handles no method: every
 * call is answered notImplemented.
 */
class EngineChannelHandler(context: Context, flutterEngine: FlutterEngine) {
    init {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "nxd_app/engine")
            .setMethodCallHandler { _, result -> result.notImplemented() }
    }
}
