package tv.melsadex.sdk.network;

/**
 * Receives the outcome of HttpCall.enqueue. The response passed to onSuccess is Closeable and
 * should be closed after reading.
 */
public interface HttpCallback {

    /**
     * @param call the {@link HttpCall}
     * @param response the received {@link HttpResponse}
     */
    void onSuccess(HttpCall call, HttpResponse response);

    /***
     * @param call the {@link HttpCall}
     * @param exception the thrown network exception
     */
    void onFailure(HttpCall call, Exception exception);
}
