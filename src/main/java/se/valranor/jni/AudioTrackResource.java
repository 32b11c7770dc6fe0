/*
 * Plays 16-bit PCM WAV assets through pooled SynchedAudioTrack objects. Factory reads a WAV header
 * and its sample bytes into a Buffer, which every clone of a resource shares along with its
 * idle-track pool. play takes an idle track or builds one, adds it to mSynchedTracks and starts it
 * on a new thread. cleanup moves finished tracks back to the pool or releases them. Factory keeps
 * every resource it creates so that ensureSaneTrackCount can release tracks across all of them.
 */
package se.valranor.jni;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Vector;

public class AudioTrackResource implements SoundResource
{
	/**
	 * Once the factory's count passes 16, ensureSaneTrackCount releases tracks resource by
	 * resource until the count falls below REC_SIMULTANEOUS_AUDIOTRACKS.
	 */
	private static final int MAX_SIMULTANEOUS_AUDIOTRACKS = 16;

	private static final int REC_SIMULTANEOUS_AUDIOTRACKS = 4;
	private static final int HEADER_SIZE = 44;
	
	boolean mIsLooping;

	Factory factory;
	Buffer buffer;

	int mPlaybackRate; // todo. Move to track level
	float mGain; // todo. Move to track level

	private Vector<SynchedAudioTrack> mSynchedTracks;
	/**
	 * This pool is the same Vector object for a resource and all its clones, since cloneSound
	 * passes it on.
	 */
	private Vector<SynchedAudioTrack> mIdleTrackPool;

	private AudioTrackResource(Factory parent, Buffer buf, Vector<SynchedAudioTrack> idlePool) {
		factory = parent;
		buffer = buf;
		mSynchedTracks = new Vector<SynchedAudioTrack>();
		mIdleTrackPool = idlePool;

		mIsLooping = false;
		mGain = 1;

		mPlaybackRate = buffer.waveInfo.getSampleRate();
	}

	private void setLooping(int val)
	{
		mIsLooping = (val == 1);
	}

	public int setPropertyi(int key, int val) {
		switch (key) {
		case PROP_LOOP:
			setLooping(val);
			break;
		}
		return 0;
	}

	private void setStartOffset(float offset) {
	}

	public int setPropertyf(int key, float val) {
		switch (key) {
		case PROP_OFFSET:
			setStartOffset(val);
			break;
		case PROP_GAIN:
			setGain(val);
			break;
		case PROP_PITCH:
			setPitch(val);
			break;
		}
		return 0;
	}

	private synchronized void setPitch(float val) {
		// The rate is the file rate times the pitch, truncated. For example, 22050 Hz at pitch 1.5
		// gives 33075, and that rate is applied to every active track.
		int rate = (int) (buffer.waveInfo.getSampleRate() * val);
		mPlaybackRate = rate;
		for (SynchedAudioTrack sat : mSynchedTracks) {
			if (sat != null && sat.mTrack != null) {
				sat.mTrack.setPlaybackRate(rate);
			}
		}
	}

	private synchronized void setGain(float val) {
		mGain = val;
		for (SynchedAudioTrack sat : mSynchedTracks) {
			if (sat != null && sat.mTrack != null) {
				// The same gain goes to both channels.
				sat.mTrack.setStereoVolume(mGain, mGain);
			}
		}
	}

	synchronized void cleanup() {
		cleanup(0);
	}

	/**
	 * Tracks still playing are kept. At level 0 a finished track goes back to the idle pool unless
	 * it failed, and a failed one is released. Any level above 0 releases every finished track and
	 * also empties the idle pool. Null entries are left in place.
	 */
	private synchronized void cleanup(int level) {
		int failed = 0;
		int returned = 0;
		int invalid = 0;

		Iterator<SynchedAudioTrack> itr = mSynchedTracks.iterator();
		while (itr.hasNext()) {
			SynchedAudioTrack sat = itr.next();
			if (sat != null) {
				if (sat.done()) {
					if (sat.failed() || level > 0) {
						sat.release();
						failed++;
					} else {
						returnTrack(sat);
						returned++;
					}

					itr.remove();
				}
			} else {
				invalid++;
			}
		}

		if (level > 0) {
			Iterator<SynchedAudioTrack> itri = mIdleTrackPool.iterator();
			while (itri.hasNext()) {
				SynchedAudioTrack sat = itri.next();
				sat.release();
				itri.remove();
			}
		}
	}

	synchronized SynchedAudioTrack getTrack() {
		SynchedAudioTrack track;

		// Pooled tracks are reused first in order. A new track is built over the shared buffer
		// data only when the pool is empty.
		if (mIdleTrackPool.isEmpty()) {
			track = new SynchedAudioTrack(this, buffer.waveInfo, buffer.rawDat);
		} else {
			track = mIdleTrackPool.elementAt(0);
			mIdleTrackPool.remove(0);
		}
		return track;
	}

	synchronized void returnTrack(SynchedAudioTrack track) {
		// Each track is reset against this resource before pooling, because the pool may be shared
		// with clones.
		track.reset(this);
		mIdleTrackPool.add(track);
	}

	public void printStackTraceToLog(String info, Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String exceptionAsString = sw.toString();
		Log.i("nena "+info, "Stack: "+exceptionAsString);
	}

	/**
	 * Runs prepare and play away from the caller's thread. Play only happens when prepare returns
	 * 0, and any exception is dropped. A failed track then starts a cleanup, which releases it.
	 */
	class AudioRunnable implements Runnable
	{
		SynchedAudioTrack mSTrack;

		public AudioRunnable() {
		}
		
		public AudioRunnable(SynchedAudioTrack strack){
			mSTrack=strack;
		}
		public void run() {
			try {
				if( mSTrack.prepare() == 0) {
					mSTrack.mUsedCnt++;
					mSTrack.play();
				}
			} catch (Exception e) {
			}
			
			if( mSTrack.failed()) {
				cleanup();
			}
		}
	}

	void ensureSaneTrackCount()
	{
		// syncTrackCount is only read in this file. The loop walks every resource the factory has
		// made.
		if (factory.syncTrackCount > MAX_SIMULTANEOUS_AUDIOTRACKS) {
			for (AudioTrackResource atr : factory.mATRs) {
				atr.cleanup(1);
				if( factory.syncTrackCount < REC_SIMULTANEOUS_AUDIOTRACKS) {
					break;
				}
			}
		}
	}

	public synchronized int play()
	{
		// todo. Add sensible clean-up scheme also for failed tracks
		ensureSaneTrackCount();
		
		SynchedAudioTrack strack = getTrack();
		// A track with no underlying AudioTrack is neither added nor pooled, and the caller gets
		// 1.
		if( strack.mTrack == null){
			return 1;
		}

		mSynchedTracks.add(strack);
		new Thread( new AudioRunnable(strack)).start();

		return 0;
	}

	public synchronized int stop()
	{
		for (SynchedAudioTrack sat : mSynchedTracks) {
			if (sat != null) {
				sat.stop();
			}
		}
		// After stopping, cleanup(0) moves the tracks that now report done back into the idle
		// pool.
		cleanup();
		return 0;
	}

	public synchronized int pause()
	{
		for (SynchedAudioTrack sat : mSynchedTracks) {
			if (sat != null) {
				sat.pause();
			}
		}
		return 0;
	}
	
	protected void finalize() throws Throwable {
		try {
			// Stops playback, then releases all finished and idle tracks, so pooled tracks do not
			// outlive the object.
			stop();
			cleanup(1);
		} catch (Exception e) {
			Log.i("nena AudioTrackResource::finalize", buffer.path + " Failed " + e.toString());
		} finally {
			super.finalize();
		}
	}

	public AudioTrackResource cloneSound() {
		// The clone shares this buffer and idle pool and is registered with the same factory.
		return factory.create(buffer, mIdleTrackPool);
	}

	public void printStats()
	{
	}

	private static void checkFormat(boolean value, String info) throws DecoderException {
		if( !value) {
			throw new DecoderException(info);
		}
	}

	public static byte[] readWavPcm(WaveInfo info, InputStream stream) throws IOException
	{
		// Reads until dataSize bytes are in or the stream ends; a missing tail is left as zero
		// bytes.
		byte[] data = new byte[info.getDataSize()];
		int n = 0, r;
		while (n < data.length && (r = stream.read( data, n, data.length - n)) > 0) {
			n += r;
		}
		return data;
	}

	public static WaveInfo readHeader(InputStream wavStream) throws IOException, DecoderException {
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE); // biggest read size
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// Reads the 44-byte canonical header. The format field is at byte 20, then come channels
		// (22), sample rate (24), then 6 bytes of byte rate and block align are skipped to reach
		// bits per sample (34), and a chunk id follows at 36.
		wavStream.read(buffer.array(), buffer.arrayOffset(), buffer.capacity()); // read header

		buffer.rewind();
		buffer.position(buffer.position() + 20);
		int format = buffer.getShort(); // only pcm
		// 1 means Pulse Code Modulation (PCM)
		checkFormat(format == 1, "Unsupported encoding: " + format);

		int channels = buffer.getShort(); // 1 means Mono, 2 means Stereo
		checkFormat(channels == 1 || channels == 2, "Unsupported channels: " + channels);

		int rate = buffer.getInt(); // 11025 to 48000 Hz
		checkFormat(rate <= 48000 && rate >= 11025, "Unsupported rate: " + rate);

		buffer.position(buffer.position() + 6);
		int bits = buffer.getShort(); // check if == 16
		checkFormat(bits == 16, "Unsupported bits: " + bits);

		int dataSize = 0;
		// Any chunk other than data is skipped by its size, and the next 8 bytes (id and size) are
		// read back into the start of the buffer.
		while (buffer.getInt() != 0x61746164) { // "data" marker
			int size = buffer.getInt();
			wavStream.skip(size);

			buffer.rewind();
			wavStream.read(buffer.array(), buffer.arrayOffset(), 8);
			buffer.rewind();
		}

		dataSize = buffer.getInt();
		checkFormat(dataSize > 0, "wrong datasize: " + dataSize);

		// bits / 8 is always 2 here, since only 16-bit input passes the check above.
		return new WaveInfo(rate, channels, dataSize, bits / 8);
	}

	public static class WaveInfo
	{
		private int mRate;
		private int mChannels;
		private int mDataSize;
		private int mSmplSize;
		private int mFrmSize;
		int mFrmCnt;

		public WaveInfo(int aRate, int aChannels, int aDataSize, int aSmplSize) {
			mRate = aRate;
			mChannels = aChannels;
			mDataSize = aDataSize;
			mSmplSize = aSmplSize;

			// 16-bit stereo gives 2 * 2 = 4 bytes per frame, so 176400 data bytes are 44100
			// frames.
			mFrmSize = mSmplSize * aChannels;
			mFrmCnt = mDataSize / mFrmSize;
		}

		public int getFrameSize() {
			return mFrmSize;
		}

		public int getFrameCnt() {
			return mFrmCnt;
		}

		public int getDataSize() {
			return mDataSize;
		}

		public int getSampleRate() {
			return mRate;
		}

		// todo. Why shouldn't this be inside AudioTrackResource.Factory?
		public int getChannelConfig() {
			switch (mChannels) {
			case 1:
				return AudioFormat.CHANNEL_CONFIGURATION_MONO;
			case 2:
				return AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			}
			// Only reached for channel counts other than 1 or 2, which readHeader already rejects.
			return -1;
		}

		// todo. Why shouldn't this be inside AudioTrackResource.Factory?
		public int getEncoding() {
			return AudioFormat.ENCODING_PCM_16BIT; // we only support 16bit though
		}
	}

	public static class DecoderException extends Exception
	{
		private static final long serialVersionUID = 6573422961849466045L;

		public DecoderException(String message)
		{
			super(message);
		}
	}

	public static class Buffer
	{
		String path;
		WaveInfo waveInfo;
		byte[] rawDat;

		public Buffer(AssetManager assMan, String p) throws DecoderException, IOException {
			path = p;
			InputStream is = assMan.open(path);
			// The stream is closed even if decoding throws, and the exception then goes to the
			// caller.
			try {
				waveInfo = readHeader(is);
				rawDat = readWavPcm(waveInfo, is);
			} finally {
				is.close();
			}
		}
	}

	public static class Factory
	{
		private Vector<AudioTrackResource> mATRs = new Vector<AudioTrackResource>();
		private AssetManager assMan;
		int syncTrackCount;

		public Factory(AssetManager mgr) {
			assMan = mgr;
		}

		public AudioTrackResource create(String path) throws DecoderException, IOException {
			AudioTrackResource atr = new AudioTrackResource(this, new Buffer(assMan, path), new Vector<SynchedAudioTrack>());
			mATRs.add(atr);
			return atr;
		}

		public AudioTrackResource create(Buffer buf, Vector<SynchedAudioTrack> idlePool) {
			AudioTrackResource atr = new AudioTrackResource(this, buf, idlePool);
			mATRs.add(atr);
			return atr;
		}

		/**
		 * Stops and releases every track of every resource created here, then forgets the
		 * resources.
		 */
		public void clear() {
			for (AudioTrackResource atr : mATRs) {
				atr.stop();
				atr.cleanup(1);
			}
			mATRs.removeAllElements();
		}
	}
}
