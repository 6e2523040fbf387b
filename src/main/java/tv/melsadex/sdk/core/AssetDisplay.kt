package tv.melsadex.sdk.core

/**
 * How much of an asset's view is on screen, in percent, and its size in dp.
 */
data class AssetDisplay(val visibilityPercent: Int, val widthDp: Int, val heightDp: Int)
