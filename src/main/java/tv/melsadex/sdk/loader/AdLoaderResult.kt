/*
 * Because the class is sealed, a when over both results needs no else, as in
 * InReadAdPlacementImpl; error strings look like "noAd" or "http-404".
 */
package tv.melsadex.sdk.loader

/**
 * The ad server's answer to one request. Either way it carries the slot-visible pixels.
 */
sealed class AdLoaderResult(val adSlotVisible: List<String>) {
    class AdLoaderError(val error: String, adSlotVisible: List<String>) : AdLoaderResult(adSlotVisible)

    /**
     * [ad] is the ad unit as JSON text.
     */
    class AdLoaderSuccess(val ad: String, adSlotVisible: List<String>) : AdLoaderResult(adSlotVisible)
}
