/*
 * Asks servers for Brotli or gzip compression and transparently decompresses the response. When a
 * request carries no Accept-Encoding header, the interceptor adds "br,gzip", proceeds, and wraps a
 * compressed body in a streaming decoder, dropping the Content-Encoding and Content-Length
 * headers. When a request already sets Accept-Encoding, its response is returned untouched, so
 * decoding is left to the caller.
 */
package tv.melsadex.sdk.network.decode

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody

import okio.BufferedSource
import okio.GzipSource
import okio.buffer
import okio.source

import org.brotli.dec.BrotliInputStream

internal class DecodingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = if (chain.request().header("Accept-Encoding") == null) {
            val requestWithCompression = chain.request().newBuilder()
                .header("Accept-Encoding", "br,gzip")
                .build()
            val response = chain.proceed(requestWithCompression)
            decodeResponse(response)
        } else {
            chain.proceed(chain.request())
        }

        return response
    }

    /**
     * Determine if the response should be decoded
     */
    private fun Response.shouldDecode(): Boolean {
        // A HEAD response has no body; 1xx, 204 and 304 responses count as having one only when
        // they declare a Content-Length or chunked Transfer-Encoding.
        if (request().method() == "HEAD") return false
        val code = code()
        return !(code in 100..199 || code == 204 || code == 304)
                || (header("Content-Length")?.toLongOrNull() ?: -1L) != -1L
                || "chunked".equals(header("Transfer-Encoding"), ignoreCase = true)
    }

    private fun decodeResponse(response: Response): Response {
        if (!response.shouldDecode()) {
            return response
        }

        val responseBody = response.body() ?: return response
        val contentEncoding = response.header("Content-Encoding") ?: return response
        // Any other encoding, such as "deflate", leaves the response unchanged.
        val source = when {
            contentEncoding.equals("br", ignoreCase = true) -> {
                BrotliInputStream(responseBody.source().inputStream()).source().buffer()
            }
            contentEncoding.equals("gzip", ignoreCase = true) -> {
                GzipSource(responseBody.source()).buffer()
            }
            else -> {
                return response
            }
        }

        return response.newBuilder().apply {
            removeHeader("Content-Encoding")
            removeHeader("Content-Length")
            // A length of -1 marks the decoded size as unknown, since the compressed
            // Content-Length no longer applies.
            body(wrapBody(source, responseBody.contentType(), -1))
        }.build()
    }

    private fun wrapBody(source: BufferedSource, contentType: MediaType?, length: Long): ResponseBody {
        return DecodedResponseBody(length, contentType, source)
    }

    /**
     * The body exposes the decoder's source as given, so decompression happens only as the caller
     * reads.
     */
    internal class DecodedResponseBody(
        private val length: Long,
        private val contentType: MediaType?,
        private val source: BufferedSource
    ) : ResponseBody() {
        override fun contentLength(): Long {
            return length
        }

        override fun contentType(): MediaType? {
            return contentType
        }

        override fun source(): BufferedSource {
            return source
        }
    }
}
