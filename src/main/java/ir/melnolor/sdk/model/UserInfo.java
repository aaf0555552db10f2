/*
 * Gson model of the login reply: token, first and last name, avatar and a needSetPermission flag.
 * The flag defaults to false when the key is missing; AccountActivity returns the token, names and
 * avatar to the calling app.
 */
package ir.melnolor.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfo {
    @SerializedName("Token")
    @Expose
    public String token;
    @SerializedName("FirstName")
    @Expose
    public String firstName;
    @SerializedName("LastName")
    @Expose
    public String lastName;
    @SerializedName("Avatar")
    @Expose
    public String avatar;
    @SerializedName("NeedSetPermission")
    @Expose
    public boolean needSetPermission;
}
