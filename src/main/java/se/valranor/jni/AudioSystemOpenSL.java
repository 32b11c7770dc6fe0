/*
 * Loads the audio_opensl native library once, when the class initializes; isAvailable reports
 * whether that worked, and create_opensl must not be called otherwise.
 */
package se.valranor.jni;

class AudioSystemOpenSL
{
	private static boolean available;

	static {
		available = false;
		try {
			System.loadLibrary("audio_opensl");
			available = true;
		} catch (UnsatisfiedLinkError e) {
		}
	}

	public static boolean isAvailable() {
		return available;
	}

	static native long create_opensl(long nativeAssMan);
}
