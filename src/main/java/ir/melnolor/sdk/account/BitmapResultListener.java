/*
 * Hands a downloaded Bitmap from Volley directly to a raw ResultCallback's onSuccess, with no
 * scaling or caching. The raw type is why the call is marked unchecked.
 */
package ir.melnolor.sdk.account;

import android.graphics.Bitmap;

import com.android.volley.Response;

import ir.melnolor.sdk.ApiHelper;

@SuppressWarnings("rawtypes")
final class BitmapResultListener implements Response.Listener<Bitmap> {

    final AccountHelper helper;
    final ApiHelper.ResultCallback callback;

    BitmapResultListener(AccountHelper helper, ApiHelper.ResultCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(final Bitmap response) {
        callback.onSuccess(response);
    }
}
