/*
 * Reads and writes keyboard settings in the application's default SharedPreferences. Every getter
 * fetches the store again and reads one key with a fallback default, so a change made anywhere
 * shows up on the next call. setInitialPreferences writes a batch of defaults once, guarded by a
 * flag key. Numeric settings are stored as strings and parsed when read.
 */
package com.calvano.readwriteforandroid.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvano.readwriteforandroid.keyboard.interfaces.Preferences;

public class PreferencesImpl implements Preferences {

    private Context mContext;

    public PreferencesImpl(Context context) {
        mContext = context;
    }



    /**
     * The application context is used, so the store does not depend on the lifetime of the context
     * that was passed in.
     */
    private SharedPreferences getSharedPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
    }



    public void setInitialPreferences() {
        this.setInitialMainAppPreferences();
    }

    private void setInitialMainAppPreferences() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // Runs only while the flag is absent or false; on that run every listed key is
        // overwritten, and later runs change nothing.
        if (!defaultPrefs.getBoolean("are_default_preferences_set", false)) {
            SharedPreferences.Editor mainAppPrefs = defaultPrefs.edit();
            mainAppPrefs.putBoolean("highlight_vowels", false);
            mainAppPrefs.putBoolean("use_open_dyslexic", false);
            mainAppPrefs.putString("keyboard_theme", "purple");
            mainAppPrefs.putBoolean("use_tts_typing", true);
            mainAppPrefs.putBoolean("use_continuous_reading", true);
            mainAppPrefs.putBoolean("speak_suggestion", false);
            mainAppPrefs.putBoolean("are_default_preferences_set", true);
            mainAppPrefs.putBoolean("enable_haptic_feedback", true);
            mainAppPrefs.putBoolean("enable_sounds", true);
            // Numeric values are stored as strings; GetSwipeTolerance and GetMenuAnimationSpeed
            // parse them back with Integer.parseInt.
            mainAppPrefs.putString("result_limit", "8");
            mainAppPrefs.putBoolean("use_phonetics", true);
            mainAppPrefs.putBoolean("use_phonebook", true);
            mainAppPrefs.putBoolean("use_tts", true);
            mainAppPrefs.putString("swipe_tolerance", "700");
            mainAppPrefs.putBoolean("select_on_hover", true);
            mainAppPrefs.putBoolean("show_loading_notifications", false);
            mainAppPrefs.putString("menu_animation_speed", "200");
            mainAppPrefs.putString("suggestion_display_speed", "0");
            mainAppPrefs.putString("suggestion_font_size", "medium");
            mainAppPrefs.putBoolean("show_key_preview", false);
            mainAppPrefs.putBoolean("enable_prediction_url", true);
            mainAppPrefs.putBoolean("enable_prediction_email", true);
            mainAppPrefs.putBoolean("data_notification_dismissed", false);
            mainAppPrefs.putBoolean("are_default_preferences_set", true);

            // apply() writes asynchronously, unlike the single-value setters below, which use
            // commit().
            mainAppPrefs.apply();
        }
    }

    @Override
    public boolean getUseOpenDyslexic() {
        return getSharedPrefs().getBoolean("use_open_dyslexic", false);
    }

    @Override
    public boolean getIsFirstRun() {
        // "IsFirstRun" is not in the default batch, so this reads true until setIsFirstRun stores
        // false.
        return getSharedPrefs().getBoolean("IsFirstRun", true);
    }

    public boolean getIsContinuousPlaybackEnabled() {
        return getSharedPrefs().getBoolean("use_continuous_reading", true);
    }

    public void setIsFirstRun(boolean value) {
        SharedPreferences sharedPreferences = getSharedPrefs();
        // commit() writes synchronously before returning.
        sharedPreferences.edit().putBoolean("IsFirstRun", value).commit();
    }

    @Override
    public String getWebViewFontSize() {
        // The font size is stored as a string, with "14" when the key has never been set.
        return getSharedPrefs().getString("webview_font_size", "14");
    }

    @Override
    public void setWebViewFontSize(String fontSize) {
        getSharedPrefs().edit().putString("webview_font_size", fontSize).commit();
    }

    @Override
    public String getTheme() {
        return getSharedPrefs().getString("keyboard_theme", "purple");
    }

    @Override
    public boolean getHighlightSpecialKeys() {
        return getSharedPrefs().getBoolean("highlight_special", true);
    }

    @Override
    public boolean getHighlightVowelKeys() {
        return getSharedPrefs().getBoolean("highlight_vowels", false);
    }

    public boolean getShowKeyPreview() {
        return getSharedPrefs().getBoolean("show_key_preview", false);
    }

    public boolean getHasSeenPasswordToast() {
        return getSharedPrefs().getBoolean("has_seen_password_toast", false);
    }

    public void setHasSeenPasswordToast() {
        getSharedPrefs().edit().putBoolean("has_seen_password_toast", true).commit();
    }

    public boolean getEnableHapticFeedback() {
        return getSharedPrefs().getBoolean("enable_haptic_feedback", false);
    }

    public boolean getEnableSounds() {
        return getSharedPrefs().getBoolean("enable_sounds", true);
    }

    public boolean getUseTts() {
        return getSharedPrefs().getBoolean("use_tts", true);
    }

    public boolean getSpeakSuggestion() {
        return getSharedPrefs().getBoolean("speak_suggestion", false);
    }

    public boolean getUseTtsTyping() {
        return getSharedPrefs().getBoolean("use_tts_typing", true);
    }

    public boolean getPredictionUrlEnabled() {
        return getSharedPrefs().getBoolean("enable_prediction_url", true);
    }

    public boolean getPredictionEmailEnabled() {
        return getSharedPrefs().getBoolean("enable_prediction_email", true);
    }

    public int GetSwipeTolerance() {
        // A stored value that is not an integer string makes parseInt throw NumberFormatException;
        // an absent key yields 700.
        return Integer.parseInt(getSharedPrefs().getString("swipe_tolerance", "700"));
    }

    public boolean GetSelectOnHover() {
        return getSharedPrefs().getBoolean("select_on_hover", true);
    }

    public int GetMenuAnimationSpeed() {
        return Integer.parseInt(getSharedPrefs().getString("menu_animation_speed", "200"));
    }

    public String GetSuggestionFontSize() {
        return getSharedPrefs().getString("suggestion_font_size", "medium");
    }
}
