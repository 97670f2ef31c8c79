/*
 * Wraps the Vocalizer speech engine as a single shared TtsEngine that speaks text and reports word
 * progress. initialize() creates or reuses the engine and registers this object for its state,
 * speech-mark and audio callbacks. State changes drive setup: one state loads the first voice, and
 * another marks the engine ready and tells the loaded listener. Speaking is refused until that
 * ready flag is set. During speech, each word-start mark sends a running word index to the
 * registered WordSpeakingListeners, and element completion tells them speech has ended.
 */
package com.calvano.readwriteforandroid.keyboard;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.nuance.android.vocalizer.VocalizerAudioOutputListener;
import com.nuance.android.vocalizer.VocalizerAudioSettings;
import com.nuance.android.vocalizer.VocalizerEngine;
import com.nuance.android.vocalizer.VocalizerEngineListener;
import com.nuance.android.vocalizer.VocalizerSpeechMark;
import com.nuance.android.vocalizer.VocalizerSpeechMarkListener;
import com.nuance.android.vocalizer.VocalizerVoice;
import com.calvano.readwriteforandroid.keyboard.interfaces.InputConnectionManager;
import com.calvano.readwriteforandroid.keyboard.interfaces.TtsEngine;
import com.calvano.readwriteforandroid.keyboard.listeners.TtsEngineLoadedListener;
import com.calvano.readwriteforandroid.keyboard.listeners.WordSpeakingListener;

import java.util.ArrayList;

public class NuanceTtsEngineImpl extends AbstractKeyboardComponent
        implements TtsEngine, VocalizerEngineListener,
        VocalizerSpeechMarkListener, VocalizerAudioOutputListener {
    private VocalizerEngine ttsEngine = null;
    /**
     * Index of the next word-start mark; speak and stopSpeech reset it to 0, so each utterance
     * numbers its words from 0.
     */
    private int mCurrentSpeechMark = 0;
    private TtsEngineLoadedListener mLoadedListener;
    /**
     * Becomes true only when onStateChanged sees the ready state; speak and speakWithHighlighting
     * do nothing while it is false.
     */
    private boolean mReady;
    /**
     * True only when the latest request came through speakWithHighlighting; read by
     * stopSpeechIfHighlighting.
     */
    private boolean mSpeakingWithHighlighting;
    private final ArrayList<WordSpeakingListener> mWordSpeakingListeners = new ArrayList<WordSpeakingListener>();

    private static NuanceTtsEngineImpl sSingleton;

    /**
     * Only the first call builds the instance; later calls return that same object and ignore
     * their arguments.
     */
    public static TtsEngine getInstance(final Context context, InputConnectionManager inputConn) {
        if (sSingleton != null) {
            return sSingleton;
        } else {
            sSingleton = new NuanceTtsEngineImpl(context, inputConn);

            return sSingleton;
        }
    }

    private NuanceTtsEngineImpl(final Context context, InputConnectionManager inputConn) {
        super(context, inputConn);
    }

    private void throwReady() {
        if ( mLoadedListener != null ) {
            mLoadedListener.onTtsEngineLoaded();
        }
    }
    @Override
    public void initialize(final Context context, TtsEngineLoadedListener loadedListener) {
        // Clearing the flag first makes the next ready state call throwReady again, so a listener
        // passed to a repeated initialize is still notified.
        mReady = false;
        mLoadedListener = loadedListener;
        if (ttsEngine == null) {
            ttsEngine = new VocalizerEngine(context);
            ttsEngine.setListener(this);
            ttsEngine.setSpeechMarkListener(this);
            ttsEngine.setAudioOutputListener(this, false);
            ttsEngine.initialize();
        } else {
            // The engine already exists, so listeners are attached again and the current state is
            // replayed through onStateChanged; if it is already ready, the new listener hears
            // about it at once.
            ttsEngine.setListener(this);
            ttsEngine.setSpeechMarkListener(this);
            ttsEngine.setAudioOutputListener(this, false);
            ttsEngine.setSpeechTextFormat(1);
            onStateChanged(ttsEngine.getState());
        }
    }

    @Override
    public void speak(String stringToSpeak, boolean override) {
        mCurrentSpeechMark = 0;
        mSpeakingWithHighlighting = false;
        if (ttsEngine != null && mReady) {
            // Speaks when the caller forces it or when either TTS preference is on; otherwise the
            // request is dropped silently.
            if (override == true
                    || (getPreferences().getUseTts() || getPreferences().getUseTtsTyping())) {
                // A lone capital "I" is spoken as lowercase "i"; every other string passes through
                // unchanged.
                if (stringToSpeak.equals("I")) {
                    stringToSpeak = "i";
                }
                // Stopping first cuts off any earlier utterance, so a new request replaces the old
                // one rather than queueing behind it.
                stopSpeech();
                // If the engine is in the state that onStateChanged treats as ready, speak now;
                // otherwise retry once after 500 ms without checking the state again.
                if (ttsEngine.getState() == 4) {
                    ttsEngine.setSpeechTextFormat(1);
                    ttsEngine.speak(stringToSpeak, false, stringToSpeak);
                } else {
                    // The text is copied into a final local so the Runnable can capture it; new
                    // Handler() posts to the calling thread's looper.
                    final String toSpeak = stringToSpeak;
                    new Handler().postDelayed(new Runnable() {

                        @SuppressWarnings("deprecation")
                        @Override
                        public void run() {
                            ttsEngine.setSpeechTextFormat(1);
                            ttsEngine.speak(toSpeak, false, toSpeak);
                        }
                    }, 500);
                }

            }

        }
    }

    @Override
    public void speakWithHighlighting(String stringToSpeak, WordSpeakingListener wordSpeakingListener) {
        if (ttsEngine != null && mReady) {
            // Clearing first leaves this caller's listener as the only one that receives word
            // positions.
            clearOnWordSpeaking();
            setOnWordSpeaking(wordSpeakingListener);

            speak(stringToSpeak, true);
            // Set after speak() because speak resets the flag to false.
            mSpeakingWithHighlighting = true;
        }
    }

    @Override
    public void stopSpeech() {
        mCurrentSpeechMark = 0;
        ttsEngine.stop();
    }

    @Override
    public void stopSpeechIfHighlighting() {
        if (mSpeakingWithHighlighting) {
            ttsEngine.stop();
        }
    }

    /**
     * Loads the first available voice into the TTS engine, then configures
     * the speech properties.
     */
    private void loadSelectedVoice() {
        // get all the available voices
        final VocalizerVoice voices[] = ttsEngine.getVoiceList();
        final int selectedVoiceNumber = 0;

        if (voices == null) {
            Log.e("ReadWrite", "loadSelectedVoice: no available voices.");
            return;
        }

        if (ttsEngine.loadVoice(voices[selectedVoiceNumber])) {
            configureSpeechProperties();
        }
    }

    private void configureSpeechProperties() {
        ttsEngine.setSpeechVolume(100);
        ttsEngine.setSpeechRate(75);
        ttsEngine.setSpeechPitch(100);
    }

    @Override
    public void onStateChanged(int newState) {
        // State 2 loads the voice. State 4 marks the engine ready, and the loaded listener is
        // called only on the change from not ready to ready. State 3 and any other value are
        // ignored.
        switch (newState) {
            case 4:
                if (!mReady)
                    throwReady();
                mReady = true;
                break;

            case 3:
                break;

            case 2:
                loadSelectedVoice();
                break;
        }
    }

    @Override
    public void onSpeakElementStarted(String id) {
    }

    @Override
    public void onSpeakElementCompleted(String id) {
        // The end of an element sends onComplete to every registered listener; the page uses this
        // to clear its word selection.
        throwWordCompleteListeners();

    }

    @Override
    public void onVoiceListChanged() {
    }

    public void clearOnWordSpeaking() {
        this.mWordSpeakingListeners.clear();
    }

    public void setOnWordSpeaking(WordSpeakingListener listener) {
        // Adds the listener even if it is already in the list; null entries are skipped when
        // events are sent.
        this.mWordSpeakingListeners.add(listener);
    }

    private void throwWordSpeakingListeners(int position) {
        for (WordSpeakingListener wordSpeakingListener : mWordSpeakingListeners) {
            if ( wordSpeakingListener != null ) {
                wordSpeakingListener.onWordSpeaking(position);
            }
        }
    }

    private void throwWordCompleteListeners() {
        for (WordSpeakingListener wordSpeakingListener : mWordSpeakingListeners) {
            if ( wordSpeakingListener != null ) {
                wordSpeakingListener.onComplete();
            }
        }
    }

    @Override
    public void onSpeechMarkReceived(VocalizerSpeechMark speechMark) {
        // type 8 marks the start of a word
        if (speechMark.getType() == 8) {
            // Reports the current index and then advances it, so the first word-start mark sends
            // 0, the second sends 1, and so on.
            throwWordSpeakingListeners(mCurrentSpeechMark);
            mCurrentSpeechMark++;
        }
    }

    @Override
    public void onAudioData(VocalizerAudioSettings settings, short[] pcmData) {
    }
}
