/*
 * Adapts an OkHttp Response to HttpResponse. The body is wrapped once at construction, so body()
 * returns the same wrapper each time.
 */
package tv.melsadex.sdk.network.http.impl

import java.io.InputStream
import okhttp3.Response
import tv.melsadex.sdk.network.HttpResponse
import tv.melsadex.sdk.network.ResponseBody

class DefaultHttpResponse(private val response: Response) : HttpResponse {
    private val body = DefaultResponseBody(response.body()!!)

    override fun code() = response.code()

    override fun isSuccessful() = response.isSuccessful

    override fun body(): ResponseBody = body

    override fun header(name: String): String? = response.header(name)

    // One "Name: value" entry per header line
    override fun headers(): List<String> =
        response.headers().let { headers -> (0 until headers.size()).map { "${headers.name(it)}: ${headers.value(it)}" } }

    /**
     * Closing the response also closes its body.
     */
    override fun close() = response.close()
}

class DefaultResponseBody(private val body: okhttp3.ResponseBody) : ResponseBody {
    override fun contentType(): String? = body.contentType()?.toString()

    override fun byteStream(): InputStream = body.byteStream()

    /**
     * An OkHttp body can be read only once, so use either bytes() or byteStream(), not both.
     */
    override fun bytes(): ByteArray = body.bytes()

    override fun close() = body.close()
}
