/*
 * Binds an InReadAd's text, ad choices, close, player and tracking components to the inflated
 * container, and serves as the ad's FullscreenControl. A fullscreen request goes through inReadAd
 * and comes back here as enterFullscreen or exitFullscreen. The player sits in one MediaView at a
 * time, inline or in the dialog's, and a non-null fullscreen dialog is the only record of which.
 * Layout feeds back to the ad: onMeasure reads the creative ratio and onSizeChanged reports the
 * slot size.
 */
package tv.melsadex.sdk.renderer

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.roundToInt
import tv.melsadex.sdk.InReadAd
import tv.melsadex.sdk.binding.FullscreenBinding
import tv.melsadex.sdk.binding.InreadContainerBinding
import tv.melsadex.sdk.core.AdCore
import tv.melsadex.sdk.core.components.TextComponent
import tv.melsadex.sdk.core.model.SlotSize
import tv.melsadex.sdk.util.pxToDp

/**
 * Shows an in-read ad: header title, the player sized by the creative ratio, footer and call to
 * action, ad choices and close button. The resize button takes the player fullscreen and back.
 */
@SuppressLint("ViewConstructor")
class InReadAdView internal constructor(context: Context, private val inReadAd: InReadAd) :
    FrameLayout(context), AdCore.FullscreenControl {

    private val binding = InreadContainerBinding.inflate(LayoutInflater.from(context), this, true)
    private var fullscreen: Dialog? = null
    private var fullscreenBinding: FullscreenBinding? = null

    init {
        showText(inReadAd.titleComponent, binding.headerTitle)
        showText(inReadAd.sponsoredComponent, binding.footerTitle)
        showText(inReadAd.ctaComponent, binding.cta)
        binding.cta.setOnClickListener { inReadAd.adCore.click() }
        // With no title the header is hidden, so ad choices move to the media view's own slot;
        // with a title they sit in the header and that slot is hidden.
        if (inReadAd.titleComponent == null) {
            binding.headerContainer.hide()
            inReadAd.adChoicesComponent.view = binding.mediaViewAdChoice
        } else {
            binding.mediaViewAdChoice.hide()
            inReadAd.adChoicesComponent.view = binding.headerAdChoice
        }
        binding.closeCountdown.hide()
        inReadAd.closeButtonComponent?.let { close ->
            close.view = binding.closeButton
            binding.closeButton.setOnClickListener { inReadAd.closeAd() }
        } ?: binding.closeContainer.hide()
        // A tap only asks inReadAd to switch mode; the dialog itself only opens in enterFullscreen
        // and closes in exitFullscreen.
        binding.resizeContainer.setOnClickListener {
            if (fullscreen == null) inReadAd.enterFullscreen() else inReadAd.exitFullscreen()
        }

        inReadAd.playerComponent.view = binding.mediaView
        inReadAd.playerComponent.attachToMediaView(binding.mediaView)
        inReadAd.setFullscreenControl(this)
        inReadAd.setAdRatioChangeListener(object : InReadAd.AdRatioChangeListener {
            // A layout pass is enough, since onMeasure recomputes the player height from the new
            // ratio.
            override fun onAdRatioChanged() = requestLayout()
        })
        inReadAd.setCloseAdListener(object : InReadAd.CloseAdListener {
            override fun onCloseAd() = hide()
        })
        inReadAd.adCore.trackVisibility(inReadAd.assetsComponents)
    }

    private fun showText(component: TextComponent?, view: TextView) {
        if (component == null) {
            view.hide()
        } else {
            view.text = component.text
            component.view = view
        }
    }

    /** The player's height follows the width and the creative ratio. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Set before super.onMeasure so this pass already measures the new height; at 1080 px wide
        // and a ratio of 16/9, 1080 / 1.777… = 607.5, which rounds to 608 px.
        binding.mediaView.layoutParams.height =
            (MeasureSpec.getSize(widthMeasureSpec) / inReadAd.adRatio.creativeRatio).roundToInt()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The ad gets the slot in dp, on the first layout from zero size and on each change after
        // it.
        inReadAd.setSlotSize(SlotSize(pxToDp(context, w), pxToDp(context, h)))
    }

    override fun enterFullscreen() {
        val full = FullscreenBinding.inflate(LayoutInflater.from(context))
        full.closeButton.setOnClickListener { inReadAd.exitFullscreen() }
        // The inline media view is emptied first, because a view can have only one parent.
        binding.mediaView.removeAllViews()
        inReadAd.playerComponent.attachToMediaView(full.mediaView)
        fullscreenBinding = full
        fullscreen = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(full.rootView)
            // A back press cancels the dialog; it is routed through inReadAd like the close
            // button, so the ad and this view stay in the same mode.
            setOnCancelListener { inReadAd.exitFullscreen() }
            show()
        }
    }

    override fun exitFullscreen() {
        // Each step tolerates a missing dialog, so a call while inline only reattaches the player
        // to the inline media view.
        fullscreenBinding?.mediaView?.removeAllViews()
        fullscreen?.dismiss()
        fullscreen = null
        fullscreenBinding = null
        inReadAd.playerComponent.attachToMediaView(binding.mediaView)
    }
}
