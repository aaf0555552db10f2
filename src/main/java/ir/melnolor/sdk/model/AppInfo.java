/*
 * Gson model of the app-info reply: display name, icon image URL and developer name, read from the
 * capitalised JSON keys named in the annotations.
 */
package ir.melnolor.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppInfo {
    @SerializedName("Name")
    @Expose
    public String name;
    @SerializedName("Icon")
    @Expose
    public String icon;
    @SerializedName("Developer")
    @Expose
    public String developer;
}
