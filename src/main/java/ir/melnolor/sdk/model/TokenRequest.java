/*
 * Carries resNum, amount and currency and writes them as the JSON keys "ResNum", "Amount" and
 * "Currency", the same names the Gson annotations use. JSONObject.put rejects a NaN or infinite
 * amount with JSONException, which is caught and printed, so that object keeps only "ResNum".
 * Putting a null value removes the key instead of storing null, so a null currency leaves
 * "Currency" out. toString returns the JSON text.
 */
package ir.melnolor.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenRequest {

    @SerializedName("ResNum")
    @Expose
    private String resNum;
    @SerializedName("Amount")
    @Expose
    private double amount;
    @SerializedName("Currency")
    @Expose
    private String currency;

    public TokenRequest(String resNum, double amount, String currency) {
        this.resNum = resNum;
        this.amount = amount;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("ResNum", resNum);
            object.put("Amount", amount);
            object.put("Currency", currency);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
