/*
 * Holds a username and password and writes them as a JSON object under "UserName" and "Password".
 * toString returns that JSON text, which AccountActivity both sends and hashes for the signature.
 * A JSONException is only printed, and the object is returned as far as it was filled.
 */
package ir.melnolor.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginRequest {

    private String userName;
    private String password;

    public LoginRequest(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("UserName", userName);
            object.put("Password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
