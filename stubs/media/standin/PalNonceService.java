package media.standin;

// Stand-in for Google's PAL (Programmatic Access Library) nonce service (play-services-pal is not
// served): it makes a nonce for a request from the request's fields and fresh randomness, and
// records each request it is sent.

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PalNonceService {

    /** The requests made, as "player|ppid|width|height". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final SecureRandom random = new SecureRandom();

    private PalNonceService() {
    }

    /**
     * Answers synchronously, unlike PAL's NonceLoader, which delivers its NonceManager through an
     * asynchronous Task.
     */
    public static String generateNonce(String playerType, String ppid, int width, int height) {
        String request = playerType + "|" + ppid + "|" + width + "|" + height;
        requests.add(request);
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        String nonce = Base64.encodeToString((request + "|" + Base64.encodeToString(salt, Base64.NO_WRAP)).getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        Log.i("PalNonceService", "nonce for " + request);
        return nonce;
    }
}
