/*
 * Contract for showing a popup for a keyboard key, positioned against the input view with a top
 * offset, and for hiding it.
 */
package com.calvano.readwriteforandroid.keyboard.interfaces;

import android.view.View;

import com.calvano.readwriteforandroid.ui.KeyboardKey;

public interface KeyPopupWindow {
    public void showKeyPopup(KeyboardKey key, boolean isRegularKey, boolean highlightKey, int popupOffsetTop, View inputView);
    public void hideKeyPopup();
}
