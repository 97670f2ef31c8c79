package com.calvano.readwriteforandroid.ui.components.interfaces;

import com.calvano.readwriteforandroid.ui.KeyboardKey;

/**
 * Interface used to get callbacks from the touch handler.
 */
public interface KeyboardTouchEvent {

	/**
	 * Method is fired when a button is in 'Down' state.
	 * @param key The key that is in 'Down' state.
	 */
	void setKeyDown(KeyboardKey key);
	
	/**
	 * Method is fired when a button is in 'Held' state.
	 * @param key The key that is in 'Held' state.
	 */
	void setKeyHeld(KeyboardKey key);
	
	/**
	 * To be invoked when a button has been pressed.
	 * @param keyCodes The keycodes to raise to the ImeService.
	 * @param shiftOn Is shift currently on.
	 */
	void setKeyPress(int[] keyCodes, boolean shiftOn);

	/**
	 * To be invoked when a button is no longer active and should be invalidated
	 * @param key The key to invalidate.
	 */
	void setInvalidateKey(KeyboardKey key);
}
