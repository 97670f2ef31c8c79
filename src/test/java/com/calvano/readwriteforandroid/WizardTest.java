/*
 * Walks the setup wizard that Home hosts, under Robolectric, from first launch through enabling
 * the keyboard, setting it as default and each registration path, and checks the launches that
 * skip the wizard. Home keeps the current step as a fragment tagged current_fragment; step idles
 * the looper and fetches it, click presses a view in it, and started reads the next launched
 * activity. Preferences written in one part of a test stay in place for the rest of it, so the
 * first-run flag and the local licence decide where a later launch lands. SettingsTest reuses
 * start, step and started.
 */
package com.calvano.readwriteforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.calvano.readwriteforandroid.activities.Home;
import com.calvano.readwriteforandroid.activities.ImePreferences;
import com.calvano.readwriteforandroid.db.LicenseType;
import com.calvano.readwriteforandroid.fragments.wizard_1_intro;
import com.calvano.readwriteforandroid.fragments.wizard_2_enable;
import com.calvano.readwriteforandroid.fragments.wizard_3_setdefault;
import com.calvano.readwriteforandroid.fragments.wizard_4_register;
import com.calvano.readwriteforandroid.fragments.wizard_5_finish;
import com.calvano.readwriteforandroid.fragments.wizard_register_freemium;
import com.calvano.readwriteforandroid.fragments.wizard_register_rw_customer;
import com.calvano.readwriteforandroid.keyboard.LicenseEngineImpl;
import com.calvano.readwriteforandroid.keyboard.PreferencesImpl;
import com.calvano.readwriteforandroid.services.TexthelpKeyboardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    static Intent launcher() {
        // The same intent the launcher sends; Home chooses the wizard or settings from the
        // first-run flag.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Home.class);
    }

    static Home start(Intent intent) {
        return Robolectric.buildActivity(Home.class, intent).setup().get();
    }

    static Fragment step(Home home) {
        // Pending fragment transactions run on the main looper, so this idle lets the newest step
        // be found by its tag.
        shadowOf(getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentByTag("current_fragment");
    }

    static void click(Home home, int id) {
        // The view is looked up in the current step each time, since each step replaces the
        // fragment and its views.
        step(home).getView().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String started(Activity activity) {
        // Robolectric removes the intent it returns, so each call sees the next launch; with none
        // left this throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    // Waits for an answer that comes back from Volley's threads to the main looper.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds; each round idles the main looper so
        // answers posted back from Volley's threads run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the condition never became true in that time.
        assertTrue(done.getAsBoolean());
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void firstRunShowsStepOneElseSettings() {
        Home home = start(launcher());
        assertTrue(step(home) instanceof wizard_1_intro);

        // With the first-run flag cleared, a launcher start must finish Home and open settings
        // instead.
        new PreferencesImpl(RuntimeEnvironment.getApplication()).setIsFirstRun(false);
        Home again = start(launcher());
        assertTrue(again.isFinishing());
        assertEquals(ImePreferences.class.getName(), started(again));
    }

    @Test
    public void wizardStepsEnableSetDefaultAndRegister() {
        Home home = start(launcher());
        click(home, R.id.wizard_1_next);
        assertTrue(step(home) instanceof wizard_2_enable);
        // Back from step two returns to step one, so each step is on the back stack.
        home.onBackPressed();
        assertTrue(step(home) instanceof wizard_1_intro);
        click(home, R.id.wizard_1_next);

        click(home, R.id.button_enable_keyboard);
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, settings.intent.getAction());
        // Only the low 16 bits are compared, because a request started from a fragment carries
        // extra bits above them.
        assertEquals(102, settings.requestCode & 0xffff);
        // Returning with the keyboard still not enabled makes the step ask again in a dialog.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.wizard_2_enable_keyboard_title), title(check));

        // The dialog's positive button opens the input method settings again.
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        settings = shadowOf(home).getNextStartedActivityForResult();
        InputMethodManager imm = (InputMethodManager) home.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Reports this app's keyboard service as enabled, so the next result moves the wizard to
        // step three.
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
                home.getPackageName(), TexthelpKeyboardService.class.getName(), "Keyboard", ImePreferences.class.getName())));
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(step(home) instanceof wizard_3_setdefault);

        // Setting the default shows a toast and moves on to the register step.
        click(home, R.id.button_set_default);
        assertEquals(home.getString(R.string.wizard_3_set_default_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(step(home) instanceof wizard_4_register);

        View next = step(home).getView().findViewById(R.id.wizard_4_next);
        // Next stays disabled until one of the two choices is checked.
        assertFalse(next.isEnabled());
        ((RadioButton) step(home).getView().findViewById(R.id.radio_existing)).setChecked(true);
        assertTrue(next.isEnabled());
        click(home, R.id.wizard_4_next);
        assertTrue(step(home) instanceof wizard_register_rw_customer);
        // Back from the existing-customer step returns to the choice, and the other option leads
        // to the free registration step.
        home.onBackPressed();
        ((RadioButton) step(home).getView().findViewById(R.id.radio_new)).setChecked(true);
        click(home, R.id.wizard_4_next);
        assertTrue(step(home) instanceof wizard_register_freemium);
    }

    @Test
    public void serialLookUpEndsInTheInvalidSerialDialog() throws InterruptedException {
        // A link with a serial opens Home straight at the existing-customer step and starts
        // looking that serial up over the network.
        Home home = start(new Intent(Intent.ACTION_VIEW, Uri.parse("rwkeyboard://activate?serial=ABC-123"),
                RuntimeEnvironment.getApplication(), Home.class));
        assertTrue(step(home) instanceof wizard_register_rw_customer);
        String invalid = home.getString(R.string.wizard_register_rw_customer_invalid_serial_title);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(invalid, title(ShadowAlertDialog.getLatestAlertDialog()));

        // Clearing the latest dialog makes the next wait see only a dialog shown after this point.
        ShadowAlertDialog.reset();
        EditText serial = step(home).getView().findViewById(R.id.serial_string);
        serial.setText("XYZ-789");
        click(home, R.id.wizard_4_next);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(invalid, title(ShadowAlertDialog.getLatestAlertDialog()));
        // After a failed look-up the serial field and both buttons are usable again.
        assertTrue(serial.isEnabled());
        assertTrue(step(home).getView().findViewById(R.id.wizard_4_next).isEnabled());
        assertTrue(step(home).getView().findViewById(R.id.sign_in_button).isEnabled());
    }

    static Home register(boolean existing) {
        // The change_license extra opens Home at the register step, where the two choices are.
        Home home = start(new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("change_license", true));
        ((RadioButton) step(home).getView().findViewById(existing ? R.id.radio_existing : R.id.radio_new)).setChecked(true);
        click(home, R.id.wizard_4_next);
        return home;
    }

    @Test
    public void cancelledGoogleSignInShowsItsToast() {
        Home home = register(false);
        click(home, R.id.sign_in_button);
        // The sign-in button stays disabled while the sign-in activity is open.
        assertFalse(step(home).getView().findViewById(R.id.sign_in_button).isEnabled());
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2003, signIn.requestCode & 0xffff);

        // A cancelled sign-in shows the auth error toast and enables the button again.
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(home.getString(R.string.license_check_auth_error), ShadowToast.getTextOfLatestToast());
        assertTrue(step(home).getView().findViewById(R.id.sign_in_button).isEnabled());
    }

    @Test
    public void skipStoresAFreeLicenceAndFinishes() {
        Home home = register(false);
        // Skipping stores a Freemium local licence, goes to the finish step and clears the
        // first-run flag.
        click(home, R.id.wizard_register_freemium_skip);
        assertEquals(LicenseType.Freemium, new LicenseEngineImpl(home).getLocalLicense().getLicenseType());
        assertTrue(step(home) instanceof wizard_5_finish);
        assertFalse(new PreferencesImpl(home).getIsFirstRun());

        // Finishing closes Home and opens settings.
        click(home, R.id.wizard_5_finish);
        assertTrue(home.isFinishing());
        assertEquals(ImePreferences.class.getName(), started(home));
    }
}
