/*
 * Settings screen for the keyboard, shown as a single preference fragment without a header list.
 * getIntent adds the extras that make PreferenceActivity open the nested Settings fragment
 * directly, and isValidFragment accepts only that class. Settings loads its items from XML and
 * refreshes the running keyboard model whenever a shared preference changes while it is resumed.
 * Tapping the setup-wizard item or the license item sends the user back into Home with the
 * matching flag. onActivityResult redraws the license item when result code 1000 arrives.
 */
package com.calvano.readwriteforandroid.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.keyboard.PreferencesImpl;
import com.calvano.readwriteforandroid.keyboard.interfaces.Preferences;
import com.calvano.readwriteforandroid.models.TexthelpKeyboardModel;
import com.calvano.readwriteforandroid.ui.LicenseItemPreference;

public class ImePreferences extends PreferenceActivity {

    // Not the most straightforward API ever,
    // to be able to launch the preferences directly
    // when specifing kbd prefs in a manifest file
    // you have the following hacks:

    @Override
    public Intent getIntent() {
        // PreferenceActivity reads its own intent to pick the fragment, so adding these extras to
        // a copy of the real intent makes every launch open Settings without the header list.
        final Intent modIntent = new Intent(super.getIntent());
        modIntent.putExtra(EXTRA_SHOW_FRAGMENT,
                Settings.class.getName());
        modIntent.putExtra(EXTRA_NO_HEADERS, true);
        return modIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make sure settings are set to default, so that changes to defaults work.
        // If defaults are changed before a preference is set by the user, a getValue will return the org default.
        Preferences preferences = new PreferencesImpl(this);
        // Defaults are written before anything reads them, so later changes to defaults only
        // affect values the user never set.
        preferences.setInitialPreferences();

        setTitle(R.string.settings_name);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // The string is the binary name of the nested Settings class, with "$" as separator, which
        // is the same value Settings.class.getName() gives in getIntent; any other fragment name
        // is refused.
        if ("com.calvano.readwriteforandroid.activities.ImePreferences$Settings".equals(fragmentName)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1000 triggers a redraw. The Settings fragment is found by a tag equal
        // to its class name, and the "license" item is refreshed only when it exists.
        if (resultCode == 1000) {
            Settings settings = (Settings) getFragmentManager().findFragmentByTag("com.calvano.readwriteforandroid.activities.ImePreferences$Settings");
            LicenseItemPreference licensePref = (LicenseItemPreference) settings.findPreference("license");
            if (licensePref != null) {
                licensePref.updateView();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fragment that owns the preference items and reacts both to changed values and to taps on the
     * wizard and license items.
     */
    public static class Settings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.ime_preferences);

        }

        /**
         * Shared preference changed, so refresh the running keyboard's suggestions and web view
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The static keyboard model instance is used only when it is non-null, and any
            // exception from the refresh is swallowed so a preference change cannot crash this
            // screen.
            TexthelpKeyboardModel keyboardModel = TexthelpKeyboardModel.SERVICE_INSTANCE;
            if (keyboardModel != null) {
                try {
                    keyboardModel.checkForSuggestions();
                    keyboardModel.reloadWebView();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Both branches start Home with a flag and finish this activity; Home's back handling
            // reopens this screen for flagged launches, so only one of the two sits on top at a
            // time.
            if ("run_setup_wizard".equals(preference.getKey())) {
                Intent settingsIntent = new Intent(getActivity(), Home.class);
                settingsIntent.putExtra("rerun_wizard", true);
                startActivity(settingsIntent);
                getActivity().finish();
            } else if (preference.getClass() == LicenseItemPreference.class) {
                Intent settingsIntent = new Intent(getActivity(), Home.class);
                settingsIntent.putExtra("change_license", true);
                startActivity(settingsIntent);
                getActivity().finish();
            }
            // The default tree handling still runs after either branch.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registering in onResume and removing in onPause pairs the calls, so the listener
            // fires only while the fragment is resumed and is never registered twice.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        
    }
}
