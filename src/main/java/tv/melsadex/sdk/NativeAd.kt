/*
 * Wraps the parsed ad of a native placement. create builds it from the ad string through
 * Ad.fromJson, and a parsing failure reaches the caller.
 */
package tv.melsadex.sdk

import android.content.Context
import tv.melsadex.sdk.core.model.Ad
import tv.melsadex.sdk.engine.bridges.Bridges
import tv.melsadex.sdk.logging.sumo.SumoLogger

/**
 * A native ad: its assets, for the host to render with its own views.
 */
class NativeAd private constructor(val ad: Ad) {
    companion object {
        /**
         * Throws when the ad unit is not a valid ad.
         */
        fun create(
            context: Context,
            placementId: Int,
            ad: String,
            settings: AdPlacementSettings,
            requestId: String?,
            bridges: Bridges,
            sumoLogger: SumoLogger?,
            listener: NativeAdListener,
            adRequestExtras: AdRequestExtras?,
        ): NativeAd = NativeAd(Ad.fromJson(ad))
    }
}
