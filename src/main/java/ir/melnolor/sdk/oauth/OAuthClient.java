/*
 * Holds the context, app key pair and Gson for the OAuth flow. OAuthActivity reads only its
 * context, both for the device ID and for cancelling queued requests.
 */
package ir.melnolor.sdk.oauth;

import android.content.Context;

import com.google.gson.Gson;

import ir.melnolor.sdk.ApiAuth;

/**
 * OAuth Client
 */
public final class OAuthClient {

    final Context context;
    private final Gson gson;
    private final ApiAuth config;

    public OAuthClient(Context context, ApiAuth config, Gson gson) {
        this.context = context;
        this.config = config;
        this.gson = gson;
    }

}
