/*
 * Checks that a Backend message signs its form fields and appends the signature, that hex parsing
 * rejects bad input, and that a submission to a port with no listener returns the connection error
 * instead of a device id.
 */
package se.valranor.nenamark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.URI;

import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.valranor.net.Backend;
import se.valranor.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
	/**
	 * An HMAC-SHA1 key built from the bytes of a short string.
	 */
	private static final SecretKeySpec JEFE = new SecretKeySpec("Jefe".getBytes(), "HmacSHA1");

	@Test
	public void messageSignsItsPairsInOrderOrOnlyTheSingleValue() throws Exception {
		// putEncoded's value appears form-encoded as x+y, and the signature goes last as sig.
		Backend.Message pairs = new Backend.Message().put("a", "1").putEncoded("b", "x y");
		pairs.sign(JEFE);
		assertEquals("a=1&b=x+y&sig=1131c9c74e614d2949a4512acfc9fc5e2db1af91", EntityUtils.toString(pairs.getAsEntity()));
		// As the test name says, this message's signature covers only the single value, while the
		// first one covers its pairs in order.
		Backend.Message single = new Backend.Message().put("a", "1").putSingleValue("data", "what do ya want for nothing?");
		single.sign(JEFE);
		assertEquals("a=1&data=what+do+ya+want+for+nothing%3F&sig=effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
				EntityUtils.toString(single.getAsEntity()));
	}

	@Test
	public void hexBytesNeedAnEvenCountOfHexDigits() {
		// Mixed case decodes; an odd digit count or a non-hex digit throws NumberFormatException.
		assertArrayEquals(new byte[] { 0x0a, 0x1b, (byte) 0xff }, Utils.parseHexBytes("0a1BfF"));
		for (String bad : new String[] { "abc", "0g" }) {
			try {
				Utils.parseHexBytes(bad);
				fail(bad);
			} catch (NumberFormatException e) {
			}
		}
	}

	@Test
	public void submissionToAServerThatIsDownGivesTheConnectionError() throws Exception {
		int port;
		// Binds a free port and closes it at once, so nothing listens there and the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Server.nena_submit_url = URI.create("http://127.0.0.1:" + port + "/mark/submit");
		ScoreSubmitter.SubmitResult result = new ScoreSubmitter().submit(new JSONObject().put("score", "1.0"));
		// No device id comes back, and the error text names the refusal.
		assertNull(result.dev_id);
		assertTrue(result.error, result.error.contains("refused"));
	}
}
