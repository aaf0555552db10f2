/*
 * Text view that draws its text in a FontLoader typeface, choosing the style from its own fontType
 * attribute in XML, or normal style when constructed in code. In the layout editor preview, where
 * isInEditMode is true, it keeps the default font, since FontLoader is not called.
 */
package ir.melnolor.sdk.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ir.melnolor.sdk.FontLoader;
import ir.melnolor.sdk.R;

public class DTextView extends AppCompatTextView {

    public DTextView(Context context) {
        super(context);
        applyFontType(Typeface.NORMAL, context);
    }

    private void applyFontType(int fontType, Context context) {
        if (!isInEditMode()) {
            setTypeface(FontLoader.getTypeface(fontType, context));
        }
    }

    /**
     * attrs may be null, in which case obtainStyledAttributes finds no fontType and the style
     * stays Typeface.NORMAL.
     */
    public DTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray arr =
                context.getTheme().obtainStyledAttributes(
                        attrs,
                        R.styleable.DTextView,
                        0, 0);
        int fontType = arr.getInt(R.styleable.DTextView_fontType, Typeface.NORMAL);
        // Recycling right after the single read returns the array to the pool before the typeface
        // is set.
        arr.recycle();
        applyFontType(fontType, context);
    }
}
