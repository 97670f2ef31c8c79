/*
 * Stand-in for the Vocalizer engine's audio format description.
 */
package com.nuance.android.vocalizer;

public class VocalizerAudioSettings {
}
