/*
 * Sends one HTTP request per call and does not wait for it. Each call gets a fresh factory and
 * client, headers are parsed from a JSON object, a body is set only when the payload is not empty,
 * and the outcome is only logged.
 */
package tv.melsadex.sdk.engine.bridges

import java.util.concurrent.TimeUnit
import org.json.JSONObject
import tv.melsadex.sdk.network.HttpCall
import tv.melsadex.sdk.network.HttpCallback
import tv.melsadex.sdk.network.HttpClientFactory
import tv.melsadex.sdk.network.HttpResponse
import tv.melsadex.sdk.network.http.impl.request.DefaultBuilder
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * HTTP calls over the SDK's HTTP stack; their answers are only logged.
 */
internal class NetworkBridge : NetworkBridgeInterface {
    override fun asyncHttpCall(method: String, url: String, payload: String, headers: String, timeout: Int) {
        val factory = HttpClientFactory()
        // Text that is not a JSON object throws here, before anything is sent;
        // {"Accept":"text/plain"} becomes one Accept header.
        val headerJson = JSONObject(headers)
        val builder = factory.newBuilder() ?: return
        builder.url(url).method(method).headers(headerJson.keys().asSequence().associateWith { headerJson.getString(it) })
        if (payload.isNotEmpty()) {
            (builder as DefaultBuilder).body(payload)
        }
        val client = factory.newClient() ?: return
        // Set before newCall so this call gets it; 10 gives a 10-second limit on the whole call.
        client.setTimeout(timeout, TimeUnit.SECONDS)
        client.newCall(builder.build()).enqueue(object : HttpCallback {
            override fun onSuccess(call: HttpCall, response: HttpResponse) {
                MelsadexLog.d(TAG, "$method $url: ${response.code()}")
                response.close()
            }

            override fun onFailure(call: HttpCall, exception: Exception) {
                MelsadexLog.w(TAG, "$method $url failed", exception)
            }
        })
    }

    private companion object {
        const val TAG = "NetworkBridge"
    }
}
