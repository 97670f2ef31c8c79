/*
 * Stand-in for a Vocalizer voice: the stand-in engine lists one, the platform's default voice.
 */
package com.nuance.android.vocalizer;

public class VocalizerVoice {
}
