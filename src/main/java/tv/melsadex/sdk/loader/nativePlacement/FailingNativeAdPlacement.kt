/*
 * Acts as a native placement that never serves an ad. Both requestAd overloads end in the same
 * path, which logs a message built from reason and reports it to the listener as a failure on the
 * main thread.
 */
package tv.melsadex.sdk.loader.nativePlacement

import android.os.Handler
import android.os.Looper
import tv.melsadex.sdk.AdRequestExtras
import tv.melsadex.sdk.AdRequestSettings
import tv.melsadex.sdk.NativeAdListener
import tv.melsadex.sdk.NativeAdPlacement
import tv.melsadex.sdk.utils.logger.MelsadexLog

class FailingNativeAdPlacement(private val reason: String?) : NativeAdPlacement {

    override fun requestAd(adRequestSettings: AdRequestSettings, nativeAdListener: NativeAdListener) {
        requestAd(adRequestSettings, nativeAdListener, null)
    }

    override fun requestAd(adRequestSettings: AdRequestSettings, nativeAdListener: NativeAdListener, adRequestExtras: AdRequestExtras?) {
        // A null reason yields "nativePlacement-disabled".
        val errorMessage = "nativePlacement-${reason ?: "disabled"}"
        MelsadexLog.d("AdPlacement", errorMessage)

        // Posting the notifier rather than calling the listener directly means the failure arrives
        // on the main thread only after requestAd has returned, even when requestAd is called from
        // the main thread.
        Handler(Looper.getMainLooper()).post(FailureNotifier(nativeAdListener, errorMessage))
    }

    private class FailureNotifier(private val listener: NativeAdListener, private val message: String) : Runnable {
        override fun run() {
            listener.onFailToReceiveAd(message)
        }
    }
}
