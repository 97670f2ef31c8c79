/*
 * Contract for a key click sound; playClick may throw any Exception.
 */
package com.calvano.readwriteforandroid.keyboard.interfaces;

public interface SoundManager {
    boolean getIsLoaded();
    void playClick() throws Exception;
    void initialize();
}
