package com.calvano.readwriteforandroid.ui.listeners;

import com.calvano.readwriteforandroid.ui.KeyboardKey;

/**
 * Interface for listening to callbacks for Keyboard Buttons.
 */
public interface KeyboardButtonHandler {

    /**
     * To be invoked when a button has been pressed.
     * @param keyCodes The keycodes to raise to the ImeService.
     * @param shiftOn Is shift currently on.
     */
    void onKeyboardButtonSingle(int[] keyCodes, boolean shiftOn);

    /**
     * To be invoked when a button has been held.
     * @param key The button that has been held.
     */
    void onKeyboardButtonHeld(KeyboardKey key);

    /**
     * To be invoked when a button has been touch downed.
     * @param key The button that has been touched.
     */
    void onKeyboardButtonDown(KeyboardKey key);
}
