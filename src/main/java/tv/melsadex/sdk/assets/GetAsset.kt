/*
 * Suspending wrappers that run AssetsStorage reads on the IO dispatcher: one loads the ad loader
 * script with its version, and the others read the HTML player or the ad core file from the folder
 * named by that version.
 */
package tv.melsadex.sdk.assets

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Assets management class
 * Only to know the current version and get a specific version.
 */
object GetAsset {

    /**
     * Load asset version
     */
    internal suspend fun getAdLoaderWithVersion(context: Context, overwriteWithDebug: Boolean = false) = withContext(Dispatchers.IO) {
        // overwriteWithDebug is passed as force, so true always re-unpacks the bundled zip.
        AssetsStorage.loadAdLoaderJs(context, overwriteWithDebug)
    }

    internal suspend fun getHTMLPlayer(assetVersion: String, context: Context): String? = withContext(Dispatchers.IO) {
        AssetsStorage.readCachedAsset(context, assetVersion = assetVersion, "adplayer.min.html")
    }

    internal suspend fun getJsAdCore(assetVersion: String, context: Context): String? =
        withContext(Dispatchers.IO) {
            AssetsStorage.readCachedAsset(context, assetVersion = assetVersion, "adcore.min.js")
        }
}
