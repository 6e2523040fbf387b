package tv.melsadex.sdk.network;

import java.io.IOException;
import java.io.InputStream;

/**
 * Call close when done with byteStream or bytes so the underlying resource is released.
 */
public interface ResponseBody {
    /**
     * @return the content type
     */
    String contentType();

    /**
     * Return the response body as a stream of bytes.
     * @return the response bytes
     */
    InputStream byteStream();

    /**
     * Return the response body as a byte array.
     * @return the response bytes
     */
    byte[] bytes() throws IOException;

    /**
     * Close the stream to release the resource associated
     */
    void close();
}
