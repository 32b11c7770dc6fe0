package se.valranor.jni;

import java.nio.ByteBuffer;

/**
 * Interface for loading resources, implemented in Java.
 *
 */
public interface ResourceCallback {
	
	/**
	 * Returns the resource's size in bytes, or -1 when it cannot be opened.
	 */
	public abstract long getResourceSize(String file);

	public abstract void loadResource(String file, ByteBuffer data);

}
