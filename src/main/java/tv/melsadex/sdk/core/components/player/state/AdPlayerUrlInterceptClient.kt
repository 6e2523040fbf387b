/*
 * Web view client installed once the player page has loaded. Both overrides return true, so the
 * web view never navigates by itself. On Lollipop and later, the URL goes to adCoreInput.openUrl.
 * On older versions the request is dropped.
 */
package tv.melsadex.sdk.core.components.player.state

import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebView
import tv.melsadex.sdk.core.AdCoreInput
import tv.melsadex.sdk.util.webview.AdWebViewClient

// Hands every navigation request to the ad core instead of loading it in the player web view

@Suppress("DEPRECATION")
internal class AdPlayerUrlInterceptClient(private val adCoreInput: AdCoreInput) : AdWebViewClient() {
    /**
     * This request-based overload is the one the platform calls on newer API levels.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            adCoreInput.openUrl(request?.url.toString())
        }
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A null URL is not forwarded, but loading is still blocked.
            url?.let { adCoreInput.openUrl(it) }
        }
        return true
    }
}
