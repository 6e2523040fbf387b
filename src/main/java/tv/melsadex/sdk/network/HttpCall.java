package tv.melsadex.sdk.network;

import java.io.IOException;

/**
 * A prepared request from HttpClient.newCall. execute blocks the calling thread and returns the
 * response. enqueue reports the outcome through HttpCallback instead.
 */
public interface HttpCall {

    void setClient(HttpClient httpClient);

    /**
     * Executes the request synchronously.
     *
     * <p>The caller should close the response, and can do so using
     * try-with-resources:
     * <pre><code>
     *   try(HttpResponse response = call.execute()) {
     *
     *   }
     * </code></pre>
     *
     * @return the {@link HttpResponse} corresponding to {@code call}
     * @throws IOException if the request fails
     */
    HttpResponse execute() throws IOException;

    /**
     * Executes the given request asynchronously.
     *
     * @param callback the {@link HttpCallback callback} to notify of the response
     */
    void enqueue(HttpCallback callback);

    /**
     * Cancels this call.
     */
    void cancel();
}
