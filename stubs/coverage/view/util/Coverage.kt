// Stand-in for the view-coverage helper the SDK bundles under coverage.view.util (not served by any
// registry): how much of a view is on screen and not covered by the given views.
package coverage.view.util

import android.graphics.Rect
import android.view.View

class Coverage(val percent: Int)

/**
 * The share of this view, in percent, that is on screen less what the shown [views] cover of it.
 * A view that is not shown, or has no size, gives 0.
 */
fun View.coveragePercentViewedFrom(views: List<View>): Coverage {
    val area = width * height
    val visible = Rect()
    if (area == 0 || !isShown || !getGlobalVisibleRect(visible)) return Coverage(0)
    var visibleArea = visible.width() * visible.height()
    val covered = Rect()
    for (view in views) {
        if (view.isShown && view.getGlobalVisibleRect(covered) && covered.intersect(visible)) {
            visibleArea -= covered.width() * covered.height()
        }
    }
    return Coverage(visibleArea.coerceAtLeast(0) * 100 / area)
}
