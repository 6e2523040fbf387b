/*
 * Collects the URL, headers, method and body and turns them into an OkHttp Request wrapped in
 * DefaultRequest. Values persist across build calls until reset.
 */
package tv.melsadex.sdk.network.http.impl.request

import okhttp3.Headers
import okhttp3.Request
import okhttp3.RequestBody
import tv.melsadex.sdk.network.HttpRequest

class DefaultRequest(val request: Request) : HttpRequest

/**
 * Builds GET requests unless another method is set. Its single no-argument constructor is what
 * HttpClientFactory calls.
 */
class DefaultBuilder : HttpRequest.Builder {
    private var url: String? = null
    private var headers: Map<String, String> = emptyMap()
    private var method = "GET"
    private var body: String? = null

    override fun url(url: String) = apply { this.url = url }

    override fun headers(headerMap: Map<String, String>) = apply { headers = headerMap }

    override fun method(method: String) = apply { this.method = method }

    fun head() = method("HEAD")

    fun body(payload: String) = apply { body = payload }

    override fun reset() = apply {
        url = null
        headers = emptyMap()
        method = "GET"
        body = null
    }

    /**
     * build throws when no URL is set, and OkHttp rejects a GET or HEAD that has a body and a POST
     * that lacks one; the body is sent with no content type.
     */
    override fun build(): HttpRequest =
        DefaultRequest(Request.Builder().url(url!!).headers(Headers.of(headers)).method(method, body?.let { RequestBody.create(null, it) }).build())
}
