/*
 * Returns Settings.Secure.ANDROID_ID, read through the given context's content resolver, as a
 * string. It declares SdkException, although the shown body never throws it.
 */
package ir.melnolor.sdk;

import android.content.Context;
import android.provider.Settings;

import ir.melnolor.sdk.exception.SdkException;

public final class RequestSigner {

    /** returns the string representation of given unique number associated with
     * this application installation
     *
     * @param context to be accessed
     * @return Settings.Secure.ANDROID_ID as String
     */
    public static String getAndroidId(Context context) throws SdkException {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
