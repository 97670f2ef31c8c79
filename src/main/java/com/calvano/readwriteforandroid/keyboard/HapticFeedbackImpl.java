/*
 * Gives a fixed 5 ms vibration off the calling thread by running it inside an AsyncTask. Each call
 * cancels any earlier task and then starts a new one.
 */
package com.calvano.readwriteforandroid.keyboard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;

import com.calvano.readwriteforandroid.keyboard.interfaces.HapticFeedback;

/**
 * A HapticFeedback implementation which handles vibrate.
 */
public class HapticFeedbackImpl implements HapticFeedback {
    private Vibrator mService;
    private AsyncTask<Void, Void, Void> mVibeTask;

    public HapticFeedbackImpl(Context context) {
        mService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private AsyncTask<Void, Void, Void> getNewTask(){
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mService.vibrate(5);
                return null;
            }
        };
    }

    /**
     * Vibrate for a pre-set duration of 5 milliseconds.
     */
    @Override
    public void vibrate() {
        if (mVibeTask != null) {
            // Passing true interrupts a vibration call that is still running, so repeated presses
            // do not stack up.
            mVibeTask.cancel(true);
        }

        // A new task is made on every call because an AsyncTask instance can execute only once.
        mVibeTask = getNewTask();

        mVibeTask.execute();
    }
}
