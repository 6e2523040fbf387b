/*
 * Declares two ways to request a native ad; only the second also takes extras, which may be null.
 */
package tv.melsadex.sdk

interface NativeAdPlacement {
    fun requestAd(adRequestSettings: AdRequestSettings, nativeAdListener: NativeAdListener)

    fun requestAd(adRequestSettings: AdRequestSettings, nativeAdListener: NativeAdListener, adRequestExtras: AdRequestExtras?)
}
