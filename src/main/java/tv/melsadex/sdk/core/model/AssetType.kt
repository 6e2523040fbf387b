/*
 * Names must equal the server's "type" strings exactly, because Asset parses them with valueOf.
 */
package tv.melsadex.sdk.core.model

/**
 * The "type" of an ad asset, as the ad server writes it.
 */
enum class AssetType {
    VIDEO,
    TITLE,
    SPONSORED,
    CALL_TO_ACTION,
    AD_CHOICES,
    CLOSE_BUTTON,
}
