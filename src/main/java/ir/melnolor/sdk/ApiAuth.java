/*
 * Builds the Authorization header for signed API calls. buildHeaders picks a timestamp in whole
 * seconds and a random UUID nonce, then passes them to buildAuthHeader. buildAuthHeader joins the
 * app key, device id, method, encoded URL, timestamp, nonce and a Base64 MD5 of the body into one
 * string. It signs that string with HMAC-SHA256 under the Base64-decoded secret key and formats
 * the result. The static methods take the keys as arguments and keep no state, so every call
 * yields a fresh nonce and timestamp.
 */
package ir.melnolor.sdk;

import android.util.Base64;

import ir.melnolor.sdk.exception.SdkException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ApiAuth {

    public final String appKey;
    public final String secretKey;

    public ApiAuth(String appKey, String secretKey) {
        this.appKey = appKey;
        this.secretKey = secretKey;
    }

    // Builds the "amx" Authorization value, signed with HMAC-SHA256 over the request parts
    private static String buildAuthHeader(String requestMessage, String deviceId, String token,
                                          String ts, String nonce, String requestMethod,
                                          String url, String appKey, String secretKey) throws SdkException {
        // A null or empty body leaves this part as an empty string, so bodiless requests such as
        // GET sign without a content hash.
        String requestContentB64MD5 = "";
        if (requestMessage != null && !requestMessage.equals("")) {
            byte[] reqMessageMD5;
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // The digest covers requestMessage.getBytes() in the platform default charset,
                // whereas the signed message below is encoded as UTF-8.
                reqMessageMD5 = md5.digest(requestMessage.getBytes());
                requestContentB64MD5 = Base64.encodeToString(reqMessageMD5, Base64.NO_WRAP);
            } catch (final NoSuchAlgorithmException e) {
                throw new SdkException("error in hashing");
            }
        }

        String encodedUrl;
        try {
            encodedUrl = URLEncoder.encode(url.toLowerCase(), "UTF-8").toLowerCase();
        } catch (UnsupportedEncodingException e) {
            throw new SdkException("Something went wrong in header generation");
        }
        // The parts are joined with no separators, and their order is the signing contract;
        // reordering them changes every signature.
        final String message = appKey + deviceId + requestMethod + encodedUrl + ts + nonce + requestContentB64MD5;
        byte[] sk;
        Mac hmacSha256;
        String signature = "";
        try {
            // secretKey must be Base64 text; Android's Base64.decode throws
            // IllegalArgumentException on bad input, which none of the catches below converts to
            // SdkException.
            sk = Base64.decode(secretKey, Base64.NO_WRAP);
            hmacSha256 = Mac.getInstance("HmacSHA256");
            hmacSha256.init(new SecretKeySpec(sk, "HmacSHA256"));
            final byte[] signatureBytes = hmacSha256.doFinal(message.getBytes("UTF-8"));
            signature = Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
        } catch (final NoSuchAlgorithmException e) {
            throw new SdkException("error in hashing");
        } catch (final UnsupportedEncodingException e) {
            throw new SdkException("Something went wrong in header generation");
        } catch (final InvalidKeyException e) {
            throw new SdkException("error in hashing");
        }


        // The result has the shape "amx appKey:deviceId:signature:nonce:ts". The token is appended
        // below only when it is non-empty, and it is never part of the signed message.
        String authHeader = String.format("%s %s:%s:%s:%s:%s", "amx", appKey, deviceId, signature, nonce, ts);

        if (token != null && !token.equals("")) {
            String tokenHeader = String.format(":%s", token);
            authHeader = authHeader + tokenHeader;
        }

        return authHeader;
    }

    public static Map<String, String> buildHeaders(String requestMessage, String deviceId, String token, String requestMethod,
                                                   String url, String appKey, String secretKey) throws SdkException {
        Map<String, String> headersMap = new HashMap<>();

        Calendar cal = Calendar.getInstance();
        // The timestamp is taken 20 seconds in the past
        cal.add(Calendar.SECOND, -20);
        // The shifted time in milliseconds is divided down to whole seconds, so 1234567 ms becomes
        // "1234".
        String ts = String.valueOf(cal.getTimeInMillis() / 1000);
        // A new random nonce per call keeps two requests made in the same second distinct.
        String nonce = UUID.randomUUID().toString();
        final String authHeader = buildAuthHeader(requestMessage, deviceId, token, ts, nonce, requestMethod, url, appKey, secretKey);

        // The map holds only the Authorization entry; any other headers must be added by the
        // caller.
        headersMap.put("Authorization", authHeader);
        return headersMap;
    }
}
