/*
 * Checks whether the remote lib-js asset is newer than the stored copy and, if so, downloads and
 * installs it. maybeUpdateAssets reads the Last-Modified header with a HEAD request and compares
 * it in seconds with the value kept by AssetsStorage. On an update it saves the zip, reinstalls
 * from it, records the new timestamp and removes old versions, in that order. Both requests turn
 * the callback-based HTTP client into suspending calls through ContinuationCallback and cancel the
 * call if the coroutine is cancelled. Any exception is logged locally and to SumoLogger instead of
 * being thrown to the caller.
 */
package tv.melsadex.sdk.assets.updater

import android.content.Context
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import tv.melsadex.sdk.assets.AssetsStorage
import tv.melsadex.sdk.config.ConfigManager
import tv.melsadex.sdk.logging.sumo.SumoLogger
import tv.melsadex.sdk.network.ContinuationCallback
import tv.melsadex.sdk.network.HttpResponse
import tv.melsadex.sdk.network.http.impl.DefaultHttpClient
import tv.melsadex.sdk.network.http.impl.request.DefaultBuilder
import tv.melsadex.sdk.utils.logger.MelsadexLog

internal object AssetUpdater {
    private const val TAG = "AssetUpdater"

    suspend fun maybeUpdateAssets(context: Context) {
        try {
            // A missing endpoint or url makes `!!` throw, which the catch below logs like any
            // other failure.
            val assetUrl = ConfigManager.getConfig(context).libJsEndpoint?.url!!
            val date = fetchAssetLastModifiedDate(assetUrl)
            // Milliseconds become seconds so the value matches what setLastModified stores; a
            // remote 12:05:00 against a stored 12:02:00 differs by 180, which triggers an update.
            val lastModified = date.time / 1000

            val storedLastModified = AssetsStorage.getLastModified(context)
            // Update only when the remote asset is more than two minutes newer than the stored one
            if ((lastModified - storedLastModified) > 2 * 60) {
                MelsadexLog.d(TAG, "lib-js is outdated, starting update")
                fetchAndUpdateAsset(context, assetUrl)
                AssetsStorage.reinstallFromZip(context)
                // The timestamp is saved only after the download and reinstall succeed, so a
                // failure leaves the old value and the next call tries again.
                AssetsStorage.setLastModified(context, lastModified)
                AssetsStorage.cleanOldVersions(context)
            } else {
                MelsadexLog.d(TAG, "lib-js up to date")
            }
        } catch (e: Exception) {
            MelsadexLog.w(TAG, "Unable to update assets", e)
            SumoLogger.getInstance()?.logError("maybeUpdateAssets", "Unable to update assets", e)
        }
    }

    @Throws(ParseException::class)
    private suspend fun fetchAssetLastModifiedDate(url: String): Date {
        val client = DefaultHttpClient()
            .apply { setTimeout(2000, TimeUnit.MILLISECONDS) }

        val request = DefaultBuilder()
            .apply {
                url(url)
                head()
            }
            .build()

        val basicCall = client.newCall(request)
        // Suspends until the callback resumes the coroutine with the response or the failure.
        val response = suspendCancellableCoroutine<HttpResponse> { continuation ->
            continuation.invokeOnCancellation { basicCall.cancel() }
            basicCall.enqueue(ContinuationCallback(continuation))
        }
        // `use` closes the response on every path, including the throws below.
        response.use {
            if (!it.isSuccessful) {
                throw RuntimeException("Unable to fetch the Asset file HEAD, response not successful: code ${it.code()}")
            }
            val dateHeader = it.header("Last-Modified")
            if (dateHeader.isNullOrBlank()) {
                throw RuntimeException("Unexpected missing Last-Modified header")
            }

            // RFC 1123 date pattern; Locale.US keeps English day and month names parseable
            // whatever the device locale, and parse throws ParseException on a malformed header.
            val df = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
            df.timeZone = TimeZone.getTimeZone("GMT")
            return df.parse(dateHeader)
        }
    }

    private suspend fun fetchAndUpdateAsset(context: Context, url: String) {
        val client = DefaultHttpClient()
            .apply { setTimeout(10000, TimeUnit.MILLISECONDS) }

        val request = DefaultBuilder()
            .apply {
                url(url)
                headers(mapOf("Content-Encoding" to "br"))
            }
            .build()
        val httpCall = client.newCall(request)

        val response = suspendCancellableCoroutine<HttpResponse> { continuation ->
            continuation.invokeOnCancellation { httpCall.cancel() }
            httpCall.enqueue(ContinuationCallback(continuation))
        }
        response.use { response ->
            if (!response.isSuccessful) {
                throw RuntimeException("Unable to fetch the Asset file, response not successful: code ${response.code()}")
            }
            // The body is streamed into storage inside `use`, so it is fully read before the
            // response is closed.
            AssetsStorage.saveLibJsZip(context, response.body().byteStream())
        }
    }
}
