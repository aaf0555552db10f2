/*
 * Reads payment parameters from the launching Intent, asks the gateway for a payment token over a
 * signed Volley POST, then hands the user to a browser view. On success it opens the gateway's
 * payment page, carrying the token and a return URL built from redirectUri and resNum. On an HTTP
 * error it opens redirectUri with a "payment" path and the error details. After every launch the
 * activity finishes at once, so it never shows a screen of its own. PaymentRequest carries the
 * credentials, Gson and context that the request building reads, and onDestroy cancels any request
 * still queued under its tag.
 */
package ir.melnolor.sdk.payment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import ir.melnolor.sdk.ApiAuth;
import ir.melnolor.sdk.ApiHelper;
import ir.melnolor.sdk.RequestManager;
import ir.melnolor.sdk.RequestSigner;
import ir.melnolor.sdk.exception.SdkException;
import ir.melnolor.sdk.model.TokenRequest;
import ir.melnolor.sdk.model.TokenResponse;
import ir.melnolor.sdk.network.GsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {
    PaymentRequest paymentRequest;
    String resNum;
    private String currency;
    String redirectUri;
    private String appKey;
    private String secretKey;
    private String userToken;
    private double amount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent() == null)
            finish();
        final Intent intent = getIntent();
        userToken = intent.getStringExtra("userToken");
        resNum = intent.getStringExtra("resNum");
        // A missing amount extra falls back to 0, and currency is taken as given because neither
        // is part of the required check below.
        amount = intent.getDoubleExtra("amount", 0);
        currency = intent.getStringExtra("currency");
        redirectUri = intent.getStringExtra("redirectUri");
        appKey = intent.getStringExtra("app_key");
        secretKey = intent.getStringExtra("secret_key");
        // If any of these five extras is null or empty, the activity ends with no network call and
        // no redirect, which also leaves paymentRequest null for onDestroy.
        if(TextUtils.isEmpty(userToken) || TextUtils.isEmpty(resNum) || TextUtils.isEmpty(redirectUri) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey)) {
            finish();
            return;
        }
        // Later steps read the user token, context, credentials and Gson back from this object,
        // and the success callback stores the received token on it.
        paymentRequest = new PaymentRequest(userToken, this , new ApiAuth(appKey, secretKey), new Gson(), redirectUri);
        try {
            final TokenRequest tokenRequest = new TokenRequest(resNum, amount, currency);
            final ApiHelper.ResultCallback<TokenResponse> callback = new ApiHelper.ResultCallback<TokenResponse>() {
                @Override
                public void onSuccess(TokenResponse result) {
                    final String token = result.token;
                    paymentRequest.token = token;
                    final String returnUrl = Uri.parse(redirectUri).buildUpon().appendQueryParameter("resNum", resNum).appendPath("payment").build().toString();
                    // The return URL goes in as a query parameter, so the builder encodes it and
                    // the gateway receives it whole next to the token.
                    final Uri uri = Uri.parse("https://www.paygate.example/service/").buildUpon().appendPath("payment").appendQueryParameter("token", token).appendQueryParameter("returnUrl", returnUrl).build();
                    // ACTION_VIEW lets the system pick a handler for the page, and finishing right
                    // after means Back does not land on this empty activity.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    finish();
                }

                @Override
                public void onError(int statusCode, VolleyError error) {
                    final Uri.Builder redirectUriBuilder = Uri.parse(redirectUri).buildUpon().appendPath("payment");
                    redirectUriBuilder.appendQueryParameter("errorCode", String.valueOf(statusCode));
                    try {
                        // Only errors that carry an HTTP response add a message, made by decoding
                        // the raw body bytes as UTF-8; every Java platform supports that charset.
                        if(error.networkResponse != null)
                            redirectUriBuilder.appendQueryParameter("errorMessage", new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    final Uri uri = redirectUriBuilder.build();
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    finish();
                }
            };
            final JSONObject body = tokenRequest.toJson();
            // Signed headers are computed over the request body
            final Map<String, String> headers = ApiAuth.buildHeaders(tokenRequest.toString(), RequestSigner.getAndroidId(paymentRequest.context),
                    paymentRequest.userToken, "POST", "https://www.paygate.example/api/service/payment/gettoken",
                    paymentRequest.apiAuth.appKey, paymentRequest.apiAuth.secretKey);
            // The request posts the JSON body with the signed headers and parses the reply into
            // TokenResponse with the shared Gson; both listeners feed the one callback, so the
            // redirect logic lives in one place.
            final GsonRequest<TokenResponse> request = new GsonRequest<>(Request.Method.POST,
                    "https://www.paygate.example/api/service/payment/gettoken", body, TokenResponse.class, headers,
                    paymentRequest.gson,
                    new Response.Listener<TokenResponse>() {
                        @Override
                        public void onResponse(TokenResponse response) {
                            callback.onSuccess(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failures go through ApiHelper.deliverError with the same callback,
                            // which is what reaches onError with a status code.
                            ApiHelper.deliverError(error, callback);
                        }
                    });
            // The shared REQUEST_TAG is what lets onDestroy cancel this request if the activity
            // goes away first.
            RequestManager.getInstance(paymentRequest.context).addToRequestQueue(request, PaymentRequest.REQUEST_TAG);
        } catch (SdkException e) {
            e.printStackTrace();
            // An SdkException raised while building the token request, body or headers redirects
            // with errorCode "0", so the caller can tell it apart from HTTP status codes.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUri).buildUpon().appendPath("payment")
                    .appendQueryParameter("errorCode", "0").build()));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers the early exit on missing extras, where no request was ever
        // queued.
        if (paymentRequest != null)
            RequestManager.getInstance(paymentRequest.context).cancelAll(PaymentRequest.REQUEST_TAG);
        super.onDestroy();
    }
}
