/*
 * Checks the settings screen against what AppUtils reads back. The first test clicks each list row
 * as a user would, confirms every checkbox's saved value flips and that the search engine choice
 * changes the URL AppUtils builds, then presses up and expects the scanner started in a new,
 * cleared task while settings finishes. The second test writes each ConsentChoice through AppUtils
 * and reads it back.
 */
package com.seldario.barcode.qrcode.scanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppUtils;
import unnamed.ConsentChoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Context context = RuntimeEnvironment.getApplication();

    // Each setting, clicked on the screen, changes what the app reads; up goes back to a restarted scanner.
    @Test
    public void settingsWriteWhatTheAppReads() {
        // A static cache left by an earlier test would point at another Application's preferences.
        AppUtils.prefs = null;
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
        // The first four list rows, in order; defaults is parallel, so index i is both row i and
        // its value before the click.
        String[] keys = {"scan_full_area", "barcode_scan_complete_sound", "barcode_scan_complete_vibrate", "disable_scan_history"};
        boolean[] defaults = {false, true, true, false};
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < keys.length; i++) {
            assertEquals(defaults[i], ((CheckBoxPreference) fragment.findPreference(keys[i])).isChecked());
            // Clicking row i toggles its checkbox; the saved value is read with the default as
            // fallback, so an unsaved key would fail the check.
            list.performItemClick(null, i, i);
            assertEquals(!defaults[i], AppUtils.getPrefs(context).getBoolean(keys[i], defaults[i]));
        }
        assertEquals("google.com", ((ListPreference) fragment.findPreference("search_engine")).getValue());
        assertTrue(AppUtils.buildSearchUrl(context, "q").startsWith("https://www.google.com/"));
        // Row 4 is the search engine list; picking its item 1 switches searches to DuckDuckGo.
        list.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUtils.buildSearchUrl(context, "q").startsWith("https://www.duckduckgo.com/"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The up arrow is found by type among the toolbar's children.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), next.getComponent().getClassName());
        int restart = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both flags must be set, so the scanner starts in a new task that replaces the old one.
        assertEquals(restart, next.getFlags() & restart);
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    // Nothing saved (-1) reads as UNKNOWN; a saved choice reads back.
    @Test
    public void consentChoiceRoundTrip() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Cleared so no consent is stored.
        prefs.edit().clear().commit();
        assertEquals(ConsentChoice.UNKNOWN, AppUtils.getAdConsent(context));
        // Every value, UNKNOWN included, must survive a save and a read.
        for (ConsentChoice choice : ConsentChoice.values()) {
            AppUtils.setAdConsent(context, choice);
            assertEquals(choice, AppUtils.getAdConsent(context));
        }
    }
}
