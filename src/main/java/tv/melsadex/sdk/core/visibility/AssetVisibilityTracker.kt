/*
 * Every 250 ms, reports for each asset id how much of its component's view is visible, measured
 * against the added views, plus its size in dp. Components and views are held weakly, so collected
 * ones drop out. setListener starts the polling. stop ends it, and so does a poll that finds no
 * component left to evaluate, after that poll still reports its possibly empty map.
 */
package tv.melsadex.sdk.core.visibility

import android.view.View
import coverage.view.util.coveragePercentViewedFrom
import java.lang.ref.WeakReference
import tv.melsadex.sdk.core.AssetDisplay
import tv.melsadex.sdk.core.components.AssetComponent
import tv.melsadex.sdk.util.PeriodicTask
import tv.melsadex.sdk.util.pxToDp

class AssetVisibilityTracker(components: List<AssetComponent>) {

    private val components = components.map { WeakReference(it) }
    private val views = mutableListOf<WeakReference<View>>()

    fun addView(view: View) {
        views.add(WeakReference(view))
    }

    interface Listener {
        fun onDisplaysChanged(displays: Map<String, AssetDisplay>)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
        poller.start()
    }

    fun clearViews() {
        views.clear()
    }

    fun stop() {
        poller.stop()
    }

    private fun collectDisplays() {
        val views = views.mapNotNull { it.get() }
        val components = components.mapNotNull { it.get() }.filter { it.shouldEvaluateVisibility }

        val displays = components.mapNotNull {
            // Components without a view are left out of the map.
            val view = it.view ?: return@mapNotNull null
            // Keyed by asset id; with duplicate ids the later component's entry wins.
            it.asset.id.toString() to AssetDisplay(
                    visibilityPercent = view.coveragePercentViewedFrom(views).percent,
                    widthDp = pxToDp(view.context, view.measuredWidth),
                    heightDp = pxToDp(view.context, view.measuredHeight),
            )
        }.toMap(HashMap())

        // Nothing left to evaluate: no need to keep polling
        if (components.isEmpty()) {
            poller.stop()
        }

        listener?.onDisplaysChanged(displays)
    }

    /**
     * Declared after its users, but only referenced from methods that run after construction.
     */
    private val poller = PeriodicTask(delayInMillis = 250L) {
        collectDisplays()
    }
}
