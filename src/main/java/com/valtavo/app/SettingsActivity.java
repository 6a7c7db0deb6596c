/*
 * Two checkboxes mirror the boolean preferences VoVpnService reads when it builds its
 * notification, and a button opens the About screen.
 */
package com.valtavo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.app.Utility.PrefUtil;

/**
 * The VPN notification's priority and lock-screen visibility, and the way to the About screen.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bindPreference(R.id.notificationPriority, Constants.PREF_NOTIFICATION_PRIORITY);
        bindPreference(R.id.notificationOnLockScreen, Constants.PREF_NOTIFICATION_LOCK_SCREEN);
    }

    /**
     * Shows the stored value, false when unset, and writes each toggle straight back, so the
     * notification built on the next connect follows the new choice.
     */
    private void bindPreference(int id, String key) {
        CheckBox checkBox = findViewById(id);
        checkBox.setChecked(PrefUtil.getBooleanPreference(getApplicationContext(), key, false));
        checkBox.setOnCheckedChangeListener((button, checked) -> PrefUtil.setBooleanPreference(getApplicationContext(), key, checked));
    }

    public void openAbout(View view) {
        startActivity(new Intent(getApplicationContext(), AboutActivity.class));
    }
}
