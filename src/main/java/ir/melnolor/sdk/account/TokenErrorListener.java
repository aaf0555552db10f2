/*
 * Handles failures of the account-token request that UserInfoListener starts. It passes the
 * VolleyError to ApiHelper.deliverError with the same AccountListener that receives the successful
 * login.
 */
package ir.melnolor.sdk.account;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ir.melnolor.sdk.ApiHelper;

@SuppressWarnings("rawtypes")
final class TokenErrorListener implements Response.ErrorListener {

    final AccountHelper helper;
    final AccountHelper.AccountListener listener;

    TokenErrorListener(AccountHelper helper, AccountHelper.AccountListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onErrorResponse(VolleyError error) {
        ApiHelper.deliverError(error, listener);
    }
}
