/*
 * Receives the redirect that ends the permission page and finishes at once. It reports RESULT_OK
 * only when the incoming URI's scheme and host equal those of the SDK redirect address, and
 * RESULT_CANCELED otherwise. A missing intent or data URI also gives RESULT_CANCELED, and the path
 * and query are never compared.
 */
package ir.melnolor.sdk.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class PermissionResultActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            String sdkRedirectUrl = "sdk://store-service.example";
            Uri sdkUri = Uri.parse(sdkRedirectUrl);
            boolean matches = uri.getScheme().equals(sdkUri.getScheme()) && uri.getHost().equals(sdkUri.getHost());

            if (matches)
                setResult(RESULT_OK);
            else
                setResult(RESULT_CANCELED);
        } else
            setResult(RESULT_CANCELED);

        finish();
    }
}
