/*
 * While its key stays pressed, each run sends the key's insert codes as a held press and posts
 * itself again 50 ms later. Once the key is released, the repost stops and the chain ends.
 */
package com.calvano.readwriteforandroid.ui.components;

import android.os.Handler;

import com.calvano.readwriteforandroid.ui.KeyboardKey;
import com.calvano.readwriteforandroid.ui.components.interfaces.KeyboardTouchEvent;

public class RepeatCheck implements Runnable {
    
    private final Handler mMessageHandler;
    private final KeyboardKey mKey;
    
    private KeyboardTouchEvent mEventHandler;

    public RepeatCheck(KeyboardKey key, Handler messageHandler, KeyboardTouchEvent eventHandler)
    {
        mKey = key;
        mMessageHandler = messageHandler;
        mEventHandler = eventHandler;
    }

    @Override
    public void run() {
        if (mKey.getIsPressed())
        {
            if (mEventHandler != null)
                mEventHandler.setKeyPress(mKey.getInsertTextCodes(), true);

            // The 50 ms self-repost makes the repeat rate about twenty presses a second after the
            // first 500 ms delay.
            mMessageHandler.postDelayed(this, 50);
        }
    }
    
}
