/*
 * Declares property ids and playback operations for a sound. SoundPoolResource's setters ignore
 * PROP_OFFSET, and its play() returns 1 when playback cannot start.
 */
package se.valranor.jni;

public interface SoundResource {

	public static final int PROP_OFFSET = 1;
	public static final int PROP_LOOP = 0;
	public static final int PROP_PITCH = 3;
	public static final int PROP_GAIN = 2;

	public abstract int setPropertyi(int property, int value);

	public abstract int setPropertyf(int property, float value);

	public abstract int play();

	public abstract int stop();

	public abstract int pause();

	public abstract SoundResource cloneSound();

}
