/*
 * The ad core's input from the player: events as JSON, errors, playback progress and URL opens,
 * with onPlayerReady handing over the control and web view for later calls.
 */
package tv.melsadex.sdk.core

import android.webkit.WebView
import tv.melsadex.sdk.engine.bridges.AdPlayerBridge

/**
 * What the player reports to the ad core. All but openUrl come on the web view's bridge thread.
 */
interface AdCoreInput {
    /**
     * [event] is a JSON object with a "type", e.g. {"type":"AdSizeChange","ratio":1.5}.
     */
    fun onPlayerEvent(event: String)

    fun onPlayerError(code: Int, message: String)

    fun onPlayerReady(playerControl: AdPlayerBridge.AdPlayerControl, webView: WebView)

    fun onProgressUpdated(progressSecond: Long)

    fun openUrl(url: String)
}
