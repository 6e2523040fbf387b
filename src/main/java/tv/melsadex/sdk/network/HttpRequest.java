/*
 * Declares a request type built through a chainable Builder of url, headers and method.
 */
package tv.melsadex.sdk.network;

import java.util.Map;

public interface HttpRequest {

    interface Builder {
        Builder url(String url);

        Builder headers(Map<String, String> headerMap);

        Builder method(String method);

        Builder reset();

        HttpRequest build();
    }
}
