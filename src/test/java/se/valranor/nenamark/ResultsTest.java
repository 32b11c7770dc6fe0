/*
 * Checks the result list's rules: when the user's last and best scores are kept apart, when
 * fetched reference data replaces the current list and is saved, when it is out of date, and how
 * it survives XML. It also checks which bars the graph picks from 100 reference scores, and that
 * closing the results dialog tells its listener once.
 */
package se.valranor.nenamark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private final Context context = RuntimeEnvironment.getApplication();

	private static Results results(int revision, int count) {
		Results results = new Results();
		results.revision = revision;
		for (int i = 0; i < count; i++)
			results.scores.add(new Results.Score("Device " + i, "model" + i, "gpu" + i, 100 - i));
		return results;
	}

	@Test
	public void lastAndBestCollapseWhenTheirTenthsAgree() {
		ResultsStore store = new ResultsStore();
		// Cut rather than rounded, 30.09 and 30.04 agree to the tenth, so no separate best entry
		// is kept; 30.1 differs and is kept. A last score of 0 leaves the earlier last score in
		// place.
		store.setBestUserScore("me", 30.09f);
		store.setLastUserScore("me", 30.04f);
		assertNull(store.results.userBest);
		store.setBestUserScore("me", 30.1f);
		assertNotNull(store.results.userBest);
		store.setLastUserScore("me", 0f);
		assertEquals(30.04f, store.results.userLast.score, 0f);
	}

	@Test
	public void referenceDataIsReplacedOnlyByANewerRevisionWithMoreThanThreeScores() throws Exception {
		ResultsStore store = new ResultsStore();
		Results current = results(5, 6);
		// A fresh fetch time marks the current data as fetched.
		current.lastFetchTime = System.currentTimeMillis();
		store.setReferenceData(current);
		// The same revision with more scores and a newer revision with only three scores are both
		// ignored, and nothing is written to disk.
		store.updateReferenceData(context, 2, results(5, 10));
		store.updateReferenceData(context, 2, results(6, 3));
		assertEquals(6, store.results.scores.size());
		assertFalse(context.getFileStreamPath("nm2_results.xml").exists());

		store.updateReferenceData(context, 2, results(6, 4));
		assertEquals(4, store.results.scores.size());
		assertEquals(6, store.results.revision);
		// The save happens off the test thread, so the file is polled for up to 2 s.
		for (int i = 0; i < 200 && !context.getFileStreamPath("nm2_results.xml").exists(); i++)
			Thread.sleep(10);
		assertTrue(context.getFileStreamPath("nm2_results.xml").exists());

		// Without a fetch time, any list replaces the data, even one with an older revision.
		ResultsStore neverFetched = new ResultsStore();
		neverFetched.setReferenceData(results(5, 6));
		neverFetched.updateReferenceData(context, 2, results(1, 4));
		assertEquals("data never fetched takes any list", 1, neverFetched.results.revision);
	}

	@Test
	public void referenceDataIsOutOfDateAfterAWeek() {
		ResultsStore store = new ResultsStore();
		// A store that was never fetched is out of date; data six days old is current, and eight
		// days old is out of date.
		assertTrue(store.isOutOfDate());
		store.results.lastFetchTime = System.currentTimeMillis() - 6 * DAY;
		assertFalse(store.isOutOfDate());
		store.results.lastFetchTime = System.currentTimeMillis() - 8 * DAY;
		assertTrue(store.isOutOfDate());
	}

	@Test
	public void xmlRoundTripKeepsRevisionScoresAndFetchDay() throws Exception {
		Results results = results(7, 3);
		results.lastFetchTime = System.currentTimeMillis();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		results.toXML(out);
		Results read = new Results();
		read.fromXML(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(7, read.revision);
		assertEquals(3, read.scores.size());
		assertEquals("Device 2", read.scores.get(2).getModel());
		assertEquals("gpu1", read.scores.get(1).getGPU());
		assertEquals(99f, read.scores.get(1).getScore(), 0f);
		DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
		// The fetch time survives only to the day: the expected value is the time formatted as a
		// medium US date and parsed back.
		assertEquals(day.parse(day.format(results.lastFetchTime)).getTime(), read.lastFetchTime);
	}

	@Test
	public void graphPicksTopBottomUserAndEvenlySpreadScores() {
		ResultsStore store = new ResultsStore();
		store.setReferenceData(results(1, 100));
		store.setLastUserScore("me", 55.55f);
		store.setBestUserScore("me", 77.77f);
		ResultsGraph graph = new ResultsGraph(context, null);
		graph.store = store;
		// mergeRefAndUserData is reached by reflection. From reference scores 100 down to 1 plus
		// the two user scores, it picks ten in descending order: the top and bottom, both user
		// scores, and six spread between them.
		Collection<Results.Score> picked = ReflectionHelpers.callInstanceMethod(graph, "mergeRefAndUserData",
				ClassParameter.from(int.class, 10));
		List<Float> scores = new ArrayList<Float>();
		for (Results.Score score : picked)
			scores.add(score.score);
		assertEquals(List.of(100f, 91f, 77.77f, 74f, 58f, 55.55f, 41f, 25f, 8f, 1f), scores);
		assertTrue(picked.contains(store.results.userLast));
	}

	@Test
	public void closingResultsTellsTheCallerOnce() {
		List<DialogInterface> dismissed = new ArrayList<DialogInterface>();
		ResultsDialog dialog = new ResultsDialog(context, new ResultsStore(), null, dismissed::add);
		dialog.show(false);
		dialog.resView.root.findViewById(R.id.results_close).performClick();
		// The dismiss listener is delivered through the main looper, so the looper is idled before
		// counting.
		ShadowLooper.idleMainLooper();
		assertEquals(1, dismissed.size());
	}
}
