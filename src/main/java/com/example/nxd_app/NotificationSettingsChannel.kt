/*
 * Registers a handler on "nxd_app/notification_settings" that reports whether the app may post
 * notifications and opens the system settings screen for them. Both actions use the context given
 * at construction.
 */
package com.example.nxd_app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges Dart <-> Android for notification settings:
 *  - getPermissionStatus
 *  - goToSettings
 */
class NotificationSettingsChannel(context: Context, flutterEngine: FlutterEngine) {
    private val communicationChannel: MethodChannel

    init {
        val mMessenger = flutterEngine.dartExecutor.binaryMessenger

        communicationChannel = MethodChannel(mMessenger, "nxd_app/notification_settings")

        communicationChannel.setMethodCallHandler(object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                when (call.method) {
                    "getPermissionStatus" -> replyPermissionStatus(context, result)
                    "goToSettings" -> openNotificationSettings(context, result)
                    else -> result.notImplemented()
                }
            }
        })
    }

    private fun replyPermissionStatus(context: Context, result: MethodChannel.Result) {
        // This reports the app-wide notification switch, not the state of individual notification
        // channels.
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        result.success(enabled)
    }

    private fun openNotificationSettings(context: Context, result: MethodChannel.Result) {
        val intent = Intent()
        // Android 8.0 (API 26) and later have a notification settings screen for the app, selected
        // by package name. Older versions fall back to the app details screen, addressed by a
        // package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:${context.packageName}")
        }
        // success(true) only means the settings screen was launched. Changes the user makes there
        // reach Dart only through a later getPermissionStatus call.
        context.startActivity(intent)
        result.success(true)
    }
}
