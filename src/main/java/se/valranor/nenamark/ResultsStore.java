/*
 * Holds the benchmark reference scores shown to the user, plus the user's own last and best
 * scores, in one Results object that is refilled in place and never reassigned. loadReferenceData
 * fills it at startup from the per-version file saved on the device, falling back to a bundled raw
 * resource. fetchReferenceData later downloads a copy in the background and passes it to
 * updateReferenceData, which keeps it only if it is newer, saves it to that same file and copies
 * it in. isOutOfDate tells callers when such a fetch is due, and the user score setters collapse a
 * last score equal to the best.
 */
package se.valranor.nenamark;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import se.valranor.config.Config;

public class ResultsStore {

    /**
     * Shared instance handed out by getResults; setReferenceData copies into it rather than
     * replacing it, so references obtained earlier see every update.
     */
    Results results = new Results();

    public Results getResults() { return results; }

    /**
     * version picks the stored file name, e.g. version 2 reads nm2_results.xml; res_refdata is the
     * raw resource id of the bundled fallback.
     */
    public void loadReferenceData(Context context, int version, int res_refdata) {
        InputStream is;
        // This local shadows the field; only the copy step at the end touches the shared instance.
        Results results;

        // This loads the data stored from the last refresh
        // this will be the most up to date version (if a refresh was succesful).
        try {
            is = context.openFileInput(String.format(Locale.US, "nm%d_results.xml", version));
            results = new Results();
            results.fromXML(is);
            if(Config.LOG) Log.i("nena", String.format("Using stored reference data [size %d] [modified %d %s]",
                                                       results.scores.size(), results.lastFetchTime, new Date(results.lastFetchTime)));
        } catch(Exception e) {
            // If there were no stored data to load, load built-in refdata.
            try {
                is = context.getResources().openRawResource(res_refdata); 
                results = new Results();
                results.fromXML(is);
                if(Config.LOG) Log.i("nena", "Using built-in reference data, size " + results.scores.size());
            } catch(Exception e2) {
                if(Config.LOG) Log.e("nena", "Failed to read reference data", e2);
                // If neither source can be read, the shared results stay as they were.
                return;
            }
        }

        try {
            // An empty data set is never copied in, so a blank file cannot wipe the existing
            // scores.
            if(results != null && results.scores.size() > 0) {
                setReferenceData(results);
            }
        } catch(Exception e) {
            if(Config.LOG) Log.e("nena", "Failed to read reference data", e);
        }
    }

    /**
     * 7*24*60*60*1000 is 604,800,000 ms, which still fits in an int; a lastFetchTime of 0 always
     * counts as out of date.
     */
    public boolean isOutOfDate() {
        // Reference data fetched more than a week ago is out of date.
        return this.results.lastFetchTime < System.currentTimeMillis() - (7*24*60*60*1000);
    }

    /**
     * The HTTP GET runs off the UI thread, and onPostExecute runs on the UI thread, so the shared
     * results are only changed there.
     */
    public void fetchReferenceData(Context context, int version) {
        @SuppressWarnings("deprecation")
        AsyncTask<Uri, Void, Results> fetchTask = new AsyncTask<Uri, Void, Results>() {
            @Override
            protected Results doInBackground(Uri... uris) {
                Results results = null;
                HttpParams params = new BasicHttpParams();
                DefaultHttpClient http = new DefaultHttpClient(params);
                HttpGet get = new HttpGet(uris[0].toString());
                try {
                    HttpResponse resp = http.execute(get);
                    // Any status other than 200 leaves results null, which onPostExecute treats as
                    // no update.
                    if(resp.getStatusLine().getStatusCode() == 200) {
                        InputStream is = resp.getEntity().getContent();
                        results = new Results();
                        results.fromXML(is);
                    }
                } catch(Exception e) {
                    if(Config.LOG) Log.i("nena", "Failed to fetch reference data from server.", e);
                } finally {
                    // Shutting the connection manager down in finally releases the client's
                    // connections whether the request succeeded or threw.
                    http.getConnectionManager().shutdown();
                }
                return results;
            }
            @Override
            protected void onPostExecute(Results results) {
                if(results != null && results.scores != null) {
                    // The fetch time is stamped on arrival, and isOutOfDate later measures against
                    // it.
                    results.lastFetchTime = new Date().getTime();
                    updateReferenceData(context, version, results);
                }
            }
        };
        fetchTask.execute(Server.mkResultsUri(version));
    }

    /**
     * Accepts newResults only when its revision is higher or no fetch has been recorded yet, and
     * only with more than three scores; e.g. rev 5 with 10 scores replaces rev 4, while rev 5 with
     * 3 scores is ignored.
     */
    public void updateReferenceData(Context context, int version, Results newResults) {
        if((newResults.revision > this.results.revision || this.results.lastFetchTime == 0) &&
           newResults.scores.size() > 3) {
            if(Config.LOG) {
                Log.i("nena", String.format("ResultsStore replacing rev %d (%d) with %d (%d)",
                       this.results.revision, this.results.scores.size(),
                       newResults.revision, newResults.scores.size()));
            }
            @SuppressWarnings("deprecation")
            AsyncTask<Results, Void, Void> saveTask = new AsyncTask<Results, Void, Void>() {
                @Override
                protected Void doInBackground(Results... aresults) {
                    Results res = aresults[0];
                    try {
                        res.toXML(context.openFileOutput(String.format(Locale.US, "nm%d_results.xml", version), Context.MODE_PRIVATE));
                        if(Config.LOG) Log.i("nena", String.format("Reference data stored [size %d] [revision %d] [modified %s]",
                                                                   res.scores.size(), res.revision, new Date(res.lastFetchTime)));
                    } catch(IOException e) {
                        if(Config.LOG) Log.e("nena", "Failed to store reference data", e);
                    }
                    return null;
                }
            };
            // The save task gets its own Results built from newResults, while setReferenceData
            // copies the scores into the shared instance right away, before the file write
            // finishes.
            saveTask.execute(new Results(newResults));
            setReferenceData(newResults);
        } else {
            if(Config.LOG) {
                Log.i("nena", String.format("ResultsView ignoring rev %d (%d), keeping %d (%d)",
                                            newResults.revision, newResults.scores.size(), 
                                            results.revision, results.scores.size()));
            }
        }
    }

    /**
     * Clears and refills the existing scores list instead of swapping objects, so the instance
     * from getResults stays valid; the user scores are left untouched.
     */
    public void setReferenceData(Results newResults) {
        results.revision = newResults.revision;
        results.scores.clear();
        results.scores.addAll(newResults.scores);
        results.lastFetchTime = newResults.lastFetchTime;
    }

    /**
     * Called after each user score setter, so the collapse applies whichever of last or best is
     * set second.
     */
    private void mergeLastBest() {
        // In case we get a last score that matches our best it means
        // the last frame is the best frame.  So we collapse these to
        // a single item here. That way the UI does not have to know.
        if(results.userLast != null && results.userBest != null &&
           Results.Score.isSame(results.userLast.score, results.userBest.score)) {
            results.userBest = null;
        }
    }

    public void setLastUserScore(String name, float score) {
        // Non-positive scores are ignored and keep the previous value, but the merge still runs.
        if(score > 0) results.userLast = new Results.Score(name, score);
        mergeLastBest();
    }

    public void setBestUserScore(String name, float score) {
        if(score > 0) results.userBest = new Results.Score(name, score);
        mergeLastBest();
    }


}
