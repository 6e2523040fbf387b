/*
 * Fire-and-forget HTTP access: nothing is returned, so callers never see the response or any
 * failure.
 */
package tv.melsadex.sdk.engine.bridges

interface NetworkBridgeInterface {
    /**
     * Sends the request without waiting for it. [headers] is a JSON object; [timeout] is in
     * seconds.
     */
    fun asyncHttpCall(method: String, url: String, payload: String, headers: String, timeout: Int)
}
