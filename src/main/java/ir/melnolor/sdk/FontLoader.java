/*
 * Loads the bold and regular typefaces from the app's assets once and hands them out by style. The
 * first getTypeface call builds the shared instance with its context; later calls ignore their
 * context and reuse the cached faces. Any style other than Typeface.BOLD, including BOLD_ITALIC,
 * gets the regular face.
 */
package ir.melnolor.sdk;

import android.content.Context;
import android.graphics.Typeface;

public final class FontLoader {

    private static FontLoader instance;
    private final Typeface boldTypeface;
    private final Typeface regularTypeface;

    private FontLoader(Context context) {
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "Vazir-Bold-FD.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "Vazir-FD.ttf");
    }

    private static FontLoader getInstance(Context context) {
        if (instance == null) {
            instance = new FontLoader(context);
        }
        return instance;
    }

    public static Typeface getTypeface(int style, Context context) {
        switch (style) {
            case Typeface.BOLD:
                return getInstance(context).boldTypeface;
            default:
                return getInstance(context).regularTypeface;
        }
    }
}
