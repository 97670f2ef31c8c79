package com.calvano.readwriteforandroid.themes.models;

import com.calvano.readwriteforandroid.ui.KeyboardKey;

import java.util.HashMap;

/**
 * Abstract class which defines base theme element
 */
public abstract class AbstractThemeItem<T> {
    /**
     * Name under which this item is looked up in a theme.
     */
    private String mKey;
    private T mDefaultValue;

    public String getKey() {
        return mKey;
    }

    public AbstractThemeItem(String key, T defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    // Map of variations keyed by the key name, contents key on insert text codes.
    public final HashMap<String, HashMap<String, T>> mVariations = new HashMap<>();

    /**
     * Retrieves the variation associated with the given key code.
     *
     * @param key     Key to use to find variation.
     * @param keyType Type of variation to locate
     * @return Resource variation of requested type
     */
    public T getVariation(String key, KeyboardKey keyType) {
        // A null key or key type skips the lookup and yields the default value.
        if (key == null || keyType == null)
            return mDefaultValue;

        if (mVariations.containsKey(key)) {
            HashMap<String, T> resourcesList = mVariations.get(key);
            // Inner maps are keyed by the comma-joined insert codes, e.g. a key with codes {-1,
            // 97} matches the entry "-1,97".
            String insertTextCodes = keyType.getInsertTextCodesAsString();

            if (resourcesList.containsKey(insertTextCodes)) {
                return resourcesList.get(insertTextCodes);
            }
        }

        // An unknown key name or unmatched insert codes both fall back to the default value.
        return mDefaultValue;
    }

    /**
     * Adds a variation for a given key for a given key type definition.
     *
     * @param key       Key type to map the value to
     * @param keyType   Key type definition to map the value to
     * @param itemValue Value of the item, colour string or drawable name
     */
    public void addVariation(String key, String keyType, T itemValue) {
        HashMap<String, T> keyTypeList;

        // The inner map is created on the first variation for a key name and reused afterwards.
        if (mVariations.containsKey(key)) {
            keyTypeList = mVariations.get(key);
        } else {
            keyTypeList = new HashMap<String, T>();
            mVariations.put(key, keyTypeList);
        }

        // A second value for the same key name and key type replaces the first.
        keyTypeList.put(keyType, itemValue);
    }
}
