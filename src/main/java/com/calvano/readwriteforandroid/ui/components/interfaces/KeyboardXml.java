/*
 * Gives read access to a keyboard layout, its rows and its enter and shift keys, for
 * KeyboardTouchHandler.initialize.
 */
package com.calvano.readwriteforandroid.ui.components.interfaces;

import com.calvano.readwriteforandroid.ui.KeyboardKey;
import com.calvano.readwriteforandroid.ui.KeyboardRow;

import java.util.List;

public interface KeyboardXml {
	KeyboardKey getEnterKey();
	KeyboardKey getShiftKey();
	List<KeyboardRow> getRows();
}
