/*
 * Pairs an asset with the view showing it. view stays null until it is set, and type always reads
 * the asset's type.
 */
package tv.melsadex.sdk.core.components

import android.view.View
import tv.melsadex.sdk.core.model.Asset

/**
 * An asset of the ad and the view showing it, once the ad is rendered.
 */
open class AssetComponent(val asset: Asset) {
    val type get() = asset.type
    var view: View? = null

    /** Only a shown asset is measured for visibility. */
    val shouldEvaluateVisibility get() = view != null
}
