/*
 * Forwards each level to the android.util.Log call of the same letter, with tag and message
 * unchanged; w and e also take a throwable, null by default.
 */
package tv.melsadex.sdk.utils.logger

import android.util.Log

object MelsadexLog {
    fun v(tag: String, message: String) {
        Log.v(tag, message)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
