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
	public abstract long getResourceSize(String property);

	public abstract void loadResource(String property, ByteBuffer data);

}
