/*
 * Plays short sounds and music from app assets and gives them out as integer handles. The
 * constructor picks a backend: OpenSL if its native library loaded, else SoundPool on any maker
 * but samsung, else AudioTrack. loadObject picks a resource type from the file's extension and
 * size and appends the result to mResVec; its index there is the handle that play, stop, pause and
 * the property setters take. A path loaded again is cloned from its latest copy where possible.
 * releaseResources empties the factories and both tables, so every earlier handle then points at
 * nothing.
 */
package se.valranor.jni;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AudioSystem
{
	/**
	 * audioSubSystem only ever holds one of these constants, which is why loadObject can compare
	 * it with == rather than equals.
	 */
	private static final String AUDIO_OPENSL = "OpenSL";
	private static final String AUDIO_SOUNDPOOL = "SoundPool";
	private static final String AUDIO_AUDIOTRACK = "AudioTrack";

	private AssetManager assMan;
	private boolean musicMuted;

	private Vector<SoundResource> mResVec;
	/**
	 * Maps a path to the index of the most recently added resource for it, since each load
	 * overwrites the entry.
	 */
	private Map<String, Integer> mIndexMap; // todo. Separate this from res vec

	private String audioSubSystem;
	private AudioTrackResource.Factory audioTrackFactory;
	private SoundPoolResource.Factory soundPoolFactory;
	private MusicResource.Factory musicFactory;

	public AudioSystem(Context context) {
		assMan = context.getAssets();
		mResVec = new Vector<SoundResource>();
		mIndexMap = new HashMap<String, Integer>();

		audioTrackFactory = new AudioTrackResource.Factory(assMan);
		soundPoolFactory = new SoundPoolResource.Factory(assMan);
		musicFactory = new MusicResource.Factory(assMan);

		// OpenSL is checked first, so it wins even on devices where SoundPool would also be
		// chosen.
		if (AudioSystemOpenSL.isAvailable()) {
			audioSubSystem = AUDIO_OPENSL;
		} else if (useSoundPool()) {
			audioSubSystem = AUDIO_SOUNDPOOL;
		} else {
			audioSubSystem = AUDIO_AUDIOTRACK;
		}

		Log.i("nena", "AudioSystem will use \"" + audioSubSystem + "\"");
	}

	private boolean useSoundPool() {
		// compareToIgnoreCase makes the match case-insensitive, so "Samsung" and "SAMSUNG" both
		// select AudioTrack.
		return (Build.MANUFACTURER.compareToIgnoreCase("samsung") != 0);
	}

	public void printStats() {
		for (SoundResource sr : mResVec) {
			if (sr instanceof AudioTrackResource) {
				AudioTrackResource atr = (AudioTrackResource) sr;
				atr.printStats();
			}
		}
	}

	public void muteMusic(boolean muted) {
		musicMuted = muted;
	}

	/**
	 * On failure returns null, and logs in most cases. The caught exception can come from openFd,
	 * a factory or cloneSound.
	 */
	public SoundResource loadObject(String path) {
		try {
			Integer index = mIndexMap.get(path);
			SoundResource resource = null;
			if (index != null) {
				SoundResource existingSound = mResVec.elementAt(index.intValue());
				// cloneSound can return null (MusicResource always does), and then the code below
				// loads a fresh copy from the asset.
				resource = existingSound.cloneSound();
			}

			if (resource == null) {
				// The descriptor is opened only to read the file length and is closed at once.
				AssetFileDescriptor afd = assMan.openFd(path);
				long len = afd.getLength();
				afd.close();

				// An mp3 over 100000 bytes counts as music. A 250000-byte mp3 becomes a
				// MusicResource, but a 40000-byte one goes to the short-sound backend.
				if (path.endsWith(".mp3") && len > 100000) {
					resource = musicFactory.create(path);
				} else if (path.endsWith(".wav") || path.endsWith(".mp3") || path.endsWith(".aac")) {
					try {
						if (audioSubSystem == AUDIO_SOUNDPOOL) {
							resource = soundPoolFactory.create(path);
						} else if (audioSubSystem == AUDIO_AUDIOTRACK) {
							resource = audioTrackFactory.create(path);
						} else {
							Log.e("nena/audio", "Something went terribly wrong! AudioSystem.loadObject cannot use \"" + audioSubSystem + "\"");
						}
					} catch (Exception e) {
						Log.e("nena/audio", "Failed to create buffer for " + path + ": " + e, e);
						return null;
					}
				} else {
					return null;
				}
			}

			// The index is taken before add, so the first resource gets 0, the second 1, and so
			// on.
			index = mResVec.size();
			mResVec.add(resource);
			mIndexMap.put(path, index);
			return resource;
		} catch (Exception e) {
			Log.e("nena/audio", "Unable to load " + path + " (" + e.toString() + ")", e);
		}

		return null;
	}

	public void releaseResources() {
		/*
		 * todo. Weak references here - clear may not delete resources
		 * held by other objects
		 */
		audioTrackFactory.clear();
		soundPoolFactory.clear();
		musicFactory.clear();
		mResVec.removeAllElements();
		mIndexMap.clear();
	}

	public int load(String path) {
		loadObject(path);
		// The result is size - 1 whether or not loadObject added anything, so when nothing is
		// added this is the previous handle, or -1 on an empty table.
		return mResVec.size() - 1;
	}

	public int play(int aId) {
		SoundResource ar = getResource(aId, "play");
		// Music is skipped while muted. Short sounds still play.
		if (ar != null && !(musicMuted && (ar instanceof MusicResource))) {
			ar.play();
		}
		return 0;
	}

	public int stop(int aId) {
		SoundResource ar = getResource(aId, "stop");

		if (ar != null)
			ar.stop();
		return 0;
	}

	public int pause(int aId) {
		SoundResource ar = getResource(aId, "pause");

		if (ar != null)
			ar.pause();
		return 0;
	}

	public int setPropertyi(int aId, int aProperty, int aValue) {
		SoundResource ar = getResource(aId, "setPropertyi");

		if (ar != null)
			ar.setPropertyi(aProperty, aValue);
		return 0;
	}

	public int setPropertyf(int aId, int aProperty, float aValue) {
		SoundResource ar = getResource(aId, "setPropertyf");

		if (ar != null)
			ar.setPropertyf(aProperty, aValue);
		return 0;
	}

	private SoundResource getResource(int id, String reason) {
		SoundResource resource;
		try {
			// Vector.elementAt throws ArrayIndexOutOfBoundsException for a negative id or one >=
			// size. That is logged and turned into null, so callers just do nothing.
			resource = mResVec.elementAt(id);
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			Log.e("nena", String.format("AudioSystem[%s]: Invalid resource index %d [max %d]", reason, id, mResVec.size()));
			resource = null;
		}
		return resource;
	}

	public AssetManager getAssetManager() {
		return assMan;
	}

	public long createOpenSL(long nativeAssMan) {
		if (AudioSystemOpenSL.isAvailable()) {
			// Returns the native handle, or 0 when the OpenSL library did not load.
			return AudioSystemOpenSL.create_opensl(nativeAssMan);
		}
		return 0;
	}
}
