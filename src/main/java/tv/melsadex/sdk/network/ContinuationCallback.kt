/*
 * Adapts HttpCallback to a coroutine, resuming the continuation with the response on success or
 * the exception on failure.
 */
package tv.melsadex.sdk.network

import kotlinx.coroutines.CancellableContinuation

internal class ContinuationCallback(private val continuation: CancellableContinuation<HttpResponse>) :
    HttpCallback {
    override fun onSuccess(call: HttpCall?, networkResponse: HttpResponse) {
        continuation.resumeWith(Result.success(networkResponse))
    }

    override fun onFailure(call: HttpCall?, e: Exception) {
        continuation.resumeWith(Result.failure(e))
    }
}
