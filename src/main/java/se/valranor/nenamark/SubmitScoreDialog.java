/*
 * Shows the end-of-run dialog with the score and device model, lets the user add a name and a
 * comment, and submits the run to the score server on request. At most one dialog is kept in
 * submitDialog: opening a new one dismisses the old one, and the Back button, the back key and the
 * end of the thank-you animation close it. The submission runs in an AsyncTask that builds the
 * report with ScoreSubmitter off the UI thread and reports progress and outcome through Callback
 * on the UI thread.
 */
package se.valranor.nenamark;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import se.valranor.utils.Utils;

public class SubmitScoreDialog {
    /**
     * The dialog currently shown, or null once the Back button or the end of the thank-you
     * animation has closed it; the back key dismisses it without clearing this field.
     */
    Dialog submitDialog;
    Context context;
    /**
     * submitScore reads this in the background task at the time the task runs, not when the dialog
     * opens.
     */
    public ScoreSubmitter scoreSubmitter = new ScoreSubmitter();

    private AsyncTask<Void, Void, ScoreSubmitter.SubmitResult> asyncTask;

    public interface Callback {
        // Dialog removed
        void dismissed();
        // Submitting to server
        void submitting();
        // The submitting was successfull
        void submitted(int dev_id, int score_id);
        // Trying to submit failed.
        void failure(String error);
    }

    public SubmitScoreDialog(Context context) {
        this.context = context;
    }

    public void showSubmitDialog(final int version, final float score,
                                 final Map<String, String> extraInfo, final RenderTrace renderTrace,
                                 final Callback callback) {

        // Opening a second dialog closes the first, so only one overlay remains.
        if(submitDialog != null) {
            submitDialog.dismiss();
        }

        submitDialog = new Dialog(this.context, R.style.OverlayDialog) {
            // The back key dismisses the dialog and reports it but leaves submitDialog set, unlike
            // the Back button.
            public void onBackPressed() {
                submitDialog.dismiss();
                callback.dismissed();
            }              
        };

        submitDialog.setContentView(R.layout.finished);
        submitDialog.setCancelable(true);

        final EditText comment = (EditText)submitDialog.findViewById(R.id.systemField);
        comment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done or Enter only hides the keyboard; returning false leaves the default
                    // handling of the action in place.
                    if(actionId == EditorInfo.IME_ACTION_DONE ||
                       (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imm != null) {
                            imm.hideSoftInputFromWindow(comment.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                    return false;
                }                         
            });

        TextView details = (TextView)submitDialog.findViewById(R.id.finished_details);
        // score is the FPS value, shown with one decimal in a five-wide field, e.g. 42.37 shows as
        // " 42.4".
        details.setText(String.format(Locale.US, "FPS: %5.1f Model: %s", score, Build.MODEL));

        Button back = (Button)submitDialog.findViewById(R.id.finished_ButtonBack);
        back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(submitDialog != null) {
                        submitDialog.dismiss();
                        submitDialog = null;
                    }
                    callback.dismissed();
                }
            });

        final Button submit = (Button)submitDialog.findViewById(R.id.finished_ButtonSubmit);
        submit.setEnabled(true);
        submit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Remembers this dialog so the animation callback closes only it, not one
                    // opened later.
                    final Dialog shown = submitDialog;
                    // Disabling the button and both fields stops a second submission and any edits
                    // while the thank-you label fades in.
                    submit.setEnabled(false);
                    final TextView nameView = (TextView)submitDialog.findViewById(R.id.nameField);
                    nameView.setEnabled(false);
                    final TextView systemView = (TextView)submitDialog.findViewById(R.id.systemField);
                    systemView.setEnabled(false);
                    Utils.animateAndHide(context,
                                   submitDialog.findViewById(R.id.finished_ButtonSubmit),
                                   R.anim.fade_out);
                    Animation anim = Utils.animateAndShow(context,
                                                    submitDialog.findViewById(R.id.finished_thankyouLabel),
                                                    R.anim.fade_in);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation anim) {
                            // Back may have closed this dialog already, or a newer one shows.
                            if (submitDialog == shown) {
                                submitDialog.dismiss(); 
                                submitDialog = null;
                            }
                        }
                        public void onAnimationRepeat(Animation anim) {}
                        public void onAnimationStart(Animation animation) {}
                    });

                    // Writes into the caller's map, so the name and comment become top-level keys
                    // in the submitted JSON.
                    extraInfo.put("user-name", nameView.getText().toString());
                    extraInfo.put("user-comment", systemView.getText().toString());

                    // The upload starts at once and runs alongside the animation, and its outcome
                    // arrives through callback.
                    submitScore(extraInfo, score, renderTrace, callback);
                }
            });
        submit.requestFocus();
        submitDialog.show();
    }

    private void submitScore(final Map<String, String> extraInfo, final float score, 
                             final RenderTrace renderTrace, final Callback callback) {
        // A score of zero or below is not sent, and no callback fires.
        if(score > 0.0f) {
            asyncTask = new AsyncTask<Void, Void, ScoreSubmitter.SubmitResult>() {
                @Override
                protected void onPreExecute() {
                    // Runs on the UI thread before the background work, so submitting is reported
                    // before any network traffic.
                    callback.submitting();
                }

                @Override
                protected ScoreSubmitter.SubmitResult doInBackground(Void... nothing) {
                    // The score is sent as text with one decimal, e.g. 59.96 becomes 60.0.
                    JSONObject submit = scoreSubmitter.prepareSubmitData(context, String.format(Locale.US, "%.1f", score),
                                                                         renderTrace, extraInfo);
                    return scoreSubmitter.submit(submit);
                }

                @Override
                protected void onPostExecute(ScoreSubmitter.SubmitResult result) {
                    // A null dev_id marks an error result; a reply without a result element gives
                    // ids -1 and -1, which fails the score_id check and is reported as Internal
                    // error.
                    if(result.dev_id == null || result.score_id <= 0) {
                        String error = result.error != null ? result.error : "Internal error.";
                        callback.failure(error);
                    } else {
                        callback.submitted(result.dev_id, result.score_id);
                    }
                }
            };
            // asyncTask holds only the latest task; a later submit replaces the reference.
            asyncTask.execute((Void) null);
        }
    }

}
