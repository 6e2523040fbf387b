/*
 * Keeps the player page told of its slot's on-screen rectangle. Attaching registers a global
 * layout listener and reports once, release unregisters it, and a view's window attach and detach
 * drive both through that view's parent.
 */
package tv.melsadex.sdk.core.components.player.adplayer.studio

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * Tells the player page where its slot is on screen, in px, each time the layout changes.
 */
internal class StudioSlotBounds(private val callback: StudioCallback) : View.OnAttachStateChangeListener {
    private var parent: ViewGroup? = null
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { reportBounds() }

    fun attachToMediaView(parent: ViewGroup) {
        // Dropping any earlier parent first keeps the listener off two view trees at once.
        release()
        this.parent = parent
        parent.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        reportBounds()
    }

    private fun reportBounds() {
        val bounds = Rect()
        parent?.getGlobalVisibleRect(bounds) ?: return
        // Bounds are in global px: a rect from (0, 200) to (1080, 800) gives setSlotBounds(0, 200,
        // 1080, 600).
        callback.evaluateJavascript(
            "AdPlayerModule.setSlotBounds(${bounds.left}, ${bounds.top}, ${bounds.width()}, ${bounds.height()})"
        )
    }

    fun release() {
        parent?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        parent = null
    }

    override fun onViewAttachedToWindow(view: View) {
        (view.parent as? ViewGroup)?.let { attachToMediaView(it) }
    }

    override fun onViewDetachedFromWindow(view: View) {
        release()
    }
}
