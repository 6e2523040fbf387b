package tv.melsadex.sdk.network;

import java.lang.reflect.InvocationTargetException;

import tv.melsadex.sdk.network.http.impl.DefaultHttpClient;
import tv.melsadex.sdk.network.http.impl.request.DefaultBuilder;

/**
 * Builds clients and request builders from configurable classes. These fall back to
 * DefaultHttpClient and DefaultBuilder when unset.
 */
public class HttpClientFactory {
    /**
     * Static, so a default set lazily by one factory instance is seen by all of them.
     */
    private static Class<? extends HttpClient> clientClass;
    private static Class<? extends HttpRequest.Builder> builderClass;

    /**
     * Get a new instance of a Network client.
     *
     * @return a new network instance from the class returned by {@link #getClientClass()} or {@code null} if it fails
     */
    public HttpClient newClient() {
        try {
            // Invokes the first public constructor with no arguments. A class with no public
            // constructor throws ArrayIndexOutOfBoundsException here, which ends in the null
            // return.
            return (HttpClient) getClientClass().getConstructors()[0].newInstance();
        } catch (Exception exception) {
            Exception toThrow;

            // Log some useful information about the error
            if (exception instanceof InstantiationException
                    || exception instanceof IllegalAccessException ||
                    exception instanceof InvocationTargetException) {
                toThrow = new InstantiationException("Unable to instantiate the " +
                        HttpClient.class.getSimpleName());
            } else if (exception instanceof ClassCastException) {
                toThrow = new InstantiationException("Unable to cast the given client to NetworkClient" +
                        HttpClient.class.getSimpleName());
            } else {
                // Any other exception returns null without printing anything.
                return null;
            }

            // Prints only this summary exception; the caller still gets null.
            toThrow.printStackTrace();
        }

        return null;
    }

    /**
     * Get a new instance of a {@link HttpRequest.Builder}.
     * @return a new network client {@link HttpRequest.Builder} instance from the class
     * returned by {@link #getBuilderClass()} or {@code null} if it fails
     */
    public HttpRequest.Builder newBuilder() {
        try {
            // Same rules as newClient: first public constructor, no arguments, null on failure.
            return (HttpRequest.Builder) getBuilderClass().getConstructors()[0].newInstance();
        } catch (Exception exception) {
            Exception toThrow;

            // Log some useful information about the error
            if (exception instanceof InstantiationException
                    || exception instanceof IllegalAccessException ||
                    exception instanceof InvocationTargetException) {
                toThrow = new InstantiationException("Unable to instantiate the " +
                        HttpRequest.Builder.class.getSimpleName());
            } else if (exception instanceof ClassCastException) {
                toThrow = new InstantiationException("Unable to cast the given client to " +
                        HttpRequest.Builder.class.getSimpleName());
            } else {
                return null;
            }

            toThrow.printStackTrace();
        }
        return null;
    }

    /**
     * @return the currently assigned Network client {@link Class} or sets the value to {@link DefaultHttpClient}.
     */
    public Class<? extends HttpClient> getClientClass() {
        if (clientClass == null) {
            clientClass = DefaultHttpClient.class;
        }
        return clientClass;
    }

    /**
     * @return the currently assigned Network client {@link HttpRequest.Builder} {@link Class}
     * or sets the value to {@link DefaultBuilder}.
     */
    public Class<? extends HttpRequest.Builder> getBuilderClass() {
        if (builderClass == null) {
            builderClass = DefaultBuilder.class;
        }
        return builderClass;
    }
}
