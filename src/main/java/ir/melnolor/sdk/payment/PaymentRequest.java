package ir.melnolor.sdk.payment;

import android.content.Context;

import com.google.gson.Gson;

import ir.melnolor.sdk.ApiAuth;

/**
 * Represents a payment request. Use this object to make payment request.
 *
 */
public final class PaymentRequest {
	
	/**
	 * The same tag must be used for enqueueing and for cancelAll, or pending requests survive
	 * onDestroy.
	 */
	static final String REQUEST_TAG = "PaymentHelper";
	/**
	 * Null until the gettoken call succeeds. It is the only mutable field.
	 */
	String token;
	final String userToken;
	final Context context;
	
	final ApiAuth apiAuth; 
	final Gson gson;

	private final String redirectUri;

	/**
	 * Creates a new instance of this objects.
	 */
	public PaymentRequest(String userToken, Context context, ApiAuth apiAuth, Gson gson, String redirectUri) {
		this.redirectUri = redirectUri;
		this.userToken = userToken;
		this.context = context;
		this.apiAuth = apiAuth; 
		this.gson = gson;
	}

}
