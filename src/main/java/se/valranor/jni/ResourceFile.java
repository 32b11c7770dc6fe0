/*
 * Copies an asset's descriptor, start offset and length, which together locate the asset's bytes
 * inside a larger file.
 */
package se.valranor.jni;

import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;

public class ResourceFile {
	public FileDescriptor fd;
	public long offset;
	public long size;

	public ResourceFile(AssetFileDescriptor afd) {
		fd = afd.getFileDescriptor();
		offset = afd.getStartOffset();
		size = afd.getLength();
	}

}
