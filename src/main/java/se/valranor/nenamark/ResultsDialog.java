package se.valranor.nenamark;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ResultsDialog {
    private View.OnClickListener onScreenshot;
    private DialogInterface.OnDismissListener onDismiss;
    private TextView linkTextView;
    private String linkTextPrefix;
    private String linkTextSuffix;
    private Button screenshotButton;
    private Button closeButton;
    private Dialog dialog;
    // When set, dismissing the dialog is forwarded to the dismiss listener; cleared when a screenshot is taken
    private boolean forwardDismiss;
    public ResView resView;

    /**
     * The dismiss listener is required; it is called from the close button and from the dialog's
     * own dismiss handler.
     */
    public ResultsDialog(Context context, ResultsStore store, View.OnClickListener screenshot, DialogInterface.OnDismissListener dismiss) {
        onScreenshot = screenshot;
        onDismiss = dismiss;
        linkTextPrefix = context.getString(R.string.results_linkTextPrefix);
        linkTextSuffix = context.getString(R.string.results_linkTextSuffix);

        dialog = new Dialog(context, R.style.OverlayDialog);
        dialog.setContentView(R.layout.results);
        dialog.setCancelable(true);

        View root = dialog.findViewById(R.id.root);
        resView = new ResView(root);

        linkTextView = (TextView) dialog.findViewById(R.id.results_siteLinkText);
        updateLink("http://results.example/view");  // default link
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Runs on every dismissal, including back or outside-touch cancels. After a screenshot
        // click it only resets the graph, so the caller is not told the dialog has closed; after
        // a close click the button tells the caller itself.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                resView.resultsGraph.reset();
                if (forwardDismiss) {
                    // Called with null, unlike the close button, which passes the dialog.
                    onDismiss.onDismiss(null);
                }
            }
        });

        screenshotButton = (Button) dialog.findViewById(R.id.results_takeScreenshot);
        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardDismiss = false;
                onScreenshot.onClick(v);
            }
        });

        closeButton = (Button) dialog.findViewById(R.id.results_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding is cleared first, so the dismiss handler above only resets the graph
                // and the listener is called once, with the dialog.
                forwardDismiss = false;
                dialog.dismiss();
                onDismiss.onDismiss(dialog);
            }
        });

        resView.setup(store);
    }

    public void updateLink(String link) {
        // The link is inserted into HTML as given; a quote in it would end the href attribute.
        linkTextView.setText(Html.fromHtml(linkTextPrefix + " <a href=\"" + link + "\">results.example</a> " + linkTextSuffix));
    }

    public void show(boolean animateOnLoad) {
        // Re-arms forwarding that an earlier screenshot click may have cleared.
        forwardDismiss = true;
        resView.animateOnLoad = animateOnLoad;
        if (animateOnLoad){
            resView.resultsGraph.startAnimateUserBar();
        }
        dialog.show();
    }

    public void dismiss() {
        resView.resultsGraph.reset();
        dialog.dismiss();
    }

    public static class ResView {
    private ResultsGraph resultsGraph;
    public View root;
    private boolean animateOnLoad;

    public ResView(View r) {
      root = r;
      resultsGraph = (ResultsGraph) r.findViewById(R.id.results_graph);
    }

    public void setInfo(String version, String vendor, String renderer){
      ((TextView)root.findViewById(R.id.results_appVersion)).setText(version);
      ((TextView)root.findViewById(R.id.results_glVendor)).setText(vendor);
      ((TextView)root.findViewById(R.id.results_glRenderer)).setText(renderer);
    }

    public void setup(ResultsStore store) {
      resultsGraph.store = store;
    }
  }
}
