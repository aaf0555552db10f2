/*
 * Routes a failed image request's VolleyError to ApiHelper.deliverError with the raw
 * ResultCallback. That helper, not this class, decides which error details the caller receives.
 */
package ir.melnolor.sdk.account;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ir.melnolor.sdk.ApiHelper;

@SuppressWarnings("rawtypes")
final class BitmapErrorListener implements Response.ErrorListener {

    final AccountHelper helper;
    final ApiHelper.ResultCallback callback;

    BitmapErrorListener(AccountHelper helper, ApiHelper.ResultCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onErrorResponse(VolleyError error) {
        ApiHelper.deliverError(error, callback);
    }
}
