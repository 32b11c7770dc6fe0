/*
 * Creates a cancelable overlay dialog whose web view loads the named file from the about folder of
 * the app assets, with a close button that dismisses it.
 */
package se.valranor.nenamark;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

/**
 * Builds the about dialog, which shows an HTML page from the assets.
 */
public class AboutDialog {

  public AboutDialog() {
  }

  public static Dialog create(Context context, String content) {
    Dialog dialog = new Dialog(context, R.style.OverlayDialog);
    dialog.setContentView(R.layout.about_dialog);
    dialog.setCancelable(true);

    WebView web = (WebView) dialog.findViewById(R.id.AboutHtml);
    // When the layout has no web view, the error is logged and null is returned, so callers must
    // check the result.
    if (web == null) {
      Log.e("nena", "Failed to find web view in about dialog!");
      dialog = null;
    } else {
      web.loadUrl("file:///android_asset/about/" + content);
      web.setBackgroundColor(0);

      final Dialog finalDialog = dialog;
      View close = dialog.findViewById(R.id.close);
      close.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finalDialog.dismiss();
        }
      });
    }
    return dialog;
  }
}
