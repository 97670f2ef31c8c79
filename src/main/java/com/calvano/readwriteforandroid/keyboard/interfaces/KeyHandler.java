/*
 * Contract for reacting to key presses: characters, backspace, enter, shift, mode switches, space,
 * and the dictionary, highlighter and speech tools. A KeyHandlerEventListener is registered
 * through setOnKeyEventHandler.
 */
package com.calvano.readwriteforandroid.keyboard.interfaces;

import com.calvano.readwriteforandroid.keyboard.listeners.KeyHandlerEventListener;
import com.calvano.readwriteforandroid.models.TexthelpKeyboardModel;
import com.calvano.readwriteforandroid.services.handlers.KeyCharHandler;

public interface KeyHandler {
    void handleCharacter(int primaryCode, boolean useHighlight, boolean useVowelHighlight, boolean isWordPredictionKey);
    void handleDotCom();
    void handleBackspace();
    void handleModeChange(boolean isCurrentlyShifted, TexthelpKeyboardModel.KeyboardType currentSelectedKeyboard, TexthelpKeyboardModel.KeyboardType lastKeyboard);
    void handleShift(TexthelpKeyboardModel.KeyboardType currentSelectedKeyboard, boolean isCurrentlyShifted);
    /**
     * Enter receives a KeyCharHandler, the callback through which a raw key character can be sent.
     */
    void handleEnter(KeyCharHandler handleKeyChar);
    void handleDictionary();
    void handleHighlighter();
    void handleSpeechStream(boolean readOnSpace);
    void handleSpacebar();
    void handleSpacebarTts();
    void setOnKeyEventHandler(KeyHandlerEventListener listener);
}
