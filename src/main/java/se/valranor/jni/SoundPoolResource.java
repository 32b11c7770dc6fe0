/*
 * Plays sounds through a SoundPool shared by one Factory. The factory creates the pool on first
 * use, loads each asset into it and records the sound id; clear() unloads every recorded id and
 * releases the pool, and a later create() builds a new one. Each resource keeps the stream id of
 * its last play, applies property changes to it and stores them for the next play.
 */
package se.valranor.jni;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class SoundPoolResource implements SoundResource {
	private static final boolean LOG = false;
	/**
	 * Passed to SoundPool.play: -1 repeats forever, 0 plays once.
	 */
	private int mLoop = 0;
	/**
	 * 0 means nothing is playing yet; SoundPool.play also returns 0 when it cannot start.
	 */
	private int mStreamId = 0;
	private int mSoundId;
	private String mPath;
	private float mGain = 1.0f;
	private float mPitch = 1.0f;
	private SoundPool mSoundPool;
		
	private SoundPoolResource(AssetManager assMan, SoundPool soundPool, String path) throws IOException {
		mSoundPool = soundPool;
		
		AssetFileDescriptor afd = assMan.openFd(path);
		mSoundId = mSoundPool.load(afd, 1);
		afd.close();
		mPath = path;
		
	}

	private SoundPoolResource(SoundPool soundPool, String path, int soundId, float gain, int loop, float pitch) {
		mSoundPool = soundPool;
		mPath = path;
		mSoundId = soundId;
		mPitch = pitch;
		mGain = gain;
		mLoop = loop;
	}

	@Override
	public int setPropertyi(int property, int value) {
		if (property == PROP_LOOP) {
			// Only 1 and 0 change looping, and the change takes effect at the next play().
			if (value == 1)
				mLoop = -1;
			else if (value == 0)
				mLoop = 0;
		}
		return 0;
	}

	@Override
	public int setPropertyf(int property, float value) {
		if (property == PROP_GAIN) {
			mGain = value;
			// Before the first play the pool call targets stream 0, and the stored gain is still
			// used by play().
			mSoundPool.setVolume(mStreamId, value, value);
		}
		else if (property == PROP_PITCH) {
			mPitch = value;
			mSoundPool.setRate(mStreamId, value);
		}

		return 0;
	}

	@Override
	public int play() {
		// Stopping first keeps at most one stream per resource.
		if (mStreamId != 0) stop();
		mStreamId = mSoundPool.play(mSoundId, mGain, mGain, 1, mLoop, mPitch);
		
		if (mStreamId == 0) {
			Log.i("nena AudioResource::play", "Unable to start playback of <"+mPath+">, SoundId "+mSoundId+", StreamId "+mStreamId+", mGain "+mGain+", mLoop "+mLoop+", mPitch "+mPitch);
			return 1;
		}

		return 0;
	}

	@Override
	public int stop() {
		mSoundPool.stop(mStreamId);

		return 0;
	}

	@Override
	public int pause() {
		mSoundPool.pause(mStreamId);
		return 0;
	}

	@Override
	public SoundResource cloneSound() {
		// Shares the loaded sample but starts with no stream, so a clone plays alongside the
		// original.
		return new SoundPoolResource(mSoundPool, mPath, mSoundId, mGain, mLoop, mPitch);
	}
	
	public static class Factory {

		private SoundPool mSoundPool;
		private int mActiveSndCnt = 0;
		private AssetManager mAssMan;
		private ArrayList<Integer> mUsedIds;

		public Factory(AssetManager assMan) {
			mAssMan = assMan;
			mUsedIds = new ArrayList<Integer>();
		}

		public SoundPoolResource create(String path) throws IOException {

			if (mSoundPool == null) {
				// Up to MAX_SOUNDS streams at once, on the music stream.
				mSoundPool = new SoundPool(MAX_SOUNDS, AudioManager.STREAM_MUSIC, 0);
			}
			SoundPoolResource sr = new SoundPoolResource(mAssMan, mSoundPool, path);
			mUsedIds.add(sr.mSoundId);
			mActiveSndCnt++;

			return sr;
		}

		public void clear() {
			if (mSoundPool!=null) {
				for (int id : mUsedIds) {
					mSoundPool.unload(id);
				}
				mUsedIds.clear();
				mActiveSndCnt = 0;
				mSoundPool.release();
				mSoundPool = null;
			}						
		}

	}

	private static final int MAX_SOUNDS = 32;

}
