/*
 * Stand-in for the Vocalizer engine's audio listener; the stand-in engine hands it no audio.
 */
package com.nuance.android.vocalizer;

public interface VocalizerAudioOutputListener {
    void onAudioData(VocalizerAudioSettings settings, short[] pcmData);
}
