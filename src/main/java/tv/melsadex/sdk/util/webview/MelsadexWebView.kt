/*
 * WebView base types: a WebView with a teardown method, a plain client, and a chrome client that
 * can forward page console output to MelsadexLog.
 */
package tv.melsadex.sdk.util.webview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import tv.melsadex.sdk.utils.logger.MelsadexLog

open class MelsadexWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Takes the web view out of its parent and destroys it.
     */
    fun release() {
        // Teardown order: loading stops, the view leaves its parent, its children go, and destroy
        // comes last, after which the instance must not be used again.
        stopLoading()
        (parent as? ViewGroup)?.removeView(this)
        removeAllViews()
        destroy()
    }
}

open class MelsadexWebViewClient : WebViewClient()

/**
 * Sends the page's console messages to the log when [logConsole] is set.
 */
open class MelsadexWebChromeClient(private val logConsole: Boolean) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        if (logConsole) {
            // Logged as source:line message, for example "main.js:12 ready".
            MelsadexLog.d("WebConsole", "${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} ${consoleMessage.message()}")
        }
        // True marks the message as handled, so the WebView does not also log it itself; false
        // leaves the default handling in place.
        return logConsole
    }
}
