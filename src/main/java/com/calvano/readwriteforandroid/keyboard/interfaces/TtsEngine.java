/*
 * Contract for text-to-speech: initialize with a context and a load listener, then speak plain
 * text with an optional flush, or speak with per-word highlighting through a WordSpeakingListener.
 * Speech can be stopped outright or only while highlighting.
 */
package com.calvano.readwriteforandroid.keyboard.interfaces;

import android.content.Context;

import com.calvano.readwriteforandroid.keyboard.listeners.TtsEngineLoadedListener;
import com.calvano.readwriteforandroid.keyboard.listeners.WordSpeakingListener;

public interface TtsEngine {
    void initialize(Context context, TtsEngineLoadedListener listener);
    void speak(String textToSpeak, boolean shouldFlush);
    void speakWithHighlighting(String textToSpeak, WordSpeakingListener listener);
    void stopSpeech();
    void stopSpeechIfHighlighting();
}
