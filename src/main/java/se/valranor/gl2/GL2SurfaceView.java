/*
 * Runs an OpenGL ES 2.0 renderer on its own thread behind a SurfaceView. The view's surface
 * callbacks and its pause, resume and stop calls only set fields on GLThread under its monitor and
 * wake it. Each pass, the thread snapshots those fields, runs queued events, and creates or drops
 * the EGL display, context and surface through EglHelper as drawing becomes possible or not. Calls
 * that take the surface away or pause block until the thread reports it no longer holds a context.
 * setRenderer must run before the surface callbacks or any other public method, since each of them
 * goes through the thread it creates.
 */
package se.valranor.gl2;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView that runs a Renderer on its own GL thread with an OpenGL ES 2.0 context. Events
 * queued with priority 1 run before the next frame is drawn, those with priority 2 after it is
 * drawn and before it is swapped.
 */
public class GL2SurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Every callback runs on the GL thread. onDrawFrame's result decides whether the frame is
	 * swapped. onContextChanged(true) comes just before onContextCreated, and
	 * onContextChanged(false) after the surface and context are destroyed. onError gets whatever
	 * ended the thread, and no callback follows it.
	 */
	public interface Renderer {
		public boolean onDrawFrame(GL10 gl);
		public void onSurfaceChanged(GL10 gl, int width, int height);
		public void onContextCreated(GL10 gl, EGLConfig config);
		public void onPostRender();
		public void onError(Throwable ex);
		public void onContextChanged(boolean available);
	}

	private GLThread glThread;

	public GL2SurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	/**
	 * Starts the thread at once; until a surface with a positive size arrives, it only wakes to
	 * run before-frame events or to stop.
	 */
	public void setRenderer(Renderer renderer) {
		glThread = new GLThread(renderer);
		glThread.start();
	}

	/**
	 * Any priority other than 2 goes to the before-frame list, so 0 or 3 act like 1. Before-frame
	 * events run even with no surface; after-frame events wait until a frame is actually drawn.
	 */
	public void queueEvent(int priority, Runnable r) {
		glThread.queueEvent(priority, r);
	}

	/**
	 * Stops drawing and waits until the GL thread has let go of the surface and the context.
	 */
	public void onPause() {
		glThread.setPaused(true);
	}

	public void onResume() {
		glThread.setPaused(false);
	}

	/**
	 * Ends the GL thread and waits for it, unless called on the GL thread itself.
	 */
	public void requestStop() {
		glThread.requestStop();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops before the superclass detaches, and blocks the calling thread until the GL thread
		// has ended.
		requestStop();
		super.onDetachedFromWindow();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		glThread.setSurface(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		glThread.setSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Blocks until the GL thread has destroyed its EGL surface, so nothing draws into the
		// window after this callback returns.
		glThread.setSurface(null);
	}

	class GLThread extends Thread {
		private final Renderer renderer;
		/**
		 * The lists and the fields below are guarded by this thread's monitor; run copies what it
		 * needs under the lock and works outside it.
		 */
		private final List<Runnable> beforeFrame = new ArrayList<Runnable>();
		private final List<Runnable> afterFrame = new ArrayList<Runnable>();
		private SurfaceHolder holder;
		private int width, height;
		/**
		 * sizeChanged is set by setSize and cleared when run reads it. hasContext is written only
		 * from the GL thread and tells waitForRelease whether EGL objects are still held.
		 */
		private boolean sizeChanged, paused, stopped, hasContext;

		GLThread(Renderer renderer) {
			super("GLThread");
			this.renderer = renderer;
		}

		synchronized void queueEvent(int priority, Runnable r) {
			(priority == 2 ? afterFrame : beforeFrame).add(r);
			notifyAll();
		}

		synchronized void setSurface(SurfaceHolder h) {
			holder = h;
			notifyAll();
			waitForRelease();
		}

		synchronized void setSize(int w, int h) {
			width = w;
			height = h;
			sizeChanged = true;
			notifyAll();
		}

		synchronized void setPaused(boolean p) {
			paused = p;
			notifyAll();
			waitForRelease();
		}

		/**
		 * The caller must hold the monitor, and wait() releases it so run can go on. The loop
		 * returns once the context is gone, drawing is possible again, the thread is not alive, or
		 * the caller is the GL thread itself, which would otherwise wait on itself. Example:
		 * surfaceDestroyed during drawing leaves hasContext true and canDraw false, so it waits
		 * until release clears hasContext and notifies.
		 */
		private void waitForRelease() {
			while (hasContext && !canDraw() && isAlive() && currentThread() != this) {
				try {
					wait();
				} catch (InterruptedException e) {
					// An interrupt returns early, possibly while the context is still held.
					return;
				}
			}
		}

		void requestStop() {
			synchronized (this) {
				stopped = true;
				notifyAll();
			}
			// A stop from inside an event or renderer callback only sets the flag; the loop ends
			// at its next check.
			if (currentThread() != this) {
				try {
					join();
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * A surfaceChanged with a width or height of 0 keeps the thread from drawing, just as a
		 * missing surface does.
		 */
		private boolean canDraw() {
			return holder != null && !paused && width > 0 && height > 0;
		}

		private List<Runnable> take(List<Runnable> events) {
			// Copying and then clearing lets events run outside the lock; any event queued while
			// they run waits for the next pass.
			List<Runnable> taken = new ArrayList<Runnable>(events);
			events.clear();
			return taken;
		}

		@Override
		public void run() {
			EglHelper egl = new EglHelper();
			GL10 gl = null;
			try {
				while (true) {
					List<Runnable> events;
					boolean draw, resize;
					SurfaceHolder h;
					int w, hgt;
					synchronized (this) {
						// A held context keeps the loop from sleeping, so a pass that cannot draw
						// gets to release it.
						while (!stopped && beforeFrame.isEmpty() && !canDraw() && gl == null) {
							wait();
						}
						// Checked before events are taken, so events still queued at stop never
						// run.
						if (stopped)
							break;
						events = take(beforeFrame);
						// State is read once per pass; changes made while events or the frame run
						// take effect on the next pass.
						draw = canDraw();
						resize = sizeChanged;
						sizeChanged = false;
						h = holder;
						w = width;
						hgt = height;
					}
					for (Runnable r : events)
						r.run();
					// Without a drawable surface, the pass only runs events, and first drops the
					// context if one is held.
					if (!draw) {
						if (gl != null) {
							gl = null;
							release(egl);
						}
						continue;
					}
					if (gl == null) {
						egl.start();
						gl = egl.createSurface(h);
						setHasContext(true);
						renderer.onContextChanged(true);
						renderer.onContextCreated(gl, egl.config);
						// A fresh context gets onSurfaceChanged even when the size did not change.
						resize = true;
					}
					if (resize)
						renderer.onSurfaceChanged(gl, w, hgt);
					boolean swap = renderer.onDrawFrame(gl);
					synchronized (this) {
						// After-frame events are taken only once a frame has been drawn, and they
						// run before the swap.
						events = take(afterFrame);
					}
					for (Runnable r : events)
						r.run();
					// A lost context is released so the next pass builds a new one; onPostRender
					// still runs for this frame.
					if (swap && !egl.swap()) {
						gl = null;
						release(egl);
					}
					renderer.onPostRender();
				}
				if (gl != null)
					release(egl);
			} catch (Throwable t) {
				// A throwable from EGL, the renderer or an event ends the thread here without
				// release; the finally block still clears hasContext so blocked callers wake.
				renderer.onError(t);
			} finally {
				setHasContext(false);
			}
		}

		/**
		 * The surface is destroyed before the context and display. hasContext is cleared last, so
		 * waiters wake only after the renderer has been told.
		 */
		private void release(EglHelper egl) {
			egl.destroySurface();
			egl.finish();
			renderer.onContextChanged(false);
			setHasContext(false);
		}

		private synchronized void setHasContext(boolean has) {
			hasContext = has;
			notifyAll();
		}
	}

	/**
	 * Every EGL10 call of the view: display, an ES 2.0 config and context, and the window surface.
	 */
	static class EglHelper {
		/**
		 * This attribute key goes with the value 2 to eglCreateContext to request an ES 2.0
		 * context; the bit below limits chosen configs to ES 2.0-renderable ones.
		 */
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		private static final int EGL_OPENGL_ES2_BIT = 4;

		EGL10 egl;
		EGLDisplay display;
		EGLConfig config;
		EGLContext context;
		EGLSurface surface;

		void start() {
			egl = (EGL10) EGLContext.getEGL();
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2]))
				throw new RuntimeException("eglInitialize failed: " + egl.eglGetError());
			// Asks for 5-6-5 RGB with a 16-bit depth buffer. At most one matching config is
			// returned, and count[0] of 0 means none matched.
			int[] attribs = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0)
				throw new RuntimeException("No ES 2.0 config: " + egl.eglGetError());
			config = configs[0];
			context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
					new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
			if (context == null || context == EGL10.EGL_NO_CONTEXT)
				throw new RuntimeException("eglCreateContext failed: " + egl.eglGetError());
		}

		GL10 createSurface(SurfaceHolder holder) {
			surface = egl.eglCreateWindowSurface(display, config, holder, null);
			if (surface == null || surface == EGL10.EGL_NO_SURFACE)
				throw new RuntimeException("eglCreateWindowSurface failed: " + egl.eglGetError());
			// The context is made current on the GL thread, so later GL calls must come from that
			// thread.
			if (!egl.eglMakeCurrent(display, surface, surface, context))
				throw new RuntimeException("eglMakeCurrent failed: " + egl.eglGetError());
			return (GL10) context.getGL();
		}

		/**
		 * Returns false when the context is lost and has to be made again.
		 */
		boolean swap() {
			if (egl.eglSwapBuffers(display, surface))
				return true;
			int error = egl.eglGetError();
			// Only a lost context can be recovered; any other swap error throws and ends the
			// thread through onError.
			if (error == EGL11.EGL_CONTEXT_LOST)
				return false;
			throw new RuntimeException("eglSwapBuffers failed: " + error);
		}

		void destroySurface() {
			if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
				// Unbinds the surface and context from the thread before the surface is destroyed.
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
			}
			surface = null;
		}

		void finish() {
			if (context != null) {
				egl.eglDestroyContext(display, context);
				// Terminating the display means start must initialize it again before the next
				// context.
				egl.eglTerminate(display);
			}
			context = null;
		}
	}
}
