/*
 * Callbacks a host implements for an in-read placement. It first receives the tracker view, then
 * the ad with its ratio or a failure reason, and afterwards the ad's click, impression, fullscreen
 * and close events.
 */
package tv.melsadex.sdk

import tv.melsadex.sdk.renderer.InReadAdView

/**
 * Callbacks of an in-read placement and of its ad, all on the main thread. Those with a body may
 * be left out.
 */
interface InReadAdListener {
    /** Given before the ad is loaded, whatever the outcome; the host adds it to its slot. */
    fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView)

    fun onAdReceived(inReadAdView: InReadAdView, adRatio: AdRatio)

    fun onAdRatioUpdate(adRatio: AdRatio)

    fun onFailToReceiveAd(failReason: String) {}

    fun onAdError(errorCode: Int, description: String) {}

    fun onAdClicked() {}

    fun onAdImpression() {}

    fun onAdExpandedToFullscreen() {}

    fun onAdCollapsedFromFullscreen() {}

    fun onAdClosed() {}
}
