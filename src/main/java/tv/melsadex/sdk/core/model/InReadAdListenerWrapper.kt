/*
 * Adapts MelsadexAd.Listener to the host's InReadAdListener. Each of the six events is forwarded
 * with its arguments unchanged, inside Utils.runOnMainThread, so host code may touch views even
 * when the event comes from a bridge or network thread.
 */
package tv.melsadex.sdk.core.model

import tv.melsadex.sdk.AdRequestExtras
import tv.melsadex.sdk.InReadAdListener
import tv.melsadex.sdk.core.MelsadexAd
import tv.melsadex.sdk.util.Utils

/**
 * Hands the ad's events to the host's listener on the main thread, whatever thread they come from.
 */
class InReadAdListenerWrapper(
    private val listener: InReadAdListener,
    adRequestExtras: AdRequestExtras,
) : MelsadexAd.Listener {
    override fun onAdClicked() = Utils.runOnMainThread { listener.onAdClicked() }

    override fun onAdImpression() = Utils.runOnMainThread { listener.onAdImpression() }

    override fun onAdError(errorCode: Int, description: String) =
        Utils.runOnMainThread { listener.onAdError(errorCode, description) }

    override fun onAdExpandedToFullscreen() = Utils.runOnMainThread { listener.onAdExpandedToFullscreen() }

    override fun onAdCollapsedFromFullscreen() = Utils.runOnMainThread { listener.onAdCollapsedFromFullscreen() }

    override fun onAdClosed() = Utils.runOnMainThread { listener.onAdClosed() }
}
