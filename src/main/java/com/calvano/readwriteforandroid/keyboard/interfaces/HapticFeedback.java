/*
 * Contract for a single call that makes the device vibrate.
 */
package com.calvano.readwriteforandroid.keyboard.interfaces;

public interface HapticFeedback {
    public void vibrate();
}
