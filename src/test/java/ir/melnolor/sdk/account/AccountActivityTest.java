package ir.melnolor.sdk.account;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Test
    public void missingOrEmptyExtraFinishes() {
        assertTrue(Robolectric.buildActivity(AccountActivity.class).setup().get().isFinishing());
        Intent intent = new Intent().putExtra("redirectUri", "app://host").putExtra("app_key", "")
                .putExtra("secret_key", "c2VjcmV0");
        assertTrue(Robolectric.buildActivity(AccountActivity.class, intent).setup().get().isFinishing());
    }
}
