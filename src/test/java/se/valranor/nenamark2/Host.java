package se.valranor.nenamark2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.crypto.spec.SecretKeySpec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import se.valranor.config.Config;
import se.valranor.jni.NativeGlView;
import se.valranor.nenamark.ScoreServer;
import se.valranor.nenamark.ScoreSubmitter;
import se.valranor.nenamark.Server;

/**
 * The host's part that Robolectric does not do: logs to stdout, media info for MediaPlayer, a
 * connected network, the score server stand-in on loopback, the GL view's surface, and the main
 * looper run against real time.
 */
public class Host {
	/**
	 * Each step advances both the looper clock and real time by this much.
	 */
	private static final long STEP_MILLIS = 20;

	public ActivityController<NenaMark2> controller;
	public NenaMark2 activity;
	public NativeGlView view;
	public ScoreServer server;

	public Host(boolean connected) {
		ShadowLog.stream = System.out;
		Config.LOG = true;
		// Every source has a 1000 ms duration and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Disconnected means there is no active network at all.
		shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// Starts with a server that accepts what the real submitter signs.
		serve(signingKey());
	}

	/** The 20 bytes ScoreSubmitter signs with. */
	public static byte[] signingKey() {
		// Read by reflection from the private static field.
		SecretKeySpec key = ReflectionHelpers.getStaticField(ScoreSubmitter.class, "nenaSigKey");
		return key.getEncoded();
	}

	/** Replaces the score server with one that checks signatures under the given key. */
	public void serve(byte[] key) {
		// The old server is stopped before its URLs are replaced in Server.
		if (server != null)
			server.stop();
		try {
			server = new ScoreServer(key);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Server.nena_results_url = server.resultsUrl();
		Server.nena_submit_url = server.submitUrl();
	}

	/** Makes the activity and gives the GL view its surface, as a window system does. */
	public NenaMark2 launch() {
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(NenaMark2.class).setup();
		activity = controller.get();
		// The GL view is the first child of the content view.
		view = (NativeGlView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
		// The fake holder calls no callbacks itself. Created must come before changed, with the
		// view's laid-out size.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGB_565, view.getWidth(), view.getHeight());
		}
		return activity;
	}

	/** Runs the main looper in short steps against real time. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
			step();
	}

	/** Runs the main looper until the condition holds; false when it does not within the time. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			// The condition is checked first, so one that already holds returns true however short
			// the timeout.
			if (System.currentTimeMillis() > end)
				return false;
			step();
		}
		return true;
	}

	private void step() {
		// Advances the looper's clock, while the sleep lets the GL thread and the server run in
		// real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
		try {
			Thread.sleep(STEP_MILLIS);
		} catch (InterruptedException e) {
		}
	}

	/** A tap on the GL view at (x, y) from its top left corner. */
	public void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up comes 50 ms after down, at the same point.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A tap in the middle of one of the intro's four bands, 0 at the top. */
	public void tapBand(int band) {
		// The centre of the band: band 0 is at an eighth of the height, band 3 at seven eighths.
		tap(view.getWidth() / 2f, view.getHeight() * (band + 0.5f) / 4);
	}

	public static boolean glThreadRunning() {
		// Matches any live thread with that name.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("GLThread"));
	}

	public void close() {
		if (controller != null) {
			// Drives the activity to destroyed, then one step runs the work it posted. The server
			// is stopped even when nothing was launched.
			controller.pause().stop().destroy();
			step();
		}
		server.stop();
	}
}
