/*
 * Loads a native ad for one placement without blocking the caller. Each request gives the listener
 * a fresh AdOpportunityTrackerView on the main thread. A background coroutine then waits for the
 * loader to be ready, loads, fills the tracker's pixels and reports either a NativeAd or an error
 * message to the listener on the main thread. Any exception along the way becomes a fixed
 * internal-error failure.
 */
package tv.melsadex.sdk.loader.nativePlacement

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.melsadex.sdk.AdOpportunityTrackerView
import tv.melsadex.sdk.AdPlacementSettings
import tv.melsadex.sdk.AdRequestExtras
import tv.melsadex.sdk.AdRequestSettings
import tv.melsadex.sdk.NativeAd
import tv.melsadex.sdk.NativeAdListener
import tv.melsadex.sdk.NativeAdPlacement
import tv.melsadex.sdk.engine.bridges.Bridges
import tv.melsadex.sdk.loader.AbstractAdLoader
import tv.melsadex.sdk.loader.AdLoaderResult
import tv.melsadex.sdk.logging.sumo.SumoLogger
import tv.melsadex.sdk.util.Utils
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * The placementId is used for every load and every NativeAd. The optional SumoLogger is passed
 * into each NativeAd and also receives loading errors.
 */
class NativeAdPlacementImpl(
    private val placementId: Int,
    private val sumoLogger: SumoLogger?,
    context: Context,
    settings: AdPlacementSettings,
    bridges: Bridges
) : AbstractAdLoader(context, settings, bridges), NativeAdPlacement {

    /**
     * Request a new native ad. see [NativeAdPlacement.requestAd].
     * This method is returning immediately, the native ad response requested by this call
     * will be provided by a call of [NativeAdListener.onAdReceived] or
     * [NativeAdListener.onFailToReceiveAd]
     * @param adRequestSettings Ad request settings used for the ad request.
     * @param nativeAdListener The listener that provides the requested ad
     */
    override fun requestAd(adRequestSettings: AdRequestSettings, nativeAdListener: NativeAdListener) {
        requestAd(adRequestSettings, nativeAdListener, null)
    }

    /**
     * The extras play no part in loading. They are passed only to NativeAd.create when the load
     * succeeds.
     */
    override fun requestAd(
        adRequestSettings: AdRequestSettings,
        nativeAdListener: NativeAdListener,
        adRequestExtras: AdRequestExtras?
    ) {
        val adOpportunityTrackerView = AdOpportunityTrackerView(context)
        // The tracker view is handed to the listener for every request, whatever the later outcome
        // of the load.
        Utils.runOnMainThread { nativeAdListener.adOpportunityTrackerView(adOpportunityTrackerView) }
        // Each request gets its own scope on Dispatchers.Default, so requestAd returns before any
        // waiting or loading happens.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                MelsadexLog.d(
                    "NativeAdPlacement",
                    "Waiting placement to be ready for ad request"
                )
                // awaitReady comes from AbstractAdLoader. Its result supplies both the load call
                // and the requestId passed to NativeAd.create.
                val adLoader = awaitReady()
                MelsadexLog.d("NativeAdPlacement", "Request Native Ad")
                val response = adLoader.load(placementId, settings, adRequestSettings)
                // The pixels are hydrated before the result type is checked, so the tracker is
                // filled for errors as well as for successes.
                adOpportunityTrackerView.hydratePixels(response.adSlotVisible)
                if (response is AdLoaderResult.AdLoaderError) {
                    withContext(Dispatchers.Main) {
                        nativeAdListener.onFailToReceiveAd(response.error)
                    }
                    return@launch
                }

                if (response is AdLoaderResult.AdLoaderSuccess) {
                    val nativeAd = NativeAd.create(
                        context,
                        placementId,
                        response.ad,
                        settings,
                        adLoader.requestId,
                        bridges,
                        sumoLogger,
                        nativeAdListener,
                        adRequestExtras
                    )
                    // NativeAd creation stays on the background dispatcher, and only the listener
                    // callback is switched to Dispatchers.Main.
                    withContext(Dispatchers.Main) {
                        nativeAdListener.onAdReceived(nativeAd)
                    }
                }
            } catch (e: Exception) {
                // Any exception from waiting, loading or NativeAd.create ends in the fixed
                // "nativePlacement-internal-error" message. The cause goes only to the log and the
                // SumoLogger.
                MelsadexLog.e(
                    "NativeAdPlacement",
                    "No ad problem",
                    e
                )
                sumoLogger?.logError("NativeAdAvailableError", "Native ad loading error", e)
                withContext(Dispatchers.Main) {
                    nativeAdListener.onFailToReceiveAd("nativePlacement-internal-error")
                }
            }

        }
    }

}
