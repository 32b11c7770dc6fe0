/*
 * Checks the audio classes through their Java side: which resource type a path loads as, that bad
 * ids return 0, how an AudioTrackResource factory behaves after many looping plays, and how the
 * WAV header reader walks chunks and rejects non-PCM data.
 */
package se.valranor.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private static final String CLICK = "sounds/click.wav";

	@Test
	public void soundIsChosenByExtensionAndDevice() {
		AudioSystem audio = new AudioSystem(RuntimeEnvironment.getApplication());
		assertTrue(audio.loadObject(CLICK) instanceof SoundPoolResource);
		// A wav path loads as a SoundPoolResource at index 1. An html path loads as null, and load
		// then returns the previous index instead of a new one.
		assertEquals(1, audio.load(CLICK));
		assertNull(audio.loadObject("about/nm2_about.html"));
		assertEquals("a failed load gives the last index", 1, audio.load("about/nm2_about.html"));

		// With another manufacturer set on the build, a new AudioSystem loads the same file as an
		// AudioTrackResource.
		ShadowBuild.setManufacturer("Samsung");
		assertTrue(new AudioSystem(RuntimeEnvironment.getApplication()).loadObject(CLICK) instanceof AudioTrackResource);
	}

	@Test
	public void badIdsAreIgnored() {
		AudioSystem audio = new AudioSystem(RuntimeEnvironment.getApplication());
		int id = audio.load(CLICK);
		// One past the last id, a negative id and an unknown id each return 0, as does the loaded
		// id once resources are released.
		assertEquals(0, audio.play(id + 1));
		assertEquals(0, audio.stop(-1));
		assertEquals(0, audio.setPropertyf(7, SoundResource.PROP_GAIN, 0.5f));
		audio.releaseResources();
		assertEquals(0, audio.pause(id));
	}

	@Test
	public void aPlayPastSixteenTracksReleasesTheStoppedTracksOfOtherSounds() throws Exception {
		AudioTrackResource.Factory factory = new AudioTrackResource.Factory(RuntimeEnvironment.getApplication().getAssets());
		AudioTrackResource looping = factory.create(CLICK);
		AudioTrackResource other = factory.create(CLICK);
		looping.setPropertyi(SoundResource.PROP_LOOP, 1);
		// Seventeen plays of a looping sound, then a stop. Afterwards, playing another sound must
		// return 0 and leave the factory's syncTrackCount at 1.
		for (int i = 0; i < 17; i++)
			looping.play();
		looping.stop();
		assertEquals(0, other.play());
		assertEquals(1, factory.syncTrackCount);
	}

	/**
	 * Builds a 16-bit mono PCM header at 22050 Hz with block align 2, with an optional 6-byte
	 * chunk before an 8-byte data chunk. Only the written bytes are kept: 52 without the extra
	 * chunk and 66 with it, inside the 80-byte buffer.
	 */
	private static byte[] wav(int format, String extraChunk) {
		ByteBuffer b = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(0).put("WAVEfmt ".getBytes()).putInt(16);
		b.putShort((short) format).putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16);
		if (extraChunk != null)
			b.put(extraChunk.getBytes()).putInt(6).put(new byte[6]);
		b.put("data".getBytes()).putInt(8).put(new byte[8]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(b.array(), 0, b.position());
		return out.toByteArray();
	}

	@Test
	public void headerSkipsChunksBeforeDataAndRefusesNonPcm() throws Exception {
		AudioTrackResource.WaveInfo info = AudioTrackResource.readHeader(new ByteArrayInputStream(wav(1, "LIST")));
		assertEquals(8, info.getDataSize());
		// 8 data bytes with a block align of 2 give 4 frames.
		assertEquals(4, info.getFrameCnt());
		assertEquals(22050, info.getSampleRate());
		try {
			// Format 3 is not PCM and must be refused, with its code in the message.
			AudioTrackResource.readHeader(new ByteArrayInputStream(wav(3, null)));
			fail();
		} catch (AudioTrackResource.DecoderException e) {
			assertEquals("Unsupported encoding: 3", e.getMessage());
		}
	}
}
