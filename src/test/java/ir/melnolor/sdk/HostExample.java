/*
 * Runs the three flows a host app drives, login, payment and OAuth, against StandInServer, and
 * prints what each screen shows instead of asserting. A successful login hands the account back by
 * starting a view intent on the redirect URI. Its token query parameter then becomes the payment
 * intent's userToken. OAuthActivity starts the login screen for a result, and run passes that
 * login's result code and data back to it with receiveResult. The finally block stops the server
 * even when a step returns early or throws.
 */
package ir.melnolor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import ir.melnolor.sdk.account.AccountActivity;
import ir.melnolor.sdk.oauth.OAuthActivity;
import ir.melnolor.sdk.payment.PaymentActivity;
import ir.melnolor.sdk.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does a host app's part, against the stand-in servers, and prints what a user would see:
 * mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false [-Dusername=.. -Dpassword=.. -Damount=..]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    static final String APP_KEY = "example-app";
    static final String SECRET_KEY = "ZXpwuXNnPB7fEIOgDVM=";
    static final String REDIRECT_URI = "hostapp://example.host";

    @Test
    public void run() throws Exception {
        StandInServer standIn = StandInServer.start();
        // Registers the app and one account that needs no permissions; the default -Dusername and
        // -Dpassword values match that account.
        standIn.addApp(APP_KEY, "Example Shop", "Example Studio");
        standIn.addAccount("sara", "secret123", "Sara", "Ahmadi", false);
        try {
            Intent login = new Intent().putExtra("redirectUri", REDIRECT_URI)
                    .putExtra("app_key", APP_KEY).putExtra("secret_key", SECRET_KEY);
            ShadowActivity loginScreen = login(login);
            Intent handedBack = loginScreen.getNextStartedActivity();
            // When no intent was started there is no token to pay with, so the run ends here.
            if (handedBack == null) {
                System.out.println("no account handed back");
                return;
            }
            System.out.println("handed back: " + handedBack.getData() + " in package " + handedBack.getPackage());
            // This token is the one StandInServer later finds at the end of the payment request's
            // Authorization header, and it accepts only tokens it issued.
            String token = handedBack.getData().getQueryParameter("token");

            // -Damount sets the amount. A value of 0 or less makes StandInServer answer 400, and
            // the payment screen then opens the redirect URI with the error instead of the
            // gateway. A non-numeric value makes parseDouble throw before any screen opens.
            Intent pay = new Intent().putExtra("userToken", token).putExtra("resNum", "order-1")
                    .putExtra("amount", Double.parseDouble(System.getProperty("amount", "25000")))
                    .putExtra("currency", "IRR").putExtra("redirectUri", REDIRECT_URI)
                    .putExtra("app_key", APP_KEY).putExtra("secret_key", SECRET_KEY);
            ShadowActivity payment = shadowOf(Robolectric.buildActivity(PaymentActivity.class, pay).setup().get());
            // The payment screen starts its intent only after the gettoken reply arrives, so this
            // runs the main looper until one is queued; peek leaves it for the next line to take.
            TestScreens.waitFor(() -> payment.peekNextStartedActivity() != null);
            System.out.println("payment opens: " + payment.getNextStartedActivity().getData());

            Intent oauth = new Intent().putExtra("bankId", "bank-1").putExtra("isSandBoxed", true)
                    .putExtra("redirectUri", REDIRECT_URI)
                    .putExtra("app_key", APP_KEY).putExtra("secret_key", SECRET_KEY);
            ShadowActivity oauthScreen = shadowOf(Robolectric.buildActivity(OAuthActivity.class, oauth).setup().get());
            // OAuthActivity starts the login screen for a result when the SDK's preferences hold
            // no token.
            Intent oauthLogin = oauthScreen.getNextStartedActivityForResult().intent;
            System.out.println("OAuth starts the login for a result: " + oauthLogin.getComponent().getShortClassName());
            ShadowActivity loginForResult = login(oauthLogin);
            // Robolectric does not pass results between activities, so the login screen's result
            // code and data are handed to OAuthActivity here.
            oauthScreen.receiveResult(oauthLogin, loginForResult.getResultCode(), loginForResult.getResultIntent());
            Intent authorize = oauthScreen.getNextStartedActivity();
            // After a successful login OAuthActivity opens the authorize URI; after a cancelled
            // one it opens the redirect URI with errorCode and errorMessage.
            System.out.println("OAuth opens: " + (authorize == null ? "nothing" : authorize.getData()));
        } finally {
            standIn.stop();
        }
    }

    /** Opens the login screen, fills the form from -Dusername and -Dpassword and taps login. */
    private static ShadowActivity login(Intent intent) {
        AccountActivity screen = TestScreens.openLogin(intent);
        TextView appName = screen.findViewById(R.id.app_name);
        TextView developer = screen.findViewById(R.id.developer_name);
        // The app name is filled in from app/info's reply. For an app key that the server doesn't
        // know it stays empty, and this wait fails after ten seconds.
        TestScreens.waitFor(() -> appName.length() > 0);
        System.out.println("login screen: " + appName.getText() + " / " + developer.getText());
        TestScreens.tapLogin(screen, System.getProperty("username", "sara"), System.getProperty("password", "secret123"));
        TextView error = screen.findViewById(R.id.error_container);
        // The error view reports the outcome either way: the server's message on failure, or the
        // success message.
        TestScreens.waitFor(() -> error.length() > 0);
        // Red marks a failure and green a success, which is how the login screen colours the view.
        int colour = error.getCurrentTextColor();
        System.out.println("login says (" + (colour == Color.RED ? "red" : colour == Color.GREEN ? "green" : "other colour")
                + "): " + error.getText());
        return shadowOf((Activity) screen);
    }
}
