/*
 * GONE, unlike INVISIBLE, also gives up the view's layout space.
 */
package tv.melsadex.sdk.renderer

import android.view.View

fun View.hide() {
    visibility = View.GONE
}
