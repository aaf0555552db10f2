/*
 * Forwards a parsed AppInfo from a successful Volley request straight to a ResultCallback. The
 * callback is held as a raw type, so the onSuccess call needs its unchecked warning suppressed.
 */
package ir.melnolor.sdk.account;

import com.android.volley.Response;

import ir.melnolor.sdk.ApiHelper;
import ir.melnolor.sdk.model.AppInfo;

@SuppressWarnings("rawtypes")
final class AppInfoListener implements Response.Listener<AppInfo> {

    final AccountHelper helper;
    final ApiHelper.ResultCallback callback;

    AppInfoListener(AccountHelper helper, ApiHelper.ResultCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(final AppInfo response) {
        callback.onSuccess(response);
    }
}
