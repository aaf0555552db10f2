/*
 * Checks that PermissionResultActivity always finishes at once. In these cases it returns
 * RESULT_OK for the SDK's own redirect, and RESULT_CANCELED for a different host, a different
 * scheme or an intent with no data.
 */
package ir.melnolor.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionResultActivityTest {

    private static int resultOf(Intent intent) {
        Activity screen = Robolectric.buildActivity(PermissionResultActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultCode();
    }

    @Test
    public void onlyTheSdkRedirectIsOk() {
        assertEquals(Activity.RESULT_OK, resultOf(new Intent(Intent.ACTION_VIEW, Uri.parse("sdk://store-service.example"))));
        // A matching scheme with another host, then the SDK's host under another scheme: each is
        // rejected, so both the scheme and the host count.
        assertEquals(Activity.RESULT_CANCELED, resultOf(new Intent(Intent.ACTION_VIEW, Uri.parse("sdk://other.example"))));
        assertEquals(Activity.RESULT_CANCELED, resultOf(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store-service.example"))));
        assertEquals(Activity.RESULT_CANCELED, resultOf(new Intent()));
    }
}
