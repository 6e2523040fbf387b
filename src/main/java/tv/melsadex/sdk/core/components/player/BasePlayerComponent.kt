/*
 * Base of the video player component. It keeps the video asset for its creative ratio and the
 * AdCoreInput that subclasses report to, and subclasses supply the MediaView attach and release
 * steps.
 */
package tv.melsadex.sdk.core.components.player

import android.content.Context
import tv.melsadex.sdk.core.AdCoreInput
import tv.melsadex.sdk.core.components.AssetComponent
import tv.melsadex.sdk.core.model.VideoAsset
import tv.melsadex.sdk.renderer.MediaView

/**
 * The component playing the ad's video; it reports to the ad core.
 */
abstract class BasePlayerComponent(
    private val videoAsset: VideoAsset,
    protected val adCoreInput: AdCoreInput,
    context: Context,
) : AssetComponent(videoAsset) {

    fun creativeRatio(): Float = videoAsset.creativeRatio

    abstract fun attachToMediaView(mediaView: MediaView)

    abstract fun release()
}
