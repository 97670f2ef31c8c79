/*
 * Base for keyboard parts that need a Context, stored preferences and the input connection
 * manager. The constructor stores the context and manager it is given and builds a preferences
 * wrapper from that context. Subclasses reach all three through getters.
 */
package com.calvano.readwriteforandroid.keyboard;

import android.content.Context;

import com.calvano.readwriteforandroid.keyboard.interfaces.InputConnectionManager;

/**
 * An AbstractKeyboardComponent defines a component of the keyboard with access to the context and various preferences.
 */
public abstract class AbstractKeyboardComponent {
    private Context mContext;
    private PreferencesImpl mPreferencesImpl;
    private InputConnectionManager mInputConnectionManager;

    public AbstractKeyboardComponent(final Context context, final InputConnectionManager inputConnection) {
        mContext = context;
        // Each component builds its own preferences wrapper from the context it receives.
        mPreferencesImpl = new PreferencesImpl(context);
        mInputConnectionManager = inputConnection;
    }

    public Context getContext() {
        return mContext;
    }

    public PreferencesImpl getPreferences() {
        return mPreferencesImpl;
    }

    public InputConnectionManager getInputConnection() {
        return mInputConnectionManager;
    }
}
