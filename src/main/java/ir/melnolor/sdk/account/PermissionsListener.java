/*
 * Turns a successful account-token reply into the URI of the permissions page and passes it to
 * AccountListener.onPermissionsUrl. The caller is expected to open that page; no further request
 * is made here.
 */
package ir.melnolor.sdk.account;

import android.net.Uri;

import com.android.volley.Response;

import ir.melnolor.sdk.model.TokenResponse;

final class PermissionsListener implements Response.Listener<TokenResponse> {

    final AccountHelper helper;
    final String redirectUri;
    final AccountHelper.AccountListener listener;

    PermissionsListener(AccountHelper helper, String redirectUri, AccountHelper.AccountListener listener) {
        this.helper = helper;
        this.redirectUri = redirectUri;
        this.listener = listener;
    }

    @Override
    public void onResponse(TokenResponse response) {
        // The token and the caller's redirect URI go in through appendQueryParameter, so Uri
        // percent-encodes them. The path segment is appended as already encoded.
        Uri uri = Uri.parse("https://www.bankapi.example/service/")
                .buildUpon()
                .appendEncodedPath("user/app/permissions")
                .appendQueryParameter("token", response.token)
                .appendQueryParameter("redirectUrl", redirectUri)
                .build();
        listener.onPermissionsUrl(uri);
    }
}
