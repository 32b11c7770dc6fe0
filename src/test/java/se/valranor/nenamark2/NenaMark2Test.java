/*
 * Runs the whole app under Robolectric through Host, which starts the activity, gives the GL view
 * a surface and steps the main looper in real time. Tests follow progress by reading private
 * fields such as nativeState, mediaPlayer, resultsDialog and the view's last frame time by
 * reflection, and by polling with runUntil. Each test starts with no network unless it builds its
 * own connected Host. After each test, the activity is taken down and the local score server is
 * stopped.
 */
package se.valranor.nenamark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import se.valranor.gl2.ShadowEglHelper;
import se.valranor.nenamark.ResultsDialog;
import se.valranor.nenamark.Server;

/** The jobs, each through NenaMark2 as it joins the parts, with taps and keys on the GL view. */
@RunWith(RobolectricTestRunner.class)
public class NenaMark2Test {
	/**
	 * With no active network, nothing fetches the reference list. The constructor also starts a
	 * ScoreServer and points Server's results and submit URLs at it.
	 */
	private Host host = new Host(false);

	@After
	public void close() {
		host.close();
	}

	private String state() {
		// nativeState is a string such as intro:idle or main:running.
		return ReflectionHelpers.getField(host.activity, "nativeState");
	}

	private boolean reaches(String state, long millis) {
		// Steps the main looper in 20 ms real-time slices until the state matches, and gives false
		// after the timeout.
		return host.runUntil(() -> state().equals(state), millis);
	}

	private void launchToIntro() {
		host.launch();
		// Allows up to 5 s for the first frames and the intro.
		assertTrue(reaches("intro:idle", 5000));
	}

	private void startRun() {
		launchToIntro();
		// Band 0, the top quarter of the view, starts a run.
		host.tapBand(0);
		assertTrue(reaches("main:running", 2000));
	}

	private Dialog waitForDialog(int viewId, long millis) {
		// The latest dialog must be showing and hold the given view, which tells the app's dialogs
		// apart.
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(viewId) != null, millis));
		return ShadowDialog.getLatestDialog();
	}

	private Dialog runToSubmitDialog() {
		launchToIntro();
		host.tapBand(0);
		// 12 s covers a whole run to its end.
		return waitForDialog(R.id.finished_details, 12000);
	}

	private MediaPlayer music() {
		return ReflectionHelpers.getField(host.activity, "mediaPlayer");
	}

	private ResultsDialog resultsDialog() {
		return ReflectionHelpers.getField(host.activity, "resultsDialog");
	}

	private String resultsLink() {
		TextView link = (TextView) resultsDialog().resView.root.findViewById(R.id.results_siteLinkText);
		// The link's target is the first URLSpan in its text.
		return ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void launchReachesIntroWithFramesRunning() {
		launchToIntro();
		// The first entry of getRendererName matches ShadowEglHelper.VENDOR.
		assertEquals(ShadowEglHelper.VENDOR, host.view.getRendererName()[0]);
		long frame = ReflectionHelpers.getField(host.view, "last");
		// The view's last field must change within a second, which shows frames keep coming.
		assertTrue(host.runUntil(() -> (long) ReflectionHelpers.getField(host.view, "last") != frame, 1000));
		// Without a network, the server sees no results request.
		assertEquals("no network, no fetch", 0, host.server.resultsRequests);
	}

	@Test
	public void runPlaysMusicAndEndsInSubmitDialogWithStoredScore() {
		startRun();
		assertTrue(music().isPlaying());
		// The screen is kept on during the run and released when it ends, as the music is stopped.
		assertTrue(host.runUntil(host.view::getKeepScreenOn, 1000));
		Dialog dialog = waitForDialog(R.id.finished_details, 12000);
		assertFalse(music().isPlaying());
		assertFalse(host.view.getKeepScreenOn());
		String details = text(dialog, R.id.finished_details);
		// The details read FPS, spaces, a number and then the model; splitting on runs of spaces
		// puts the number at index 1.
		assertTrue(details, details.matches("FPS: +[0-9.]+ Model: " + Build.MODEL));
		float score = Float.parseFloat(details.split(" +")[1]);
		assertTrue("about 60 with the stand-in's 60 Hz swap: " + score, score > 40 && score < 62);
		SharedPreferences prefs = host.activity.getSharedPreferences(Stats.PREFS_NAME, 0);
		// The stored last and best scores both match the shown score within 0.05.
		assertEquals(score, prefs.getFloat("lastFps", -1), 0.05f);
		assertEquals(score, prefs.getFloat("bestFps", -1), 0.05f);

		// Back in the submit dialog returns to the intro.
		dialog.findViewById(R.id.finished_ButtonBack).performClick();
		assertTrue(reaches("intro:idle", 2000));
	}

	@Test
	public void submitScoreGetsHighlightLink() throws Exception {
		Dialog dialog = runToSubmitDialog();
		((TextView) dialog.findViewById(R.id.nameField)).setText("Tester");
		((TextView) dialog.findViewById(R.id.systemField)).setText("a comment");
		dialog.findViewById(R.id.finished_ButtonSubmit).performClick();
		// The thank-you label shows at once; the results link gains highlight_id only after the
		// server answers.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.finished_thankyouLabel).getVisibility());
		assertTrue(host.runUntil(() -> resultsLink().contains("highlight_id="), 5000));
		assertEquals(Server.mkHighlightUri(2, 1, 1).toString(), resultsLink());

		// The server's first submission carries the shown score as a string, version 2.0, the
		// listed sysinfo keys, the typed name and comment, one trace entry per frame and a run
		// time of at least 3000 ms.
		JSONObject json = host.server.received.get(0);
		assertEquals(text(dialog, R.id.finished_details).split(" +")[1], json.getString("score"));
		assertEquals("2.0", json.getString("version"));
		JSONObject sysinfo = json.getJSONObject("sysinfo");
		for (String key : new String[] { "model", "kernel", "cpu", "mem", "prop", "display-size", "installed" })
			assertTrue(key, sysinfo.has(key));
		assertEquals("Tester", json.getString("user-name"));
		assertEquals("a comment", json.getString("user-comment"));
		int frames = Integer.parseInt(json.getString("frames"));
		assertEquals(frames, json.getJSONArray("trace").length());
		assertTrue(json.getJSONObject("times").getInt("run") >= 3000);
	}

	@Test
	public void refusedSubmissionShowsFailureAndDismisses() {
		// A server with a different key rejects the signature with HTTP 403. The app shows an
		// alert and returns to the intro, and the server stores nothing.
		host.serve(new byte[] { 1, 2, 3, 4 });
		Dialog dialog = runToSubmitDialog();
		dialog.findViewById(R.id.finished_ButtonSubmit).performClick();
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("Failed to submit score: HTTP/1.1 403"));
		assertTrue(reaches("intro:idle", 2000));
		assertTrue(host.server.received.isEmpty());
	}

	@Test
	public void resultsShowGraphWithUserBarsAndGlInfo() {
		RuntimeEnvironment.getApplication().getSharedPreferences(Stats.PREFS_NAME, 0).edit()
				.putFloat("bestFps", 42.5f).putFloat("lastFps", 30f).commit();
		launchToIntro();
		// Band 1 opens the results.
		host.tapBand(1);
		Dialog dialog = waitForDialog(R.id.results_graph, 2000);
		assertEquals("2.0", text(dialog, R.id.results_appVersion));
		assertEquals(ShadowEglHelper.VENDOR, text(dialog, R.id.results_glVendor));
		assertEquals(ShadowEglHelper.RENDERER, text(dialog, R.id.results_glRenderer));
		// With no submission, the link browses results for this model.
		assertEquals(Server.mkBrowseUri(2, Build.MODEL).toString(), resultsLink());
		View graph = dialog.findViewById(R.id.results_graph);
		// The bar list is read after one draw onto a bitmap of the graph's size, and it must
		// include the stored best score.
		graph.draw(new android.graphics.Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
		Collection<?> bars = ReflectionHelpers.getField(graph, "dataToDraw");
		assertTrue(bars.stream().anyMatch(s -> ReflectionHelpers.<Float>getField(s, "score") == 42.5f));

		dialog.findViewById(R.id.results_close).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void screenshotSavesFrameWithResultsAndShares() throws Exception {
		launchToIntro();
		host.tapBand(1);
		waitForDialog(R.id.results_graph, 2000).findViewById(R.id.results_takeScreenshot).performClick();
		Dialog dialog = waitForDialog(R.id.screenshot_share, 5000);
		assertTrue(host.runUntil(() -> text(dialog, R.id.title_detail).startsWith("file://"), 5000));
		File file = new File(text(dialog, R.id.title_detail).substring("file://".length()));
		// The file is saved as .png in a directory named NenaMark2 and is as wide as the GL view.
		assertTrue(file.getPath().endsWith(".png") && file.getParentFile().getName().equals("NenaMark2"));
		Bitmap png = BitmapFactory.decodeStream(new FileInputStream(file));
		assertEquals(host.view.getWidth(), png.getWidth());
		// The top-right pixel has the color 0xff203060, and some pixel in the column at a quarter
		// of the width differs from it.
		assertEquals(0xff203060, png.getPixel(png.getWidth() - 1, 0));
		boolean drawnOver = false;
		for (int y = 0; y < png.getHeight() && !drawnOver; y++)
			drawnOver = png.getPixel(png.getWidth() / 4, y) != 0xff203060;
		assertTrue("results drawn over the frame", drawnOver);

		dialog.findViewById(R.id.screenshot_share).performClick();
		// Share starts a chooser wrapping an ACTION_SEND of image/png.
		Intent chooser = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
	}

	@Test
	public void aboutShowsTheAboutPage() {
		launchToIntro();
		// Band 2 opens the about page from the app's assets.
		host.tapBand(2);
		Dialog dialog = waitForDialog(R.id.AboutHtml, 2000);
		WebView web = (WebView) dialog.findViewById(R.id.AboutHtml);
		assertEquals("file:///android_asset/about/nm2_about.html", shadowOf(web).getLastLoadedUrl());
		dialog.findViewById(R.id.close).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void visitSiteOpensResultsForThisModel() {
		launchToIntro();
		// Band 3 starts a view intent for this model's results page.
		host.tapBand(3);
		assertTrue(host.runUntil(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 2000));
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Server.mkBrowseUri(2, Build.MODEL), intent.getData());
	}

	@Test
	public void keysMoveTheSelectionAndPick() {
		launchToIntro();
		// Two dpad downs and enter open the same About dialog that band 2 opens.
		for (int key : new int[] { KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER })
			host.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		waitForDialog(R.id.AboutHtml, 2000);
	}

	@Test
	public void backAbandonsRunThenClosesAtIntro() {
		startRun();
		// The first back abandons the run and stays in the activity; back at the intro finishes
		// it.
		host.activity.onBackPressed();
		assertTrue(reaches("intro:idle", 2000));
		assertFalse(host.activity.isFinishing());
		host.activity.onBackPressed();
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void pauseAbandonsRunAndResumeDrawsAgain() {
		startRun();
		MediaPlayer played = music();
		// Pausing abandons the run and stops the music.
		host.controller.pause();
		assertTrue(reaches("intro:idle", 2000));
		assertFalse(music().isPlaying());
		host.controller.resume();
		// After resume, the earlier player has been released.
		assertEquals("the earlier player is released", ShadowMediaPlayer.State.END, shadowOf(played).getState());
		long frame = ReflectionHelpers.getField(host.view, "last");
		assertTrue(host.runUntil(() -> (long) ReflectionHelpers.getField(host.view, "last") != frame, 1000));
		// Four seconds later it is still at the intro, so resume does not restart a run.
		host.run(4000);
		assertEquals("intro:idle", state());
	}

	@Test
	public void referenceListIsFetchedOnceAndSaved() {
		// The default Host's server is stopped first, because each Host starts its own server.
		host.server.stop();
		host = new Host(true);
		host.launch();
		File saved = host.activity.getFileStreamPath(String.format(Locale.US, "nm%d_results.xml", 2));
		// With a network, the list is fetched once and saved as nm2_results.xml.
		assertTrue(host.runUntil(saved::exists, 5000));
		assertEquals(1, host.server.resultsRequests);
		host.close();

		// A second connected Host with a fresh server sees no request within 500 ms, so the
		// freshly saved list is not fetched again.
		host = new Host(true);
		host.launch();
		host.run(500);
		assertEquals(0, host.server.resultsRequests);
	}
}
