/*
 * Tests OAuthActivity's two paths. If the sdkTokenPref preferences hold a token, it opens the
 * authorize URI at once with that token as boom_token, then finishes. If not, it starts the login
 * screen for a result. A successful result stores the returned token and then authorizes, and a
 * cancelled one opens redirectUri plus /oauth with the error. No server is started, because the
 * login screen never runs here; its answer is handed in with receiveResult.
 */
package ir.melnolor.sdk.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import ir.melnolor.sdk.PrefsManager;
import ir.melnolor.sdk.R;
import ir.melnolor.sdk.account.AccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OAuthActivityTest {

    private static final String REDIRECT_URI = "hostapp://example.host";

    private static Intent intent() {
        return new Intent().putExtra("bankId", "bank-1").putExtra("isSandBoxed", true)
                .putExtra("redirectUri", REDIRECT_URI).putExtra("app_key", "app-1").putExtra("secret_key", "c2VjcmV0");
    }

    /** The preferences that OAuthActivity reads, through the same objects. */
    private static SharedPreferences tokenPrefs() {
        PrefsManager prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication());
        return prefs.context.getSharedPreferences("sdkTokenPref", Context.MODE_PRIVATE);
    }

    private static Uri authorizeUri(ShadowActivity screen) {
        Uri uri = screen.getNextStartedActivity().getData();
        // clearQuery keeps the scheme, host, port and path, so this checks the endpoint apart from
        // its parameters.
        assertEquals("https://app.bankapi.example:4433/oauth/authorize", uri.buildUpon().clearQuery().build().toString());
        assertEquals("app-1", uri.getQueryParameter("client_id"));
        // isSandBoxed true is sent as the text "true".
        assertEquals("true", uri.getQueryParameter("sandbox"));
        // The same redirectUri plus /oauth target is used by the error path.
        assertEquals(REDIRECT_URI + "/oauth", uri.getQueryParameter("redirect_uri"));
        assertEquals("bank-1", uri.getQueryParameter("bank_id"));
        assertEquals("code", uri.getQueryParameter("response_type"));
        // state is only required to be non-empty; no particular value is expected.
        assertFalse(uri.getQueryParameter("state").isEmpty());
        return uri;
    }

    @Test
    public void storedTokenOpensAuthorize() {
        tokenPrefs().edit().putString("token", "stored-token").commit();
        Activity screen = Robolectric.buildActivity(OAuthActivity.class, intent()).setup().get();
        // The stored token is sent unchanged as boom_token.
        assertEquals("stored-token", authorizeUri(shadowOf(screen)).getQueryParameter("boom_token"));
        assertTrue(screen.isFinishing());
    }

    /** Starts OAuthActivity with no stored token; it starts the login for a result, which gets this answer. */
    private static ShadowActivity loginAnswers(int resultCode, Intent result) {
        // Removing the token forces the login path, whatever an earlier test stored.
        tokenPrefs().edit().remove("token").commit();
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(OAuthActivity.class, intent()).setup().get());
        Intent login = screen.getNextStartedActivityForResult().intent;
        assertEquals(AccountActivity.class.getName(), login.getComponent().getClassName());
        // isTokenExpired makes the login screen answer with an activity result rather than a
        // redirect, which is what OAuthActivity waits for.
        assertTrue(login.getBooleanExtra("isTokenExpired", false));
        // Delivers the answer to OAuthActivity's onActivityResult together with the intent it
        // started.
        screen.receiveResult(login, resultCode, result);
        return screen;
    }

    @Test
    public void withoutTokenLogsInStoresTheTokenAndAuthorizes() {
        ShadowActivity screen = loginAnswers(Activity.RESULT_OK, new Intent().putExtra("token", "login-token"));
        // The token is written to the preferences, so a later OAuthActivity skips the login, as in
        // storedTokenOpensAuthorize.
        assertEquals("login-token", tokenPrefs().getString("token", ""));
        assertEquals("login-token", authorizeUri(screen).getQueryParameter("boom_token"));
    }

    @Test
    public void cancelledLoginOpensTheErrorRedirect() {
        ShadowActivity screen = loginAnswers(Activity.RESULT_CANCELED,
                new Intent().putExtra("errorCode", 0).putExtra("errorMessage", "cancelled"));
        // A cancelled login's errorCode and errorMessage are passed through unchanged as query
        // parameters on the /oauth redirect.
        Uri uri = screen.getNextStartedActivity().getData();
        assertEquals(REDIRECT_URI + "/oauth", uri.buildUpon().clearQuery().build().toString());
        assertEquals("0", uri.getQueryParameter("errorCode"));
        assertEquals("cancelled", uri.getQueryParameter("errorMessage"));

        // a login that ends with no result data at all
        uri = loginAnswers(Activity.RESULT_CANCELED, null).getNextStartedActivity().getData();
        assertEquals(REDIRECT_URI + "/oauth", uri.buildUpon().clearQuery().build().toString());
        // With no result data at all, the login_error string fills in the message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_error), uri.getQueryParameter("errorMessage"));
    }

    @Test
    public void missingExtrasFinish() {
        // Leaving out either bankId or isSandBoxed makes the screen finish during setup.
        for (String extra : new String[]{"bankId", "isSandBoxed"}) {
            Intent intent = intent();
            intent.removeExtra(extra);
            assertTrue(Robolectric.buildActivity(OAuthActivity.class, intent).setup().get().isFinishing());
        }
        // An empty secret_key also makes it finish during setup.
        assertTrue(Robolectric.buildActivity(OAuthActivity.class, intent().putExtra("secret_key", "")).setup().get().isFinishing());
    }
}
