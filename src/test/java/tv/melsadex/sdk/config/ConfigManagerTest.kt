/*
 * Checks where the config comes from. With nothing stored under Config in MelsadexConfigFile,
 * getConfig returns the bundled default and stores it, and a stored config is returned in its
 * place. A fetched remote config is stored and then steers the next native placement's ad request
 * to the fixture's server.
 */
package tv.melsadex.sdk.config

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.melsadex.sdk.AdOpportunityTrackerView
import tv.melsadex.sdk.AdPlacementSettings
import tv.melsadex.sdk.AdRequestSettings
import tv.melsadex.sdk.AdServerFixture
import tv.melsadex.sdk.MelsadexSDK
import tv.melsadex.sdk.NativeAd
import tv.melsadex.sdk.NativeAdListener

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("MelsadexConfigFile", Context.MODE_PRIVATE)

    @Test
    fun bundledDefaultIsUsedAndCachedWhenNothingIsCached() {
        val config = ConfigManager.getConfig(context)

        assertEquals("http://127.0.0.1:8089/lib-js.zip", config.libJsEndpoint?.url)
        assertNotNull(config.collector)
        // The default is written back, so later reads come from the stored copy.
        assertNotNull(prefs.getString("Config", null))
    }

    @Test
    fun cachedConfigWins() {
        prefs.edit().putString("Config", """{"libJsEndpoint":{"url":"http://127.0.0.1:1/cached.zip"}}""").commit()

        assertEquals("http://127.0.0.1:1/cached.zip", ConfigManager.getConfig(context).libJsEndpoint?.url)
    }

    @Test
    fun fetchedRemoteConfigIsCachedAndTheNextPlacementFollowsIt() {
        val fixture = AdServerFixture()
        ConfigManager.fetchRemoteConfig(context)
        // The fetch finishes later, so the test waits until getConfig shows the fixture's /v5/ad
        // endpoint.
        fixture.waitFor { ConfigManager.getConfig(context).adServerEndpoint?.url?.endsWith("/v5/ad") == true }

        MelsadexSDK.createNativePlacement(context, 1002, AdPlacementSettings.fromMap(mapOf()))
            .requestAd(AdRequestSettings(), object : NativeAdListener {
                override fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView) {}
                override fun onAdReceived(nativeAd: NativeAd) {}
                override fun onFailToReceiveAd(failReason: String) {}
            })
        // The path comes from the fetched config and the pid from createNativePlacement's
        // argument, since the settings map is empty.
        fixture.waitFor { fixture.server.requests.any { it.startsWith("GET /v5/ad?pid=1002") } }
        // This class has no @After step, so the test stops the fixture's server itself.
        fixture.server.stop()
    }
}
