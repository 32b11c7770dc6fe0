/*
 * Drives a NativeApp from a GL surface view. The renderer calls initializeGL when the context is
 * created, resize when the surface changes, and on each frame calls simulate with the seconds
 * since the previous frame and then render. Key and touch events are wrapped in runnables and
 * passed to queueEvent, so the native calls happen when the queued runnable runs rather than on
 * the UI thread. Pinch tracking runs on the UI thread and reports to onPinch. The timestamp last
 * is shared between the constructor, the renderer and resumeTime.
 */
package se.valranor.jni;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import se.valranor.gl2.GL2SurfaceView;

/** An OpenGLES View that forwards rendering and input events to native code.
 */
public class NativeGlView extends GL2SurfaceView {

	/**
	 * Receives notifications from the renderer about native initialization and errors.
	 */
	public interface Callback {
		/**
		 * Called after successful native init
		 */
		public abstract void onInit();

		/**
		 * Called when the renderer reports an error.
		 */
		public abstract void onError(Throwable e);
	}

	/**
	 * Forwards GL context, surface and frame callbacks to the native app.
	 */
	public class Renderer implements GL2SurfaceView.Renderer {
		boolean contextActive = false;

		public Renderer() {
		}

		@Override
		public boolean onDrawFrame(GL10 gl) {

			// Elapsed nanoseconds become seconds, so a gap of 16,666,667 ns gives a dt of about
			// 0.0167.
			long now = System.nanoTime();
			long diff = now - last;
			last = now;

			float dt = diff / 1E9f;

			nativeApp.simulate(dt);

			return nativeApp.render();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			nativeApp.resize(width, height);
		}

		@Override
		public void onContextCreated(GL10 gl, EGLConfig config) {
			// Holds vendor, renderer and version in that order for getRendererName; it stays null
			// until a context has been created.
			glRenderInfo = new String[3];
			glRenderInfo[0] = gl.glGetString(GL10.GL_VENDOR);
			glRenderInfo[1] = gl.glGetString(GL10.GL_RENDERER);
			glRenderInfo[2] = gl.glGetString(GL10.GL_VERSION);

			nativeApp.initializeGL();
			if (callback != null)
				callback.onInit();
			// Restarting the clock after native init keeps init time out of the first frame's dt.
			last = System.nanoTime();
		}

		@Override
		public void onPostRender() {
		}

		@Override
		public void onError(Throwable ex) {
			if (callback != null)
				callback.onError(ex);
		};

		@Override
		public void onContextChanged(boolean available) {
			contextActive = available;
		}
	}

	long last;
	int pinchState = 0;

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent e) {
		// Only the key code reaches native code, and the return value comes from the superclass
		// rather than from native handling.
		queueEvent(1, new Runnable() {
			@Override
			public void run() {
				nativeApp.onKeyDown(keyCode);
			}
		});
		return super.onKeyDown(keyCode, e);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent e) {
		queueEvent(1, new Runnable() {
			@Override
			public void run() {
				nativeApp.onKeyUp(keyCode);
			}
		});
		return super.onKeyUp(keyCode, e);
	}

	float touchX1, touchY1;
	float touchX2, touchY2;
	float pinchValue;
	boolean isMultiTouching;

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		if (nativeApp == null)
			return super.onTouchEvent(event);

		final int action = event.getAction();

		// Milliseconds since the first finger of this gesture went down.
		final long time = event.getEventTime() - event.getDownTime();

		final int maskedAction = (action & MotionEvent.ACTION_MASK);
		// Index of the pointer this action refers to; it is 0 for plain down, up and move.
		final int idx = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		final float x = event.getX(idx);
		final float y = event.getY(idx);

		// Stays 0 for actions not listed below, so a second finger going down is reported as a
		// down at that pointer's position.
		int type = 0;

		switch (maskedAction) {
			case MotionEvent.ACTION_DOWN:
				type = 0;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				type = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				type = 2;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				isMultiTouching = true;
				pinchState = 1;
				// Pointer distance at pinch start is the baseline; only the x axis is used, so a
				// vertical pinch leaves d1 near 0, and at 0 the value stays put.
				touchX1 = event.getX(0);
				touchX2 = event.getX(1);
				pinchValue = 1.0f;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				isMultiTouching = false;
				pinchState = 3;
				type = 1;
				break;
		}

		// pinchValue scales the change in x distance by half, so a baseline of 200 and a current
		// distance of 300 give 1 + 0.5 * (1.5 - 1) = 1.25, and 100 gives 0.75.
		if (isMultiTouching && maskedAction == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
			float d1 = Math.abs(touchX2 - touchX1);
			float d2 = Math.abs(event.getX(1) - event.getX(0));

			if (d1 > 0)
				pinchValue = 1.0f + 0.5f * (d2 / d1 - 1.0f);
		}

		// State 1 and state 3 are each reported once and then advance to 2 and 0, so onPinch sees
		// 1, then 2 on each later event, then 3.
		if (pinchState > 0) {
			onPinch(pinchState, pinchValue);
		}
		if (pinchState == 1)
			pinchState = 2;
		if (pinchState == 3)
			pinchState = 0;

		final int touchType = type;

		queueEvent(1, new Runnable() {
			@Override
			public void run() {
				// getHeight() is read when the runnable runs, and subtracting y puts the origin at
				// the bottom edge.
				nativeApp.onTouch(touchType, time, x, getHeight() - y);
			}
		});
		// Every event is consumed once nativeApp is set.
		return true;
	}
	
	/**
	 * Empty hook for subclasses, called on the UI thread.
	 */
	public void onPinch(int state, float value) {

	}

	private String[] glRenderInfo;

	private NativeApp nativeApp;
	private Callback callback;

	public NativeGlView(NativeApp nativeApp, Context context) {
		super(context);

		this.nativeApp = nativeApp;

		last = System.nanoTime();
		setRenderer(new Renderer());
	}

	/**
	 * Call after a pause so the next frame does not get the whole paused span as dt.
	 */
	public void resumeTime() {
		last = System.nanoTime();
	}

	@Override
	public void requestStop() {
		super.requestStop();
		// From here on, touches fall through to the superclass.
		nativeApp = null;
	}

	public void setCallbackHandler(Callback callback) {
		this.callback = callback;
	}

	public String[] getRendererName() {
		return glRenderInfo;
	}
}
