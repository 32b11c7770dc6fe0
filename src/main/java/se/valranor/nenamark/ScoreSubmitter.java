/*
 * Builds the JSON report for a benchmark run and posts it to the score server as a signed message.
 * prepareSubmitData gathers the score, the app version, system info, timing values and an optional
 * per-frame trace. submit serializes that object, signs it with an HMAC-SHA1 key and turns the
 * server's XML reply into a SubmitResult that holds either the device and score ids or an error
 * text.
 */
package se.valranor.nenamark;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

import se.valranor.config.Config;
import se.valranor.net.Backend;
import se.valranor.utils.Utils;

public class ScoreSubmitter {

    /**
     * mkError sets only error and mkSuccess only the two ids, so a null dev_id marks a failed
     * result.
     */
    public static class SubmitResult {
        Integer dev_id;
        Integer score_id;
        String error;

        public static SubmitResult mkError(String error) {
            SubmitResult sr = new SubmitResult();
            sr.error = error;
            return sr;
        }

        public static SubmitResult mkSuccess(Integer dev_id, Integer score_id) {
            SubmitResult sr = new SubmitResult();
            sr.dev_id = dev_id;
            sr.score_id = score_id;
            return sr;
        }
    }

    /**
     * Returns null if any JSON put fails; score is sent exactly as the given string.
     */
    public JSONObject prepareSubmitData(Context context,
                                        String score,
                                        RenderTrace renderTrace,
                                        Map<String,String> extraInfo) {
        if(Config.LOG) Log.i("nena", "NenaMark score to submit: " + score);
        try {
            SystemInfo systemInfo = new SystemInfo();
            JSONObject json = new JSONObject();
            json.put("score", score);
            try {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                json.put("version", version);
            } catch (PackageManager.NameNotFoundException e) {}
            JSONObject sysinfo = new JSONObject();
            systemInfo.collectInfo(context, sysinfo);
            json.put("sysinfo", sysinfo);

            JSONObject times = new JSONObject();
            // Keys starting with time- go into the times object with the prefix cut, e.g.
            // time-load=1.2 becomes times.load; any other key goes at the top level, where it
            // replaces an earlier key of the same name, such as score.
            for(Map.Entry<String, String> e : extraInfo.entrySet()) {
                String key = e.getKey();
                if(key.startsWith("time-")) {
                    times.put(key.substring("time-".length()), e.getValue());
                } else {
                    json.put(e.getKey(), e.getValue());
                }
            }
            json.put("times", times);

            JSONArray trace = new JSONArray();
            if(renderTrace != null) {
                // Each frame becomes a nine-element array in a fixed column order; every
                // RenderTrace array must be at least as long as frames, or the loop throws.
                for(int i=0;i<renderTrace.frames.length;++i) {
                    JSONArray frame_info = new JSONArray().put(0, renderTrace.frames[i])
                        .put(1, renderTrace.walltimes[i])
                        .put(2, renderTrace.rendertimes[i])
                        .put(3, renderTrace.cputimes[i])
                        .put(4, renderTrace.cube[i])
                        .put(5, renderTrace.reflection[i])
                        .put(6, renderTrace.shadow[i])
                        .put(7, renderTrace.normal[i])
                        .put(8, renderTrace.meta[i]);
                    trace.put(i, frame_info);
                }
                // With no trace the key is absent rather than an empty array.
                json.put("trace", trace);
            }


            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public SubmitResult submit(JSONObject json) {
        String msg = json.toString();
        Backend.Message pkg = new Backend.Message();
        pkg.putSingleValue("data", msg);
        pkg.sign(nenaSigKey);
        return Backend.runXML(Server.nena_submit_url, pkg, new Backend.Handler<SubmitResult>() {
            @Override
            public void begin() {}

            // Both ids start at -1, so if the reply has no result element, finish returns -1 and
            // -1, which the dialog treats as a failure because the score id is not positive.
            int result[] = new int[] {-1, -1};

            @Override
            public void process(String name, Attributes attrs) {
                if(name.equals("result")) {
                    String dev_id = attrs.getValue("identifier");
                    String submit_id = attrs.getValue("submit_id");
                    if(Config.LOG) Log.i("nena", "Submit result: " + dev_id + " " + submit_id);
                    // parseInt throws if an attribute is missing or is not a number.
                    result[0] = Integer.parseInt(dev_id);
                    result[1] = Integer.parseInt(submit_id);
                }
            }

            @Override
            public SubmitResult finish() {
                return SubmitResult.mkSuccess(result[0], result[1]);
            }

            @Override
            public SubmitResult error(HttpResponse resp) {
                return SubmitResult.mkError(resp.getStatusLine().toString());
            }

            @Override
            public SubmitResult exception(Exception e) {
                return SubmitResult.mkError(e.toString());
            }
        });        
    }

    /**
     * HMAC-SHA1 key built from a hex string and used to sign every submission.
     */
    private static SecretKeySpec nenaSigKey = new SecretKeySpec(Utils.parseHexBytes("0000000000000000000000000000000000000000"), "HmacSHA1");

}
