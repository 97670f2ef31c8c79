/*
 * Declares a single callback that receives one int per key character.
 */
package com.calvano.readwriteforandroid.services.handlers;

public interface KeyCharHandler {
	void onKeyChar(int ch);
}
