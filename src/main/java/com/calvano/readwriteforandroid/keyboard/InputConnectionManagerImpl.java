package com.calvano.readwriteforandroid.keyboard;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.calvano.readwriteforandroid.keyboard.interfaces.InputConnectionManager;
import com.calvano.readwriteforandroid.models.TexthelpKeyboardModel;

/**
 * InputConnectionManagerImpl is the implementation of the InputConnectionManager.
 */
public class InputConnectionManagerImpl implements InputConnectionManager {
    /**
     * Null when no connection is attached. getIsActive tests this, and most methods return "",
     * null or an empty array when it is null.
     */
    private InputConnection mInputConnection;
    private Handler mFlagHandler;

    /**
     * Sets the current input connection the keyboard is working with.
     *
     * @param connection the input connection to work for.
     */
    @Override
    public void setCurrentInputConnection(InputConnection connection) {
        mInputConnection = connection;
    }

    private InputConnection getCurrentInputConnection() {
        return mInputConnection;
    }

    /**
     * Gets the current Input Connection context.
     *
     * @param sentenceMarkerPosition The location of the sentence marker to start at.
     * @return The triplet of the context joined as a sentence.
     */
    @Override
    public String getInputConnectionTriplet(int sentenceMarkerPosition) {
        if(!getIsActive()){
            return "";
        }
        // Only the last 100 characters before the cursor are examined.
        int maxCharactersLength = 100;

        String connectionContext = getTextBeforeCursor(maxCharactersLength, 0);

        return getTripletFromText(connectionContext, sentenceMarkerPosition);
    }

    /**
     * Grows the request by one character per call until the first character is a sentence
     * separator, the returned text stops growing, or null is returned. For example, with "Hi. Yo"
     * before the cursor, and assuming "." is a separator, the request reaches ". Yo", which is
     * trimmed to " Yo". Returns "" when inactive and null if the connection returns null.
     */
    private String getAllWordsBeforeCursor(boolean trimSpaces){
        if (!getIsActive()) {
            return "";
        }

        final int amountMove = 1;
        String toReturn = null;

        int currentLength = amountMove;
        CharSequence currentText = getTextBeforeCursor(currentLength, 0);
        while(currentText != null && currentText.length() > 0 && !TextUtils.isSentenceSeparator(currentText.charAt(0))){
            currentLength ++;
            CharSequence newText = getTextBeforeCursor(currentLength, 0);
            // The length no longer grows at the start of the field, so the loop ends without
            // finding a separator.
            if(newText == null || newText.length() == currentText.length()){
                break;
            }

            currentText = newText;
        }

        if(currentText == null){
            return null;
        }

        toReturn = currentText.toString();

        if(trimSpaces && toReturn.length() > 0 && TextUtils.isSentenceSeparator(toReturn.charAt(0))){
            toReturn = toReturn.substring(1);
        }

        return toReturn;
    }

    /**
     * This is the mirror of the before-cursor method: it grows the text forward until the last
     * character is a sentence separator, and trimming removes that trailing separator.
     */
    private String getAllWordsAfterCursor(boolean trimSpaces){
        if (!getIsActive()) {
            return "";
        }

        final int amountMove = 1;
        String toReturn = null;

        int currentLength = amountMove;
        CharSequence currentText = getTextAfterCursor(currentLength, 0);
        while(currentText != null && currentText.length() > 0 && !TextUtils.isSentenceSeparator(currentText.charAt(currentLength - 1))){
            currentLength ++;
            CharSequence newText = getTextAfterCursor(currentLength, 0);
            if(newText == null || newText.length() == currentText.length()){
                break;
            }

            currentText = newText;
        }

        if(currentText == null){
            return null;
        }

        toReturn = currentText.toString();

        if(trimSpaces && toReturn.length() > 0 && TextUtils.isSentenceSeparator(toReturn.charAt(toReturn.length() - 1))){
            toReturn = toReturn.substring(0, toReturn.length() - 1);
        }

        return toReturn;
    }

    @Override
    public void replaceInputConnectionContextArray(String newSentence){
        String beforeCursor = getAllWordsBeforeCursor(true);
        String afterCursor = getAllWordsAfterCursor(true);

        // The old sentence is deleted first, so the commit inserts at the cursor where it stood. A
        // newCursorPosition of 0 places the cursor at the start of the committed text.
        deleteSurroundingText(beforeCursor == null ? 0 : beforeCursor.length(), afterCursor == null ? 0 : afterCursor.length());

        commitText(newSentence, 0);
    }

    /**
     * Gets a triplet for the InputConnection Context.
     *
     * @param sentenceMarkerPosition The location of the sentence marker to start at.
     * @return The context split into a triplet array.
     */
    @Override
    public String[] getInputConnectionContextArray(int sentenceMarkerPosition) {
        if (!getIsActive()) {
            return new String[0];
        }

        String beforeCursor = getAllWordsBeforeCursor(true);
        String afterCursor = getAllWordsAfterCursor(true);

        // getAllWordsBeforeCursor has already removed one leading separator. This removes one more
        // when two separators stand together.
        if(beforeCursor != null && beforeCursor.length() > 0 && TextUtils.isSentenceSeparator(beforeCursor.charAt(0))){
            beforeCursor = beforeCursor.substring(1);
        }

        if(afterCursor != null && afterCursor.length() > 0 && TextUtils.isSentenceSeparator(afterCursor.charAt(afterCursor.length() - 1))){
            afterCursor = afterCursor.substring(0, afterCursor.length() - 1);
        }

        // The two halves are joined with nothing in between, so the split at the cursor leaves no
        // trace.
        String sentence = (beforeCursor == null ? "" : beforeCursor) + (afterCursor == null ? "" : afterCursor);

        return TextUtils.getTripletArrayFromText(sentence, sentenceMarkerPosition);
    }

    /**
     * Gets the Input Connection Context. The Input Connection Context is the sentence around the cursor.
     * @return The Input Connection Context for the applications current selection.
     */
    @Override
    public String getInputConnectionContextString(){
        if(!getIsActive()){
            return "";
        }

        String beforeCursor = getAllWordsBeforeCursor(true);
        String afterCursor = getAllWordsAfterCursor(true);

        if(beforeCursor != null && beforeCursor.length() > 0 && TextUtils.isSentenceSeparator(beforeCursor.charAt(0))){
            beforeCursor = beforeCursor.substring(1);
        }

        if(afterCursor != null && afterCursor.length() > 0 && TextUtils.isSentenceSeparator(afterCursor.charAt(afterCursor.length() - 1))){
            afterCursor = afterCursor.substring(0, afterCursor.length() - 1);
        }

        // A selection stands between the two halves, where replaceInputConnectionContextArray's
        // commit puts the new sentence.
        String selection = getSelectedText(0);

        return (beforeCursor == null ? "" : beforeCursor) + (selection == null ? "" : selection) + (afterCursor == null ? "" : afterCursor);
    }

    /**
     * Gets the array form of the next sentence from the Input Connection.
     *
     * @param startPosition       The position to start checking the sentence.
     * @param sentenceMarkerPosition The location of the sentence marker to start at.
     * @return The next sentence in triplet form.
     */
    @Override
    public String[] getNextSentenceContextArray(int startPosition, int sentenceMarkerPosition) {
        if (!getIsActive()) {
            return new String[0];
        }

        final int amountMove = 1;
        final int maxAmountOfAttempts = 10;

        // The reading flag stays set during the search. resetReadingFlag clears it 1500 ms later
        // on every return path.
        TexthelpKeyboardModel.SERVICE_INSTANCE.setWasReadingUpdate(true);

        int currentOffset = startPosition;

        // Skips forward at most 10 sentences looking for one that contains a word.
        for(int i = 0; i < maxAmountOfAttempts; i++) {
            int currentLength = amountMove;
            CharSequence currentText = getTextAfterCursor(currentLength, 0);
            // Measures the rest of the current sentence after the cursor, up to and including its
            // separator.
            while(currentText != null && currentText.length() > 0 && !TextUtils.isSentenceSeparator(currentText.charAt(currentLength - 1))){
                currentLength ++;
                CharSequence newText = getTextAfterCursor(currentLength, 0);
                if(newText == null || newText.length() == currentText.length()){
                    break;
                }

                currentText = newText;
            }

            // Assumes startPosition is the cursor's absolute offset. Each pass moves the offset
            // past one sentence.
            currentOffset += currentLength;

            mInputConnection.setSelection(currentOffset, currentOffset);

            String newSentence = getAllWordsAfterCursor(true);

            // A candidate sentence is taken only if it is not blank and TextUtils finds a word in
            // it.
            if(newSentence != null && !newSentence.trim().isEmpty() && TextUtils.doesPhraseContainWord(newSentence)){
                resetReadingFlag();

                return TextUtils.getTripletArrayFromText(newSentence, 1000);
            }
        }

        resetReadingFlag();

        // When no sentence is found, the cursor is put back at startPosition and an empty array is
        // returned.
        mInputConnection.setSelection(startPosition, startPosition);

        return new String[]{};
    }

    private void resetReadingFlag(){
        if (mFlagHandler != null){
            mFlagHandler.removeCallbacksAndMessages(null);
        }

        // Each call creates a new handler and schedules one clear of the reading flag.
        mFlagHandler = new Handler();

        final long totalTimeToWait = 1500;

        mFlagHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TexthelpKeyboardModel.SERVICE_INSTANCE.setWasReadingUpdate(false);
            }
        }, totalTimeToWait);
    }

    @Override
    public String[] getInputConnectionTripletArray(int sentenceMarkerPosition){
        if (!getIsActive()) {
            return new String[0];
        }

        int maxCharactersLength = 100;

        String connectionContext = getTextBeforeCursor(maxCharactersLength, 0);

        // May pass null to TextUtils when the connection returns null.
        return TextUtils.getTripletArrayFromText(connectionContext, sentenceMarkerPosition);
    }

    private String getTripletFromText(String text, int sentenceMarkerPosition) {
        // A null text yields "" rather than null.
        if(text == null){
            return "";
        }

        String[] arrayToReadFrom = TextUtils.getTripletArrayFromText(text, sentenceMarkerPosition);

        return TextUtils.joinArrayAsSentence(arrayToReadFrom);
    }

    /**
     * Gets the last sentence from the InputConnection.
     * @return The last sentence from the InputConnection as a String.
     */
    @Override
    public String getLastSentenceFromInputConnection() {
        // Returns null, not "", when inactive.
        if(!getIsActive()) {
            return null;
        }
        int currentLength = 1;
        CharSequence currentText = getTextBeforeCursor(currentLength, 0);
        while(currentText != null && currentText.length() > 0 && !TextUtils.isSentenceSeparator(currentText.charAt(0))){
            currentLength ++;
            CharSequence newText = getTextBeforeCursor(currentLength, 0);
            if(newText == null || newText.length() == currentText.length()){
                break;
            }

            currentText = newText;
        }

        if(currentText == null){
            return null;
        }

        String toReturn = currentText.toString();

        // Drops the leading separator and any surrounding whitespace only when the first character
        // is a word or sentence separator.
        if(toReturn.length() > 0 && TextUtils.isWordOrSentenceSeparator(toReturn.charAt(0))){
            toReturn = toReturn.substring(1);
            toReturn = toReturn.trim();
        }

        return toReturn;
    }

    /**
     * Gets the text at the end of the InputConnection.
     * @param numberOfCharacters The number of characters to get from the end of the InputConnection.
     * @return The text at the end of the InputConnection.
     */
    @Override
    public String getTextAtEndOfConnection(int numberOfCharacters){
        if(getIsActive()){
            return getTextBeforeCursor(numberOfCharacters, 0);
        }

        return "";
    }

    /**
     * Gets a value indicating whether or not the SoftKeyboard is attached to an InputConnection.
     * @return Whether or not the SoftKeyboard is attached to an InputConnection.
     */
    @Override
    public boolean getIsActive(){
        return getCurrentInputConnection() != null;
    }

    /**
     * Gets the text which is currently before the Cursor within the InputConnection.
     * @param numberOfCharacters The number of characters to get.
     * @param flags The flags to pass to the InputConnection.
     * @return The text which is currently before the Cursor within the InputConnection.
     */
    @Override
    public String getTextBeforeCursor(int numberOfCharacters, int flags){
        // Returns null when inactive; the connection itself may also return null.
        return getIsActive() ?
            (String) getCurrentInputConnection().getTextBeforeCursor(numberOfCharacters, flags) : null;
    }

    /**
     * Gets the text which is currently after the Cursor within the InputConnection.
     * @param numberOfCharacters The number of characters to get.
     * @param flags The flags to pass to the InputConnection.
     * @return The text which is currently after the Cursor within the InputConnection.
     */
    @Override
    public String getTextAfterCursor(int numberOfCharacters, int flags){
        return getIsActive() ?
            (String) getCurrentInputConnection().getTextAfterCursor(numberOfCharacters, flags) : null;
    }

    /**
     * Deletes a set amount of characters which are before and after the Cursor.
     * @param charactersBeforeToDelete The number of characters before the Cursor which should be deleted.
     * @param charactersAfterToDelete The number of characters after the Cursor which should be deleted.
     */
    @Override
    public void deleteSurroundingText(int charactersBeforeToDelete, int charactersAfterToDelete){
        // Does nothing when inactive.
        if(getIsActive()){
            getCurrentInputConnection().deleteSurroundingText(charactersBeforeToDelete, charactersAfterToDelete);
        }
    }

    /**
     * Commits text to the InputConnection.
     * @param text The text to commit to the InputConnection.
     * @param newCursorPosition The new position to place the cursor at.
     */
    @Override
    public void commitText(String text, int newCursorPosition){
        if(getIsActive()){
            getCurrentInputConnection().commitText(text, newCursorPosition);
        }
    }

    /**
     * Gets the content which is currently selected.
     * @param flags The flags to pass to the InputConnection.
     * @return The content which is currently selected.
     */
    @Override
    public String getSelectedText(int flags){
        return getIsActive() ? (String) getCurrentInputConnection().getSelectedText(flags) : null;
    }

    /**
     * Walks back to the nearest word or sentence separator and drops it. For example, "the ca"
     * before the cursor gives "ca" if a space is a separator.
     */
    private String getPartialWordBeforeCursor(){
        if(!getIsActive()){
            return null;
        }

        final int amountMove = 1;
        String toReturn = null;

        int currentLength = amountMove;
        CharSequence currentText = getTextBeforeCursor(currentLength, 0);
        while(currentText != null && currentText.length() > 0 && !TextUtils.isWordOrSentenceSeparator(currentText.charAt(0))){
            currentLength ++;
            CharSequence newText = getTextBeforeCursor(currentLength, 0);
            if(newText == null || newText.length() == currentText.length()){
                break;
            }

            currentText = newText;
        }

        if(currentText == null){
            return null;
        }

        toReturn = currentText.toString();

        if(toReturn.length() > 0 && TextUtils.isWordOrSentenceSeparator(toReturn.charAt(0))){
            toReturn = toReturn.substring(1);
        }

        return toReturn;
    }

    private String getPartialWordAfterCursor(){
        if(!getIsActive()){
            return null;
        }

        final int amountMove = 1;
        String toReturn = null;

        int currentLength = amountMove;
        CharSequence currentText = getTextAfterCursor(currentLength, 0);
        while(currentText != null && currentText.length() > 0 && !TextUtils.isWordOrSentenceSeparator(currentText.charAt(currentText.length() - 1))){
            currentLength ++;
            CharSequence newText = getTextAfterCursor(currentLength, 0);
            if(newText == null || newText.length() == currentText.length()){
                break;
            }

            currentText = newText;
        }

        if(currentText == null){
            return null;
        }

        toReturn = currentText.toString();

        if(toReturn.length() > 0 && TextUtils.isWordOrSentenceSeparator(toReturn.charAt(toReturn.length() - 1))){
            toReturn = toReturn.substring(0, toReturn.length() - 1);
        }

        return toReturn;
    }

    /**
     * Gets the word which is currently under the Cursor.
     * @return The word which is currently under the cursor.
     */
    @Override
    public String getWordUnderCursor(){
        // Decides from the single characters on each side of the cursor. Inside a word both halves
        // are joined; next to a word only that word is returned; between two separators the result
        // is null.
        String beforeCursor = getTextBeforeCursor(1, 0);
        String afterCursor = getTextAfterCursor(1, 0);

        if(beforeCursor == null || afterCursor == null){
            return null;
        } else if(beforeCursor.length() == 0){
            // The field's start or end counts as a separator.
            return afterCursor.length() == 0 || TextUtils.isWordOrSentenceSeparator(afterCursor.charAt(0)) ? null : getPartialWordAfterCursor();
        } else if(afterCursor.length() == 0){
            return TextUtils.isWordOrSentenceSeparator(beforeCursor.charAt(0)) ? null : getPartialWordBeforeCursor();
        } else {
            char firstCharBeforeCursor = beforeCursor.charAt(0);
            char firstCharAfterCursor = afterCursor.charAt(0);

            if(!TextUtils.isWordOrSentenceSeparator(firstCharBeforeCursor) && !TextUtils.isWordOrSentenceSeparator(firstCharAfterCursor)){
                return getPartialWordBeforeCursor() + getPartialWordAfterCursor();
            } else if(!TextUtils.isWordOrSentenceSeparator(firstCharBeforeCursor)){
                return getPartialWordBeforeCursor();
            } else if(!TextUtils.isWordOrSentenceSeparator(firstCharAfterCursor)){
                return getPartialWordAfterCursor();
            } else {
                return null;
            }
        }
    }

    /**
     * Simulates a keystroke.
     * @param keyCode The key code to simulate a keystroke for.
     */
    @Override
    public void simulateKeystroke(int keyCode){
        if(getIsActive()){
            // A down event followed by an up event, so the target sees one complete keypress.
            // Nothing is sent when inactive.
            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }
}
