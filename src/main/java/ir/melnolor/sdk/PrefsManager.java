/*
 * Keeps one process-wide PrefsManager that holds the application context, through which the SDK
 * and the tests open the SDK's SharedPreferences files.
 */
package ir.melnolor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/** A singleton class that holds the context and the shared preferences of the SDK
 */
public final class PrefsManager {

    private static PrefsManager instance;
    public final Context context;
    public SharedPreferences preferences;

    private PrefsManager(Context context) {
        // Only the application context is kept, so the singleton holds no reference to an Activity
        // that created it.
        this.context = context.getApplicationContext();
    }

    /** returns singleton instance of {@link PrefsManager}
     *
     * @param context to be passed
     * @return instance of {@link PrefsManager}
     */
    public static synchronized PrefsManager getInstance(Context context) {
        // Only the first call's context is used; every later call returns that same instance,
        // whatever context it passes.
        if (instance == null) {
            instance = new PrefsManager(context);
        }

        return instance;
    }
}
