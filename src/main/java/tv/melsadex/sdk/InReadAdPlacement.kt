/*
 * Requests an in-read ad for one placement made by MelsadexSDK.createInReadPlacement.
 */
package tv.melsadex.sdk

interface InReadAdPlacement {
    /**
     * Returns at once. The ad, or the reason there is none, arrives through the listener on the
     * main thread.
     */
    fun requestAd(adRequestSettings: AdRequestSettings, inReadAdListener: InReadAdListener)
}
