/*
 * Receives a native placement's tracker view, then either the parsed native ad or a failure
 * reason.
 */
package tv.melsadex.sdk

/**
 * Callbacks of a native placement, all on the main thread.
 */
interface NativeAdListener {
    /** Given before the ad is loaded, whatever the outcome; the host adds it to its slot. */
    fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView)

    fun onAdReceived(nativeAd: NativeAd)

    fun onFailToReceiveAd(failReason: String)
}
