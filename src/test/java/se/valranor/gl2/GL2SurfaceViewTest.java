/*
 * Drives GL2SurfaceView with a Recorder renderer that adds each callback to a shared log. The test
 * thread then polls that log to check the order in which the GL thread runs events, sets up the
 * context, sizes, draws and tears down. The cases cover event order around frames, pause and
 * resume, stop, and an exception from drawing.
 */
package se.valranor.gl2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GL2SurfaceViewTest {
	/**
	 * Synchronized because the GL thread adds entries while the test reads them; waitFor also
	 * locks it so contains, indexOf and size agree.
	 */
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * When set, onDrawFrame throws it on the GL thread.
	 */
	private RuntimeException failure;
	private GL2SurfaceView view = new GL2SurfaceView(RuntimeEnvironment.getApplication());

	private class Recorder implements GL2SurfaceView.Renderer {
		public boolean onDrawFrame(GL10 gl) {
			log.add("draw");
			if (failure != null)
				throw failure;
			return true;
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			log.add("size " + width + "x" + height);
		}

		public void onContextCreated(GL10 gl, EGLConfig config) {
			log.add("created " + gl.glGetString(GL10.GL_VENDOR));
		}

		public void onPostRender() {
			log.add("post");
		}

		public void onError(Throwable ex) {
			log.add("error " + ex.getMessage());
		}

		public void onContextChanged(boolean available) {
			log.add("context " + available);
		}
	}

	/**
	 * Calls the surface callbacks directly with 64x32, which is enough for canDraw to hold.
	 */
	private void start() {
		view.setRenderer(new Recorder());
		SurfaceHolder holder = view.getHolder();
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, 0, 64, 32);
	}

	/** The log once it holds the entry and the given number of entries after it. */
	private List<String> waitFor(String entry, int more) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			synchronized (log) {
				if (log.contains(entry) && log.indexOf(entry) + more < log.size())
					return new ArrayList<String>(log);
			}
			Thread.sleep(10);
		}
		throw new AssertionError(entry + " not in " + log);
	}

	@After
	public void stop() {
		// Joins the GL thread so that no thread outlives its test.
		view.requestStop();
	}

	@Test
	public void eventsRunBeforeAndAfterTheFrameTheyWait() throws Exception {
		view.setRenderer(new Recorder());
		view.queueEvent(1, () -> log.add("without surface"));
		assertEquals(List.of("without surface"), waitFor("without surface", 0));
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 64, 32);
		// Only the first five entries are checked, since frames keep being logged.
		assertEquals(List.of("without surface", "context true", "created " + ShadowEglHelper.VENDOR, "size 64x32", "draw"),
				waitFor("draw", 0).subList(0, 5));
		// The after-frame event is queued first, yet it must follow a draw and come before post;
		// the before-frame event must come just before a draw.
		view.queueEvent(2, () -> log.add("after"));
		view.queueEvent(1, () -> log.add("before"));
		waitFor("after", 1);
		List<String> seen = waitFor("before", 1);
		int after = seen.indexOf("after"), before = seen.indexOf("before");
		assertEquals("draw", seen.get(after - 1));
		assertEquals("post", seen.get(after + 1));
		assertEquals("draw", seen.get(before + 1));
	}

	@Test
	public void pauseLetsGoOfTheContextAndResumeMakesANewOne() throws Exception {
		start();
		waitFor("draw", 0);
		view.onPause();
		// onPause blocks until the context is released, so no polling is needed.
		assertTrue(log.contains("context false"));
		log.clear();
		view.queueEvent(1, () -> log.add("while paused"));
		// While paused, nothing draws, so only the event may appear.
		Thread.sleep(100);
		assertEquals(List.of("while paused"), log);
		view.onResume();
		assertEquals(List.of("while paused", "context true", "created " + ShadowEglHelper.VENDOR, "size 64x32", "draw"),
				waitFor("draw", 0).subList(0, 5));
	}

	@Test
	public void requestStopEndsTheThread() throws Exception {
		start();
		waitFor("draw", 0);
		view.requestStop();
		// requestStop has already joined the thread, so the teardown entry is the last one.
		assertEquals("context false", log.get(log.size() - 1));
		int size = log.size();
		view.queueEvent(1, () -> log.add("too late"));
		Thread.sleep(50);
		assertEquals(size, log.size());
	}

	@Test
	public void rendererErrorEndsTheThread() throws Exception {
		failure = new IllegalStateException("broken");
		start();
		List<String> seen = waitFor("error broken", 0);
		assertEquals("error broken", seen.get(seen.size() - 1));
		// An exception from onDrawFrame skips both onPostRender and release, so the error is the
		// last entry.
		assertFalse(seen.contains("post"));
	}
}
