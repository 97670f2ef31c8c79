/*
 * Contract that wraps an Android InputConnection, set through setCurrentInputConnection. It reads
 * text before, after and under the cursor, commits or deletes text and sends key codes. It also
 * pulls sentence and word context from the surrounding text and can replace that context.
 */
package com.calvano.readwriteforandroid.keyboard.interfaces;

import android.view.inputmethod.InputConnection;

public interface InputConnectionManager {
    public boolean getIsActive();
    public void setCurrentInputConnection(InputConnection inputConnection);

    public String getTextBeforeCursor(int length, int flags);
    public String getTextAfterCursor(int length, int flags);
    public String getSelectedText(int flags);
    public void commitText(String text, int newCursorPosition);
    public void deleteSurroundingText(int before, int after);
    public void simulateKeystroke(int kCode);
    public String getWordUnderCursor();
    public String getTextAtEndOfConnection(int length);
    String getLastSentenceFromInputConnection();
    String getInputConnectionTriplet(int wordCount);
    String[] getInputConnectionTripletArray(int wordCount);
    String getInputConnectionContextString();
    String[] getInputConnectionContextArray(int getGreedy);
    public void replaceInputConnectionContextArray(String replacementString);
    public String[] getNextSentenceContextArray(int threshold, int depthFromEnd);
}
