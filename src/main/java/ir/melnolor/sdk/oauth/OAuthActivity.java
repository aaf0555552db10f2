/*
 * Starts an OAuth authorization for a bank in the browser. It reads the bank, sandbox flag,
 * redirect URI and key pair from the launching intent, takes the stored token from shared
 * preferences, and builds an authorize URI that carries that token and the device ID. With no
 * stored token, it first starts AccountActivity for a result, saves the token it returns, and then
 * authorizes. Failures are reported by opening the redirect URI with an oauth segment and
 * errorCode and errorMessage parameters.
 */
package ir.melnolor.sdk.oauth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.gson.Gson;

import ir.melnolor.sdk.ApiAuth;
import ir.melnolor.sdk.PrefsManager;
import ir.melnolor.sdk.R;
import ir.melnolor.sdk.RequestManager;
import ir.melnolor.sdk.RequestSigner;
import ir.melnolor.sdk.account.AccountActivity;
import ir.melnolor.sdk.account.AccountHelper;
import ir.melnolor.sdk.exception.SdkException;

import java.security.SecureRandom;

/**
 * OAuth Activity
 * You may launch this Activity and pass
 * "bankId" and "isSandBoxed" Parameters
 * together with "redirectUri", "app_key" and "secret_key".
 * If no token is stored yet, the account login is started first.
 * On failure the redirect uri is opened with the "errorCode" and "errorMessage" parameters.
 */
public class OAuthActivity extends AppCompatActivity {

    /**
     * Created in onCreate before the key check. It supplies the context for the device ID lookup
     * and for cancelling requests in onStop.
     */
    private OAuthClient client;
    private String bankId;
    private boolean sandbox;
    private String appKey;
    private String secretKey;

    private String redirectUri;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_oauth);

        Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }
        // Without both bankId and isSandBoxed, the activity closes silently and does not open the
        // redirect URI.
        if (!intent.hasExtra("bankId") || !intent.hasExtra("isSandBoxed")) {
            finish();
            return;
        }

        bankId = intent.getStringExtra("bankId");
        sandbox = intent.getBooleanExtra("isSandBoxed", false);
        redirectUri = intent.getStringExtra("redirectUri");
        appKey = intent.getStringExtra("app_key");
        secretKey = intent.getStringExtra("secret_key");

        PrefsManager pref = PrefsManager.getInstance(this);
        // The shared PrefsManager is pointed at the sdkTokenPref file each time, so this read and
        // the write in onToken use the same store. A missing token counts as empty and leads to
        // the login below.
        pref.preferences = pref.context.getSharedPreferences("sdkTokenPref", MODE_PRIVATE);
        String strToken = pref.preferences.getString("token", "");

        ApiAuth config = new ApiAuth(appKey, secretKey);
        client = new OAuthClient(this, config, new Gson());

        // If either key is missing, the activity closes without reporting anything to the redirect
        // URI.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey)) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(strToken)) {
            // log in first; the token comes back in onActivityResult
            Intent loginIntent = new Intent(this, AccountActivity.class);
            loginIntent.putExtra("redirectUri", redirectUri);
            loginIntent.putExtra("isTokenExpired", true);
            loginIntent.putExtra("app_key", appKey);
            loginIntent.putExtra("secret_key", secretKey);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 3900 is matched in onActivityResult; results with any other code are
            // ignored there.
            startActivityForResult(loginIntent, 3900);
            return;
        } else {
            startAuthorize(strToken);
        }
    }

    private void startAuthorize(String token) {
        try {
            // Random state sent as a query parameter. It lives only in this local variable.
            int state = Math.abs(new SecureRandom().nextInt());
            // The redirect sent to the server is the caller's redirectUri with an oauth segment
            // appended; for example, a redirect ending in /cb becomes /cb/oauth. Error reports use
            // the same form.
            String oauthRedirect = Uri.parse(redirectUri).buildUpon()
                    .appendPath("oauth")
                    .build()
                    .toString();
            // Every value is added with appendQueryParameter, so Uri encodes it. The stored
            // account token travels as boom_token, and the device ID lookup is what can throw
            // SdkException here.
            Uri uri = Uri.parse("https://app.bankapi.example:4433/oauth/").buildUpon()
                    .appendPath("authorize")
                    .appendQueryParameter("client_id", appKey)
                    .appendQueryParameter("device_id", RequestSigner.getAndroidId(client.context))
                    .appendQueryParameter("state", String.valueOf(state))
                    .appendQueryParameter("sandbox", String.valueOf(sandbox))
                    .appendQueryParameter("redirect_uri", oauthRedirect)
                    .appendQueryParameter("bank_id", bankId)
                    .appendQueryParameter("boom_token", token)
                    .appendQueryParameter("response_type", "code")
                    .build();
            // Finishing right after handing the URI to a browser means the result arrives at the
            // redirect URI, not back in this activity.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            finish();
        } catch (SdkException e) {
            e.printStackTrace();
            // If the device ID cannot be read, the caller still hears back through the redirect
            // URI, with errorCode 0 and the exception message.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUri).buildUpon().appendPath("oauth")
                    .appendQueryParameter("errorCode", "0")
                    .appendQueryParameter("errorMessage", e.getMessage()).build()));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onToken saves the token under the same preference key that onCreate reads, so later
        // launches skip login, and then starts authorization.
        AccountHelper.TokenCallback callback = new AccountHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                PrefsManager pref = PrefsManager.getInstance(OAuthActivity.this);
                pref.preferences = pref.context.getSharedPreferences("sdkTokenPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.preferences.edit();
                editor.putString("token", token);
                editor.apply();
                startAuthorize(token);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Uri uri = Uri.parse(redirectUri).buildUpon()
                        .appendPath("oauth")
                        .appendQueryParameter("errorCode", String.valueOf(errorCode))
                        .appendQueryParameter("errorMessage", errorMessage)
                        .build();
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                finish();
            }
        };

        // Only the login request started in onCreate is handled; any other request code leaves the
        // activity open with nothing happening.
        if (requestCode == 3900) {
            String message = null;
            int error = 0;
            if (resultCode == Activity.RESULT_OK) {
                // A successful result with no data, or with no token extra, returns without
                // redirecting or finishing, so the activity stays on its layout.
                if (data == null) {
                    return;
                }
                message = data.getStringExtra("token");
                if (message != null)
                    callback.onToken(message);
            } else {
                // A failed or cancelled login that returns no data is reported with code 0 and the
                // login_error string.
                if (data == null) {
                    callback.onError(0, getString(R.string.login_error));
                    return;
                }
                message = data.getStringExtra("errorMessage");
                // errorCode defaults to 0 when absent. A missing errorMessage extra gives null,
                // which is still passed to onError.
                error = data.getIntExtra("errorCode", 0);
                callback.onError(error, message);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (client != null) {
            // Cancels queued requests tagged OAuthHelper. Requests queued by UserInfoListener use
            // the AccountHelper tag and are not affected. client is null only if onCreate returned
            // before creating it.
            RequestManager.getInstance(client.context).cancelAll("OAuthHelper");
        }
    }
}
