/*
 * Checks one asset update round. The stored config points the lib-js endpoint at a MockWebServer
 * that answers a HEAD with a Last-Modified date and a GET with a gzip-encoded zip holding loader
 * version 34. The first maybeUpdateAssets must send HEAD then GET and leave version 34 loaded. A
 * second run that sees the same date must stop after its HEAD.
 */
package tv.melsadex.sdk.assets

import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.internal.http.HttpDate
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.melsadex.sdk.assets.updater.AssetUpdater

@RunWith(RobolectricTestRunner::class)
class AssetUpdaterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Formatted once, so both update runs are served the same date.
     */
    private val lastModified = HttpDate.format(Date())

    // lib-js 34, served gzip-encoded as the stand-in's newer archive
    private val archive = ByteArrayOutputStream().also { out ->
        GZIPOutputStream(out).use { gzip ->
            ZipOutputStream(gzip).use { zip ->
                mapOf("VERSION" to "34", "adloader.min.js" to "loader 34").forEach { (name, text) ->
                    zip.putNextEntry(ZipEntry(name))
                    // Closing the zip stream through use also closes the gzip stream, which writes
                    // both trailers before toByteArray reads the bytes.
                    zip.write(text.toByteArray())
                }
            }
        }
    }.toByteArray()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun newerArchiveIsDownloadedAndUsed() = runBlocking {
        server.setDispatcher(object : Dispatcher() {
            // Every answer carries the date, but only a GET gets the archive body.
            override fun dispatch(request: RecordedRequest) = MockResponse()
                .setHeader("Last-Modified", lastModified)
                .apply { if (request.method == "GET") setHeader("Content-Encoding", "gzip").setBody(Buffer().write(archive)) }
        })
        val config = """{"libJsEndpoint":{"url":"${server.url("/lib-js.zip")}"}}"""
        context.getSharedPreferences("MelsadexConfigFile", Context.MODE_PRIVATE).edit().putString("Config", config).commit()
        AssetsStorage.loadAdLoaderJs(context, false)

        AssetUpdater.maybeUpdateAssets(context)
        assertEquals(AdLoaderJs("loader 34", "34"), AssetsStorage.loadAdLoaderJs(context, false))
        // requestCount counts every request so far, and the list drains them in arrival order.
        assertEquals(listOf("HEAD", "GET"), List(server.requestCount) { server.takeRequest().method })

        // Same Last-Modified again: only the HEAD request
        AssetUpdater.maybeUpdateAssets(context)
        assertEquals("HEAD", server.takeRequest().method)
        // Three requests in total means the second run added no GET.
        assertEquals(3, server.requestCount)
    }
}
