/*
 * Shows the about screen. The version label joins the build's version name with the last three
 * digits of its version code, and two click handlers open the site URL with an ACTION_VIEW intent
 * or open the privacy policy screen.
 */
package com.valtavo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
    TextView version, build;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        version = findViewById(R.id.vesrsion);
        version.setText("Version : "+ BuildConfig.VERSION_NAME + " ["+lastThreeChar() +"]");
    }

    /**
     * The View parameter matches the signature Android requires for a layout onClick handler.
     */
    public void visitSite(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.SITE_URL));
        startActivity(i);
    }

    public void openPrivacy(View view) {
        startActivity(new Intent(getApplicationContext(), PrivacyPolicyActivity.class));
    }

    /**
     * Returns the version code when it has exactly three digits, its last three digits when it is
     * longer, and an empty string when it is shorter; 12345 gives "345", and the current code 10
     * gives "", so the label ends in "[]".
     */
    private String lastThreeChar() {
        try {
            String ver = String.valueOf(BuildConfig.VERSION_CODE);
            if (ver.length() == 3) {
                return ver;
            } else if (ver.length() > 3) {
                return ver.substring(ver.length() - 3);
            } else {
                return "";
            }
        } catch (Exception ignored) {
        }
        return "";
    }

}
