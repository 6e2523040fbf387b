/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package media.sdk.core.api;

/**
 * Unchecked error raised by the SDK when it is used wrongly (e.g. a null player UI).
 */
public class SdkException extends RuntimeException {

    public SdkException(String message) {
        super(message);
    }
}
