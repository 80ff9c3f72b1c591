/*
 * Shows the preference screen from R.xml.preferences inside a toolbar activity. Both the toolbar's
 * back arrow and the system back button end in onBackPressed, which opens the scanner afresh and
 * then finishes this screen instead of returning through the back stack.
 */
package com.seldario.barcode.qrcode.scanner;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.widget.Toolbar;

import unnamed.AppUtils;
import unnamed.BaseActivity;

/**
 * The settings the app reads from the default shared preferences. The scanner reads its scan mode
 * when it starts, so leaving this screen restarts the scanner.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        // replace, not add, so a fragment restored after recreation is swapped out rather than
        // stacked under a new one.
        getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        AppUtils.openScanner(this);
        finish();
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
