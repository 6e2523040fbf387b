/*
 * Sits between the ad player, the host view and a script engine running the ad core script. Every
 * input becomes a JavaScript call string handed to the engine through js(), and no result is read.
 * Listener callbacks go to the attached MelsadexAd's adListener. The constructor loads the script
 * and the ad; attach must follow before callbacks are delivered, trackVisibility starts display
 * reports, and close stops them and releases the engine.
 */
package tv.melsadex.sdk.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.json.JSONException
import org.json.JSONObject
import tv.melsadex.sdk.bridge.EngineBridge
import tv.melsadex.sdk.bridge.JsCommand
import tv.melsadex.sdk.bridge.JsEngineFactory
import tv.melsadex.sdk.bridge.JsStrings
import tv.melsadex.sdk.core.components.AssetComponent
import tv.melsadex.sdk.core.model.Ad
import tv.melsadex.sdk.core.visibility.AssetVisibilityTracker
import tv.melsadex.sdk.engine.bridges.AdPlayerBridge
import tv.melsadex.sdk.logging.sumo.SumoLogger
import tv.melsadex.sdk.util.Utils
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * The ad's core: it takes the player's reports, the host view's state and the assets' visibility,
 * turns them into the ad's events, and hands them to the ad core script, whose answers nothing
 * waits for.
 */
class AdCore internal constructor(
    private val context: Context,
    placementId: Int,
    private val ad: Ad,
    adCoreJs: String?,
    private val sumoLogger: SumoLogger?,
) : AdCoreInput, AssetVisibilityTracker.Listener {

    /**
     * The host's side of fullscreen: it moves the player into a fullscreen view and back.
     */
    interface FullscreenControl {
        fun enterFullscreen()
        fun exitFullscreen()
    }

    private val engine: EngineBridge = JsEngineFactory.createEngine(context, false)
    /**
     * Null until attach; callbacks arriving earlier are dropped by the safe calls.
     */
    private var melsadexAd: MelsadexAd? = null
    private var fullscreenControl: FullscreenControl? = null
    private var visibilityTracker: AssetVisibilityTracker? = null
    private var lastDisplays: Map<String, AssetDisplay>? = null

    init {
        // The script is evaluated before loadAd, so adCore exists when loadAd runs; with no
        // script, loadAd is still sent.
        adCoreJs?.let { engine.evaluate(it) }
        // The placement id and the ad's JSON are spliced in unquoted, as JavaScript literals.
        js("adCore.loadAd($placementId, ${ad.json})")
    }

    internal fun attach(melsadexAd: MelsadexAd) {
        this.melsadexAd = melsadexAd
    }

    private fun js(command: String) = engine.setState(JsCommand(command))

    /**
     * Escaped because the type is placed inside single quotes in the call.
     */
    fun setIntegrationType(type: String) = js("adCore.setIntegrationType('${JsStrings.escapeJs(type)}')")

    fun setFullscreenControl(control: FullscreenControl) {
        fullscreenControl = control
    }

    /**
     * The slot JSON is inserted as it is, so it must already be a valid literal.
     */
    fun updateSlotSize(json: String) = js("adCore.updateSlotSize($json)")

    fun enterFullscreen() {
        // Only the host's view change is posted to the main thread. The script and the listener
        // are told at once on the caller's thread, possibly before the view has moved.
        Utils.runOnMainThread { fullscreenControl?.enterFullscreen() }
        js("adCore.setFullscreen(true)")
        melsadexAd?.adListener?.onAdExpandedToFullscreen()
    }

    fun exitFullscreen() {
        Utils.runOnMainThread { fullscreenControl?.exitFullscreen() }
        js("adCore.setFullscreen(false)")
        melsadexAd?.adListener?.onAdCollapsedFromFullscreen()
    }

    /**
     * Measures the shown components every 250 ms until the ad closes.
     */
    internal fun trackVisibility(components: List<AssetComponent>) {
        visibilityTracker = AssetVisibilityTracker(components).also { it.setListener(this) }
    }

    /** Only a change is sent on. */
    override fun onDisplaysChanged(displays: Map<String, AssetDisplay>) {
        // Compared by Map equals: the first report is always sent, and an identical one is
        // dropped.
        if (displays == lastDisplays) return
        lastDisplays = displays
        val json = JSONObject()
        // For example, one asset "video" at 50 percent and 320 by 180 dp is sent as
        // {"video":{"visibilityPercent":50,"widthDp":320,"heightDp":180}}.
        displays.forEach { (id, display) ->
            json.put(id, JSONObject().put("visibilityPercent", display.visibilityPercent)
                .put("widthDp", display.widthDp).put("heightDp", display.heightDp))
        }
        js("adCore.notifyAssetsDisplayChanged($json)")
    }

    /**
     * AdImpression and AdClickThru become the ad's events; AdSizeChange brings a new creative
     * ratio.
     */
    override fun onPlayerEvent(event: String) {
        // The raw event goes to the script first, so even an event that fails to parse below still
        // reaches it.
        js("adCore.notifyPlayerEvent($event)")
        try {
            val json = JSONObject(event)
            // A missing "type", or a missing "ratio" for AdSizeChange, throws and is only logged;
            // other types are ignored here.
            when (json.getString("type")) {
                "AdImpression" -> melsadexAd?.adListener?.onAdImpression()
                "AdClickThru" -> click()
                "AdSizeChange" -> {
                    val ratio = json.getDouble("ratio").toFloat()
                    Utils.runOnMainThread { melsadexAd?.onCreativeRatioUpdate(ratio) }
                }
            }
        } catch (e: JSONException) {
            MelsadexLog.e(TAG, "Bad player event $event", e)
        }
    }

    override fun onPlayerError(code: Int, message: String) {
        sumoLogger?.logError("AdCore.onPlayerError", "$code $message")
        melsadexAd?.adListener?.onAdError(code, message)
    }

    override fun onPlayerReady(playerControl: AdPlayerBridge.AdPlayerControl, webView: WebView) {
        // The bridge is added before onPlayerReady, so the script can reach it as adPlayer from
        // that call on.
        engine.addBridge("adPlayer", AdPlayerBridge(playerControl))
        js("adCore.onPlayerReady()")
    }

    /**
     * Progress is sent as a player event of type AdVideoProgress, in whole seconds.
     */
    override fun onProgressUpdated(progressSecond: Long) = js("adCore.notifyPlayerEvent({type: 'AdVideoProgress', progress: $progressSecond})")

    /**
     * Opens the page in the browser: a click on the ad.
     */
    override fun openUrl(url: String) {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context. If no app
        // handles the URL, startActivity throws and onAdClicked is not called.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        melsadexAd?.adListener?.onAdClicked()
    }

    /** A click on the ad opens its click URL. */
    internal fun click() {
        // An ad without a click URL ignores the click.
        ad.clickUrl?.let { openUrl(it) }
    }

    internal fun close() {
        // The tracker stops first, so no further display change reaches the engine as it is
        // released.
        visibilityTracker?.stop()
        engine.release()
    }

    private companion object {
        const val TAG = "AdCore"
    }
}
