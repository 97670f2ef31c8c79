/*
 * Callbacks through which a key handler asks the keyboard to show the dictionary, highlighter or
 * speech stream, speak text, change shift and caps lock state, and recheck shift or double caps.
 * It can also switch keyboard type and record the type shown before.
 */
package com.calvano.readwriteforandroid.keyboard.listeners;

import com.calvano.readwriteforandroid.models.TexthelpKeyboardModel;

public interface KeyHandlerEventListener {
    void onShowDictionary(String selectedWord);
    void onShowHighlighter(String sourceText);
    void onShowSpeechStream(String sourceText);
    void onSpeak(String textToSpeak);

    void onSetShifted(boolean isShifted);
    void onSetCapsLock(boolean isCapsLocked);
    void onSetDoubleCapsLock(boolean isDoubleCapsLocked);

    void onCheckForShift(int currentPosition);
    void onCheckForCapsDouble();

    void onSwitchKeyboard(TexthelpKeyboardModel.KeyboardType selectedKeyboard, boolean shouldUpdateKeyboard);
    void onSetKeyboardBeforeSwitch(TexthelpKeyboardModel.KeyboardType currentSelectedKeyboard);
}
