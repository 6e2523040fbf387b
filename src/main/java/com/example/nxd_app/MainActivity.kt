/*
 * Wires the app's native code into the Flutter engine when the engine is configured. It adds two
 * plugins, registers the Melsadex view factory and builds five handler objects from this activity
 * and the engine.
 */
package com.example.nxd_app

import com.elvivo.nxd_app.ActivityChannelHandler
import com.elvivo.nxd_app.EngineChannelHandler
import com.elvivo.nxd_app.ExtraFlutterPlugin
import com.elvivo.nxd_app.NativoAdsPlugin
import com.elvivo.nxd_app.NativoInitializer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        flutterEngine.plugins.add(ExtraFlutterPlugin())
        flutterEngine.plugins.add(NativoAdsPlugin())

        // This view type string must match the one the Dart side uses to create the Melsadex view.
        flutterEngine.platformViewsController.registry.registerViewFactory("MelsadexPlatformView", MelsadexViewFactory(messenger))

        // NativoInitializer, NotificationBadgesChannel and NotificationSettingsChannel are not
        // stored; they act only through the handlers their constructors register on the engine's
        // messenger.
        NativoInitializer(this, flutterEngine)
        ActivityChannelHandler(this, flutterEngine)
        EngineChannelHandler(this, flutterEngine)
        NotificationBadgesChannel(this, flutterEngine)
        NotificationSettingsChannel(this, flutterEngine)
    }
}
