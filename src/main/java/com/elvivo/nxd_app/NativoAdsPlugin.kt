/*
 * Registers the platform view type "nxd/nativo_ads" once an activity is attached, and turns a
 * matching activity result into a "landing-page-dismiss" call to Dart. onAttachedToActivity needs
 * the engine binding saved in onAttachedToEngine. The activity binding saved there is used again
 * in onDetachedFromActivity to remove the result listener.
 */
package com.elvivo.nxd_app

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

class NativoAdsPlugin : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {

    lateinit var pluginBinding: FlutterPlugin.FlutterPluginBinding
    private lateinit var nativoViewFactory: NativoViewFactory

    lateinit var activityBinding: ActivityPluginBinding

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        pluginBinding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        val activity = binding.activity
        activityBinding = binding

        // The factory takes the Activity, which only becomes available in this callback.
        nativoViewFactory = NativoViewFactory(activity, pluginBinding.binaryMessenger)
        pluginBinding.platformViewRegistry.registerViewFactory("nxd/nativo_ads", nativoViewFactory)
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding.removeActivityResultListener(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (resultCode == Activity.RESULT_OK && requestCode == 50) {
            // The call goes to the channel of the view that the factory created most recently. It
            // fires on RESULT_OK with request code 50, and NativoNativeAdActivity sets RESULT_OK
            // when Up is pressed.
            nativoViewFactory.getChannel().invokeMethod("landing-page-dismiss", null)
        }

        return true
    }
}
