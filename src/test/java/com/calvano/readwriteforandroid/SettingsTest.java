/*
 * Drives the keyboard's settings screen, ImePreferences, under Robolectric. Each test opens the
 * activity, idles the main looper until its preference fragment is attached, then taps rows by key
 * and checks the dialogs, stored preferences, licence row views and activities that result. The
 * helpers open, settings, tap and text are shared by the tests, and KeyboardTest and WizardTest
 * supply the preference store, the keyboard harness and the wizard lookups. A row can be found
 * only after settings has returned the attached fragment.
 */
package com.calvano.readwriteforandroid;

import android.app.AlertDialog;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.calvano.readwriteforandroid.activities.Home;
import com.calvano.readwriteforandroid.activities.ImePreferences;
import com.calvano.readwriteforandroid.db.LicenseDbItem;
import com.calvano.readwriteforandroid.fragments.wizard_2_enable;
import com.calvano.readwriteforandroid.fragments.wizard_4_register;
import com.calvano.readwriteforandroid.keyboard.LicenseEngineImpl;
import com.calvano.readwriteforandroid.ui.LicenseItemPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static PreferenceFragment settings(ImePreferences activity) {
        // The fragment is added through a transaction that runs on the main looper, so without
        // this idle the fragment list could still be empty and get(0) would throw.
        shadowOf(getMainLooper()).idle();
        // Takes the first attached fragment to be the settings fragment.
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    static ImePreferences open() {
        // setup drives the activity through create, start and resume, so its fragment transaction
        // is already queued when this returns.
        return Robolectric.buildActivity(ImePreferences.class).setup().get();
    }

    // A tap on a settings row.
    static void tap(PreferenceFragment settings, String key) {
        // Idling afterwards lets a dialog show or a started activity be recorded before the caller
        // checks for it.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void listsItsSettingsAndPicksATheme() {
        PreferenceFragment settings = settings(open());
        String[] keys = {"license", "run_setup_wizard", "keyboard_theme", "use_open_dyslexic",
                "highlight_vowels", "highlight_special", "show_key_preview", "enable_haptic_feedback",
                "enable_sounds", "use_tts", "use_tts_typing", "speak_suggestion", "use_continuous_reading",
                "enable_prediction_url", "enable_prediction_email", "suggestion_font_size"};
        for (String key : keys) {
            // The key is the failure message, so a missing row is named.
            assertNotNull(key, settings.findPreference(key));
        }

        tap(settings, "keyboard_theme");
        // The picker's dialog exists only after the tap above has opened it.
        AlertDialog dialog = (AlertDialog) ((DialogPreference) settings.findPreference("keyboard_theme")).getDialog();
        ListView themes = dialog.getListView();
        assertEquals(6, themes.getAdapter().getCount());
        assertEquals("Teal", ((TextView) themes.getChildAt(0).findViewById(R.id.theme_picker_item_text_view)).getText().toString());
        // Choosing the first row must store its lower-case value and close the dialog.
        themes.getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("teal", KeyboardTest.prefs().getString("keyboard_theme", null));
        assertFalse(dialog.isShowing());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void licenceRowShowsTheLicenceAndChangesIt() {
        ImePreferences activity = open();
        PreferenceFragment settings = settings(activity);
        LicenseItemPreference license = (LicenseItemPreference) settings.findPreference("license");
        // The engine writes the local licence that the row reads on each refresh.
        LicenseEngineImpl engine = new LicenseEngineImpl(activity);

        // A Free licence with no email, serial or expiry shows the expired title, the licence-type
        // text and no date section.
        engine.setLocalLicense(new LicenseDbItem("Free", null, null, null, null, null, false));
        // The row is built once here; updateView below refreshes this same view, so later checks
        // on row see the new licence.
        View row = license.getView(null, null);
        assertEquals(activity.getString(R.string.license_item_title_expired), text(row, R.id.license_item_title));
        assertEquals(activity.getString(R.string.license_item_license_type_rw_license), text(row, R.id.license_item_license_type));
        assertEquals(View.GONE, row.findViewById(R.id.license_item_date_layout).getVisibility());

        Date expiry = new GregorianCalendar(2030, 5, 15).getTime();
        // A trial with an email shows that email in place of the type text and its expiry as day,
        // full month name and year in the default locale.
        engine.setLocalLicense(new LicenseDbItem("Trial", "reader@example.com", null, expiry, null, null, false));
        license.updateView();
        assertEquals(activity.getString(R.string.license_item_title_trial_user), text(row, R.id.license_item_title));
        assertEquals("reader@example.com", text(row, R.id.license_item_license_type));
        assertEquals(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(expiry), text(row, R.id.license_item_date));
        assertEquals(View.VISIBLE, row.findViewById(R.id.license_item_date_layout).getVisibility());

        // A licence with a serial and a true final flag shows the licensed title and the
        // never-expires text as its date.
        engine.setLocalLicense(new LicenseDbItem("Licensed", null, "SERIAL-1", null, null, null, true));
        license.updateView();
        assertEquals(activity.getString(R.string.license_item_title_licensed), text(row, R.id.license_item_title));
        assertEquals(activity.getString(R.string.license_item_expiry_date_never), text(row, R.id.license_item_date));

        // Tapping the row closes settings and starts Home at the register step; back from there
        // returns to settings.
        tap(settings, "license");
        assertTrue(activity.isFinishing());
        Home home = WizardTest.start(shadowOf(activity).getNextStartedActivity());
        assertTrue(WizardTest.step(home) instanceof wizard_4_register);
        home.onBackPressed();
        assertEquals(ImePreferences.class.getName(), WizardTest.started(home));
    }

    @Test
    public void runSetupWizardOpensStepTwo() {
        ImePreferences activity = open();
        tap(settings(activity), "run_setup_wizard");
        Home home = WizardTest.start(shadowOf(activity).getNextStartedActivity());
        assertTrue(WizardTest.step(home) instanceof wizard_2_enable);
    }

    @Test
    public void aChangeRefreshesTheRunningKeyboard() {
        // The keyboard is shown and given 50 ms first so its web view is running before settings
        // open.
        KeyboardHarness kb = new KeyboardHarness().show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        open();
        // Opening settings by itself must not push a theme update to the keyboard.
        assertFalse(kb.web().getLastEvaluatedJavascript().contains("UpdateTheme"));

        // commit writes at once, and changing this preference must make the running keyboard call
        // its theme update script.
        KeyboardTest.prefs().edit().putString("suggestion_font_size", "large").commit();
        assertTrue(kb.web().getLastEvaluatedJavascript().contains("window.ReadAndWrite.UpdateTheme();"));
    }
}
