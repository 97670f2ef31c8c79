/*
 * Single callback asking the listener to check for word suggestions.
 */
package com.calvano.readwriteforandroid.keyboard.listeners;

public interface SuggestionCheckListener {
    void onCheckForSuggestions();
}
