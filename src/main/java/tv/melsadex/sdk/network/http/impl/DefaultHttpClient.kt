/*
 * Holds one OkHttpClient that runs a DecodingInterceptor on every call. setTimeout swaps in a
 * derived client, and shutdown stops its dispatcher and empties its connection pool.
 */
package tv.melsadex.sdk.network.http.impl

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import tv.melsadex.sdk.network.HttpCall
import tv.melsadex.sdk.network.HttpClient
import tv.melsadex.sdk.network.HttpRequest
import tv.melsadex.sdk.network.decode.DecodingInterceptor
import tv.melsadex.sdk.network.http.impl.request.DefaultRequest

/**
 * OkHttp-backed client. Its single no-argument constructor is what HttpClientFactory calls.
 */
class DefaultHttpClient : HttpClient {
    private var okHttpClient = OkHttpClient.Builder()
        .addInterceptor(DecodingInterceptor())
        .build()

    override fun newCall(request: HttpRequest): HttpCall =
        DefaultHttpCall(okHttpClient.newCall((request as DefaultRequest).request))
            .apply { setClient(this@DefaultHttpClient) }

    // Applies to the calls created afterwards
    override fun setTimeout(duration: Int, unit: TimeUnit) {
        // newBuilder shares the dispatcher and connection pool, so derived clients reuse
        // connections; the call timeout covers the whole call.
        okHttpClient = okHttpClient.newBuilder().callTimeout(duration.toLong(), unit).build()
    }

    override fun shutdown() {
        okHttpClient.dispatcher().executorService().shutdown()
        okHttpClient.connectionPool().evictAll()
    }
}
