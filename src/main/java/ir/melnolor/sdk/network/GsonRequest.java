/*
 * Volley request that sends an optional JSON body and uses Gson to turn a 200 reply into an
 * instance of the given class, keeping Volley's cache headers. A missing response, any other
 * status, an unsupported charset or malformed JSON becomes a ParseError, which goes to the error
 * listener. Headers passed to the constructor replace Volley's defaults entirely.
 */
package ir.melnolor.sdk.network;

import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Gson Request
 * @param <T> target json message class
 */
public final class GsonRequest<T> extends JsonRequest<T> {

    /**
     * May be null, in which case getHeaders falls back to JsonRequest's defaults.
     */
    private Map<String, String> headers;
    private Gson gson;
    private Class<T> responseClass;

    public GsonRequest(int method,
                       String url,
                       JSONObject jsonRequest,
                       Class<T> responseClass,
                       Map<String, String> headers,
                       @NonNull Gson gson,
                       Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        // A null JSONObject sends no body. Otherwise its toString() text becomes the body, which
        // JsonRequest sends with a JSON content type.
        super(method, url, jsonRequest==null?null:jsonRequest.toString(), listener, errorListener);
        this.headers = headers;
        this.gson = gson;
        this.responseClass = responseClass;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Only exactly 200 counts as success, so a 201 or 204 reply also ends in a ParseError
        // rather than a parsed object.
        if (response == null || response.statusCode != 200) {
            return Response.error(new ParseError(response));
        } else {
            try {
                // The charset comes from the Content-Type header. Volley's single-argument parser
                // falls back to ISO-8859-1 when none is given.
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(
                        gson.fromJson(jsonString, responseClass),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JsonSyntaxException je) {
                return Response.error(new ParseError(je));
            }
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The caller's map is returned as is, with no merge, so any header Volley would add by
        // default must already be in it.
        if (headers != null)
            return headers;
        return super.getHeaders();
    }
}
