/*
 * Tests PaymentActivity with a user token that StandInServer actually issued. logIn runs the login
 * screen with isTokenExpired set, so the token comes back as a result extra. The payment screen
 * posts resNum and amount to payment/gettoken, signed with that token. It then opens the gateway
 * page with the token the server returns. On an error reply it opens redirectUri plus /payment
 * with the code and message instead, and it finishes either way.
 */
package ir.melnolor.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import ir.melnolor.sdk.TestScreens;
import ir.melnolor.sdk.account.AccountActivity;
import ir.melnolor.sdk.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    private static final String REDIRECT_URI = "hostapp://example.host";
    private StandInServer standIn;
    private String userToken;

    /** A user token that the stand-in issued, from a login through the login screen. */
    @Before
    public void logIn() throws Exception {
        standIn = StandInServer.start();
        // No app is registered; the login's app/info call fails, which still enables login.
        standIn.addAccount("sara", "secret123", "Sara", "Ahmadi", false);
        Intent intent = new Intent().putExtra("redirectUri", REDIRECT_URI).putExtra("app_key", "app-1")
                .putExtra("secret_key", "c2VjcmV0").putExtra("isTokenExpired", true);
        AccountActivity login = TestScreens.openLogin(intent);
        TestScreens.tapLogin(login, "sara", "secret123");
        TestScreens.waitFor(login::isFinishing);
        // StandInServer accepts only tokens it issued, so an invented token would get 401 at
        // gettoken.
        userToken = shadowOf(login).getResultIntent().getStringExtra("token");
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    private Intent intent(double amount) {
        return new Intent().putExtra("userToken", userToken).putExtra("resNum", "order-1").putExtra("amount", amount)
                .putExtra("currency", "IRR").putExtra("redirectUri", REDIRECT_URI)
                .putExtra("app_key", "app-1").putExtra("secret_key", "c2VjcmV0");
    }

    private static Uri openedUri(PaymentActivity screen) {
        ShadowActivity shadow = shadowOf(screen);
        // The intent is started only after the gettoken reply arrives, so the main looper must run
        // until one is queued.
        TestScreens.waitFor(() -> shadow.peekNextStartedActivity() != null);
        assertTrue(screen.isFinishing());
        return shadow.getNextStartedActivity().getData();
    }

    @Test
    public void paymentOpensTheGatewayWithItsToken() {
        Uri uri = openedUri(Robolectric.buildActivity(PaymentActivity.class, intent(25000)).setup().get());
        assertEquals("https://www.paygate.example/service/payment", uri.buildUpon().clearQuery().build().toString());
        assertFalse(uri.getQueryParameter("token").isEmpty());
        // The gateway token is a new one issued by gettoken, not the user token.
        assertNotEquals(userToken, uri.getQueryParameter("token"));
        // returnUrl is redirectUri plus /payment with resNum as its own query, carried whole as a
        // single parameter value.
        assertEquals(REDIRECT_URI + "/payment?resNum=order-1", uri.getQueryParameter("returnUrl"));
        // contains needs the exact entry, which proves that gettoken was signed with the user
        // token.
        assertTrue(standIn.calls.contains("POST www.paygate.example/api/service/payment/gettoken " + userToken));
    }

    @Test
    public void gatewayErrorGoesBackToTheRedirectUri() {
        // An amount of 0 fails the server's above-zero check with 400; the status and the
        // plain-text body come back as errorCode and errorMessage.
        Uri uri = openedUri(Robolectric.buildActivity(PaymentActivity.class, intent(0)).setup().get());
        assertEquals(REDIRECT_URI + "/payment", uri.buildUpon().clearQuery().build().toString());
        assertEquals("400", uri.getQueryParameter("errorCode"));
        assertEquals("amount must be above 0", uri.getQueryParameter("errorMessage"));
    }

    @Test
    public void missingExtraFinishesBeforeAnyRequest() {
        Intent intent = intent(25000);
        // Without resNum the screen finishes before it builds any request, so paymentRequest stays
        // null.
        intent.removeExtra("resNum");
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
        assertNull(screen.paymentRequest);
    }

    @Test
    public void leavingCancelsThePendingRequest() throws Exception {
        // create() leaves the main looper alone, so the reply can't be delivered before destroy()
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class, intent(25000)).create();
        controller.destroy();
        // The request still goes out, so wait until the server has logged it.
        TestScreens.waitFor(() -> standIn.calls.stream().anyMatch(call -> call.contains("payment/gettoken")));
        // Gives the reply time to come back from the server thread before the looper runs again.
        Thread.sleep(300);
        // A condition that always holds runs the main looper once, which delivers any reply now
        // queued.
        TestScreens.waitFor(() -> true);
        // Nothing was started after destroy, so the reply to the cancelled request was dropped.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
