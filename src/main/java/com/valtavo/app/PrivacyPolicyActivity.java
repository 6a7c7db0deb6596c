/*
 * Shows the privacy policy by loading Constants.PRIVACY_URL into a WebView that fills the whole
 * screen.
 */
package com.valtavo.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(Constants.PRIVACY_URL);
    }
}
