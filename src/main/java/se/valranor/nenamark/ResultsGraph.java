package se.valranor.nenamark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Draws a bar graph of a selection of the reference scores together with the
 * user's last and best scores.
 */
public class ResultsGraph extends View {

	private Paint graphPaint, userGraphPaint;
	private LinearGradient gradient;
	private Rect graphRect;
	private Rect userRect;

	private Paint gridPaint;
	private Paint textPaint;
	private Paint labelPaint;
	private Paint userTextPaint;
	private float lastViewWidth;
	private float labelOffset;
	private float[] gridPoints;
	private Paint shadowPaint;
	private Paint whitePaint;
	private Paint.FontMetrics textFontMetrics;
	private Paint.FontMetrics userTextFontMetrics;
	private Paint.FontMetrics labelFontMetrics;
	private float textOffset;
	private float userTextOffset;
	/** The scores shown as bars. */
	Collection<Results.Score> dataToDraw;
	private volatile float userBarProgress = 1.0f;
	private Timer userBarTimer;
	public ResultsStore store;

  public ResultsGraph(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ResultsGraph(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();

		// Keeps 30 pixels below the bars for the axis labels.
		int graphHeight = height-30;
		double barHeight = 30;
		// Pixels per unit of score, with the width mapped to a score of 70. For a width of 700, scale
		// is 10, so a 60 fps bar is 600 pixels long.
		double scale = width / (barHeight + 40.0);
		// Rows that fit at 30 pixels each; this caps how many scores are picked.
		int maxRows = (int) Math.floor(graphHeight / barHeight);

		// only reconfig if resized size changed
		if (width != 0) {
			// Paints, gridlines and the picked scores are rebuilt only when the width changes;
			// reset() sets the width to 0 so the next draw rebuilds them.
			if (lastViewWidth != width) {
				lastViewWidth = width;

				textPaint = new Paint();
				textPaint.setColor(0xffd0d0d0);
				textPaint.setTextSize(16);
				textPaint.setAntiAlias(true);
				textPaint.setShadowLayer(2, 1, 1, Color.BLACK);

				userTextPaint = new Paint(textPaint);
				userTextPaint.setColor(Color.WHITE);
				userTextPaint.setTextSize(18);
				userTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

				labelPaint = new Paint(textPaint);
				labelPaint.setColor(Color.WHITE);
				labelPaint.setTextSize(20);
				labelPaint.setShadowLayer(1, 0, 0, Color.BLACK);


				shadowPaint = new Paint();
				shadowPaint.setColor(Color.BLACK);
				shadowPaint.setStrokeWidth(0);
				shadowPaint.setStyle(Paint.Style.STROKE);
				shadowPaint.setAntiAlias(true);

				whitePaint = new Paint(shadowPaint);
				whitePaint.setColor(Color.WHITE);

				gridPaint = new Paint(whitePaint);
				gridPaint.setColor(Color.GRAY);

				// blue -> yellow -> red
				int startColor = 0xff0914e2;
				int middleColor = 0xffffff24;
				int endColor = 0xffec0d0d;
				gradient = new LinearGradient(0, getHeight(), getWidth() * 3/4, 0, new int[] {
						startColor,
						middleColor,
						endColor
						}, null, Shader.TileMode.CLAMP);

				graphPaint = new Paint();
				graphPaint.setColor(Color.GREEN);
				graphPaint.setShader(gradient);
				graphPaint.setDither(true);
				graphPaint.setAlpha(180);

				userGraphPaint = new Paint(graphPaint);
				userGraphPaint.setAlpha(255);

				graphRect = new Rect();

				textFontMetrics = textPaint.getFontMetrics();
				userTextFontMetrics = userTextPaint.getFontMetrics();
				labelFontMetrics = labelPaint.getFontMetrics();

				// Half the width of a two-digit label, used to center the labels on the gridlines.
				labelOffset = labelPaint.measureText("88")/2;

				// Gridlines every 15 units of score; the indices 4, 8, 12 and 16 used below are
				// the x values of the 15 to 60 lines.
				float x15 = (float) (15 * scale);
				gridPoints = new float[] { 0 ,graphHeight, width ,graphHeight,
				        x15    , 0, x15  , graphHeight+3,
				        x15 * 2, 0, x15 * 2, graphHeight+3,
				        x15 * 3, 0, x15 * 3, graphHeight+3,
				        x15 * 4, 0, x15 * 4, graphHeight+3
				};

				// only find the shown scores once
				dataToDraw = mergeRefAndUserData(maxRows);
			}

			float labelTextY = -labelFontMetrics.top;
			// The 20 floats give five lines: the baseline and four vertical lines.
			canvas.drawLines(gridPoints, 0, 20, gridPaint);
			canvas.drawText("15", gridPoints[4] - labelOffset, graphHeight + labelTextY, labelPaint);
			canvas.drawText("30", gridPoints[8] - labelOffset, graphHeight + labelTextY, labelPaint);
			canvas.drawText("45", gridPoints[12] - labelOffset, graphHeight + labelTextY, labelPaint);
			canvas.drawText("60", gridPoints[16] - labelOffset, graphHeight + labelTextY, labelPaint);

      int n = dataToDraw.size(); // bars on screen
      if (store == null || n == 0)
        return;

      Results.Score userLast = store.results.userLast;
      Results.Score userBest = store.results.userBest;

      // Integer division; the n rows share the full height whatever maxRows was.
      double rowHeight = graphHeight / n;
      double margin = rowHeight * 0.1;

      // Centers the text vertically in the row using a third of the font ascent.
      textOffset = (float) rowHeight/2 + (-textFontMetrics.ascent/3.0f);
      userTextOffset = (float) rowHeight/2 + (-userTextFontMetrics.ascent/3.0f);

      int y = 0;
      for (Results.Score item : dataToDraw) {
        double score = item.score * scale;

        // Identity comparison; userLast must be the same object that mergeRefAndUserData added.
        if (item == userLast) {
          score *= userBarProgress;
          if (userRect == null) {
            userRect = new Rect();
          }
          // Starts from the previous bar's rectangle; the rectangle is grown below so redraws
          // during the animation cover the moving bar and its text.
          userRect.set(graphRect);
        }
        // start left, a score of 70 fills the width
        // draw relative height panel and place the info horizontally
        graphRect.set(0, (int) (y + margin), (int) score, (int) (y + rowHeight - margin));
        if (userRect != null) {
          userRect.union(graphRect);
        }
        if (item == userLast || item == userBest) {
          canvas.drawRect(graphRect, userGraphPaint);
          canvas.drawRect(graphRect, whitePaint);

          // Uses the default locale, unlike the other bars, so the decimal separator may differ.
          String str = String.format("%s result: %s  %.1f", item == userBest ? "Best" : "Last",
              item.model_name,
              item == userLast ? item.score * userBarProgress : item.score);
          float textwidth = userTextPaint.measureText(str);
          canvas.drawText(str, 5, y + userTextOffset, userTextPaint);

          // enlarge so the progress string draws like before it was added
          if (item == userLast) {
            graphRect.set(9, (int) (y + margin + 4), (int) (9 + textwidth), (int) (y + 4 +rowHeight - margin));
            if (userRect != null) {
              userRect.union(graphRect);
            }
          }
        } else {
          canvas.drawRect(graphRect, graphPaint);
          canvas.drawRect(graphRect, shadowPaint);
          String str = String.format(Locale.US, "%s  %.1f", item.model_name, item.score);
          canvas.drawText(str, 5, y + textOffset, textPaint);
        }
        // push down BAR to next row
        y += rowHeight;
      }
    }
  }

  /** Reset all variables concerned with the User score. */
	public void reset() {
		userBarProgress = 1.0f;
		lastViewWidth = 0;
		userRect = null;
	}

	/**
	 * Sets the bar to empty and grows it by 0.01 every 16 ms after a 300 ms delay, so it fills in
	 * about 1.6 s. Any earlier timer is cancelled first.
	 */
	public void startAnimateUserBar() {
		userBarProgress = 0.0f;
		if (userBarTimer != null) {
			userBarTimer.cancel();
		}
		// animate
		userBarTimer = new Timer();
		userBarTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// Runs on the timer thread; postInvalidate queues the redraw on the UI thread. The
				// rectangle is read once, as reset() may clear it on the UI thread meanwhile.
				Rect rect = userRect;
				if (rect != null) {
					postInvalidate(rect.left, rect.top, rect.right, rect.bottom);

				}
				userBarProgress += 0.01;
				if (userBarProgress > 1) {
					userBarProgress = 1;
					userBarTimer.cancel();
				}
			}
		}, 300, 16l);
	}

    private Collection<Results.Score> mergeRefAndUserData(int needed) {
        // Only the same score object is a duplicate, so a user score equal to a reference score
        // is kept beside it.
        SortedSet<Results.Score> toDraw = new TreeSet<Results.Score>(new Comparator<Results.Score>() {
            // used to sort results by score in descending order
            public int compare(Results.Score first, Results.Score second) {
                int order = Float.compare(second.score, first.score);
                return order != 0 ? order : Integer.compare(System.identityHashCode(first), System.identityHashCode(second));
            }
        });
        if (store == null || store.results == null || store.results.scores.size() == 0)
          return toDraw;

        Results results = store.results;
        int resultsLen = results.scores.size();

        if (resultsLen > 0) // also top score
            toDraw.add(results.scores.get(0));

        if (resultsLen > 1) // also bottom
            toDraw.add(results.scores.get(resultsLen - 1));

        if (results.userLast != null) {
            Log.i("nena", "merged add last " + results.userLast);
            toDraw.add(results.userLast);
        }
        if (results.userBest != null && results.userBest != results.userLast) {
            Log.i("nena", "merged add best " + results.userBest);
            toDraw.add(results.userBest);
        }
        // Zero or negative when the fixed entries already fill the rows; step is then infinite,
        // so no middle score is added.
        int search = needed - toDraw.size();
        // Spreads the remaining picks evenly. For example, 100 scores and 8 free rows give a step
        // of 12.5, so indices 7, 19, 32 and so on are added.
        float step = Math.max(1, (float) resultsLen / Math.max(0, search));
        for (float i = 1 + (step / 2); i < resultsLen - 1; i += step) {
            Log.e("nena", String.format(" merge item %f %d", i, (int)i));
            Results.Score s = results.scores.get((int) i);
            toDraw.add(s);
        }

        Log.e("nena", "merged size " + toDraw.size() + " req " + needed);
        return toDraw;
    }
}
