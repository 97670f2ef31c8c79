/*
 * Holds one row of keys and turns a touch point into a key. A caller can test the row bounds first
 * and then ask which key contains the point. The key list is created once and getKeys returns it
 * directly.
 */
package com.calvano.readwriteforandroid.ui;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class KeyboardRow {
    private Rect mBounds;
    private final List<KeyboardKey> mKeys;

    public void setBounds(Rect bounds) {
        mBounds = bounds;
    }

    public void addKey(KeyboardKey key) {
        mKeys.add(key);
    }

    public List<KeyboardKey> getKeys() {
        return mKeys;
    }

    public KeyboardKey getKeyForPoint(float x, float y) {
        // The first key in insertion order that contains the point wins, which settles overlaps
        // from the widened touch areas of start and end keys.
        for (KeyboardKey key : mKeys) {
            if (key.getIsPointWithinKey(x, y)) {
                return key;
            }
        }

        return null;
    }

    public boolean getIsPointWithinRow(float x, float y) throws IllegalArgumentException {
        // Until bounds are set, every point counts as outside the row.
        if (mBounds != null) {
            return x >= mBounds.left && y >= mBounds.top && x <= mBounds.right && y <= mBounds.bottom;
        }

        return false;
    }

    public KeyboardRow() {
        mKeys = new ArrayList<>();
    }
}
