/*
 * Bridges the keyboard and the web view that shows suggestions. Queries such as licence state,
 * preferences, sentence context, the word under the cursor and orientation are answered at once on
 * the WebView bridge thread. Actions that change the text or show or hide the keyboard are posted
 * to a Handler, so they run on the thread that built this object. Sentence contexts go back to
 * script as JSON array strings. The prediction-loaded flag lives only in this object: script sets
 * it and later reads it back.
 */
package com.calvano.readwriteforandroid.jsinterfaces;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.calvano.readwriteforandroid.activities.ImePreferences;
import com.calvano.readwriteforandroid.keyboard.LicenseEngineImpl;
import com.calvano.readwriteforandroid.keyboard.PreferencesImpl;
import com.calvano.readwriteforandroid.keyboard.interfaces.LicenseEngine;
import com.calvano.readwriteforandroid.models.TexthelpKeyboardModel;
import com.calvano.readwriteforandroid.models.interfaces.TexthelpKeyboard;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The JavaScript interface which communicates between the KeyboardView/webview.
 */
public class JsMessager {
    private WeakReference<TexthelpKeyboard> _internalSoftKeyboard;
    private PreferencesImpl mPreferencesImpl;
    private LicenseEngine mLicenseEngine;

    /**
     * Bound to the constructing thread's looper, so each posted runnable runs there and in the
     * order it was posted.
     */
    Handler handler = new Handler();
    TexthelpKeyboard _kb;
    /**
     * Starts false and changes only when script calls SetPredictionLoaded.
     */
    private boolean mIsPredictionLoaded;

    public JsMessager(TexthelpKeyboardModel softKeyboard) {
        _kb = softKeyboard;
        _internalSoftKeyboard = new WeakReference<TexthelpKeyboard>(_kb);
        mPreferencesImpl = new PreferencesImpl(softKeyboard.getPresenter());
        mLicenseEngine = new LicenseEngineImpl(softKeyboard.getPresenter());
    }

    /**
     * The method called by the webview to notify the TexthelpKeyboard that it has finished loading.
     */
    @JavascriptInterface
    public void HasPageLoaded() {
        // Unlike the text-changing calls, this runs directly on the bridge thread and is not
        // posted.
        _kb.setHasWebViewLoaded(true);
    }

    @JavascriptInterface
    public void SelectWord(final String word, final boolean speak) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Formatting with "%s" turns a null word into the text "null". UpdateView then
                // posts a second runnable, so the keyboard is shown only after the insert has run.
                _internalSoftKeyboard.get().insertText(String.format("%s", word), speak);
                UpdateView();
            }
        });
    }

    /**
     * Gets a value indicating whether this app is licensed.
     *
     * @return if the app is licensed
     */
    @JavascriptInterface
    public boolean GetIsLicensed() {
        return mLicenseEngine.getIsLicensed();
    }

    @JavascriptInterface
    public boolean GetSpeakSuggestion() {
        return mPreferencesImpl.getSpeakSuggestion();
    }

    /**
     * Begins the get suggestions task passed in the word.
     *
     * @param word The word passed to get suggestions.
     */
    @JavascriptInterface
    public void BeginGetSuggestions(String word) {
        // A trailing space is appended before the request, so "cat" is sent as "cat ".
        _kb.requestSuggestions(String.format("%s ", word), true, false);
    }

    /**
     * Updates the view.
     */
    @JavascriptInterface
    public void UpdateView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                _internalSoftKeyboard.get().showKeyboard();
            }
        });
    }

    /**
     * Hides the keyboard from the view.
     */
    @JavascriptInterface
    public void HideKeyboard() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                _internalSoftKeyboard.get().hideKeyboard();
            }
        });
    }

    /**
     * Gets the current sentence context from the external EditText.
     *
     * @return The current sentence.
     */
    @JavascriptInterface
    public String GetSentence() {
        // Each string in the context array becomes one JSON element, so {"I", "am", "here"} comes
        // back as ["I","am","here"].
        return new JSONArray(Arrays.asList(_kb.getCurrentSentenceContext())).toString();
    }

    /**
     * Gets the upcoming sentence from the External EditText.
     *
     * @return The next sentence.
     */
    @JavascriptInterface
    public String GetNextSentence() {
        return new JSONArray(Arrays.asList(_kb.getNextSentenceContext())).toString();
    }

    /**
     * Gets the current sentence as a string.
     *
     * @return The current sentence as a string.
     */
    @JavascriptInterface
    public String GetSentenceAsString() {
        return _kb.getCurrentSentenceContextAsString();
    }

    @JavascriptInterface
    public void OpenSettings() {
        // The presenter serves as the Context that launches the settings screen.
        Context context = _kb.getPresenter();
        Intent intent = new Intent(context, ImePreferences.class);
        // This flag is needed to start an activity from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // The keyboard is shown again after the settings screen is launched.
        UpdateView();
    }

    @JavascriptInterface
    public boolean GetIsContinuousPlaybackEnabled() {
        return mPreferencesImpl.getIsContinuousPlaybackEnabled();
    }

    @JavascriptInterface
    public String GetWord() {
        return _kb.getWordUnderCursor();
    }

    @JavascriptInterface
    public String GetOrientation() {
        // Any orientation other than landscape, including undefined, is reported as "Portrait".
        boolean isLandscape = (_kb.getPresenter().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        return (isLandscape ? "Landscape" : "Portrait");
    }

    /**
     * Does the same thing as UpdateView: it posts a request to show the keyboard.
     */
    @JavascriptInterface
    public void ShowKeyboard() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                _internalSoftKeyboard.get().showKeyboard();
            }
        });
    }

    @JavascriptInterface
    public int GetSwipeTolerance() {
        return mPreferencesImpl.GetSwipeTolerance();
    }

    @JavascriptInterface
    public boolean GetSelectOnHover() {
        return mPreferencesImpl.GetSelectOnHover();
    }

    @JavascriptInterface
    public int GetAnimationSpeed() {
        return mPreferencesImpl.GetMenuAnimationSpeed();
    }

    @JavascriptInterface
    public String GetSuggestionFontSize() {
        return mPreferencesImpl.GetSuggestionFontSize();
    }

    @JavascriptInterface
    public boolean GetUseOpenDyslexic() {
        return mPreferencesImpl.getUseOpenDyslexic();
    }

    @JavascriptInterface
    public String GetPredictionLoaded() {
        // Returned as the string "true" or "false", not as a boolean.
        return Boolean.toString(mIsPredictionLoaded);
    }

    @JavascriptInterface
    public void SetPredictionLoaded(boolean state) {
        mIsPredictionLoaded = state;
    }

    @JavascriptInterface
    public String GetTheme() {
        return mPreferencesImpl.getTheme();
    }

    /**
     * The corrected sentence is passed on unchanged, and the replacement runs later on the
     * handler's thread.
     */
    @JavascriptInterface
    public void CommitCorrections(final String sentence) throws JSONException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                _internalSoftKeyboard.get().replaceCurrentSentenceContext(sentence);
            }
        });

    }
}
