/*
 * Serves in-read ad requests. The tracker view is handed over on the main thread, then a coroutine
 * on the Default dispatcher waits for the assets, asks the ad server, hydrates the tracker's
 * pixels with whatever the answer carries, and on success builds the InReadAd and its view. Every
 * outcome reaches the listener on the main thread, and each request gets its own coroutine scope
 * and loader.
 */
package tv.melsadex.sdk.loader.inReadPlacement

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.melsadex.sdk.AdOpportunityTrackerView
import tv.melsadex.sdk.AdPlacementSettings
import tv.melsadex.sdk.AdRequestExtras
import tv.melsadex.sdk.AdRequestSettings
import tv.melsadex.sdk.InReadAd
import tv.melsadex.sdk.InReadAdListener
import tv.melsadex.sdk.InReadAdPlacement
import tv.melsadex.sdk.engine.bridges.Bridges
import tv.melsadex.sdk.loader.AbstractAdLoader
import tv.melsadex.sdk.loader.AdLoaderResult
import tv.melsadex.sdk.logging.sumo.SumoLogger
import tv.melsadex.sdk.renderer.InReadAdView
import tv.melsadex.sdk.util.Utils
import tv.melsadex.sdk.utils.logger.MelsadexLog

class InReadAdPlacementImpl(
    private val placementId: Int,
    private val sumoLogger: SumoLogger?,
    context: Context,
    settings: AdPlacementSettings,
    bridges: Bridges
) : AbstractAdLoader(context, settings, bridges), InReadAdPlacement {

    /**
     * The tracker view first, then the ad in its view with its ratio, or the failure reason.
     */
    override fun requestAd(adRequestSettings: AdRequestSettings, inReadAdListener: InReadAdListener) {
        // Built on the calling thread before any network work, so it exists even when the request
        // fails.
        val adOpportunityTrackerView = AdOpportunityTrackerView(context)
        Utils.runOnMainThread { inReadAdListener.adOpportunityTrackerView(adOpportunityTrackerView) }
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val adLoader = awaitReady()
                MelsadexLog.d("InReadAdPlacement", "Request InRead Ad")
                val response = adLoader.load(placementId, settings, adRequestSettings)
                // Hydrated before branching, so the slot-visible pixels reach the tracker on
                // "noAd" as well as on success.
                adOpportunityTrackerView.hydratePixels(response.adSlotVisible)
                when (response) {
                    is AdLoaderResult.AdLoaderError -> withContext(Dispatchers.Main) {
                        inReadAdListener.onFailToReceiveAd(response.error)
                    }
                    is AdLoaderResult.AdLoaderSuccess -> {
                        // Built on the Default dispatcher before anything is posted, so the host
                        // only ever receives an ad that has finished loading.
                        val inReadAd = InReadAd.loadAd(
                            context,
                            placementId,
                            response.ad,
                            settings,
                            adLoader.assetVersion,
                            bridges,
                            sumoLogger,
                            inReadAdListener,
                            AdRequestExtras()
                        )
                        withContext(Dispatchers.Main) {
                            inReadAdListener.onAdReceived(InReadAdView(context, inReadAd), inReadAd.adRatio)
                        }
                    }
                }
            } catch (e: Exception) {
                MelsadexLog.e("InReadAdPlacement", "No ad problem", e)
                sumoLogger?.logError("InReadAdAvailableError", "InRead ad loading error", e)
                withContext(Dispatchers.Main) {
                    inReadAdListener.onFailToReceiveAd("inReadPlacement-internal-error")
                }
            }
        }
    }
}
