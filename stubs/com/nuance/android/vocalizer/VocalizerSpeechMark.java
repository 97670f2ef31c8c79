/*
 * Stand-in for a Vocalizer speech mark: type 8 marks the start of a word.
 */
package com.nuance.android.vocalizer;

public class VocalizerSpeechMark {
    private final int mType;

    public VocalizerSpeechMark(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
