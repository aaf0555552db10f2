/*
 * Routes a Volley failure to a ResultCallback's error path, passing the HTTP status code, or 0
 * when the error carries no network response.
 */
package ir.melnolor.sdk;

import com.android.volley.VolleyError;

public final class ApiHelper {
    public static <T> void deliverError(VolleyError error, ResultCallback<T> callback) {
        int errorCode = 0;
        if (error.networkResponse != null)
            errorCode = error.networkResponse.statusCode;

        callback.onError(errorCode, error);
    }

    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(int errorCode, VolleyError error);
    }
}
