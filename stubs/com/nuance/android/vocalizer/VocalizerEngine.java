/*
 * Stand-in for the Vocalizer speech engine, which no registry serves. It hands the speaking on to
 * Android's TextToSpeech and reports what NuanceTtsEngineImpl reads: state 2 once initialised
 * (voices listed), state 4 when a voice is loaded and between utterances, state 3 while speaking,
 * one speech mark of type 8 for each word in order, then the utterance's completion.
 */
package com.nuance.android.vocalizer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VocalizerEngine {
    private static final int STATE_VOICES_LISTED = 2;
    private static final int STATE_SPEAKING = 3;
    private static final int STATE_READY = 4;
    private static final int MARK_WORD = 8;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private TextToSpeech mTextToSpeech;
    private VocalizerEngineListener mListener;
    private VocalizerSpeechMarkListener mSpeechMarkListener;
    private int mState;
    private float mVolume = 1f;

    // The utterance being spoken: its platform id, its caller's id, its word starts and how many
    // of them have been reported.
    private String mUtteranceId;
    private String mElementId;
    private int[] mWordStarts = new int[0];
    private int mWordsReported;
    private int mUtteranceCount;

    public VocalizerEngine(Context context) {
        mContext = context;
    }

    public void setListener(VocalizerEngineListener listener) {
        mListener = listener;
    }

    public void setSpeechMarkListener(VocalizerSpeechMarkListener listener) {
        mSpeechMarkListener = listener;
    }

    /**
     * Audio goes to the platform's output, so no audio data is handed back.
     */
    public void setAudioOutputListener(VocalizerAudioOutputListener listener, boolean enabled) {
    }

    /**
     * SSML tags are always stripped before speaking, whatever the format.
     */
    public void setSpeechTextFormat(int format) {
    }

    public void initialize() {
        mTextToSpeech = new TextToSpeech(mContext, null);
        mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onRangeStart(final String utteranceId, final int start, int end, int frame) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportWordsBefore(utteranceId, start + 1);
                    }
                });
            }

            @Override
            public void onDone(final String utteranceId) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        complete(utteranceId);
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                onDone(utteranceId);
            }
        });
        setState(STATE_VOICES_LISTED);
    }

    public int getState() {
        return mState;
    }

    public VocalizerVoice[] getVoiceList() {
        return new VocalizerVoice[]{new VocalizerVoice()};
    }

    public boolean loadVoice(VocalizerVoice voice) {
        setState(STATE_READY);
        return true;
    }

    public void setSpeechVolume(int volume) {
        mVolume = volume / 100f;
    }

    public void setSpeechRate(int rate) {
        mTextToSpeech.setSpeechRate(rate / 100f);
    }

    public void setSpeechPitch(int pitch) {
        mTextToSpeech.setPitch(pitch / 100f);
    }

    public void speak(String text, boolean flush, String id) {
        String plain = text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();

        List<Integer> starts = new ArrayList<Integer>();
        Matcher word = Pattern.compile("\\S+").matcher(plain);
        while (word.find()) {
            starts.add(word.start());
        }
        mWordStarts = new int[starts.size()];
        for (int i = 0; i < mWordStarts.length; i++) {
            mWordStarts[i] = starts.get(i);
        }
        mWordsReported = 0;
        mElementId = id;
        mUtteranceId = "utterance" + (++mUtteranceCount);

        setState(STATE_SPEAKING);
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, mVolume);
        mTextToSpeech.speak(plain, TextToSpeech.QUEUE_FLUSH, params, mUtteranceId);
    }

    public void stop() {
        mUtteranceId = null;
        mTextToSpeech.stop();
        mState = STATE_READY;
    }

    // Reports a mark for each word of the current utterance that starts before the given offset.
    private void reportWordsBefore(String utteranceId, int offset) {
        if (utteranceId == null || !utteranceId.equals(mUtteranceId)) {
            return;
        }
        while (mWordsReported < mWordStarts.length && mWordStarts[mWordsReported] < offset) {
            mWordsReported++;
            if (mSpeechMarkListener != null) {
                mSpeechMarkListener.onSpeechMarkReceived(new VocalizerSpeechMark(MARK_WORD));
            }
        }
    }

    // The words not yet reported are reported at the end; the completion follows them.
    private void complete(String utteranceId) {
        if (utteranceId == null || !utteranceId.equals(mUtteranceId)) {
            return;
        }
        reportWordsBefore(utteranceId, Integer.MAX_VALUE);
        mUtteranceId = null;
        mState = STATE_READY;
        final String elementId = mElementId;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onSpeakElementCompleted(elementId);
                }
            }
        });
    }

    private void setState(int state) {
        mState = state;
        if (mListener != null) {
            mListener.onStateChanged(state);
        }
    }
}
