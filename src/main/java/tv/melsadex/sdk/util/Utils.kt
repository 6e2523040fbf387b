/*
 * Main-thread dispatch and URL encoding helpers.
 */
package tv.melsadex.sdk.util

import android.os.Handler
import android.os.Looper
import java.net.URLEncoder

object Utils {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs the block at once on the main thread, else posts it there.
     */
    fun runOnMainThread(block: () -> Unit) {
        // On the main thread the block has run before this returns; from any other thread it runs
        // later, in order with other posts.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * Form encoding: "a b&c" becomes "a+b%26c", a space turning into a plus sign.
     */
    fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")
}
