/*
 * Base for placements. It reads the ad server URL from the config once, waits for the script
 * assets, and builds an AdLoader that sends one GET to that server and sorts the JSON answer into
 * an AdLoaderResult. A subclass calls awaitReady once per request and then load on the AdLoader it
 * gets, so requestId belongs to that one request.
 */
package tv.melsadex.sdk.loader

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import tv.melsadex.sdk.AdPlacementSettings
import tv.melsadex.sdk.AdRequestSettings
import tv.melsadex.sdk.assets.GetAsset
import tv.melsadex.sdk.config.ConfigManager
import tv.melsadex.sdk.engine.bridges.Bridges
import tv.melsadex.sdk.network.ContinuationCallback
import tv.melsadex.sdk.network.HttpClientFactory
import tv.melsadex.sdk.network.HttpResponse
import tv.melsadex.sdk.util.Utils
import tv.melsadex.sdk.viewutils.adservices.AdServicesManager

abstract class AbstractAdLoader(
    protected val context: Context,
    protected val settings: AdPlacementSettings,
    protected val bridges: Bridges,
) {
    /** The ad server the config names when the placement is created. */
    private val adServerUrl = ConfigManager.getConfig(context).adServerEndpoint?.url

    /**
     * Suspends until the script assets are unpacked, and gives a loader for their version.
     * Throws when they cannot be had.
     */
    protected suspend fun awaitReady(): AdLoader {
        val adLoaderJs = GetAsset.getAdLoaderWithVersion(context)
            ?: throw IllegalStateException("lib-js assets are not available")
        // A new AdLoader each time, carrying the asset version the ad must later be built with.
        return AdLoader(adServerUrl, adLoaderJs.assetVersion)
    }

    /**
     * Asks the placement's ad server, over the SDK's HTTP stack.
     */
    class AdLoader internal constructor(private val adServerUrl: String?, val assetVersion: String) {
        /** The ad server's id of the last request, once loaded. */
        var requestId: String? = null
            private set

        /**
         * Throws when the config names no ad server or the request fails; an answer without an ad
         * is an [AdLoaderResult.AdLoaderError].
         */
        suspend fun load(
            placementId: Int,
            settings: AdPlacementSettings,
            adRequestSettings: AdRequestSettings,
        ): AdLoaderResult {
            val adServerUrl = adServerUrl ?: throw IllegalStateException("No ad server in the config")
            val factory = HttpClientFactory()
            val request = factory.newBuilder()!!
                .url("$adServerUrl?pid=$placementId&ifa=${Utils.urlEncode(AdServicesManager.advertisingId ?: "")}")
                .build()
            val call = factory.newClient()!!.newCall(request)
            // Cancelling the coroutine cancels the HTTP call, so an abandoned request does not
            // keep running.
            val response = suspendCancellableCoroutine<HttpResponse> { continuation ->
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(ContinuationCallback(continuation))
            }
            // use closes the response on every return and on a throw.
            response.use {
                if (!it.isSuccessful) {
                    // A non-2xx status, e.g. 404, gives "http-404" with no pixels, because the
                    // body is never read.
                    return AdLoaderResult.AdLoaderError("http-${it.code()}", emptyList())
                }
                val json = JSONObject(String(it.body().bytes()))
                // requestId is set before the ad check, so a "noAd" answer still records it; a
                // body that is not JSON throws.
                requestId = json.optString("requestId").ifEmpty { null }
                val pixels = json.optJSONArray("adSlotVisible")
                val adSlotVisible = (0 until (pixels?.length() ?: 0)).map { index -> pixels!!.getString(index) }
                val ad = json.optJSONObject("ad")
                    ?: return AdLoaderResult.AdLoaderError("noAd", adSlotVisible)
                return AdLoaderResult.AdLoaderSuccess(ad.toString(), adSlotVisible)
            }
        }
    }
}
