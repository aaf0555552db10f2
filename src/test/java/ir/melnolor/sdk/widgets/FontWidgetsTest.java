/*
 * Checks that DTextView, DButton and DEditText get their typeface from FontLoader. In the login
 * layout each widget takes bold or regular as its attributes set; built in code with no
 * attributes, each takes regular. assertSame also requires FontLoader to return one shared
 * instance per style, not a new Typeface on each call.
 */
package ir.melnolor.sdk.widgets;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ir.melnolor.sdk.FontLoader;
import ir.melnolor.sdk.R;
import ir.melnolor.sdk.account.AccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontWidgetsTest {

    @Test
    public void widgetsTakeBoldOrRegularFromFontLoaderInLayoutAndCode() {
        // The activity is built but not created, so onCreate never runs; it serves only as a
        // context for inflating the layout.
        Activity activity = Robolectric.buildActivity(AccountActivity.class).get();
        View layout = LayoutInflater.from(activity).inflate(R.layout.act_login, null);
        Typeface bold = FontLoader.getTypeface(Typeface.BOLD, activity);
        Typeface regular = FontLoader.getTypeface(Typeface.NORMAL, activity);
        assertNotSame(bold, regular);

        assertSame(bold, ((TextView) layout.findViewById(R.id.app_name)).getTypeface());
        assertSame(bold, ((DButton) layout.findViewById(R.id.login)).getTypeface());
        assertSame(regular, ((TextView) layout.findViewById(R.id.developer_name)).getTypeface());
        assertSame(regular, ((DEditText) layout.findViewById(R.id.username)).getTypeface());

        // Widgets built without attributes fall back to the regular typeface.
        assertSame(regular, new DTextView(activity).getTypeface());
        assertSame(regular, new DButton(activity).getTypeface());
        assertSame(regular, new DEditText(activity).getTypeface());
    }
}
