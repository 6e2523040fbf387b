/*
 * Exposes an asset's text, or an empty string when it has none.
 */
package tv.melsadex.sdk.core.components

import tv.melsadex.sdk.core.model.Asset

class TextComponent(asset: Asset) : AssetComponent(asset) {
    val text get() = asset.text.orEmpty()
}
