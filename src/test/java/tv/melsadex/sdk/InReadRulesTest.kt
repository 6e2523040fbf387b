/*
 * Checks that AdRatio turns a slot width into the ratio of the whole slot, header and footer
 * included, and that InReadAdListenerWrapper hands events raised off the main thread to the
 * listener on the main looper.
 */
package tv.melsadex.sdk

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.melsadex.sdk.core.model.InReadAdListenerWrapper
import tv.melsadex.sdk.renderer.InReadAdView

@RunWith(RobolectricTestRunner::class)
class InReadRulesTest {

    @Test
    fun slotRatioCountsHeaderAndFooterAndFallsBackBeforeLayout() {
        val ratio = AdRatio(2f, 20, 30)
        // Width 400 at ratio 2 gives an ad 200 high; with header 20 and footer 30 the slot is 250
        // high, and 400 / 250 = 1.6.
        assertEquals(1.6f, ratio.getAdSlotRatio(400), 1e-6f)
        assertEquals(2f, ratio.getAdSlotRatio(0), 0f)
    }

    @Test
    fun adEventsReachTheListenerOnTheMainThreadAndDefaultsDoNothing() {
        val calls = mutableListOf<String>()
        val listener = object : InReadAdListener {
            override fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView) {}
            override fun onAdReceived(inReadAdView: InReadAdView, adRatio: AdRatio) {}
            override fun onAdRatioUpdate(adRatio: AdRatio) {}
            override fun onAdClicked() {
                calls += if (Looper.myLooper() == Looper.getMainLooper()) "clicked on main" else "clicked elsewhere"
            }
        }
        val wrapper = InReadAdListenerWrapper(listener, AdRequestExtras())
        Thread {
            wrapper.onAdClicked()
            // The listener keeps the interface defaults for these two, so only the click may reach
            // calls.
            wrapper.onAdError(1, "x")
            wrapper.onAdClosed()
        }.apply { start(); join() }
        // Robolectric's paused main looper holds the posted click until idle() runs it.
        assertEquals(emptyList<String>(), calls)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("clicked on main"), calls)
    }
}
