/*
 * Stand-in for the Vocalizer engine's speech-mark listener.
 */
package com.nuance.android.vocalizer;

public interface VocalizerSpeechMarkListener {
    void onSpeechMarkReceived(VocalizerSpeechMark speechMark);
}
