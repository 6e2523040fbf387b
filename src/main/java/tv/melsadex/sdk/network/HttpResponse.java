package tv.melsadex.sdk.network;

import java.io.Closeable;
import java.util.List;

/**
 * Closeable, so callers close it after use, for example with try-with-resources, to release the
 * body.
 */
public interface HttpResponse extends Closeable {

    /**
     * @return the HTTP status code
     */
    int code();

    /**
     * @return {@code true} if the request succeeded
     */
    boolean isSuccessful();

    /**
     * @return the response body
     */
    ResponseBody body();

    /**
     * Get the value of the response header with the given {@code name}.
     *
     * @return the value of the header with the given {@code name}
     */
    String header(String name);

    /**
     * @return the List of String representing all the response headers.
     */
    List<String> headers();
}
