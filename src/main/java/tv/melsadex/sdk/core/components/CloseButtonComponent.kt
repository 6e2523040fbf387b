package tv.melsadex.sdk.core.components

import tv.melsadex.sdk.core.model.Asset

/**
 * A click on its view closes the ad.
 */
class CloseButtonComponent(asset: Asset) : AssetComponent(asset)
