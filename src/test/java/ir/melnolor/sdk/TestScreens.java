/*
 * Drives the SDK screens the way a user would. openLogin builds the login screen and waits until
 * it can be used, and tapLogin fills in both fields and clicks. waitFor runs the main looper until
 * a condition holds, so that server replies can arrive. tapLogin returns right after the click, so
 * callers that need the server's answer follow it with waitFor.
 */
package ir.melnolor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import ir.melnolor.sdk.account.AccountActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What the tests and HostExample do on the screens, as a user would. */
public final class TestScreens {

    /** Volley's replies are delivered through the main looper: runs it until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // Idles once before the first check, so a condition that already-queued work satisfies
        // passes without any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        // The deadline is checked before each 20 ms sleep. A condition that never holds therefore
        // fails a little after ten seconds, with an AssertionError rather than a hang.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the main looper");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idles again after each sleep to deliver whatever reply arrived on another thread in
            // the meantime.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the login screen and waits until app/info has answered and login is enabled. */
    public static AccountActivity openLogin(Intent intent) {
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        // Login is enabled once app/info has answered, also when that call fails; see
        // failedAppInfoStillEnablesLogin.
        waitFor(() -> screen.findViewById(R.id.login).isEnabled());
        return screen;
    }

    public static void tapLogin(Activity screen, String userName, String password) {
        ((TextView) screen.findViewById(R.id.username)).setText(userName);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        // performClick runs the click listener synchronously, so form-check messages are already
        // shown on return; only server replies need a later waitFor.
        screen.findViewById(R.id.login).performClick();
    }
}
