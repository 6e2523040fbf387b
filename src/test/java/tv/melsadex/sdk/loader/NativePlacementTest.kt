/*
 * Runs native placements against AdServerFixture and records each listener callback as a string,
 * in order. Every request made through request() ends after two events: the tracker view, then
 * either the ad or a failure reason. The last case builds a FailingNativeAdPlacement directly and
 * checks that its failure arrives only after requestAd has returned.
 */
package tv.melsadex.sdk.loader

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.melsadex.sdk.AdOpportunityTrackerView
import tv.melsadex.sdk.AdPlacementSettings
import tv.melsadex.sdk.AdRequestSettings
import tv.melsadex.sdk.AdServerFixture
import tv.melsadex.sdk.MelsadexSDK
import tv.melsadex.sdk.NativeAd
import tv.melsadex.sdk.NativeAdListener
import tv.melsadex.sdk.loader.nativePlacement.FailingNativeAdPlacement

@RunWith(RobolectricTestRunner::class)
class NativePlacementTest {
    private var fixture: AdServerFixture? = null
    private val events = mutableListOf<String>()

    private val listener = object : NativeAdListener {
        override fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView) {
            events += "tracker"
        }

        override fun onAdReceived(nativeAd: NativeAd) {
            // Each asset shows its text or, when that is null, its type name.
            events += "received " + nativeAd.ad.assets.joinToString { it.text ?: it.type.name }
        }

        override fun onFailToReceiveAd(failReason: String) {
            events += "fail $failReason"
        }
    }

    @After
    fun stopServer() {
        fixture?.server?.stop()
    }

    private fun request(pid: Int, config: AdServerFixture = AdServerFixture()) {
        // Kept so the @After step stops this fixture's server; it stays null in the last test,
        // which starts none.
        fixture = config
        MelsadexSDK.createNativePlacement(config.app, pid, AdPlacementSettings.fromMap(mapOf("pid" to pid)))
            .requestAd(AdRequestSettings(), listener)
        // Waits until both events are in; every path here yields exactly two.
        config.waitFor { events.size == 2 }
    }

    @Test
    fun knownPlacementGivesTrackerViewThenNativeAd() {
        request(1002)
        assertEquals(listOf("tracker", "received VIDEO, Order now, AD_CHOICES"), events)
    }

    @Test
    fun unknownPlacementFailsWithNoAd() {
        request(999)
        assertEquals(listOf("tracker", "fail noAd"), events)
    }

    @Test
    fun configWithoutAdServerIsAnInternalError() {
        request(1002, AdServerFixture("{}"))
        assertEquals(listOf("tracker", "fail nativePlacement-internal-error"), events)
    }

    @Test
    fun failingPlacementFailsAfterRequestAdReturns() {
        FailingNativeAdPlacement("sdk-disabled").requestAd(AdRequestSettings(), listener)
        // Nothing arrives during requestAd; the failure is posted to the main looper.
        assertEquals(emptyList<String>(), events)
        shadowOf(Looper.getMainLooper()).idle()
        // The reason given to the placement comes back prefixed with nativePlacement-.
        assertEquals(listOf("fail nativePlacement-sdk-disabled"), events)
    }
}
