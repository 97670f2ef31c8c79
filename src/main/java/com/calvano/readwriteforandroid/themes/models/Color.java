/*
 * String-valued theme item; lookups fall back to its default when no variation matches.
 */
package com.calvano.readwriteforandroid.themes.models;

public class Color extends AbstractThemeItem<String> {

    public Color(String key, String defaultValue) {
        super(key, defaultValue);
    }
}
