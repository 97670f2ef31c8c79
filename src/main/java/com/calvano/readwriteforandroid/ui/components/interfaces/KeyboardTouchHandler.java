package com.calvano.readwriteforandroid.ui.components.interfaces;

/**
 * Interface for touch handling for a keyboard.
 */
public interface KeyboardTouchHandler {

	/**
	 * Fired when the user performs a touch down action on the 'key' drawn on the screen.
	 * @param x X-Position.
	 * @param y Y-Position.
	 */
	void touchDown(float x, float y, int pointerId);
	
	/**
	 * Fired when the user performs a touch up action on the 'key' drawn on the screen.
	 * @param key The key code the Up-Touch will complete.
	 */
	void touchUp(boolean shift, int key);
	
	/**
	 * Set the event handler for the touch events: This will handle the keypress events.
	 * @param touchEvent The event handler.
	 */
	void setEventHandler(KeyboardTouchEvent touchEvent);
	
	/**
	 * Initialize the touch handler.
	 * @param xmlKeyboard The keyboard that the touch handler will use.
	 */
	void initialize(KeyboardXml xmlKeyboard);
}
