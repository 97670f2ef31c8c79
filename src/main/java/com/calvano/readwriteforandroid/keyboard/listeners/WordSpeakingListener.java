/*
 * Reports the position of each word as it is spoken, then completion.
 */
package com.calvano.readwriteforandroid.keyboard.listeners;

public interface WordSpeakingListener {
    void onWordSpeaking(int wordPosition);

    void onComplete();
}
