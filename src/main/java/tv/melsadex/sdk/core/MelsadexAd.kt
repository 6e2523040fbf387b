/*
 * Turns a parsed ad into one component per asset, all sharing one AdCore. loadAd is the way in: it
 * parses the ad unit, builds the core on the script for that asset version, has the factory build
 * the concrete subclass, and then attaches that ad to the core. The listener is null until it is
 * set, so a closeAd before then skips onAdClosed.
 */
package tv.melsadex.sdk.core

import android.content.Context
import tv.melsadex.sdk.AdPlacementSettings
import tv.melsadex.sdk.assets.GetAsset
import tv.melsadex.sdk.core.components.AssetComponent
import tv.melsadex.sdk.core.components.CloseButtonComponent
import tv.melsadex.sdk.core.components.TextComponent
import tv.melsadex.sdk.core.components.player.BasePlayerComponent
import tv.melsadex.sdk.core.components.player.state.AdPlayerComponent
import tv.melsadex.sdk.core.model.Ad
import tv.melsadex.sdk.core.model.AssetType
import tv.melsadex.sdk.core.model.VideoAsset
import tv.melsadex.sdk.engine.bridges.Bridges
import tv.melsadex.sdk.logging.sumo.SumoLogger
import tv.melsadex.sdk.util.DeviceInfo

/**
 * A loaded ad: one component per asset, the video's being the player. The components exist once
 * this constructor returns, so a subclass's initialisers may read them.
 */
abstract class MelsadexAd(context: Context, val adCore: AdCore, ad: Ad, assetVersion: String) {

    /**
     * The order of the checks matters: a video becomes the player whatever else it holds, a close
     * button wins over text, and any other asset with text becomes a TextComponent.
     */
    val assetsComponents: List<AssetComponent> = ad.assets.map { asset ->
        when {
            asset is VideoAsset ->
                AdPlayerComponent(assetVersion, DeviceInfo.getUserAgent(context), asset, adCore, context)
            asset.type === AssetType.CLOSE_BUTTON -> CloseButtonComponent(asset)
            asset.text != null -> TextComponent(asset)
            else -> AssetComponent(asset)
        }
    }

    /**
     * Null when the ad has no video asset; if there are several, the first one found is used.
     */
    val innerPlayerComponent = assetsComponents.firstOrNull { it is BasePlayerComponent } as BasePlayerComponent?

    internal var adListener: Listener? = null

    /**
     * Stops the ad core and the player, then tells the listener.
     */
    open fun closeAd() {
        // The core is closed first, so it stops before the player is released.
        adCore.close()
        innerPlayerComponent?.release()
        adListener?.onAdClosed()
    }

    /** Called on the main thread when the player reports another creative ratio. */
    abstract fun onCreativeRatioUpdate(creativeRatio: Float)

    abstract fun hideCredits()

    /**
     * The ad's events, as the ad core reports them.
     */
    interface Listener {
        fun onAdClicked()
        fun onAdImpression()
        fun onAdError(errorCode: Int, description: String)
        fun onAdExpandedToFullscreen()
        fun onAdCollapsedFromFullscreen()
        fun onAdClosed()
    }

    object Loader {
        interface Factory<T : MelsadexAd> {
            fun create(context: Context, adCore: AdCore, adParsed: Ad, assetVersion: String): T
        }
    }

    companion object {
        /**
         * Parses the ad unit, starts its ad core on the script of that asset version, and has the
         * factory build the ad. Throws on an ad unit that is not an ad.
         */
        suspend fun <T : MelsadexAd> loadAd(
            context: Context,
            placementId: Int,
            adUnit: String,
            settings: AdPlacementSettings,
            assetVersion: String,
            bridges: Bridges,
            sumoLogger: SumoLogger?,
            factory: Loader.Factory<T>,
        ): T {
            val ad = Ad.fromJson(adUnit)
            val adCore = AdCore(context, placementId, ad, GetAsset.getJsAdCore(assetVersion, context), sumoLogger)
            // attach runs only after the factory returns, so the core sees a fully built ad, with
            // its components and subclass fields in place.
            return factory.create(context, adCore, ad, assetVersion).also { adCore.attach(it) }
        }
    }
}
