/*
 * Keeps the slot-visible pixel URLs and fires them as GET requests once the view is both hydrated
 * and shown. Whichever comes last, hydratePixels or attachment, triggers the firing.
 */
package tv.melsadex.sdk

import android.content.Context
import android.view.View
import tv.melsadex.sdk.engine.bridges.NetworkBridge
import tv.melsadex.sdk.util.Utils

/**
 * An empty view the host puts in the ad slot. Once it is shown, it calls the slot-visible pixels
 * of the request, once each.
 */
class AdOpportunityTrackerView(context: Context) : View(context) {
    private var pixels: List<String> = emptyList()

    /**
     * May be called from any thread.
     */
    fun hydratePixels(adSlotVisible: List<String>) {
        // Moves the write to the main thread, where onAttachedToWindow also runs, so pixels is
        // only touched there.
        Utils.runOnMainThread {
            pixels = adSlotVisible
            firePixelsIfShown()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        firePixelsIfShown()
    }

    private fun firePixelsIfShown() {
        if (pixels.isEmpty() || !isShown) return
        val network = NetworkBridge()
        pixels.forEach { network.asyncHttpCall("GET", it, "", "{}", 30) }
        // Cleared after firing, so a later attach fires nothing until new pixels arrive.
        pixels = emptyList()
    }
}
