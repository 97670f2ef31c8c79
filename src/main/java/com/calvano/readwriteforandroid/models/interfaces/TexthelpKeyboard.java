package com.calvano.readwriteforandroid.models.interfaces;

import android.content.Context;

/**
 * View side the model drives: editor text context, insertion, web view state and keyboard
 * visibility.
 */
public interface TexthelpKeyboard {
    Context getPresenter();
    String getWordUnderCursor();
    void replaceCurrentSentenceContext(String newSentence);
    String[] getCurrentSentenceContext();
    String[] getNextSentenceContext();
    String getCurrentSentenceContextAsString();
    void insertText(String text, boolean addTrailingSpace);
    void setHasWebViewLoaded(boolean hasLoaded);
    void hideFullWebView();
    void requestSuggestions(String debugTag, boolean forceShowSuggestions, boolean spaceEntered);
    void showKeyboard();
    void hideKeyboard();
}
