/*
 * Checks, under Robolectric, that the main activity registers its Flutter plugins, platform view
 * types and method channels, and that the notification channels answer as Dart expects. Each test
 * gets a fresh DartSide, and so a freshly started activity, because JUnit builds a new instance of
 * the class for every test.
 */
package com.example.nxd_app

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.elvivo.nxd_app.ExtraFlutterPlugin
import com.elvivo.nxd_app.NativoAdsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val dart = DartSide()

    @Test
    fun startConfiguresPluginsViewFactoriesAndChannels() {
        val engine = dart.engine
        assertTrue(engine.plugins.has(ExtraFlutterPlugin::class.java))
        assertTrue(engine.plugins.has(NativoAdsPlugin::class.java))
        // Both sets must match exactly, so an extra view type or channel fails this test as surely
        // as a missing one.
        assertEquals(setOf("nxd/nativo_ads", "MelsadexPlatformView"), engine.platformViewsController.viewTypes)
        assertEquals(setOf("nxd_app/nativo_initializer", "nxd_app/activity", "nxd_app/engine",
            "nxd_app/notification_badges", "nxd_app/notification_settings"), engine.dartExecutor.channels)
    }

    @Test
    fun clearBadgesRepliesTrueAndOtherMethodsAreNotImplemented() {
        assertEquals(true, dart.call("nxd_app/notification_badges", "clearBadges"))
        // Only clearBadges is handled: setBadgeCount, even with a count argument, gets
        // notImplemented rather than an error.
        assertEquals(DartSide.NotImplemented, dart.call("nxd_app/notification_badges", "setBadgeCount", "{\"count\": 3}"))
    }

    @Test
    fun permissionStatusIsTheAppWideNotificationsFlag() {
        assertEquals(true, dart.call("nxd_app/notification_settings", "getPermissionStatus"))
        // The reply follows the system's app-wide notification switch, toggled here through the
        // NotificationManager shadow; the second call must see the change without the activity
        // being restarted.
        shadowOf(dart.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(false, dart.call("nxd_app/notification_settings", "getPermissionStatus"))
    }

    @Test
    fun goToSettingsStartsTheAppNotificationSettingsAndRepliesTrue() {
        assertEquals(true, dart.call("nxd_app/notification_settings", "goToSettings"))
        // The settings screen is read back from this activity's record of started intents, so the
        // call must start it from this activity with the app package extra and the new-task flag.
        val started = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals("com.elvivo.wdky", started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
