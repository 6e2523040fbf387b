/*
 * A Flutter plugin whose attach and detach callbacks do nothing, so adding it to an engine sets up
 * no channels or state.
 */
package com.elvivo.nxd_app

import io.flutter.embedding.engine.plugins.FlutterPlugin

class ExtraFlutterPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
