/*
 * Holds the ad loader script text together with the version folder it was read from.
 */
package tv.melsadex.sdk.assets

data class AdLoaderJs(
    val js: String,
    val assetVersion: String,
)
