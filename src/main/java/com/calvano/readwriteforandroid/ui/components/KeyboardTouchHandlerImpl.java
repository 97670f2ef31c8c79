package com.calvano.readwriteforandroid.ui.components;

import android.os.Handler;
import android.util.SparseArray;

import com.calvano.readwriteforandroid.ui.KeyboardKey;
import com.calvano.readwriteforandroid.ui.KeyboardRow;
import com.calvano.readwriteforandroid.ui.components.interfaces.KeyboardTouchEvent;
import com.calvano.readwriteforandroid.ui.components.interfaces.KeyboardTouchHandler;
import com.calvano.readwriteforandroid.ui.components.interfaces.KeyboardXml;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns raw touches into key down, hold, repeat and press events. initialize must be called before
 * coordinate-based touchDown.
 */
public class KeyboardTouchHandlerImpl implements KeyboardTouchHandler
{
    private RepeatCheck mRepeatCheck;

    private KeyboardTouchEvent mEventHandler;
    private KeyboardXml mKeyboardXml;
    private final Handler mMessageHandler = new Handler();
    private final SparseArray<HoldCheck> mHoldTimes = new SparseArray<HoldCheck>();
    private final List<KeyboardKey> mPressedKeys = new ArrayList<KeyboardKey>();
    private final SparseArray<KeyboardKey> mPointerKeys = new SparseArray<KeyboardKey>();

    @Override
    public void setEventHandler(KeyboardTouchEvent eventHandler)
    {
        mEventHandler = eventHandler;
    }

    @Override
    public void initialize(KeyboardXml keyboardXml)
    {
        mKeyboardXml = keyboardXml;
    }

    @Override
    public void touchDown(float x, float y, int pointerId)
    {
        touchDown(getTouchedKey(x, y), pointerId);
    }

    public void touchDown(KeyboardKey key, int pointerId)
    {
        if (key == null)
            return;

        // Press.
        key.setIsPressed(true);
        throwInvalidateKey(key);
        throwKeyDown(key);
        mPressedKeys.add(key);
        mPointerKeys.put(pointerId, key);

        // If the pressed key is repeatable,
        // restart the repeat check for it
        if (key.getIsRepeatable())
        {
            // Only one repeat check exists at a time. A new repeatable press replaces the previous
            // key's repeating.
            if (mRepeatCheck != null)
                mMessageHandler.removeCallbacks(mRepeatCheck);

            mRepeatCheck = new RepeatCheck(key, mMessageHandler, mEventHandler);
            
            // The first repeat fires after 500 ms. RepeatCheck then reposts itself every 50 ms.
            mMessageHandler.postDelayed(mRepeatCheck, 500L);
        }

        // Post a check for the key being held
        HoldCheck hc = new HoldCheck(this, key);
        // An earlier check for the same pointer id is dropped from the map but stays posted.
        // setKeyHeld ignores it if that key has been released.
        mHoldTimes.put(pointerId, hc);
        mMessageHandler.postDelayed(hc, 500L);
    }

    @Override
    public void touchUp(boolean shouldPress, int pointerId)
    {
        // If we are waiting to see if the key will be held,
        // flag to cancel this, and remove this pending event.
        HoldCheck h = mHoldTimes.get(pointerId);

        if (h != null)
        {
            h.mCancel = true;
            mHoldTimes.remove(pointerId);
            mMessageHandler.removeCallbacks(h);
        }

        // Find the key pressed for this pointer
        KeyboardKey k = getKeyForPointer(pointerId);
        mPointerKeys.remove(pointerId);

        if (k != null)
        {
            boolean isHeld = k.getIsHeld();
            int[] textToInsert = null;
            // A held key with popup codes inserts those codes instead of its normal ones.
            if(isHeld && k.getInsertSubTextCodes() != null && k.getInsertSubTextCodes().length > 0)
                textToInsert = k.getInsertSubTextCodes();
            else
                textToInsert = k.getInsertTextCodes();
            // Reset the appearance of the key.
            k.setIsPressed(false);
            // Flags are cleared before the invalidate so the redraw shows the normal appearance.
            k.setIsHeld(false);

            throwInvalidateKey(k);
            // This removes only the first matching entry, so a key pressed by two pointers stays
            // listed once.
            mPressedKeys.remove(k);

            // If the caller has set a flag to request the key be processed,
            // do so.
            if (shouldPress)
                throwKeyPress(textToInsert, isHeld);
        }

        // Repeating is cancelled here only when no key remains pressed. Otherwise RepeatCheck
        // stops itself once its key is no longer pressed.
        if (mPressedKeys.size() == 0)
            mMessageHandler.removeCallbacks(mRepeatCheck);
    }

    private KeyboardKey getKeyForPointer(int pointerId)
    {
        // The key that this pointer went down on, or null if it went down on no key.
        return mPointerKeys.get(pointerId);
    }

    public void setKeyHeld(KeyboardKey key)
    {
        if (key == null)
            return;

        // Ignore if we've already triggered this, or released the key
        if (key.getIsHeld() || !mPressedKeys.contains(key))
            return;

        // Broadcast to the input service that we have a held key.
        throwKeyHeld(key);

        // Mark the key as held so it will release properly.
        key.setIsHeld(true);

        // Invalidate the key so it can show a different appearance
        throwInvalidateKey(key);
    }

    private KeyboardKey getTouchedKey(float x, float y)
    {
        // The first row containing the point decides. A point outside every row returns null, and
        // touchDown then ignores it.
        for (KeyboardRow kr : mKeyboardXml.getRows())
        {
            if (kr.getIsPointWithinRow(x, y))
                return kr.getKeyForPoint(x, y);
        }

        return null;
    }

    private void throwInvalidateKey(KeyboardKey key)
    {
        if (mEventHandler != null)
            mEventHandler.setInvalidateKey(key);
    }

    private void throwKeyHeld(KeyboardKey key)
    {
        if (mEventHandler != null)
            mEventHandler.setKeyHeld(key);
    }

    private void throwKeyDown(KeyboardKey key)
    {
        if (mEventHandler != null)
            mEventHandler.setKeyDown(key);
    }

    private void throwKeyPress(int[] textToInsert, boolean isHeld)
    {
        if (mEventHandler != null)
            mEventHandler.setKeyPress(textToInsert,isHeld);
    }
}
