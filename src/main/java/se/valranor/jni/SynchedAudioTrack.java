package se.valranor.jni;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

class SynchedAudioTrack {
	AudioTrack mTrack;
	byte[] mBuf;
	AudioTrackResource.WaveInfo mInfo;
	boolean mDone;
	public int mUsedCnt;
	// Playback settings (gain, rate, looping) are read from the owning
	// AudioTrackResource.

	AudioTrackResource owner;

	boolean mFailed;

	public boolean failed() {
		return mFailed;
	}

	/*
	 * Creates a new SynchedAudioTrack. It holds on to the buffer until prepare(),
	 * but is otherwise dependent on an owner to supply details.
	 */
	SynchedAudioTrack(AudioTrackResource owner, AudioTrackResource.WaveInfo info, byte[] streamBuffer) {
		this.owner = owner;
		mDone = false;
		mFailed = false;
		mInfo = info;
		mBuf = streamBuffer;
		mUsedCnt = 0;

		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, info.getSampleRate(), info.getChannelConfig(),
				info.getEncoding(), streamBuffer.length, AudioTrack.MODE_STATIC);

		// Counts live tracks on the factory; release() decrements it.
		owner.factory.syncTrackCount++;
		
	}

	void reset(AudioTrackResource newOwner) {
		owner = newOwner;
		// Stops the track if it is still playing so it can be reused by a new owner.
		if (!mDone) {
			mTrack.stop();
			mDone = false;
		}

	}

	public int prepare() {
		mDone = false;
		int ret = 0;

		if (mBuf != null) {
			// First use: write the static buffer, then drop it.
			try {
				// The buffer is dropped after this first write, so later prepare() calls take the
				// reload branch.
				int retval = mTrack.write(mBuf, 0, mInfo.getDataSize());
				mBuf = null;
				if (retval != mInfo.getDataSize()) {
					mDone = true;
					ret = 1;
					mFailed = true;
				} else {

					ret = 0;
				}
			} catch (Exception e) {
				Log.i("nena/audio", "ATR::SAT::prepare " + owner.buffer.path + ", mTrack " + mTrack + ", mBuf" + mBuf + ", mInfo " + mInfo + ", Exception " + e.toString());
				mDone = true;
				ret = 1;
				mFailed = true;
			}

		} else {
			// A static track already holds its data; reloading rewinds it for replay.
			int retval = mTrack.reloadStaticData();
			if (retval != 0) {
				mDone = true;
				ret = 1;
				mFailed = true;
			} else {

				ret = 0;
			}
		}

		return ret;

	}

	public int play() {
		try {
			// A paused track resumes where it stopped, keeping its earlier gain, rate and loop
			// settings.
			if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
				mTrack.play();
			} else {
				if (owner.mIsLooping) {
					// Loop count -1 repeats the whole buffer until the track is stopped.
					mTrack.setLoopPoints(0, mInfo.mFrmCnt, -1);
				}

				mTrack.setStereoVolume(owner.mGain, owner.mGain);
				mTrack.setPlaybackRate(owner.mPlaybackRate);
				mTrack.play();

				if (!owner.mIsLooping) {
					// Non-looping play blocks the calling thread, polling every 100 ms until the
					// last frame has played or the track is stopped, and then cleans up the owner.
					while (mTrack != null && !done() && mTrack.getPlaybackHeadPosition() < mInfo.getFrameCnt()) {
						Thread.sleep(100);
					}

					stop();
					owner.cleanup();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			return 1;
		}

		return 0;
	}

	public void release() {
		if (mTrack != null) {
			// Failed tracks skip stop, but are released and leave the count too.
			if (!mFailed) {
				stop();
			}
			mTrack.release();
			owner.factory.syncTrackCount--;
			mTrack = null;
		}
	}

	public synchronized int pause() {
		if (mTrack != null && !mFailed) {
			if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				mTrack.pause();
			}
		}
		return 0;
	}

	public synchronized int stop() {
		if (mTrack != null && !mFailed) {
			if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				mTrack.stop();
			}
			mDone = true;
		}
		return 0;
	}

	public synchronized boolean done() {
		return mDone;
	}

}
