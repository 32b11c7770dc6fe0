/*
 * Holds reference scores plus the user's last and best scores, and moves the reference list to and
 * from XML: a results root with a revision and optional fetch date, and one score element per
 * entry. fromXML appends entries in document order and toXML writes them in list order; the user
 * scores are never written.
 */
package se.valranor.nenamark;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import se.valranor.config.Config;

public class Results {
  int revision;
  public long lastFetchTime;
  List<Score> scores = new ArrayList<Score>();
  Score userLast;
  Score userBest;
  /**
   * Medium US date format, so the stored fetch time keeps only the calendar day and reads back as
   * the start of that day.
   */
  private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);

  public static class Score {
    String model_name, model_id, gpu;
    float score;

    public Score(String name, float score) {
      this.model_name = name;
      this.model_id = name;
      this.score = score;
    }

    public Score(String name, String model, String gpu, float score) {
      this.model_name = name;
      this.model_id = model;
      this.gpu = gpu;
      this.score = score;
    }

    /**
     * Compares scores truncated to tenths: 59.97 and 59.91 both give 599 and match, while 59.99
     * and 60.0 give 599 and 600.
     */
    public static boolean isSame(float s1, float s2) {
      int s1_x10 = (int) (s1 * 10f);
      int s2_x10 = (int) (s2 * 10f);
      return s1_x10 == s2_x10;
    }

    public String getModel() {
      return model_name;
    }

    public String getGPU() {
      return gpu;
    }

    public float getScore() {
      return score;
    }

    public String formattedScore() {
      return String.format(Locale.US, "%.1f", score);
    }
  }

  public List<Score> getScores() {
    return scores;
  }

  public Score getUserLast() {
    return userLast;
  }

  public Score getUserBest() {
    return userBest;
  }

  public Results() {
  }

  /**
   * Copies revision, fetch time and the score entries into a new list; userLast and userBest stay
   * null.
   */
  public Results(Results res) {
    revision = res.revision;
    lastFetchTime = res.lastFetchTime;
    scores.addAll(res.scores);
  }

  /**
   * Existing entries are kept, and each score tag is added at the end of the list.
   */
  public void fromXML(InputStream is) throws SAXException, ParserConfigurationException, IOException {
    XmlPullParser xml = Xml.newPullParser();

    try {
      xml.setInput(new InputStreamReader(is));

      int eventType = xml.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        switch (eventType) {
          case XmlPullParser.START_TAG:
            String tag = xml.getName();
            if (tag.equals("results")) {
              revision = Integer.parseInt(xml.getAttributeValue(null, "revision"));
              String lastUpdate = xml.getAttributeValue(null, "fetchTime");
              // A fetch date that fails to parse leaves lastFetchTime as it was.
              if (lastUpdate != null) {
                try {
                  lastFetchTime = dateFormat.parse(lastUpdate).getTime();
                } catch (ParseException e) {
                }
              }
            } else if (tag.equals("score")) {
              String name = xml.getAttributeValue(null, "name");
              String model = xml.getAttributeValue(null, "model");
              String gpu = xml.getAttributeValue(null, "gpu");
              String fps = xml.getAttributeValue(null, "fps");

              // A score tag without an fps attribute makes parseFloat throw and ends the read.
              scores.add(new Score(name, model, gpu, Float.parseFloat(fps)));
            }
            break;
        }
        eventType = xml.next();
      }
    } catch (XmlPullParserException e) {
      // Pull parser errors are only printed; entries read before the error stay in the list.
      e.printStackTrace();
    }

  }

  public void toXML(OutputStream os) {
    XmlSerializer s = Xml.newSerializer();
    try {
      s.setOutput(os, "UTF-8");
      s.startTag(null, "results");
      s.attribute(null, "revision", String.valueOf(revision));
      // Zero means no fetch time, so the attribute is left out and a later read keeps its own
      // value.
      if (lastFetchTime != 0) {
        s.attribute(null, "fetchTime", dateFormat.format(new Date(lastFetchTime)));
      }

      for (Score score : scores) {
        s.startTag(null, "score")
         .attribute(null, "model", score.model_id)
         .attribute(null, "name", score.model_name)
         .attribute(null, "gpu", score.gpu)
         .attribute(null, "fps", Float.toString(score.score))
         .endTag(null, "score");
      }
      s.endTag(null, "results");
      s.endDocument();
      s.flush();

    } catch (Exception e) {
      // Write errors are dropped silently unless logging is enabled in the config.
      if (Config.LOG)
        Log.e("nena", "Failed to write results to file.", e);
    }
  }
}
