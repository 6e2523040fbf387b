/*
 * Wraps an OkHttp Call behind HttpCall. Results come back wrapped in DefaultHttpResponse, and the
 * callback receives this wrapper, not the raw Call.
 */
package tv.melsadex.sdk.network.http.impl

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import tv.melsadex.sdk.network.HttpCall
import tv.melsadex.sdk.network.HttpCallback
import tv.melsadex.sdk.network.HttpClient
import tv.melsadex.sdk.network.HttpResponse

class DefaultHttpCall(private val call: Call) : HttpCall {
    override fun setClient(httpClient: HttpClient) {}

    /**
     * Blocks the calling thread until the response arrives.
     */
    override fun execute(): HttpResponse = DefaultHttpResponse(call.execute())

    override fun enqueue(callback: HttpCallback) {
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onFailure(this@DefaultHttpCall, e)
            }

            // Any status lands here, 404 included, so callers must check isSuccessful and close
            // the response.
            override fun onResponse(call: Call, response: Response) {
                callback.onSuccess(this@DefaultHttpCall, DefaultHttpResponse(response))
            }
        })
    }

    override fun cancel() = call.cancel()
}
