/*
 * Exposes keyboard and speech actions to JavaScript in a full-screen web view, and lets page
 * script read display preferences. Each action that drives the keyboard or the speech engine is
 * posted to a Handler, so it runs on the thread that built this object and not on the WebView
 * bridge thread that calls these methods. Three string slots let script store a phrase and read it
 * back later. Font choices come from the preferences object built from the keyboard's presenter.
 */
package com.calvano.readwriteforandroid.jsinterfaces;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.calvano.readwriteforandroid.keyboard.PreferencesImpl;
import com.calvano.readwriteforandroid.keyboard.TextUtils;
import com.calvano.readwriteforandroid.keyboard.interfaces.Preferences;
import com.calvano.readwriteforandroid.keyboard.interfaces.TtsEngine;
import com.calvano.readwriteforandroid.keyboard.listeners.WordSpeakingListener;
import com.calvano.readwriteforandroid.models.interfaces.TexthelpKeyboard;

import java.lang.ref.WeakReference;

public class FullScreenJsInterface {

    /**
     * A Handler built with no arguments is bound to the looper of the constructing thread, so
     * every runnable posted below runs on that thread.
     */
    private Handler handler = new Handler();
    private Preferences mPreferences;
    private Context mContext;
    private TexthelpKeyboard _kb;

    private WordSpeakingListener mWordSpeakingHandler;

    /**
     * Posted runnables look up the keyboard and the engine through these references only when they
     * run, not when they are posted.
     */
    private WeakReference<TexthelpKeyboard> _internalSoftKeyboard;
    private WeakReference<TtsEngine> _internalTtsEngine;

    /**
     * These slots are null until script calls the matching setter; nothing in this class reads
     * them except the matching getters.
     */
    private String mToSpeak;
    private String mToCheck;
    private String mToHighlight;

    public FullScreenJsInterface(TexthelpKeyboard softKeyboard, TtsEngine ttsEngine, WordSpeakingListener listener) {
        _kb = softKeyboard;
        _internalSoftKeyboard = new WeakReference<TexthelpKeyboard>(_kb);
        _internalTtsEngine = new WeakReference<TtsEngine>(ttsEngine);
        mWordSpeakingHandler = listener;
        // The presenter is used as the Context for the preferences object and for nothing else.
        mContext = _kb.getPresenter();
        mPreferences = new PreferencesImpl(mContext);
    }

    @JavascriptInterface
    public void hideWindow() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                _internalSoftKeyboard.get().hideFullWebView();
            }
        });
    }

    @JavascriptInterface
    public void speak(final String phrase) {
        // A null phrase returns before anything is posted, so no SSML is built and no speech
        // starts.
        if (phrase == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The phrase goes through the bookmark formatter into an SSML 1.1 document with
                // the language fixed to en-US, and a period is added after it before the closing
                // tag.
                String ssml = "<?xml version=\"1.0\"?>\n" +
                        "                                <speak version=\"1.1\" xmlns=\"http://www.w3.org/2001/10/synthesis\"\n" +
                        "                                xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                        "                                xsi:schemaLocation=\"http://www.w3.org/2001/10/synthesis\n" +
                        "                                http://www.w3.org/TR/speech-synthesis11/synthesis.xsd\"\n" +
                        "                                xml:lang=\"en-US\">\n" + TextUtils.formatBookmarkStringForSsml(phrase) + ".</speak>";

                _internalTtsEngine.get().speakWithHighlighting(ssml, mWordSpeakingHandler);
            }
        });
    }

    /**
     * The raw phrase is passed as-is with no SSML wrapper, and no listener is given, so no
     * word-speaking callbacks are wired up.
     */
    @JavascriptInterface
    public void speakWithoutHighlighting(final String phrase) {
        if (phrase == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                _internalTtsEngine.get().speak(phrase, false);
            }
        });
    }

    @JavascriptInterface
    public void stopSpeech() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                _internalTtsEngine.get().stopSpeech();
            }
        });
    }

    /**
     * Returns a CSS-style family name: "opendyslexic" when the preference is on, otherwise
     * "Helvetica".
     */
    @JavascriptInterface
    public String GetFont() {
        return (mPreferences.getUseOpenDyslexic() ? "opendyslexic" : "Helvetica");
    }

    @JavascriptInterface
    public String GetToSpeak() {
        return mToSpeak;
    }

    @JavascriptInterface
    public String GetToCheck() {
        return mToCheck;
    }

    @JavascriptInterface
    public String GetToHighlight() {
        return mToHighlight;
    }

    @JavascriptInterface
    public void setToSpeak(String speak) {
        mToSpeak = speak;
    }

    @JavascriptInterface
    public void setToCheck(String check) {
        mToCheck = check;
    }

    @JavascriptInterface
    public void setToHighlight(String highlight) {
        mToHighlight = highlight;
    }

    @JavascriptInterface
    public String getFontSize() {
        return mPreferences.getWebViewFontSize();
    }

    /**
     * The size is stored as the same string that getFontSize later returns, with no parsing or
     * range check.
     */
    @JavascriptInterface
    public void setFontSize(String theFontSize) {
        mPreferences.setWebViewFontSize(theFontSize);
    }
}
