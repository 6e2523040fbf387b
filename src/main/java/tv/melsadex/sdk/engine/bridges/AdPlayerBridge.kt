/*
 * Exposes evaluate to the ad core script. JavascriptInterface calls arrive off the UI thread, so
 * the control itself must move the script onto that thread.
 */
package tv.melsadex.sdk.engine.bridges

import android.webkit.JavascriptInterface

/**
 * Lets the ad core script drive the player page.
 */
class AdPlayerBridge(private val playerControl: AdPlayerControl) : BridgeInterface {

    @JavascriptInterface
    fun evaluate(js: String) = playerControl.evaluateJavascriptOnUiThread(js)

    interface AdPlayerControl {
        fun evaluateJavascriptOnUiThread(js: String)
    }
}
