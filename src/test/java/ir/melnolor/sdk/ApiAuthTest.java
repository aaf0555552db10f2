/*
 * Checks the Authorization header that ApiAuth.buildHeaders produces. checkedParts builds the
 * header and splits it on colons. It then recomputes the HMAC-SHA256 signature from the app key,
 * device, method, encoded URL, timestamp, nonce and body MD5, and compares it with the header's
 * third part. The test then checks whether a user token is appended as a sixth part.
 */
package ir.melnolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiAuthTest {

    private static final String SECRET = Base64.getEncoder().encodeToString("the secret".getBytes(StandardCharsets.UTF_8));
    private static final String URL = "https://www.Store-Service.example/api/service/Account/Login";

    /** Checks the header's parts and its HMAC, computed here from the header's own nonce and ts. */
    private static String[] checkedParts(String body, String token) throws Exception {
        String header = ApiAuth.buildHeaders(body, "device-1", token, "POST", URL, "app-1", SECRET).get("Authorization");
        assertTrue(header.startsWith("amx app-1:device-1:"));
        // Splitting on ":" is sound because a Base64 signature never contains a colon; the parts
        // are app key, device, signature, nonce, timestamp and an optional token.
        String[] parts = header.substring("amx ".length()).split(":");
        String nonce = parts[3];
        String ts = parts[4];
        // The header's timestamp, in seconds, must lie 20 seconds before the current time, with 2
        // seconds of slack either way.
        assertEquals(System.currentTimeMillis() / 1000 - 20, Long.parseLong(ts), 2);

        // An empty body contributes an empty MD5 part, not the digest of zero bytes.
        String bodyMd5 = body.isEmpty() ? ""
                : Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)));
        // The URL is lower-cased, then URL-encoded, then lower-cased again, so the escapes come
        // out in lower case, as in "https%3a%2f%2f".
        String message = "app-1" + "device-1" + "POST" + URLEncoder.encode(URL.toLowerCase(), "UTF-8").toLowerCase()
                + ts + nonce + bodyMd5;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(SECRET), "HmacSHA256"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8))), parts[2]);
        return parts;
    }

    @Test
    public void authorizationIsSignedWithAndWithoutToken() throws Exception {
        String[] withToken = checkedParts("{\"UserName\":\"sara\"}", "user-token");
        assertEquals(6, withToken.length);
        assertEquals("user-token", withToken[5]);
        // A null token and an empty token both leave the header at five parts, with nothing after
        // the timestamp.
        assertEquals(5, checkedParts("", null).length);
        assertEquals(5, checkedParts("{}", "").length);
    }
}
