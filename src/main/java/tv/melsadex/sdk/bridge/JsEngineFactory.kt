/*
 * Builds the bridge used to run JavaScript; always a WebView-backed engine.
 */
package tv.melsadex.sdk.bridge

import android.content.Context

internal object JsEngineFactory {

    fun createEngine(context: Context, debuggable: Boolean): EngineBridge {
        return WebViewJsEngine(context, debuggable)
    }
}
