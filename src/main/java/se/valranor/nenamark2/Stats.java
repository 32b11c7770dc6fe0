/*
 * Keeps the best and latest frames-per-second results in private shared preferences, where -1
 * means none recorded yet; storeStats saves a positive result and then reloads both fields into
 * memory.
 */
package se.valranor.nenamark2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import se.valranor.jni.NativeGlView;

public class Stats {

	public static final String PREFS_NAME = "NenaMark2DB";

	private SharedPreferences settings;
	
	float bestFps = -1.0f;
	float lastFps = -1.0f;

	public Stats(Activity activity) {
		settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	void fetchStats() {
		bestFps = settings.getFloat("bestFps", -1.0f);
		lastFps = settings.getFloat("lastFps", -1.0f);
	}
	
	void storeStats(NativeGlView nenaMarkView, float fps) {
		
		SharedPreferences.Editor editor = settings.edit();

		if (fps > 0) {
			editor.putFloat("lastFps", fps);
			// Compared with the in-memory best from the last fetchStats, so a result of 30 after a
			// best of 25 replaces it, while the first result always does.
			if (bestFps < 0 || fps > bestFps) {
				editor.putFloat("bestFps", fps);
			}
			editor.commit();
		}
		
		fetchStats();
	}
}
