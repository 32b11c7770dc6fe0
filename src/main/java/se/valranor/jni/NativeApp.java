/*
 * Callbacks a host calls into the app for GL setup, surface resize, per-frame simulate with frame
 * time and render, and key and touch input.
 */
package se.valranor.jni;

public interface NativeApp {
	public void initializeGL();
	public void resize(int w, int h);
	public void simulate(float frametime);
	public boolean render();
	
	public boolean onKeyDown(int keyCode);
	public boolean onKeyUp(int keyCode);
	public boolean onTouch(int action, long time, float x, float y);
}
