/*
 * Builds the server addresses for downloading the per-version reference results, submitting
 * scores, and opening the web page of scores, highlighted either by ids or by device model.
 */
package se.valranor.nenamark;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

public class Server {

    public static String nena_results_url = "http://benchhost.example/data/mark/nm%d_results.xml";
    public static URI nena_submit_url = URI.create("http://score.benchhost.example/mark/submit");
    private static String nena_view_url = "http://score.benchhost.example/mark/view";

    public static Uri mkResultsUri(int version) {
        // Locale.US keeps the version as ASCII digits, e.g. version 2 gives nm2_results.xml.
        return Uri.parse(String.format(Locale.US, nena_results_url, version));
    }

    public static Uri mkHighlightUri(int version, int dev_id, int score_id) {
        return Uri.parse(nena_view_url + "?version=" + version + "&highlight_id=" + dev_id + "&score_id=" + score_id + "#dev_id-" + dev_id);
    }

    public static Uri mkBrowseUri(int version, String model) {
        Uri uri;        
        try {
            model = URLEncoder.encode(model, "utf-8");
            // Encode spaces as %20 instead of +
            model = model.replace("+", "%20");
            uri = Uri.parse(nena_view_url + "?version=" + version + "&highlight_model=" + model + "#dev_model-" + model);
        } catch (UnsupportedEncodingException e) {
            // Should not happen
            uri = Uri.parse(nena_view_url + "?version=" + version);
        }
        return uri;
    }

}
