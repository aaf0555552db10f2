/*
 * Gives the account/token request body, which is always an empty JSON object, so toString returns
 * "{}".
 */
package ir.melnolor.sdk.model;

import org.json.JSONObject;

/**
 * Body of the account/token request: the user's token travels in the signed header, so the body
 * carries no fields.
 */
public final class AccountTokenRequest {

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

    public JSONObject toJsonObject() {
        return new JSONObject();
    }
}
