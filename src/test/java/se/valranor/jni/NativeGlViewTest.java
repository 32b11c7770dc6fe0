/*
 * Exercises NativeGlView's input handling against a NativeApp that records touches and a subclass
 * that records pinch callbacks, and measures empty text with DrawString. Touches are checked for
 * their action and their flipped y coordinate, pinches for their state sequence and values.
 */
package se.valranor.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeGlViewTest {
	private final List<String> touches = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * touches is filled while the test polls it, hence the synchronized list; pinches is checked
	 * only after the onTouchEvent calls return.
	 */
	private final List<String> pinches = new ArrayList<String>();

	private final NativeApp app = new NativeApp() {
		public void initializeGL() {}
		public void resize(int w, int h) {}
		public void simulate(float frametime) {}
		public boolean render() { return true; }
		public boolean onKeyDown(int keyCode) { return true; }
		public boolean onKeyUp(int keyCode) { return true; }
		public boolean onTouch(int action, long time, float x, float y) {
			touches.add(action + " " + x + " " + y);
			return true;
		}
	};

	private final NativeGlView view = new NativeGlView(app, RuntimeEnvironment.getApplication()) {
		@Override
		public void onPinch(int state, float value) {
			pinches.add(state + " " + value);
		}
	};

	/**
	 * One pointer per x value, with ids 0, 1 and so on, all at y 50.
	 */
	private static MotionEvent event(int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 50;
		}
		return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@After
	public void stop() {
		view.requestStop();
	}

	@Test
	public void touchReachesAppWithYFromTheBottom() throws Exception {
		// The view is 200 high, so y 50 from the top becomes 150 from the bottom.
		view.layout(0, 0, 100, 200);
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 50, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 40, 50, 0));
		// Touches arrive asynchronously, so the test polls up to 100 times at 10 ms for both.
		for (int i = 0; i < 100 && touches.size() < 2; i++)
			Thread.sleep(10);
		// Up and cancel are both delivered as action 1, the value of ACTION_UP.
		assertEquals("a cancel is a release", List.of("1 30.0 150.0", "1 40.0 150.0"), touches);
	}

	@Test
	public void emptyTextIsMeasuredAndNotDrawn() {
		long size = DrawString.drawStringToTexture(RuntimeEnvironment.getApplication(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, "", 16, -1, 0, 0, 0, 0);
		// For empty text, the upper 32 bits of the result are 0 while the lower bits are not.
		assertEquals(0, size >> 32);
		assertTrue(size > 0);
	}

	@Test
	public void pinchValueIsHalfTheChangeOfDistance() {
		// Pointer index 1 is shifted into the action, which marks the second pointer's down and
		// up.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		view.onTouchEvent(event(secondDown, 100, 200));
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 250));
		view.onTouchEvent(event(secondUp, 50, 250));
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 40, 250));
		// Pointers 100 apart start a pinch with state 1 and value 1.0. Moving them 200 apart gives
		// state 2 and value 1.5. Lifting the second pointer ends it with state 3 and the last
		// value, and the one-pointer move after that reports nothing.
		assertEquals(List.of("1 1.0", "2 1.5", "3 1.5"), pinches);
	}
}
