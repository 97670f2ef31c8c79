/*
 * Contract for first-run setup and for reading keyboard settings such as the theme, the font, key
 * highlighting and the web view font size.
 */
package com.calvano.readwriteforandroid.keyboard.interfaces;

public interface Preferences {
    void setInitialPreferences();
    boolean getIsFirstRun();
    boolean getUseOpenDyslexic();
    String getTheme();
    boolean getHighlightVowelKeys();
    boolean getHighlightSpecialKeys();
    String getWebViewFontSize();
    void setWebViewFontSize(String newValue);
}
