/*
 * Stand-in for the Vocalizer engine's listener: state changes and utterance progress.
 */
package com.nuance.android.vocalizer;

public interface VocalizerEngineListener {
    void onStateChanged(int newState);

    void onSpeakElementStarted(String id);

    void onSpeakElementCompleted(String id);

    void onVoiceListChanged();
}
