/*
 * A single self-reposting Runnable on a main-looper Handler; start and stop add and remove that
 * one Runnable.
 */
package tv.melsadex.sdk.util

import android.os.Handler
import android.os.Looper

/**
 * Runs the block on the main thread every [delayInMillis] from start until stop. The next run is
 * planned before the block runs, so the block may stop the task.
 */
class PeriodicTask(private val delayInMillis: Long, private val block: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val runnable = object : Runnable {
        override fun run() {
            handler.postDelayed(this, delayInMillis)
            block()
        }
    }

    fun start() {
        // Any pending run is cancelled, so a second start restarts the delay instead of adding a
        // second chain; the first run comes one delay after start, not at once.
        stop()
        handler.postDelayed(runnable, delayInMillis)
    }

    fun stop() {
        handler.removeCallbacks(runnable)
    }
}
