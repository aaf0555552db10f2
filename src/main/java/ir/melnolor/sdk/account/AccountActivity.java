/*
 * Shows a login screen for an app whose key, secret and redirectUri arrive as intent extras. On
 * creation it fetches the app's info and logo and enables the login button once that call ends,
 * whether it succeeds or fails. Login validates the fields, posts signed credentials, and hands
 * the reply and an AccountListener to AccountHelper.handleLogin. The result goes back either as an
 * activity result carrying the token (when isTokenExpired) or as a VIEW intent to redirectUri; a
 * back press reports cancellation the same two ways. A permission page opened externally returns
 * through onActivityResult, which reuses AccountHelper.lastAccount, and onDestroy cancels all
 * requests tagged "AccountHelper".
 */
package ir.melnolor.sdk.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;

import ir.melnolor.sdk.ApiAuth;
import ir.melnolor.sdk.ApiHelper;
import ir.melnolor.sdk.R;
import ir.melnolor.sdk.RequestManager;
import ir.melnolor.sdk.exception.SdkException;
import ir.melnolor.sdk.model.AppInfo;
import ir.melnolor.sdk.model.LoginRequest;
import ir.melnolor.sdk.model.UserInfo;
import ir.melnolor.sdk.network.GsonRequest;

import java.io.UnsupportedEncodingException;

public class AccountActivity extends AppCompatActivity {

    private String appKey;
    private String secretKey;
    private String redirectUri;
    /**
     * Chooses how results leave the screen: true means setResult to the caller, false means a VIEW
     * intent built on redirectUri.
     */
    boolean isTokenExpired;
    boolean loginSucceeded;
    EditText usernameField;
    EditText passwordField;
    Button loginButton;
    ImageView logoView;
    TextView errorView;
    AccountHelper accountApi;
    /**
     * Request code for the external permission page; onActivityResult matches on it.
     */
    private static final int RC_PERMISSION = 1255;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);

        // All three extras are required; if one is missing, the activity closes before any request
        // is made.
        if (getIntent() == null || !getIntent().hasExtra("redirectUri")
                || !getIntent().hasExtra("app_key")
                || !getIntent().hasExtra("secret_key")) {
            finish();
            return;
        }

        redirectUri = getIntent().getStringExtra("redirectUri");
        isTokenExpired = getIntent().getBooleanExtra("isTokenExpired", false);
        appKey = getIntent().getStringExtra("app_key");
        secretKey = getIntent().getStringExtra("secret_key");

        // Extras that are present but empty also close the activity, so later code can rely on
        // redirectUri, appKey and secretKey being non-empty.
        if (TextUtils.isEmpty(redirectUri) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey)) {
            finish();
            return;
        }

        // This helper supplies the signed headers, the Gson instance and the context used by every
        // request below.
        accountApi = new AccountHelper(this, "", new ApiAuth(appKey, secretKey), new Gson());

        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);
        logoView = findViewById(R.id.logo);
        errorView = findViewById(R.id.error_container);
        // Login stays disabled until the app-info request finishes, either way.
        loginButton.setEnabled(false);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                errorView.setText("");
                String finalError = "";
                boolean errorExists = false;

                // The checks are independent and each appends a line, so an empty username yields
                // both the empty and the length message. A username of "" with password "abc"
                // therefore shows three lines.
                if (TextUtils.isEmpty(username)) {
                    String error = getString(R.string.empty_username_error);
                    finalError = String.format("%s%s\n", finalError, error);
                    errorExists = true;
                }
                // The minimum lengths are 4 characters for the username and 6 for the password;
                // the same number is fed into the message's format string.
                if (username.length() < 4) {
                    String error = String.format(getString(R.string.username_length_error), 4);
                    finalError = String.format("%s%s\n", finalError, error);
                    errorExists = true;
                }
                if (TextUtils.isEmpty(password)) {
                    String error = getString(R.string.password_empty_error);
                    finalError = String.format("%s%s\n", finalError, error);
                    errorExists = true;
                }
                if (password.length() < 6) {
                    String error = String.format(getString(R.string.password_length_error), 6);
                    finalError = String.format("%s%s\n", finalError, error);
                    errorExists = true;
                }

                if (!errorExists) {
                    LoginRequest loginRequest = new LoginRequest(username, password);
                    try {
                        final AccountHelper.AccountListener loginListener = new AccountHelper.AccountListener() {
                            @Override
                            public void onAccount(UserInfo info) {
                                // onAccount ends the flow at once with the user info it receives.
                                returnResult(isTokenExpired, info.token, info.firstName, info.lastName, info.avatar);
                            }

                            @Override
                            public void onPermissionsUrl(Uri url) {
                                // The page opens in an external viewer; on return,
                                // onActivityResult sees RC_PERMISSION and finishes with the stored
                                // account.
                                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                                startActivityForResult(intent, RC_PERMISSION);
                            }

                            @Override
                            public void onError(int errorCode, VolleyError error) {
                                // The error body is shown as UTF-8 text next to the status code.
                                // When no response arrived, the text is empty and the code is 0,
                                // as set by ApiHelper.deliverError.
                                String errorMessage = "";
                                if (error.networkResponse != null)
                                    try {
                                        errorMessage = new String(error.networkResponse.data, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                errorView.setText("");
                                errorView.setText(String.format("%s ,کد خطا : %d", errorMessage, errorCode));
                                errorView.setTextColor(Color.RED);
                            }

                            @Override
                            public void onSuccess(UserInfo result) {
                                loginSucceeded = true;
                                loginButton.setText(getString(R.string.back_to_app));
                                // After success, the same button returns to the calling app with
                                // accountApi.lastAccount, and does nothing while that is still
                                // null.
                                loginButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (accountApi != null) {
                                            UserInfo info = accountApi.lastAccount;
                                            if (info != null)
                                                returnResult(isTokenExpired, info.token, info.firstName, info.lastName, info.avatar);
                                        }
                                    }
                                });

                                // The fields are locked so the credentials shown stay those of the
                                // account that logged in.
                                usernameField.setEnabled(false);
                                passwordField.setEnabled(false);

                                errorView.setText(getString(R.string.successful_login));
                                errorView.setTextColor(Color.GREEN);
                            }
                        };
                        // Redirect target of the permission page, handled by PermissionResultActivity
                        final String permissionRedirectUrl = "sdk://store-service.example";
                        String loginUrl = "https://www.store-service.example/api/service/account/login";
                        // The body is the JSON object, and the signature hashes that same JSON's
                        // string form, so both must come from the same LoginRequest.
                        GsonRequest<UserInfo> loginApiRequest = new GsonRequest<>(Request.Method.POST, loginUrl,
                                loginRequest.toJson(), UserInfo.class,
                                accountApi.getHeaders(loginUrl, loginRequest.toJson().toString(), "POST"), accountApi.gson,
                                new Response.Listener<UserInfo>() {
                                    @Override
                                    public void onResponse(UserInfo response) {
                                        accountApi.handleLogin(response, loginListener, permissionRedirectUrl);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        ApiHelper.deliverError(error, loginListener);
                                    }
                                });
                        // The request is tagged so that onDestroy can cancel it.
                        RequestManager.getInstance(accountApi.context).addToRequestQueue(loginApiRequest, "AccountHelper");

                    } catch (SdkException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    errorView.setText(finalError);
                    errorView.setTextColor(Color.RED);
                }
            }
        });
        try {
            final ApiHelper.ResultCallback<AppInfo> appInfoCallback = new ApiHelper.ResultCallback<AppInfo>() {
                @Override
                public void onSuccess(AppInfo result) {
                    TextView devName = findViewById(R.id.developer_name);
                    TextView appName = findViewById(R.id.app_name);

                    // Both labels come from format resources filled with the server's name and
                    // developer values.
                    appName.setText(String.format(getString(R.string.app_name_formatter), result.name));
                    devName.setText(String.format(getString(R.string.dev_name_formatter), result.developer));

                    final ApiHelper.ResultCallback<Bitmap> logoCallback = new ApiHelper.ResultCallback<Bitmap>() {
                        @Override
                        public void onSuccess(Bitmap result) {
                            logoView.setImageBitmap(result);
                        }

                        @Override
                        public void onError(int errorCode, VolleyError error) {

                        }
                    };
                    // The logo is decoded to fit within 400x400 pixels as ARGB_8888. A failure
                    // leaves the logo view unchanged, because logoCallback's error handler is
                    // empty.
                    ImageRequest logoRequest = new ImageRequest(result.icon, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            logoCallback.onSuccess(response);
                        }
                    }, 400, 400, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ApiHelper.deliverError(error, logoCallback);
                        }
                    });
                    RequestManager.getInstance(accountApi.context).addToRequestQueue(logoRequest, "AccountHelper");
                    // The button is enabled as soon as the logo request is queued, not when the
                    // logo arrives.
                    loginButton.setEnabled(true);
                }

                @Override
                public void onError(int errorCode, VolleyError error) {
                    // Login is enabled even when app info fails, so the user can still sign in
                    // without the header details.
                    loginButton.setEnabled(true);
                }
            };
            // appendEncodedPath adds "app/info" as given, without escaping the slash.
            String appInfoUrl = Uri.parse("https://www.store-service.example/api/service/").buildUpon()
                    .appendEncodedPath("app/info").build().toString();
            // The GET request has no body, so its signature uses an empty content hash.
            GsonRequest<AppInfo> appInfoRequest = new GsonRequest<>(Request.Method.GET, appInfoUrl, null, AppInfo.class,
                    accountApi.getHeaders(appInfoUrl, null, "GET"), accountApi.gson,
                    new Response.Listener<AppInfo>() {
                        @Override
                        public void onResponse(AppInfo response) {
                            appInfoCallback.onSuccess(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ApiHelper.deliverError(error, appInfoCallback);
                        }
                    });
            RequestManager.getInstance(accountApi.context).addToRequestQueue(appInfoRequest, "AccountHelper");
        } catch (SdkException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked: any return with RC_PERMISSION finishes with lastAccount when
        // it is set.
        if (requestCode == RC_PERMISSION && accountApi != null)
        {
            UserInfo info = accountApi.lastAccount;
            if (info != null)
                returnResult(isTokenExpired, info.token, info.firstName, info.lastName, info.avatar);
        }
    }

    final void returnResult(boolean isTokenExpired, String tokenStr, String firstName, String lastName, String avatar) {
        // The activity-result path carries only the token; the names and avatar are sent only on
        // the redirect path.
        if (isTokenExpired) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("token", tokenStr);
            setResult(RESULT_OK, returnIntent);
        } else {
            Uri redirectUrl = Uri.parse(redirectUri).buildUpon()
                    .appendPath("login")
                    .appendQueryParameter("token", tokenStr)
                    .appendQueryParameter("firstName", firstName)
                    .appendQueryParameter("lastName", lastName)
                    .appendQueryParameter("avatar", avatar)
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW, redirectUrl);
            // setPackage restricts the redirect to activities of this application's own package.
            intent.setPackage(getPackageName());
            startActivity(intent);
        }
        Toast.makeText(this, getString(R.string.successful_login), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onBackPressed() {
        final String errorMessage = getString(R.string.login_error);
        if (isTokenExpired) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("errorCode", 0);
            returnIntent.putExtra("errorMessage", errorMessage);
            setResult(RESULT_CANCELED, returnIntent);
        } else {
            // Cancellation mirrors returnResult's two paths, using errorCode 0 and the login_error
            // text.
            Uri.Builder redirectUrlBuilder = Uri.parse(redirectUri).buildUpon()
                    .appendPath("login")
                    .appendQueryParameter("errorCode", "0");

            redirectUrlBuilder.appendQueryParameter("errorMessage", errorMessage);

            Intent intent = new Intent(Intent.ACTION_VIEW, redirectUrlBuilder.build());
            startActivity(intent);
        }

        Toast.makeText(this, getString(R.string.unsuccessful_login), Toast.LENGTH_SHORT).show();
        // super.onBackPressed finishes the activity after the result or redirect has been issued.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // accountApi is null when onCreate exited early, and then there is nothing to cancel.
        if (accountApi != null)
            RequestManager.getInstance(accountApi.context).cancelAll("AccountHelper");
        super.onDestroy();
    }
}
