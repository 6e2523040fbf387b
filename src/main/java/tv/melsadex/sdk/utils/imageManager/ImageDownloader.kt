/*
 * Fetches one URL per call through a fresh HttpClientFactory and hands a decoded Bitmap, or null,
 * to a callback.
 */
package tv.melsadex.sdk.utils.imageManager

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import tv.melsadex.sdk.network.HttpCall
import tv.melsadex.sdk.network.HttpCallback
import tv.melsadex.sdk.network.HttpClientFactory
import tv.melsadex.sdk.network.HttpResponse

/**
 * Downloads images over the SDK's HTTP stack.
 */
class ImageDownloader {
    /**
     * [onImage] gets the image, or null when it cannot be had, on the network thread.
     */
    fun download(url: String, onImage: (Bitmap?) -> Unit) {
        val factory = HttpClientFactory()
        // When no builder or client is available, onImage(null) runs at once on the caller's
        // thread, not on the network thread.
        val request = factory.newBuilder()?.url(url)?.build() ?: return onImage(null)
        val call = factory.newClient()?.newCall(request) ?: return onImage(null)
        call.enqueue(object : HttpCallback {
            override fun onSuccess(call: HttpCall, response: HttpResponse) = response.use {
                // use closes the response after decoding; an unsuccessful status gives null, and
                // so does a body that BitmapFactory cannot decode.
                onImage(if (it.isSuccessful) BitmapFactory.decodeStream(it.body().byteStream()) else null)
            }

            override fun onFailure(call: HttpCall, exception: Exception) = onImage(null)
        })
    }
}
