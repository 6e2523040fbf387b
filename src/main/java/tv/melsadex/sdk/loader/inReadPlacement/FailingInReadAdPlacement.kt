/*
 * A placement that never loads: each request logs and then fails with "inReadPlacement-" plus the
 * reason, or with "inReadPlacement-disabled" when the reason is null. Unlike
 * InReadAdPlacementImpl, it hands over no tracker view.
 */
package tv.melsadex.sdk.loader.inReadPlacement

import android.os.Handler
import android.os.Looper
import tv.melsadex.sdk.AdRequestSettings
import tv.melsadex.sdk.InReadAdListener
import tv.melsadex.sdk.InReadAdPlacement
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * The placement of a disabled SDK: every request fails with "inReadPlacement-<reason>".
 */
class FailingInReadAdPlacement(private val reason: String?) : InReadAdPlacement {

    override fun requestAd(adRequestSettings: AdRequestSettings, inReadAdListener: InReadAdListener) {
        val errorMessage = "inReadPlacement-${reason ?: "disabled"}"
        MelsadexLog.d("AdPlacement", errorMessage)
        // Posted, so the failure comes after requestAd returns, as a real load's would.
        Handler(Looper.getMainLooper()).post { inReadAdListener.onFailToReceiveAd(errorMessage) }
    }
}
