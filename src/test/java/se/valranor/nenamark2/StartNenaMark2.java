package se.valranor.nenamark2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs NenaMark2 in the host for the seconds in the system property start.seconds
 * (default 10), then pauses, stops and destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNenaMark2 {
	@Test
	public void start() {
		Host host = new Host(true);
		host.launch();
		// String.join throws on a null array, so the test waits up to 5000 ms for the renderer
		// name before printing it.
		host.runUntil(() -> host.view.getRendererName() != null, 5000);
		System.out.println("GL vendor, renderer, version: " + String.join(", ", host.view.getRendererName()));
		// The seconds become ms: the default 10 gives 10000.
		host.run(Long.getLong("start.seconds", 10) * 1000);
		host.close();
		System.out.println("GL thread running after destroy: " + Host.glThreadRunning());
	}
}
