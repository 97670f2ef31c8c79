/*
 * Loads one click sample into a SoundPool that plays one stream at a time, and plays it at the
 * current music volume. initialize() must run before playClick. Loading finishes asynchronously,
 * and getIsLoaded turns true when the load callback fires.
 */
package com.calvano.readwriteforandroid.keyboard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.keyboard.interfaces.InputConnectionManager;
import com.calvano.readwriteforandroid.keyboard.interfaces.SoundManager;

public class SoundManagerImpl extends AbstractKeyboardComponent
															implements SoundManager {
	private SoundPool mClickSoundPool;
	private int mClickSoundId;
	private boolean mClickSoundPoolLoaded;

	public SoundManagerImpl(Context context, InputConnectionManager conn) {
		super(context, conn);
	}

	@Override
	public void initialize() {
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
			// SoundPool.Builder needs Lollipop, so older versions use the constructor; both paths
			// allow a single stream.
			mClickSoundPool = this.getNewSoundPool();
		} else {
			mClickSoundPool = this.getNewSoundPoolLollipop();
		}

		mClickSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                mClickSoundPoolLoaded = true;

            }
        });

        // load() returns the sample id at once, but the sample can be played only after the load
        // callback has fired.
        mClickSoundId = mClickSoundPool.load(getContext(), R.raw.click, 1);
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private SoundPool getNewSoundPool() {
		return new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SoundPool getNewSoundPoolLollipop() {
		return new SoundPool.Builder()
				.setMaxStreams(1)
				.build();
	}

	@Override
	public void playClick() throws Exception {
		AudioManager audioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The music stream level is scaled to 0..1 for both channels; for example, level 7 of a
        // maximum of 15 gives about 0.47.
        float volume = actualVolume / maxVolume;

        int result = mClickSoundPool.play(mClickSoundId, volume, volume, 0, 0, 1f);

        // SoundPool.play returns 0 when playback fails to start, for example when the sample has
        // not finished loading.
        if ( result == 0 ) {
        	throw new Exception("Failed to playback audio");
        }
	}

	@Override
	public boolean getIsLoaded() {
		return this.mClickSoundPoolLoaded;
	}
}
