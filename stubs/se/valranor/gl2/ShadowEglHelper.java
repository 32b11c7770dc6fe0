/*
 * Stand-in for the device: the GPU and its EGL. Under Robolectric no EGL can be had, so this
 * Robolectric shadow replaces GL2SurfaceView.EglHelper. It makes no context and draws nothing:
 * createSurface hands out a GL10 whose glGetString names the stand-in and which does nothing
 * else, and swap waits out the rest of a 1/60 s frame, as a 60 Hz display does.
 */
package se.valranor.gl2;

import android.view.SurfaceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "se.valranor.gl2.GL2SurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {
	public static final String VENDOR = "Stand-in vendor";
	public static final String RENDERER = "Stand-in renderer (no GPU)";
	public static final String VERSION = "OpenGL ES 2.0 stand-in";
	private static final long FRAME_NANOS = 1000000000L / 60;

	private long lastSwap;

	@Implementation
	protected void start() {
	}

	@Implementation
	protected GL10 createSurface(SurfaceHolder holder) {
		lastSwap = System.nanoTime();
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("glGetString")) {
							switch ((Integer) args[0]) {
							case GL10.GL_VENDOR:
								return VENDOR;
							case GL10.GL_RENDERER:
								return RENDERER;
							case GL10.GL_VERSION:
								return VERSION;
							}
							return null;
						}
						// Any other GL10 call does nothing and gives false, 0 or null, so
						// glGetError always reports GL_NO_ERROR, unlike a real GPU.
						Class<?> type = method.getReturnType();
						if (type == boolean.class)
							return false;
						if (type == int.class)
							return 0;
						return null;
					}
				});
	}

	@Implementation
	protected boolean swap() {
		long wait = lastSwap + FRAME_NANOS - System.nanoTime();
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			} catch (InterruptedException e) {
			}
		}
		lastSwap = System.nanoTime();
		return true;
	}

	@Implementation
	protected void destroySurface() {
	}

	@Implementation
	protected void finish() {
	}
}
