/*
 * Drives the about, privacy-policy and settings screens through Robolectric and checks what each
 * shows, stores and starts. Each test builds its activity to the resumed state, calls the click
 * handlers directly, and reads the launched intents back from the activity's shadow.
 */
package com.valtavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valtavo.app.Utility.PrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {

    @Test
    public void aboutShowsVersionAndOpensSiteAndPrivacy() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version : 1.0.2 []", ((TextView) about.findViewById(R.id.vesrsion)).getText().toString());
        // The click handler is called directly, with null given for the View.
        about.visitSite(null);
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // privacy-policy launch.
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Constants.SITE_URL, site.getDataString());
        about.openPrivacy(null);
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyPolicyShowsItsUrl() {
        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        // This expects a WebView as the first child of the content frame; any other view makes the
        // cast fail.
        assertEquals(Constants.PRIVACY_URL, shadowOf((WebView) ((android.view.ViewGroup) privacy.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void settingsStoreTheNotificationChoicesAndOpenAbout() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.notificationPriority)).performClick();
        ((CheckBox) settings.findViewById(R.id.notificationOnLockScreen)).performClick();
        // With false as the default, these pass only if the clicks wrote true. Each click moves
        // its box from unchecked to checked.
        assertTrue(PrefUtil.getBooleanPreference(app, Constants.PREF_NOTIFICATION_PRIORITY, false));
        assertTrue(PrefUtil.getBooleanPreference(app, Constants.PREF_NOTIFICATION_LOCK_SCREEN, false));
        settings.openAbout(null);
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
