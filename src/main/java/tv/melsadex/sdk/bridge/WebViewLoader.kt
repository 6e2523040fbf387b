/*
 * Runs tracking scripts in a hidden WebView that is created on demand and torn down five seconds
 * after the last script. evaluateScript creates the view when there is none, then on the main
 * thread sets the user agent, runs the script with its outer script tags stripped and restarts the
 * teardown timer, so steady use keeps one view alive.
 */
package tv.melsadex.sdk.bridge

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import tv.melsadex.sdk.util.Utils
import tv.melsadex.sdk.util.webview.MelsadexWebView
import tv.melsadex.sdk.utils.logger.MelsadexLog

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class WebViewLoader(private val context: Context) {
    private var webView: MelsadexWebView? = null
    private val handler = Handler()
    /**
     * Five seconds after the last script runs, the WebView is released. The next evaluateScript then
     * creates a new one.
     */
    private val timeoutTask = Runnable {
        webView?.release()
        webView = null
    }

    fun evaluateScript(js: String, userAgent: String) {
        if (webView == null) {
            loadWebView()
        }

        Utils.runOnMainThread {
            webView?.settings?.userAgentString = userAgent
            webView?.evaluateJavascript(stripScriptTags(js)) { value -> MelsadexLog.d("AdCore", "Js Tracker added: $value") }
            startTimeout()
        }
    }

    private fun loadWebView() {
        Utils.runOnMainThread {
            // Cancels a pending teardown so it cannot release the view created next.
            handler.removeCallbacks(timeoutTask)
            webView = MelsadexWebView(context, null, 0)
            webView?.settings?.javaScriptEnabled = true
        }
    }

    private fun startTimeout() {
        handler.removeCallbacks(timeoutTask)
        // Each script pushes the deadline back: scripts at 0 s and 3 s release the view at about 8
        // s.
        handler.postDelayed(timeoutTask, 5000)
    }

    companion object {
        fun stripScriptTags(js: String): String {
            // Removes only a leading and a trailing tag: "<script>track()</script>" becomes
            // "track()", while tags inside the body stay.
            return """^\s*<\s*/?(?i)(script)[^>]*>\s*|\s*<\s*/?(?i)(script)[^>]*>\s*$""".toRegex().replace(js, "")
        }
    }
}
