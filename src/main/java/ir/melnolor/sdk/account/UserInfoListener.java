/*
 * Handles a login's UserInfo by storing it on the helper and reporting it. If the account still
 * needs permissions, it posts a signed account-token request whose reply becomes a permissions
 * page URI; otherwise it finishes. Token replies go to PermissionsListener and failures to
 * TokenErrorListener, and both share the same AccountListener. The request is queued under the
 * AccountHelper tag, so cancelling that tag also drops it.
 */
package ir.melnolor.sdk.account;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import ir.melnolor.sdk.ApiAuth;
import ir.melnolor.sdk.RequestManager;
import ir.melnolor.sdk.RequestSigner;
import ir.melnolor.sdk.exception.SdkException;
import ir.melnolor.sdk.model.AccountTokenRequest;
import ir.melnolor.sdk.model.TokenResponse;
import ir.melnolor.sdk.model.UserInfo;
import ir.melnolor.sdk.network.GsonRequest;

final class UserInfoListener implements Response.Listener<UserInfo> {

    final AccountHelper helper;
    final AccountHelper.AccountListener listener;
    final String redirectUri;

    UserInfoListener(AccountHelper helper, AccountHelper.AccountListener listener, String redirectUri) {
        this.helper = helper;
        this.listener = listener;
        this.redirectUri = redirectUri;
    }

    @Override
    public void onResponse(final UserInfo response) {
        // Stored before the listener runs, so code called from onSuccess already sees this result
        // on the helper.
        helper.lastAccount = response;
        listener.onSuccess(response);

        // Even when permissions are needed, onSuccess has already fired, but onAccount is not
        // called on this path.
        if (response.needSetPermission) {
            String url = null;
            try {
                // The headers are signed with this response's token, not the helper's stored one.
                // They are signed over the same AccountTokenRequest whose JSON is sent as the
                // body.
                url = Uri.parse("https://www.bankapi.example/api/service/")
                        .buildUpon()
                        .appendEncodedPath("account/token")
                        .build()
                        .toString();
                // build message with prepared parameters
                AccountTokenRequest msg = new AccountTokenRequest();
                // build request
                GsonRequest<TokenResponse> request = new GsonRequest<>(
                        Request.Method.POST,
                        url,
                        msg.toJsonObject(),
                        TokenResponse.class,
                        ApiAuth.buildHeaders(
                                msg.toString(),
                                RequestSigner.getAndroidId(helper.context),
                                response.token,
                                "POST",
                                url,
                                helper.config.appKey,
                                helper.config.secretKey),
                        helper.gson,
                        new PermissionsListener(helper, redirectUri, listener),
                        new TokenErrorListener(helper, listener)
                );
                // start request
                RequestManager.getInstance(helper.context).addToRequestQueue(request, "AccountHelper");
            } catch (SdkException e) {
                e.printStackTrace();
                // Reported with code 0 and the SdkException wrapped in a VolleyError. No request
                // is queued in this case.
                listener.onError(0, new VolleyError(e));
            }
        } else {
            // Without the permission step, the account is delivered right away, just after
            // onSuccess.
            listener.onAccount(response);
        }
    }
}
