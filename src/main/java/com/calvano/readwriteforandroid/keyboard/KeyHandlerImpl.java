/*
 * Turns keyboard actions into edits on the input connection inherited from
 * AbstractKeyboardComponent and into callbacks on one KeyHandlerEventListener. Every throwOn
 * helper forwards to that listener only when one has been set through setOnKeyEventHandler.
 * Without a listener, text is still committed or deleted, but shift, caps, keyboard-switch, tool
 * and speech events are dropped. The speech stream, dictionary and highlighter handlers share a
 * lookup order: selected text first, then fallbacks drawn from the text around the cursor.
 */
package com.calvano.readwriteforandroid.keyboard;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.calvano.readwriteforandroid.activities.ImePreferences;
import com.calvano.readwriteforandroid.keyboard.interfaces.InputConnectionManager;
import com.calvano.readwriteforandroid.keyboard.interfaces.KeyHandler;
import com.calvano.readwriteforandroid.keyboard.listeners.KeyHandlerEventListener;
import com.calvano.readwriteforandroid.models.TexthelpKeyboardModel.KeyboardType;
import com.calvano.readwriteforandroid.services.handlers.KeyCharHandler;

public class KeyHandlerImpl extends AbstractKeyboardComponent implements KeyHandler {

    public KeyHandlerImpl(Context context, InputConnectionManager connection) {
        super(context, connection);
    }

    /**
     * Holds only one listener: a later call replaces the earlier one, and setting null silences
     * every throwOn helper.
     */
    private KeyHandlerEventListener mKeyEventHandler;

    @Override
    public void setOnKeyEventHandler(KeyHandlerEventListener onKeyEventHandler) {
        mKeyEventHandler = onKeyEventHandler;
    }

    /**
     * All the throwOn helpers follow this pattern. They call the listener if one is present and
     * otherwise do nothing, and they do not hold events for a listener set later.
     */
    private void throwOnCheckShift(int newChar) {
        if (mKeyEventHandler != null) {
            mKeyEventHandler.onCheckForShift(newChar);
        }
    }

    private void throwOnShowHighlighter(String text) {
        if (mKeyEventHandler != null) {
            mKeyEventHandler.onShowHighlighter(text);
        }
    }

    private void throwOnShowDictionary(String text) {
        if (mKeyEventHandler != null) {
            mKeyEventHandler.onShowDictionary(text);
        }
    }

    private void throwOnShowSpeechStream(String text) {
        if (mKeyEventHandler != null) {
            mKeyEventHandler.onShowSpeechStream(text);
        }
    }

    private void throwOnSwitchKeyboard(KeyboardType keyboardType, boolean switchWithModeButton) {
        if (mKeyEventHandler != null) {
            mKeyEventHandler.onSwitchKeyboard(keyboardType, switchWithModeButton);
        }
    }

    private void throwOnSetShifted(boolean shifted) {
        if (mKeyEventHandler != null) {
            mKeyEventHandler.onSetShifted(shifted);
        }
    }

    private void throwOnCheckForCapsDouble() {
        if (mKeyEventHandler != null) {
            mKeyEventHandler.onCheckForCapsDouble();
        }
    }

    private void throwOnSpeak(String text) {
        if (mKeyEventHandler != null) {
            mKeyEventHandler.onSpeak(text);
        }
    }

    private void throwOnSetCapsLock(boolean capsLocked) {
        if (mKeyEventHandler != null) {
            mKeyEventHandler.onSetCapsLock(capsLocked);
        }
    }

    private void throwOnSetDoubleCapsLock(boolean doubleCapsLocked) {
        if (mKeyEventHandler != null) {
            mKeyEventHandler.onSetDoubleCapsLock(doubleCapsLocked);
        }
    }

    private void throwOnSetKeyboardBeforeSwitch(KeyboardType keyboardType) {
        if (mKeyEventHandler != null) {
            mKeyEventHandler.onSetKeyboardBeforeSwitch(keyboardType);
        }
    }

    @Override
    public void handleBackspace() {
        // Only an active connection is edited, but the shift check at the end runs either way, so
        // the listener can re-evaluate shift even when nothing was deleted.
        if (getInputConnection().getIsActive()) {
            String selection = getInputConnection().getSelectedText(0);
            if (selection != null && selection.length() > 0) {
                // With a non-empty selection, a simulated DEL key lets the editor remove the whole
                // selection. The other branch only asks for the one character before the cursor to
                // be deleted.
                getInputConnection().simulateKeystroke(KeyEvent.KEYCODE_DEL);
            } else {
                getInputConnection().deleteSurroundingText(1, 0);
            }
        }
        throwOnCheckShift(KeyEvent.KEYCODE_DEL);
    }

    @Override
    public void handleEnter(KeyCharHandler handler) {
        if (handler != null) {
            // Code 10 is the line feed, the same character as the '\n' passed to the shift check
            // below.
            handler.onKeyChar(10);
        }
        // We need to check for an ENTER event being eligible for shift as well.
        throwOnCheckShift('\n');
    }

    @Override
    public void handleSpeechStream(boolean wordOnly) {
        //Get the selection first
        String selection = getInputConnection().getSelectedText(0);
        //if the selection exists, we use that
        if (selection != null) {
            // Only null falls through to the fallbacks. An empty selection string is still sent to
            // the speech stream.
            throwOnShowSpeechStream(selection);
        }
        else {
            //Otherwise we see if the user wants only the word or not
            if (wordOnly) {
                //if they want only the word, we need a triplet
                String[] data = getInputConnection().getInputConnectionTripletArray(1);
                // The fallback is used only when the array returned for argument 1 has exactly one
                // element. Any other length, or null, shows nothing.
                if (data != null && data.length == 1) {
                    throwOnShowSpeechStream(data[0]);
                }
            } else {
                //otherwise use the last sentence
                String data = getInputConnection().getLastSentenceFromInputConnection();
                // A sentence made only of whitespace, such as "   ", trims to length 0 and is
                // skipped.
                if (data != null && data.trim().length() > 0) {
                    throwOnShowSpeechStream(data);
                }
            }
        }
    }

    @Override
    public void handleDictionary() {
        //Grab the selected text first
        String selection = getInputConnection().getSelectedText(0);

        if (selection != null) {
            throwOnShowDictionary(selection);
        } else {
            // Unlike the highlighter, the dictionary tries the word under the cursor before
            // falling back to the one-element array.
            String currentWord = getInputConnection().getWordUnderCursor();
            if (currentWord != null) {
                throwOnShowDictionary(currentWord);
            } else {
                String[] iCTriplet = getInputConnection().getInputConnectionTripletArray(1);
                if (iCTriplet != null && iCTriplet.length==1) {
                    throwOnShowDictionary(iCTriplet[0]);
                }
            }
        }
    }

    @Override
    public void handleHighlighter() {
        //Get the selection first
        String selection = getInputConnection().getSelectedText(0);

        //If there is no selection, grab the word from the triplet
        if(selection != null) {
            throwOnShowHighlighter(selection);
        } else {
            // Unlike handleDictionary, there is no word-under-cursor step here; a missing
            // selection goes straight to the one-element array.
            String[] iCTriplet = getInputConnection().getInputConnectionTripletArray(1);
            if (iCTriplet != null && iCTriplet.length==1) {
                throwOnShowHighlighter(iCTriplet[0]);
            }
        }
    }

    @Override
    public void handleShift(KeyboardType activeKeyboard, boolean isOn) {
        // On the two symbol layouts, shift toggles between Symbol and SymbolShifted through a
        // switch flagged true. On any other layout it clears or checks the caps states instead.
        if(activeKeyboard == KeyboardType.Symbol) {
            throwOnSwitchKeyboard(KeyboardType.SymbolShifted, true);
        } else if(activeKeyboard == KeyboardType.SymbolShifted) {
            throwOnSwitchKeyboard(KeyboardType.Symbol, true);
        } else {
            if(isOn) {
                // Turning shift off clears caps lock, double caps lock and shifted, in that order.
                // When shift is not on, the listener decides via its caps double check.
                throwOnSetCapsLock(false);
                throwOnSetDoubleCapsLock(false);
                throwOnSetShifted(false);
            } else {
                throwOnCheckForCapsDouble();
            }
        }
    }

    @Override
    public void handleModeChange(boolean longPress, KeyboardType activeKeyboard, KeyboardType defaultSymbol) {
        if (longPress) {
            // Android requires the new-task flag when an activity is started from a context that
            // is not an Activity.
            getContext().startActivity(
                    new Intent(getContext(),
                            ImePreferences.class).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (activeKeyboard == KeyboardType.Symbol || activeKeyboard == KeyboardType.SymbolShifted) {
            if (defaultSymbol == null) {
                // Leaving the symbol layouts goes to defaultSymbol, or to Qwerty when
                // defaultSymbol is null.
                throwOnSwitchKeyboard(KeyboardType.Qwerty, true);
            } else {
                throwOnSwitchKeyboard(defaultSymbol, true);
            }
        } else {
            // The current keyboard is reported before the switch request, so the listener already
            // knows which layout was active when the switch to Symbol arrives.
            throwOnSetKeyboardBeforeSwitch(activeKeyboard);
            throwOnSwitchKeyboard(KeyboardType.Symbol, true);
        }
    }

    @Override
    public void handleSpacebar() {
        // Caps lock and shift are both raised before the space is committed. Unlike
        // handleCharacter, there is no active-connection test and no final shift check.
        throwOnSetCapsLock(true);
        throwOnSetShifted(true);
        getInputConnection().commitText(" ", 1);
    }

    @Override
    public void handleCharacter(int primaryCode, boolean shouldAddSpaceForPunctuation, boolean keepShiftAfter, boolean shiftOn) {

        if(shiftOn) {
            // Character.toUpperCase works on the int code point; for example, 97 ('a') becomes 65
            // ('A'). Characters without an uppercase form are unchanged.
            primaryCode = Character.toUpperCase(primaryCode);
        }

        if (getInputConnection().getIsActive()) {
            char currentChar = (char)primaryCode;
            if(TextUtils.isSentenceSeparator(currentChar)) {
                // The character being typed is a sentence separator, grab the sentence for tts and add a space char if necessary
                if(getPreferences().getUseTtsTyping()) {
                    // The last sentence is fetched before the separator being typed is committed.
                    throwOnSpeak(getInputConnection().getLastSentenceFromInputConnection());
                }
                if(shouldAddSpaceForPunctuation) {
                    //Add a space after punctuation
                    getInputConnection().deleteSurroundingText(1, 0);
                    getInputConnection().commitText(String.format("%s ", Character.toString(currentChar)), 1);
                    throwOnCheckShift(primaryCode);
                    return;
                }
            } else if(TextUtils.isWordSeparator(currentChar)) {
                // Word separator? Then we need to check for an automatic shift.
                String testShift = getInputConnection().getTextAtEndOfConnection(2);
                // Fewer than two characters, as at the start of the field, never sets shift. With
                // the field ending in ". ", charAt(0) is '.', so typing a word separator turns
                // shift on.
                if(testShift != null && testShift.length() == 2) {
                    char sentenceSeperatorTest = testShift.charAt(0);
                    if(TextUtils.isSentenceSeparator(sentenceSeperatorTest)) {
                        throwOnSetShifted(true);
                    }
                }
            }

            // Reached for ordinary characters and for sentence separators when no space is added.
            getInputConnection().commitText(String.valueOf(currentChar), 1);
        }

        // Unless keepShiftAfter is set, one-shot shift and caps lock are cleared after each
        // character, even when the connection was inactive.
        if(!keepShiftAfter) {
            throwOnSetCapsLock(false);
            throwOnSetShifted(false);
        }

        // Receives the code after any uppercasing above.
        throwOnCheckShift(primaryCode);
    }

    @Override
    public void handleSpacebarTts() {
        String tmpText = getInputConnection().getTextAtEndOfConnection(2);
        // Two trailing spaces, or unreadable text (null), mean nothing is spoken.
        if(tmpText != null && !tmpText.equals("  ")) {
            String[] iCTriplet = getInputConnection().getInputConnectionTripletArray(1);
            if(iCTriplet.length>0 && iCTriplet[0]!=null) {
                throwOnSpeak(iCTriplet[0]);
            }
        }
    }

    @Override
    public void handleDotCom() {
        // Commits the literal text with no active-connection test and no change to shift state.
        getInputConnection().commitText(".com", 1);
    }
}
