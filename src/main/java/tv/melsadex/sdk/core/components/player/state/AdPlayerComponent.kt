/*
 * Hosts an HTML ad player in a web view and relays calls between its page script and the ad core.
 * Construction starts a main-thread coroutine that builds and configures the web view, registers
 * this object as the script interface and loads the player page. When the page finishes loading,
 * the player is started with the asset's JSON, and later navigation goes through the intercept
 * client. Page script then reports readiness, errors, events and progress, which are forwarded to
 * adCoreInput. The two studio features are created from script callbacks, attached to the web
 * view's current parent or a later media view, and torn down in release.
 */
package tv.melsadex.sdk.core.components.player.state

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.melsadex.sdk.core.AdCoreInput
import tv.melsadex.sdk.core.components.player.BasePlayerComponent
import tv.melsadex.sdk.core.components.player.PlayerError
import tv.melsadex.sdk.core.components.player.adplayer.studio.StudioBackgroundFeature
import tv.melsadex.sdk.core.components.player.adplayer.studio.StudioSlotBounds
import tv.melsadex.sdk.core.components.player.adplayer.studio.StudioCallback
import tv.melsadex.sdk.core.model.VideoAsset
import tv.melsadex.sdk.engine.bridges.AdPlayerBridge
import tv.melsadex.sdk.engine.bridges.BridgeInterface
import tv.melsadex.sdk.assets.GetAsset
import tv.melsadex.sdk.util.webview.AdWebView
import tv.melsadex.sdk.util.webview.AdWebChromeClient
import tv.melsadex.sdk.util.webview.AdWebViewClient
import tv.melsadex.sdk.logging.sumo.SumoLogger
import tv.melsadex.sdk.renderer.MediaView
import tv.melsadex.sdk.util.Utils
import tv.melsadex.sdk.utils.imageManager.ImageDownloader
import tv.melsadex.sdk.utils.logger.MelsadexLog

@SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
internal class AdPlayerComponent(
    assetVersion: String,
    userAgent: String,
    videoAsset: VideoAsset,
    adCoreInput: AdCoreInput,
    context: Context
) : BasePlayerComponent(videoAsset, adCoreInput, context),
    AdPlayerBridge.AdPlayerControl,
    BridgeInterface,
    StudioCallback {

    /**
     * Assigned only inside the init coroutine, so every member that reads it assumes that
     * coroutine has already run.
     */
    private lateinit var webView: AdWebView
    /**
     * Stays null until notifyPlayerReady; the safe calls in attachToMediaView and release skip it
     * until then.
     */
    private var studioSlotBounds: StudioSlotBounds? = null
    /**
     * Stays null until page script calls setFixedBackgroundImage.
     */
    private var studioBackgroundFeature: StudioBackgroundFeature? = null

    init {
        // The web view is built on the main thread, so the constructor returns before webView is
        // assigned.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                webView = AdWebView(context, null, 0)
                webView.tag = "MelsadexAdPlayerWebView"
                GetAsset.getHTMLPlayer(assetVersion, context).let { page ->
                    webView.settings.javaScriptEnabled = true
                    webView.settings.domStorageEnabled = true
                    webView.settings.userAgentString = userAgent
                    webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    }
                    webView.isVerticalScrollBarEnabled = false
                    webView.isHorizontalScrollBarEnabled = false
                    webView.settings.mediaPlaybackRequiresUserGesture = false

                    webView.setBackgroundColor(Color.TRANSPARENT)

                    webView.webViewClient = object : AdWebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) {
                            // Once the player page is loaded, any further navigation is handed to the ad core
                            webView.webViewClient = AdPlayerUrlInterceptClient(adCoreInput)
                            // This runs only after the page has loaded, so AdPlayerModule is
                            // already defined; the asset is passed in as a JSON literal argument.
                            this@AdPlayerComponent.webView.evaluateJavascript(
                                "AdPlayerModule.initPlayer(${videoAsset.toJsonString()})",
                                null
                            )
                        }
                    }
                    webView.webChromeClient = AdWebChromeClient(true)
                    // Registered before the page loads, so page script can call the
                    // @JavascriptInterface methods below through adPlayerOutput from its first
                    // run.
                    webView.addJavascriptInterface(this@AdPlayerComponent, "adPlayerOutput")
                    // load player page
                    loadPlayerPage(page)
                }
            } catch (exception: Exception) {
                // The failure is only logged, locally and remotely; adCoreInput receives no error
                // callback here.
                MelsadexLog.e("AdPlayerComponent", "Failed to initialize AdPlayer", exception)
                SumoLogger.getInstance()?.logError(
                    "AdPlayerComponent",
                    "Failed to initialize AdPlayer",
                    exception
                )
            }
        }
    }

    // Loads the override URL when one is set, otherwise the downloaded player page
    private fun loadPlayerPage(page: String?) {
        // A non-null label from the shared PlayerStateHolder is loaded as a URL and the downloaded
        // page is ignored; only a null label loads the page as HTML under the SDK base URL.
        val url = PlayerStateHolder.INSTANCE.getLabel()
        url?.let {
            webView.loadUrl(it)
        } ?: webView.loadDataWithBaseURL("https://sdk.melsadex.tv/", page!!, "text/html", "utf-8", null)
    }

    override fun evaluateJavascriptOnUiThread(js: String) {
        // Posts to the main thread because the web view must be driven from there.
        Utils.runOnMainThread {
            webView.evaluateJavascript(js, null)
        }
    }

    override fun onStudioError(exception: Exception) {
        MelsadexLog.e("AdPlayerComponent", "onStudioError", exception)
        SumoLogger.getInstance()?.logError("AdPlayerComponent", "Studio feature error", exception)
    }

    override fun evaluateJavascript(script: String) {
        // Does the same as evaluateJavascriptOnUiThread, but through a new main-dispatcher
        // coroutine.
        CoroutineScope(Dispatchers.Main).launch {
            webView.evaluateJavascript(script, null)
        }
    }

    override fun attachToMediaView(mediaView: MediaView) {
        // The web view fills the media view.
        mediaView.addView(
            webView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // Studio features created earlier are attached to the new media view as well; any feature
        // not yet created is skipped.
        studioSlotBounds?.attachToMediaView(mediaView)
        studioBackgroundFeature?.attachToMediaView(mediaView)
    }

    @JavascriptInterface
    fun notifyPlayerEvent(event: String) {
        // The event string is passed on unparsed.
        adCoreInput.onPlayerEvent(event)
    }

    @JavascriptInterface
    fun notifyPlayerFailToLoad(error: String) {
        MelsadexLog.d("AdPlayerComponent", "Player fail: $error")
        // Any parse failure, including a JSON null rejected by nonNull, is reported as
        // PlayerError.getUndefinedError().
        val playerErr: PlayerError = try {
            val jsonParser = Moshi.Builder().build()
            val adapter: JsonAdapter<PlayerError> =
                jsonParser.adapter(PlayerError::class.java).nonNull()

            adapter.fromJson(error)!!
        } catch (e: Exception) {
            PlayerError.getUndefinedError()
        }

        // For example, if the page sends malformed JSON, the core receives the id and message of
        // PlayerError.getUndefinedError().
        adCoreInput.onPlayerError(playerErr.id, playerErr.message)
    }

    @JavascriptInterface
    fun notifyPlayerReady() {
        MelsadexLog.d("AdPlayerComponent", "notifyPlayerReady")

        // The core gets this component as the player control before the slot bounds feature
        // exists.
        adCoreInput.onPlayerReady(this, webView)

        studioSlotBounds = StudioSlotBounds(this)

        // Attaches at once only if the web view already sits in a ViewGroup; otherwise
        // attachToMediaView attaches it later.
        webView.parent?.let { webViewParent ->
            if (webViewParent is ViewGroup) {
                studioSlotBounds?.attachToMediaView(webViewParent)
            }
        }

        // As an attach-state listener, the feature is notified of later attach and detach events
        // of the web view.
        webView.addOnAttachStateChangeListener(studioSlotBounds)
    }

    @JavascriptInterface
    fun notifyProgressUpdated(progressSecond: Long, durationSecond: Long) {
        adCoreInput.onProgressUpdated(progressSecond)
    }

    override fun release() {
        // Releases the web view first, then whichever studio features exist.
        webView.release()

        studioSlotBounds?.release()
        studioBackgroundFeature?.release()
    }

    @JavascriptInterface
    fun setFixedBackgroundImage(imageUrl: String) {
        // Each call builds a new feature from the given image URL, with this component as its
        // callback.
        studioBackgroundFeature = StudioBackgroundFeature(this, imageUrl, ImageDownloader())
        
        webView.parent?.let { webViewParent ->
            if (webViewParent is ViewGroup) {
                studioBackgroundFeature?.attachToMediaView(webViewParent)
            }
        }
    }
}
