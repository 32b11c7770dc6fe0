/*
 * Plays long audio assets through one prepared MediaPlayer per resource. Looping is stored and
 * only applied when play starts. stop pauses and rewinds instead of stopping the player, so it can
 * start again without a new prepare. cloneSound gives null, so AudioSystem builds a new instance
 * for a repeated path. Factory keeps every instance so clear can release them all.
 */
package se.valranor.jni;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;

public class MusicResource implements SoundResource
{
	private static final boolean LOG = false;

	public MusicResource(AssetManager assMan, String path) throws IOException {
		mPath = path;
		mIsLooping = false;
		mPlayer = new MediaPlayer();
		mPlayer.reset();
		AssetFileDescriptor afd = assMan.openFd(path);
		try {
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mPlayer.prepare();
		} catch (IOException e) {
			// On a failed setDataSource or prepare, both the descriptor and the player are freed
			// before rethrowing.
			afd.close();
			mPlayer.release();
			throw e;
		}
	}

	/**
	 * The player is released here, so the resource can't be used again afterwards.
	 */
	public void clear() {
		mPlayer.stop();
		mPlayer.release();
	}

	private boolean mIsLooping;
	private String mPath;
	private MediaPlayer mPlayer;

	public int setPropertyi(int property, int value) {
		switch (property) {
		case PROP_LOOP:
			// Only 1 turns looping on. Any other value turns it off.
			mIsLooping = (value == 1);
			break;
		}

		return 0;
	}

	public int setPropertyf(int property, float value) {
		switch (property) {
		case PROP_GAIN:
			mPlayer.setVolume(value, value);
			break;
		}

		return 0;
	}

	public int play() {
		mPlayer.setLooping(mIsLooping);
		mPlayer.start();

		return 0;
	}

	public int pause() {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}

		return 0;
	}

	public int stop() {
		// MediaPlayer.stop would need another prepare before start, so pausing plus seekTo(0)
		// keeps the player ready to play.
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		mPlayer.seekTo(0);

		return 0;
	}

	public SoundResource cloneSound() {
		return null;
	}

	public static class Factory
	{
		private ArrayList<MusicResource> mPlayers;
		private int mActivePlayerCnt = 0;
		private AssetManager mAssMan;

		public Factory(AssetManager assMan) {
			mAssMan = assMan;
			mPlayers = new ArrayList<MusicResource>();
		}

		public MusicResource create(String path) throws IOException {
			MusicResource sr = new MusicResource(mAssMan, path);
			mPlayers.add(sr);
			mActivePlayerCnt++;
			return sr;
		}

		public void clear() {
			for (MusicResource mr : mPlayers) {
				mr.clear();
			}
			mPlayers.clear();
			mActivePlayerCnt = 0;
		}
	}
}
