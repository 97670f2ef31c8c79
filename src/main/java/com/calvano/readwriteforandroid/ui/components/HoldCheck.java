/*
 * Delayed task that marks a key as held through the touch handler when it runs, unless the handler
 * has set mCancel first.
 */
package com.calvano.readwriteforandroid.ui.components;

import com.calvano.readwriteforandroid.ui.KeyboardKey;

public class HoldCheck implements Runnable
{
    /**
     * Set by the touch handler when the pointer lifts, so that a run already queued does nothing.
     */
    public boolean mCancel;
    
    private final KeyboardKey mKey;
    private final KeyboardTouchHandlerImpl mHandler;
    
    public HoldCheck(KeyboardTouchHandlerImpl handler, KeyboardKey key)
    {
        // Track key and handler for later
        mKey = key;
        mHandler = handler;
    }

    @Override
    public void run()
    {
        if (!mCancel)
            mHandler.setKeyHeld(mKey);
    }

}
