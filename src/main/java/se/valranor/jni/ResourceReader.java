package se.valranor.jni;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ResourceReader implements ResourceCallback {

	private AssetManager assets;
	private String lastFileName;
	private InputStream lastFileStream;

	public ResourceReader(Context context) {
		assets = context.getAssets();
	}

	@Override
	public long getResourceSize(String file) {
		try {
			// The opened stream is kept so a following loadResource() on the same name reuses it
			// instead of opening again; an earlier one that was not loaded is closed.
			if (lastFileStream != null) {
				lastFileStream.close();
				lastFileName = null;
			}
			lastFileStream = assets.open(file);
			lastFileName = file;
			return lastFileStream.available();
		} catch (IOException e) {
			return -1;
		}
	}

	@Override
	public void loadResource(String file, ByteBuffer dst) {
		try {
			InputStream strm;
			if (file.equals(lastFileName)) {
				strm = lastFileStream;
			} else {
				strm = assets.open(file);
			}
			// Reads as many bytes as available() reports, or up to the end of the stream, and
			// expects dst to have room for all of them.
			byte[] data = new byte[strm.available()];
			int n = 0, r;
			while (n < data.length && (r = strm.read(data, n, data.length - n)) > 0)
				n += r;
			// A kept stream serves one load; a later load of the name opens it again.
			strm.close();
			lastFileName = null;
			dst.put(data);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
