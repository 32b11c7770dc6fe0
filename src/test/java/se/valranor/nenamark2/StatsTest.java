/*
 * Checks how Stats keeps scores on a Robolectric activity. After fetchStats the best score reads
 * -1, and storing 40 then 30 leaves 30 as the last score and 40 as the best.
 */
package se.valranor.nenamark2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
	@Test
	public void bestKeepsTheHighestPositiveScore() {
		Stats stats = new Stats(Robolectric.buildActivity(Activity.class).get());
		stats.fetchStats();
		assertEquals(-1f, stats.bestFps, 0f);
		stats.storeStats(null, 40f);
		stats.storeStats(null, 30f);
		assertEquals(30f, stats.lastFps, 0f);
		assertEquals(40f, stats.bestFps, 0f);
		// A score of zero must leave lastFps at 30. The later 50 must then replace the best of 40.
		stats.storeStats(null, 0f);
		assertEquals(30f, stats.lastFps, 0f);
		stats.storeStats(null, 50f);
		assertEquals(50f, stats.bestFps, 0f);
	}
}
