/*
 * Gson model holding the single "Token" string of a token reply; it is null when the key is
 * absent.
 */
package ir.melnolor.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokenResponse {

    @SerializedName("Token")
    @Expose
    public String token;

}
