/*
 * Holds the state the account listeners share: the Android context, Gson, the app key pair, the
 * current token, and the last UserInfo a login produced. getHeaders signs a request with the
 * device's Android ID and this token. handleLogin feeds a login result through UserInfoListener,
 * which may then start a follow-up token request.
 */
package ir.melnolor.sdk.account;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import ir.melnolor.sdk.ApiAuth;
import ir.melnolor.sdk.ApiHelper;
import ir.melnolor.sdk.RequestSigner;
import ir.melnolor.sdk.exception.SdkException;
import ir.melnolor.sdk.model.UserInfo;

import java.util.Map;

public final class AccountHelper {

    final Context context;
    Gson gson;
    final ApiAuth config;
    private String token;

    /**
     * Set by UserInfoListener before any listener callback runs, so it already holds the newest
     * login result while a permissions request is still pending.
     */
    UserInfo lastAccount;

    public AccountHelper(Context context, String token, ApiAuth config, Gson gson) {
        this.context = context;
        this.token = token;
        this.config = config;
        this.gson = gson;
    }

    /**
     * UserInfoListener calls onSuccess first. It then calls onAccount when no permission is
     * needed; otherwise it calls onPermissionsUrl once a token reply arrives, or onError if that
     * request fails.
     */
    public interface AccountListener extends ApiHelper.ResultCallback<UserInfo>
    {
        void onPermissionsUrl(Uri uri);
        void onSuccess(UserInfo userInfo);
        void onAccount(UserInfo userInfo);
    }
    public interface TokenCallback {
        void onToken(String token);
        void onError(int errorCode, String errorMessage);
    }

    /**
     * Signs with the token given to the constructor, and passes on any SdkException raised while
     * the headers are built.
     */
    final Map<String, String> getHeaders(String uri, String body, String verb) throws SdkException
    {
        return ApiAuth.buildHeaders(
                body,
                RequestSigner.getAndroidId(context),
                token,
                verb,
                uri,
                config.appKey,
                config.secretKey
        );
    }

    final void handleLogin(UserInfo response, AccountListener listener, String redirectUri) {
        new UserInfoListener(this, listener, redirectUri).onResponse(response);
    }

}
