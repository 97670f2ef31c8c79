/*
 * String-valued theme item with the same per-key variation lookup and default fallback.
 */
package com.calvano.readwriteforandroid.themes.models;

public class Dimen extends AbstractThemeItem<String> {

    public Dimen(String key, String defaultValue) {
        super(key, defaultValue);
    }
}
