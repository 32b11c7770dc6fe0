/*
 * Binds NativeApp to a native instance given as a long pointer at construction. Each public method
 * takes nativeLock and passes the pointer to a private native overload of the same name, so calls
 * from different threads run one at a time. Loading the class loads the nena_jni library.
 * releaseInternals frees native state and zeroes the pointer.
 */
package se.valranor.jni;

import java.nio.Buffer;

/**
 * Implementation of NativeApp, forwards all methods to native.
 *
 */
public class NativeLib implements NativeApp {

	static {
		System.loadLibrary("nena_jni");
	}

	private long nativeInstance;
	/**
	 * Protected, so subclasses can join the same serialization.
	 */
	protected Object nativeLock = new Object();

	public long getNativeInstancePointer() {
		return nativeInstance;
	}

	public void releaseInternals() {
		synchronized (nativeLock) {
			releaseInternals(nativeInstance);
			dealloc(nativeInstance);
			// Zeroing inside the lock means later calls, including finalize, pass 0.
			nativeInstance = 0;
		}
	}

	@Override
	public void finalize() {
		// Runs on the finalizer thread without nativeLock and passes the current pointer.
		dealloc(nativeInstance);
	}

	private native void initializeGL(long nativeInstance);

	@Override
	public void initializeGL() {
		synchronized (nativeLock) {
			initializeGL(nativeInstance);
		}
	}

	private native void resize(long nativeInstance, int w, int h);

	@Override
	public void resize(int w, int h) {
		synchronized (nativeLock) {
			resize(nativeInstance, w, h);
		}
	}

	private native void simulate(long nativeInstance, float dt);

	@Override
	public void simulate(float dt) {
		synchronized (nativeLock) {
			simulate(nativeInstance, dt);
		}
	}

	private native boolean render(long nativeInstance);

	@Override
	public boolean render() {
		synchronized (nativeLock) {
			return render(nativeInstance);
		}
	}

	private native boolean onKeyDown(long nativeInstance, int keyCode);

	@Override
	public boolean onKeyDown(int keyCode) {
		synchronized (nativeLock) {
			return onKeyDown(nativeInstance, keyCode);
		}
	}

	private native boolean onKeyUp(long nativeInstance, int keyCode);

	@Override
	public boolean onKeyUp(int keyCode) {
		synchronized (nativeLock) {
			return onKeyUp(nativeInstance, keyCode);
		}
	}

	private native boolean onTouch(long nativeInstance, int type, long time, float x, float y);

	@Override
	public boolean onTouch(int type, long time, float x, float y) {
		synchronized (nativeLock) {
			return onTouch(nativeInstance, type, time, x, y);
		}
	}

	private native void releaseInternals(long nativeInstance);

	private native void dealloc(long nativeInstance);

	/**
	 * Static, so usable without an instance.
	 */
	public static native void glReadPixelsARGB8888(int x, int y, int width, int height, Buffer pixelBuffer);

	public static native void debugLog(String s);

	public NativeLib(long nativeInstancePointer) {
		this.nativeInstance = nativeInstancePointer;
	}
}
