/*
 * Checks that clients from HttpClientFactory decode gzip and brotli response bodies, advertise
 * both encodings, and leave HEAD and 204 responses untouched. fetch serves one MockWebServer
 * response with the given Content-Encoding and runs a single request against it.
 */
package tv.melsadex.sdk.network

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.melsadex.sdk.network.http.impl.request.DefaultBuilder

@RunWith(RobolectricTestRunner::class)
class DecodingInterceptorTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /** With no bytes, the response is a 204 without a body or its length. */
    private fun fetch(encoding: String, bytes: ByteArray?, head: Boolean = false): HttpResponse {
        server.enqueue(MockResponse().setHeader("Content-Encoding", encoding).apply {
            if (bytes == null) setResponseCode(204).removeHeader("Content-Length") else setBody(Buffer().write(bytes))
        })
        val factory = HttpClientFactory()
        val builder = factory.newBuilder().url(server.url("/").toString())
        // head() is declared on DefaultBuilder, not on the type newBuilder returns.
        if (head) (builder as DefaultBuilder).head()
        return factory.newClient().newCall(builder.build()).execute()
    }

    @Test
    fun gzipBodyIsDecoded() {
        val gzip = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("gzip body".toByteArray()) } }
        fetch("gzip", gzip.toByteArray()).use {
            assertEquals("gzip body", String(it.body().bytes()))
            // After decoding, the response no longer claims to be gzip-encoded.
            assertEquals(null, it.header("Content-Encoding"))
        }
        // The client asked for both encodings, brotli first.
        assertEquals("br,gzip", server.takeRequest().getHeader("Accept-Encoding"))
    }

    @Test
    fun brotliBodyIsDecoded() {
        // {"decoded":"brotli"}, brotli-compressed
        val brotli = Base64.decode("iwmAeyJkZWNvZGVkIjoiYnJvdGxpIn0D", Base64.DEFAULT)
        fetch("br", brotli).use {
            assertEquals("{\"decoded\":\"brotli\"}", String(it.body().bytes()))
        }
    }

    @Test
    fun headAndNoContentResponsesAreLeftAlone() {
        // A HEAD response carries no body, so it keeps its 200 and its Content-Encoding header.
        fetch("gzip", ByteArray(0), head = true).use {
            assertEquals(200, it.code())
            assertEquals("gzip", it.header("Content-Encoding"))
        }
        assertEquals("HEAD", server.takeRequest().method)
        // The 204 with neither body nor length reads as an empty string, even though it claims
        // gzip.
        fetch("gzip", null).use { assertEquals("", String(it.body().bytes())) }
    }
}
