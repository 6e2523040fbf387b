/*
 * Hosts one in-read ad inside a FrameLayout that Flutter shows as a platform view. The constructor
 * opens the view's channel, builds a placement from the creation parameters and requests an ad
 * with this object as the listener. The listener callbacks then add a tracker view and the ad view
 * to the container, and report loading, ratio changes and failures to Dart. Dart cannot call in,
 * because every incoming method call is answered as not implemented.
 */
package com.example.nxd_app

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import tv.melsadex.sdk.AdOpportunityTrackerView
import tv.melsadex.sdk.AdPlacementSettings
import tv.melsadex.sdk.AdRatio
import tv.melsadex.sdk.AdRequestSettings
import tv.melsadex.sdk.InReadAdListener
import tv.melsadex.sdk.MelsadexSDK
import tv.melsadex.sdk.renderer.InReadAdView

/**
 * There is one instance per Flutter platform view. The channel "MelsadexView/<viewId>" keeps events
 * from several ad views apart.
 */
class MelsadexPlatformView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    args: Any?
) : PlatformView, MethodChannel.MethodCallHandler, InReadAdListener {

    private val container: FrameLayout = FrameLayout(context)
    private val mChannel: MethodChannel

    init {
        mChannel = MethodChannel(messenger, "MelsadexView/$viewId")
        mChannel.setMethodCallHandler(this)

        // The creation parameters must be a non-null map that holds "pid" as an Int. Otherwise the
        // cast here or on the next line throws while the view is being built.
        val params = args as Map<String, Any>
        val placementSettings = AdPlacementSettings.fromMap(params)
        val placement = MelsadexSDK.createInReadPlacement(context, params["pid"] as Int, placementSettings)
        placement.requestAd(AdRequestSettings(), this)
    }

    override fun getView(): View = container

    override fun dispose() {
        mChannel.setMethodCallHandler(null)
        container.removeAllViews()
    }

    override fun onFlutterViewAttached(flutterView: View) {
    }

    override fun onFlutterViewDetached() {
    }

    override fun onInputConnectionLocked() {
    }

    override fun onInputConnectionUnlocked() {
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }

    override fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView) {
        container.addView(trackerView)
    }

    override fun onAdClicked() {
        super.onAdClicked()
    }

    /**
     * onAdError and onFailToReceiveAd both send "OnFailToReceiveAd", so Dart can tell them apart
     * only by the message text.
     */
    override fun onAdError(errorCode: Int, description: String) {
        super.onAdError(errorCode, description)
        mChannel.invokeMethod("OnFailToReceiveAd", description)
    }

    override fun onAdImpression() {
        super.onAdImpression()
    }

    override fun onAdReceived(inReadAdView: InReadAdView, adRatio: AdRatio) {
        // Index 0 puts the ad view below any tracker view already added, because later children
        // draw on top. The ratio sent to Dart is computed from the container's width at this
        // moment.
        container.addView(inReadAdView,0)

        mChannel.invokeMethod("OnAdLoaded", adRatio.getAdSlotRatio(container.width))
    }

    override fun onAdExpandedToFullscreen() {
        super.onAdExpandedToFullscreen()
    }

    override fun onAdCollapsedFromFullscreen() {
        super.onAdCollapsedFromFullscreen()
    }

    override fun onAdClosed() {
        super.onAdClosed()
    }

    override fun onAdRatioUpdate(adRatio: AdRatio) {
        mChannel.invokeMethod("OnRatioUpdated", adRatio.getAdSlotRatio(container.width))
    }

    override fun onFailToReceiveAd(failReason: String) {
        super.onFailToReceiveAd(failReason)
        mChannel.invokeMethod("OnFailToReceiveAd", failReason)
    }
}
