/*
 * Turns a theme item's string value into an Android drawable resource id, caching each result.
 * getDrawable picks the variation for the key and insert codes (or the default), then looks that
 * name up as a drawable in the app's own package.
 */
package com.calvano.readwriteforandroid.themes.models;

import android.content.Context;

import com.calvano.readwriteforandroid.ui.KeyboardKey;

import java.util.HashMap;

/**
 * Container class to hold a Drawable resource, and links to the variations of this resource
 */
public class Image extends AbstractThemeItem<String> {
    private final HashMap<String, Integer> mCache = new HashMap<String, Integer>();

    public Image(String key, String defaultValue) {
        super(key, defaultValue);
    }

    public int getDrawable(String key, KeyboardKey keyType, Context context) {
        String drawableString = getVariation(key, keyType);
        // The key is paired with the resolved name, so the same name under different keys gets its
        // own cache entry.
        String cacheKey = String.format("%s-%s", key, drawableString);

        if (mCache.containsKey(cacheKey))
            return mCache.get(cacheKey);

        // getIdentifier gives 0 when no drawable has that name, and that 0 is cached and returned
        // like any other id.
        int resourceId = context.getResources().getIdentifier(drawableString, "drawable", context.getPackageName());

        mCache.put(cacheKey, resourceId);

        return resourceId;
    }
}
