/*
 * Single callback fired once a text-to-speech engine has loaded.
 */
package com.calvano.readwriteforandroid.keyboard.listeners;

public interface TtsEngineLoadedListener {
    void onTtsEngineLoaded();
}
