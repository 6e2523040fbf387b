/*
 * Runs JavaScript in one WebView that lives on the main thread. Every operation, including
 * creating the view, is posted to a main-looper handler, so work runs in the order it was
 * requested, after setup. fetchValue wraps each call in a try/catch script and turns the reported
 * value into a Kotlin result or exception. setState and evaluate fire without waiting for a
 * result. release drops posted work that has not run yet, resumes waiting callers with null and
 * releases the view.
 */
package tv.melsadex.sdk.bridge

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import tv.melsadex.sdk.engine.bridges.BridgeInterface
import tv.melsadex.sdk.util.DeviceInfo
import tv.melsadex.sdk.logging.sumo.SumoLogger
import tv.melsadex.sdk.util.webview.MelsadexWebChromeClient
import tv.melsadex.sdk.util.webview.MelsadexWebView
import tv.melsadex.sdk.util.webview.MelsadexWebViewClient
import tv.melsadex.sdk.utils.logger.MelsadexLog

@SuppressLint("SetJavaScriptEnabled")
internal class WebViewJsEngine(
    val context: Context,
    private val debuggable: Boolean,
) : EngineBridge {
    /**
     * WebView must be used on the thread that created it, so all access goes through this
     * main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned only inside the posted init block; later posts run after it in FIFO order and find
     * it set.
     */
    private lateinit var engine: MelsadexWebView
    /** Evaluations posted but not yet run; release resumes their callers with no value. */
    private val queued = mutableSetOf<CancellableContinuation<String?>>()

    init {
        // Posted rather than run directly, so the engine can be constructed off the main thread.
        handler.post {
            engine = MelsadexWebView(context)
            engine.settings.javaScriptEnabled = true
            engine.settings.domStorageEnabled = true
            engine.settings.userAgentString = DeviceInfo.getUserAgent(context)
            engine.settings.cacheMode = WebSettings.LOAD_NO_CACHE

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                engine.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }

            // A one-shot client: once the first page finishes, it is replaced by a plain
            // MelsadexWebViewClient.
            engine.webViewClient = object : MelsadexWebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // reset webview client to be "normal"
                    engine.webViewClient = MelsadexWebViewClient()
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(debuggable)
            }
            engine.webChromeClient = MelsadexWebChromeClient(true)
        }
    }

    override fun release() {
        // Drops queued evaluations and bridge registrations that have not run yet, the init block
        // too when it has not run.
        handler.removeCallbacksAndMessages(null)
        // Without this, callers whose posted evaluation was removed above would stay suspended
        // forever.
        queued.forEach { it.resume(null) }
        queued.clear()
        if (::engine.isInitialized) engine.release()
    }

    override fun evaluate(script: String) {
        handler.post {
            engine.evaluateJavascript(script, null)
        }
    }

    @SuppressLint("JavascriptInterface")
    override fun addBridge(name: String, bridgeInterface: BridgeInterface) {
        handler.post {
            engine.addJavascriptInterface(bridgeInterface, name)
        }
    }

    /**
     * Suspends until the WebView reports the script's value: null for a null or undefined result,
     * a RuntimeException when the script threw, otherwise the unquoted string.
     */
    override suspend fun fetchValue(jsCall: JsCall): String? = suspendCancellableCoroutine { cont ->

        val logMsg = jsCall.stringJS
        // Frequent calls such as "logger.info(...)" or progress updates log at verbose level, all
        // others at debug.
        val isVerboseLog = logMsg.startsWith("logger.") ||
            logMsg.contains("notifyAssetsDisplayChanged") ||
            logMsg.contains("AdVideoProgress")
        if (isVerboseLog) {
            MelsadexLog.v(TAG, "---->$logMsg")
        } else {
            MelsadexLog.d(TAG, "---->$logMsg")
        }
        val statement = when (jsCall) {
            is JsCommand -> jsCall.stringJS
            is JsQuery -> "result = ${jsCall.stringJS}"
        }

        // For JsQuery("player.getTime()") this runs "var result = undefined; try { result =
        // player.getTime() } catch (e) {...} result;", whose last expression is the value reported
        // back.
        val js =
            """var result = undefined;
            try { $statement } catch (e) { result = "JSEngineException: " + e }
            result;
            """.trimIndent()

        // Tracked from posting until the post runs, so a release in between can still resume this
        // caller.
        queued += cont
        handler.post {
            queued -= cont
            engine.evaluateJavascript(js) { value ->
                if (value == null || value == "null") {
                    cont.resume(null) // onReceiveValue can return null
                } else {
                    // evaluateJavascript reports a JSON-encoded value, so a JS string abc arrives
                    // as "abc" and becomes abc.
                    val unwrappedResult = value.unwrapQuotesIfNeeded()
                    // Marker set by the catch block in the wrapper script, so JS exceptions
                    // surface here as a RuntimeException.
                    if (unwrappedResult.startsWith("JSEngineException: ")) {
                        val causeMessage = unwrappedResult.substringAfter("JSEngineException: ")
                        val error = RuntimeException("Error during execution of $jsCall: \"$causeMessage\"")
                        cont.resumeWithException(error)
                    } else {
                        cont.resume(unwrappedResult)
                    }
                }
            }
        }
    }

    override fun setState(jsCall: JsCall) {
        // Fire and forget: a new scope per call, and failures are only logged, never thrown to the
        // caller.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                fetchValue(jsCall)
            } catch (error: Exception) {
                MelsadexLog.e(TAG, "Failed js evaluation of $jsCall: ${error.message}")
                SumoLogger.getInstance()?.logError("${TAG}.evaluate", "Failed js evaluation of $jsCall: ${error.message}")
            }
        }
    }

    /**
     * Removes the surrounding quotes when the value starts and ends with a quote (") and
     * unescapes backslashes and quotes inside it.
     *
     * Only the most common escapes are handled.
     */
    private fun String.unwrapQuotesIfNeeded(): String {
        val first = this[0]
        val last = this[lastIndex]
        return if (first == '"' && last == '"') {
            // Remove surrounding quotes
            val inner = substring(1, length - 1)
            // Backslash pairs are collapsed first, so the inner text \\\" becomes \" rather than
            // \".
            inner.replace("\\\\", "\\")
                .replace("\\\"", "\"")
        } else {
            this
        }
    }

    companion object {
        private const val TAG = "JsEngine"
    }
}
