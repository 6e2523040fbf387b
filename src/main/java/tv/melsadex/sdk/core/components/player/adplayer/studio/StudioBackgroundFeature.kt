/*
 * Downloads one image and sets it as a ViewGroup's background, reporting a failed download to the
 * StudioCallback.
 */
package tv.melsadex.sdk.core.components.player.adplayer.studio

import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import java.io.IOException
import tv.melsadex.sdk.util.Utils
import tv.melsadex.sdk.utils.imageManager.ImageDownloader

/**
 * Shows the image the player page asks for as the background behind the player.
 */
internal class StudioBackgroundFeature(
    private val callback: StudioCallback,
    private val imageUrl: String,
    private val downloader: ImageDownloader,
) {
    private var parent: ViewGroup? = null

    fun attachToMediaView(parent: ViewGroup) {
        this.parent = parent
        // The view work is moved to the main thread whatever thread the downloader calls back on.
        // If release ran first, the this.parent check drops the image, but a failed download is
        // still reported.
        downloader.download(imageUrl) { bitmap ->
            Utils.runOnMainThread {
                if (bitmap == null) {
                    callback.onStudioError(IOException("Cannot load background image $imageUrl"))
                } else {
                    this.parent?.background = BitmapDrawable(parent.resources, bitmap)
                }
            }
        }
    }

    fun release() {
        parent?.background = null
        parent = null
    }
}
