package com.calvano.readwriteforandroid.services;

import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.models.TexthelpKeyboardModel;
import com.calvano.readwriteforandroid.services.handlers.KeyCharHandler;

public class TexthelpKeyboardService extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener {

    private final TexthelpKeyboardModel mModel;

    /**
     * mModel is final and built here, before onCreate calls initialize on it.
     */
    public TexthelpKeyboardService() {
        super();
        mModel = new TexthelpKeyboardModel(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mModel.initialize();
        // The char cast keeps only the low 16 bits, so only BMP characters pass unchanged.
        mModel.setKeyCharHandler(new KeyCharHandler() {
            @Override
            public void onKeyChar(int keyChar) {
                sendKeyChar((char)keyChar);
            }
        });
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Make keyboard fullscreen when drastically less space for application,
        // so that user can still see placement of cursor even when keyboard is showing
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            int displayHeight = getResources().getDisplayMetrics().heightPixels;
            int pixelsNotAvailable = (int)getResources().getDimension(R.dimen.keyboard_height) +
                    (int)getResources().getDimension(R.dimen.webview_portrait_height);
            // Example: 720 px high with 500 px used gives floor(220 / 720 * 100) = 30, which is at
            // most 35, so fullscreen.
            double availableRemaining = Math.floor((displayHeight - pixelsNotAvailable) /
                    (double)displayHeight * 100);

            // If keyboard plus web view exceed the display height, the value goes negative and
            // fullscreen is also chosen.
            if (availableRemaining <= 35)
                return true;
        }

        // Never fullscreen in portrait
        return false;
    }

    @Override
    public View onCreateInputView() {
        return mModel.getInputView();
    }


    // Called as the keyboard is displayed, use to reset model
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        // Set screen name.
        ReadAndWriteApplication application = (ReadAndWriteApplication) getApplication();
        // Each time the input view starts, one screen-view hit named Keyboard is sent.
        Tracker tracker = application.getTracker(ReadAndWriteApplication.TrackerName.GLOBAL_TRACKER);
        tracker.setScreenName("Keyboard");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // Reattach inputConnection and sync any current text
        if (mModel != null) {
            // Selection end serves as the cursor; with a range selected the start is ignored.
            mModel.setCurrentSelection(attribute.initialSelEnd);

            // The connection is refreshed first so the mode, shift, suggestion and licence steps
            // below see the current editor.
            mModel.updateInputConnection();

            // Apply the keyboard mode for this editor
            mModel.setKeyboardMode(attribute);

            mModel.checkForShift(0);

            mModel.checkForSuggestions();

            // Make sure any current licence is valid
            mModel.checkLicence();
        }

        // Super runs after model setup and before the web view load.
        super.onStartInputView(attribute, restarting);

        if (mModel != null) {
            // Cleared before loading so each new input view starts unloaded.
            mModel.setHasWebViewLoaded(false);
            mModel.tryLoadWebView();
        }
    }

    // Called as the keyboard is hidden
    @Override
    public void onFinishInputView(boolean finishingInput) {
        // Make sure to cancel any long running TTS
        if (mModel != null) mModel.stopSpeechWhenHighlighting();

        super.onFinishInputView(finishingInput);
    }

    // Called if the input window is no longer visible, even if the keyboard is not shown
    @Override
    public void onWindowHidden() {
        // Make sure to cancel any long running TTS
        if (mModel != null) mModel.stopSpeechWhenHighlighting();

        super.onWindowHidden();
    }

    // Called when the cursor position has moved
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {

        if (mModel != null) {
            // Keep track of where we are in the textfield
            mModel.setCurrentSelection(newSelEnd);

            // Selection changes caused by reading are skipped so reading does not stop itself.
            if (!mModel.getWasReadingUpdate()) {
                // Only a collapsed cursor counts as a move; selecting a range leaves speech
                // running.
                if (newSelStart == newSelEnd) {
                    // Assumed to be a cursor move, be helpful and stop any long
                    // running text being read
                    mModel.handleInputClicked();

                    mModel.stopSpeechWhenHighlighting();
                }
            }
        }

        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);
    }

    // Called when the user clicks on the text area in the EditText view
    @Override
    public void onViewClicked(boolean focusChanged) {
        if (mModel != null) {
            // Be helpful and stop any long running text being read
            mModel.handleInputClicked();
        }
        super.onViewClicked(focusChanged);
    }

    // region KeyboardView.OnKeyboardActionListener Methods
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Only primaryCode is used; the alternate keyCodes are ignored.
        mModel.handleKey(primaryCode, false);
    }

    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    /**
     * Does nothing, so keys that send whole text strings produce no input.
     */
    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeUp() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void onExtractedTextClicked() {

    }

    @Override
    public void onExtractedCursorMovement(int dx, int dy) {

    }
    // endregion
}
