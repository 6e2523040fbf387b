/*
 * Converts between dp and pixel sizes and walks view trees. One helper climbs parents to the
 * nearest scrolling container or root view, and another tests whether a point in a group's
 * coordinates lands on a leaf child or a media view. Both conversions return 0 when no context is
 * given.
 */
package tv.melsadex.sdk.util

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import kotlin.math.roundToInt
import tv.melsadex.sdk.renderer.MediaView

/**
 * Rounds to the nearest pixel, so 2 dp at density 1.5 gives 3 px, while pxToDp truncates, so 5 px
 * at density 1.5 gives 3 dp.
 */
fun dpToPx(context: Context?, dp: Int): Int = context?.let {
    val displayMetrics = it.resources.displayMetrics
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        displayMetrics
    ).roundToInt()
} ?: 0

fun pxToDp(context: Context?, px: Int): Int = context?.let {
    val displayMetrics = it.resources.displayMetrics
    (px / displayMetrics.density).toInt()
} ?: 0

/**
 * A view with no parent yields null, even if that view is a scroll container itself.
 */
fun findScrollParent(view: View?): View? =
    if (view?.parent == null) {
        null
    } else if (
        view is ScrollView ||
        view is NestedScrollView ||
        view is ListView ||
        view === view.rootView
    ) {
        view
    } else {
        val parent = view.parent
        if (parent is View) {
            findScrollParent(parent)
        } else {
            null
        }
    }

fun isPointInChildren(parent: ViewGroup, x: Float, y: Float): Boolean {
    for (childIndex in 0 until parent.childCount) {
        val child = parent.getChildAt(childIndex)
        val left = child.x
        val right = left + child.width
        // Child x and y are in the parent's coordinates, so the recursive call subtracts them to
        // move the point into the child's own space.
        if (x >= left && x <= right) {
            val top = child.y
            val bottom = top + child.height
            if (y >= top && y <= bottom) {
                // Nested groups (except media views) only count if a descendant contains the point
                if (child !is ViewGroup || child is MediaView ||
                    isPointInChildren(child, x - child.x, y - child.y)
                ) return true
            }
        }
    }
    return false
}
