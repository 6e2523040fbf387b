package tv.melsadex.sdk.network;

import java.util.concurrent.TimeUnit;

/**
 * HttpClientFactory creates implementations reflectively through their first public constructor,
 * which must take no arguments.
 */
public interface HttpClient {

    /**
     * Prepares a new {@link HttpCall} to transmit the given
     * {@link HttpRequest}.
     */
    HttpCall newCall(HttpRequest request);

    /**
     * Sets the timeout using the given parameters
     *
     * @param duration a duration of time to set the timeout to
     * @param unit the {@link TimeUnit} of the given {@code duration}
     */
    void setTimeout(int duration, TimeUnit unit);

    /**
     * Shuts down this instance.
     */
    void shutdown();
}
