/*
 * Reads the default user agent string of the system WebView for a context.
 */
package tv.melsadex.sdk.util

import android.content.Context
import android.webkit.WebSettings

object DeviceInfo {
    /** The system web view's user agent. */
    fun getUserAgent(context: Context): String = WebSettings.getDefaultUserAgent(context)
}
