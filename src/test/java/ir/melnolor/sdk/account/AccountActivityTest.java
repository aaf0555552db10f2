/*
 * Tests the login screen against a fresh StandInServer holding app-1 and two accounts, the second
 * of which needs permissions. The isTokenExpired extra picks how the account goes back. False
 * starts a view intent on redirectUri plus /login, with the account as query parameters. True sets
 * the activity result instead. calls() filters the server's request log, where each entry is
 * "METHOD host/path token", to show which requests went out and which user token signed each one.
 */
package ir.melnolor.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import ir.melnolor.sdk.R;
import ir.melnolor.sdk.TestScreens;
import ir.melnolor.sdk.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private static final String REDIRECT_URI = "hostapp://example.host";
    private StandInServer standIn;

    @Before
    public void startStandIn() throws Exception {
        // A new server for every test, so accounts, issued tokens and the call log never carry
        // over between tests.
        standIn = StandInServer.start();
        standIn.addApp("app-1", "Shop", "Studio");
        standIn.addAccount("sara", "secret123", "Sara", "Ahmadi", false);
        // needsPermissions makes this account's login reply set NeedSetPermission, which sends the
        // screen to the permissions page.
        standIn.addAccount("omid", "secret456", "Omid", "Karimi", true);
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    private static Intent intent(String appKey, boolean isTokenExpired) {
        // StandInServer takes only the app key and token from the Authorization header and
        // verifies no signature, so this secret_key needs no counterpart on the server.
        return new Intent().putExtra("redirectUri", REDIRECT_URI).putExtra("app_key", appKey)
                .putExtra("secret_key", "c2VjcmV0").putExtra("isTokenExpired", isTokenExpired);
    }

    private static AccountActivity open(String appKey, boolean isTokenExpired) {
        return TestScreens.openLogin(intent(appKey, isTokenExpired));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private List<String> calls(String path) {
        // Matches by substring, so a path finds its entries whatever host or token they carry.
        return standIn.calls.stream().filter(call -> call.contains(path)).collect(Collectors.toList());
    }

    @Test
    public void opensWithAppInfoAndLogo() {
        AccountActivity screen = open("app-1", false);
        // The app name and the developer name come from app/info's Name and Developer fields, each
        // put through its format string.
        assertEquals(String.format(screen.getString(R.string.app_name_formatter), "Shop"), text(screen, R.id.app_name));
        assertEquals(String.format(screen.getString(R.string.dev_name_formatter), "Studio"), text(screen, R.id.developer_name));
        // The logo is fetched in a second request, from the Icon URL in the app/info reply, so it
        // needs a wait of its own.
        TestScreens.waitFor(() -> ((ImageView) screen.findViewById(R.id.logo)).getDrawable() != null);
        // startsWith allows for the token part at the end of the entry, which is empty because no
        // user is signed in yet.
        assertTrue(calls("app/info").get(0).startsWith("GET www.store-service.example/api/service/app/info"));
    }

    @Test
    public void failedAppInfoStillEnablesLogin() {
        AccountActivity screen = open("unknown-app", false);
        // StandInServer answers 401 for an unknown app key, so no name is shown. openLogin still
        // returned, which shows that login was enabled anyway.
        assertEquals("", text(screen, R.id.app_name));
    }

    @Test
    public void missingOrEmptyExtraFinishes() {
        // With no extras at all, and then with an empty app_key, the screen finishes during setup
        // instead of showing the form.
        assertTrue(Robolectric.buildActivity(AccountActivity.class).setup().get().isFinishing());
        Intent intent = intent("", false);
        assertTrue(Robolectric.buildActivity(AccountActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void formChecksListEveryMessageInRedAndSendNothing() {
        AccountActivity screen = open("app-1", false);
        TestScreens.tapLogin(screen, "", "");
        // Empty fields fail all four checks, with a minimum of 4 characters for the user name and
        // 6 for the password. Every message ends in a newline, the last one included.
        String expected = screen.getString(R.string.empty_username_error) + "\n"
                + String.format(screen.getString(R.string.username_length_error), 4) + "\n"
                + screen.getString(R.string.password_empty_error) + "\n"
                + String.format(screen.getString(R.string.password_length_error), 6) + "\n";
        assertEquals(expected, text(screen, R.id.error_container));
        assertEquals(Color.RED, screen.errorView.getCurrentTextColor());

        // Three and five characters are not empty, so only the two length messages remain.
        TestScreens.tapLogin(screen, "sar", "secre");
        assertEquals(String.format(screen.getString(R.string.username_length_error), 4) + "\n"
                + String.format(screen.getString(R.string.password_length_error), 6) + "\n", text(screen, R.id.error_container));

        // Four and nine characters pass every check, so the request goes out; a single
        // account/login call shows that the two failed taps sent nothing.
        TestScreens.tapLogin(screen, "sara", "secret123");
        TestScreens.waitFor(screen::isFinishing);
        assertEquals(1, calls("account/login").size());
    }

    @Test
    public void loginHandsTheAccountBackToTheHost() {
        AccountActivity screen = open("app-1", false);
        TestScreens.tapLogin(screen, "sara", "secret123");
        TestScreens.waitFor(screen::isFinishing);
        // On success the screen shows the success message in green, turns the login button into
        // back-to-app and disables both fields.
        assertEquals(screen.getString(R.string.successful_login), text(screen, R.id.error_container));
        assertEquals(Color.GREEN, screen.errorView.getCurrentTextColor());
        assertEquals(screen.getString(R.string.back_to_app), screen.loginButton.getText().toString());
        assertFalse(screen.usernameField.isEnabled() || screen.passwordField.isEnabled());

        Intent handedBack = shadowOf(screen).getNextStartedActivity();
        Uri uri = handedBack.getData();
        // The intent is bound to this package, so only an activity in this app can receive the
        // account.
        assertEquals(screen.getPackageName(), handedBack.getPackage());
        // redirectUri gets /login appended, and clearQuery removes the account parameters before
        // the comparison.
        assertEquals(REDIRECT_URI + "/login", uri.buildUpon().clearQuery().build().toString());
        // trim drops the trailing space left by the empty token, because the login call is not
        // signed with a user token.
        assertEquals("POST www.store-service.example/api/service/account/login", calls("account/login").get(0).trim());
        assertNotNull(uri.getQueryParameter("token"));
        assertEquals("Sara", uri.getQueryParameter("firstName"));
        assertEquals("Ahmadi", uri.getQueryParameter("lastName"));
        // avatar carries the login reply's Avatar URL, which the server builds from the user name.
        assertTrue(uri.getQueryParameter("avatar").endsWith("/avatar/sara.png"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageInRed() {
        AccountActivity screen = open("app-1", false);
        TestScreens.tapLogin(screen, "sara", "wrongpass");
        TestScreens.waitFor(() -> screen.errorView.length() > 0);
        // The server's plain-text body is shown, followed by a fixed label and the status code
        // 401.
        assertEquals("wrong user name or password ,کد خطا : 401", text(screen, R.id.error_container));
        assertEquals(Color.RED, screen.errorView.getCurrentTextColor());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void loginThatNeedsPermissionOpensThePermissionsPageThenHandsTheAccountBack() {
        AccountActivity screen = open("app-1", true);
        TestScreens.tapLogin(screen, "omid", "secret456");
        ShadowActivity shadow = shadowOf(screen);
        // The login reply asks for permissions, so the screen exchanges its token at account/token
        // and then starts the permissions page for a result instead of finishing.
        TestScreens.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        // lastAccount holds the login reply; its token is the one that signs the account/token
        // call.
        String loginToken = screen.accountApi.lastAccount.token;
        assertEquals("POST www.bankapi.example/api/service/account/token " + loginToken, calls("account/token").get(0));

        ShadowActivity.IntentForResult page = shadow.getNextStartedActivityForResult();
        Uri uri = page.intent.getData();
        // The page receives the token that account/token returned, not the login token, and is
        // told to come back on the SDK's own redirect, which PermissionResultActivity accepts.
        assertEquals("https://www.bankapi.example/service/user/app/permissions", uri.buildUpon().clearQuery().build().toString());
        assertEquals("sdk://store-service.example", uri.getQueryParameter("redirectUrl"));
        assertNotEquals(loginToken, uri.getQueryParameter("token"));
        assertFalse(screen.isFinishing());

        // RESULT_OK with no data is enough for the screen to finish, and its result carries the
        // original login token.
        shadow.receiveResult(page.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(loginToken, shadow.getResultIntent().getStringExtra("token"));
    }

    @Test
    public void backCancelsTheLogin() {
        // With isTokenExpired set, back ends the screen with RESULT_CANCELED, errorCode 0 and the
        // login_error message as result extras.
        AccountActivity expired = open("app-1", true);
        expired.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(expired).getResultCode());
        assertEquals(0, shadowOf(expired).getResultIntent().getIntExtra("errorCode", -1));
        assertEquals(expired.getString(R.string.login_error), shadowOf(expired).getResultIntent().getStringExtra("errorMessage"));

        // Without it, the same code and message go out as query parameters on the /login redirect.
        AccountActivity screen = open("app-1", false);
        screen.onBackPressed();
        Uri uri = shadowOf(screen).getNextStartedActivity().getData();
        assertEquals(REDIRECT_URI + "/login", uri.buildUpon().clearQuery().build().toString());
        assertEquals("0", uri.getQueryParameter("errorCode"));
        assertEquals(screen.getString(R.string.login_error), uri.getQueryParameter("errorMessage"));
        assertTrue(screen.isFinishing());
    }
}
