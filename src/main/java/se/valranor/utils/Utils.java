/*
 * Static helpers for view fade animations, hex conversion of byte arrays, reading a stream into a
 * string, HMAC-SHA1 signing of a string with a hex key, and pulling two attributes out of a small
 * XML reply. Failures in readAll, signString and parseSimpleXML come back as null rather than as
 * exceptions.
 */
package se.valranor.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Utils {
	public static void animateAndHide(Context context, final View view, int anim_id) {
		Animation fadeAnim = AnimationUtils.loadAnimation(context, anim_id);
		view.startAnimation(fadeAnim);
		fadeAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// INVISIBLE keeps the view's layout space.
				view.setVisibility(View.INVISIBLE);
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
		});
	}
	
	/**
	 * Returns the animation so the caller can attach its own listener.
	 */
	public static Animation animateAndShow(Context context, final View view, int anim_id) {
		Animation fadeAnim = AnimationUtils.loadAnimation(context, anim_id);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(fadeAnim);
		return fadeAnim;
	}
	
	
	
	public static byte[] parseHexBytes(String s) {
		int ix = 0, jx = 0, n = s.length();
		byte[] result;
		
		// Odd-length input throws here; a non-hex pair throws NumberFormatException from parseInt.
		if(n%2 == 1) {
			throw new java.lang.NumberFormatException("parseHexBytes: input string length must be a power of 2");
		}
		
		result = new byte[n/2];
		
		while(ix < n) {
			// For example "0aff" gives {10, -1}, since 0xff is narrowed to a signed byte.
			result[jx++] = (byte)Integer.parseInt(s.substring(ix,ix+2), 16);
			ix += 2;
		}
		
		return result;
	}

	public static String showHexBytes(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < bytes.length; ++i) {
			sb.append(String.format(Locale.US, "%02x", bytes[i]));
		}
		return sb.toString();
	}
	
	/**
	 * Each byte becomes one char with the same numeric value, so multi-byte UTF-8 text is not
	 * decoded; an IOException yields null.
	 */
	public static String readAll(InputStream is) {
		String result = null;
		try {
			StringBuffer sb = new StringBuffer();
			while(true) {
				int i = is.read();
				if(i == -1) break;
				sb.append((char)i);
			}
			result = sb.toString();
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * The key is hex text, decoded by parseHexBytes; the message is signed as UTF-8 and the result
	 * is lowercase hex, or null on any failure.
	 */
	public static String signString(String msg, String key_str) {
		String result = null;
		try {
			Key key = new SecretKeySpec(parseHexBytes(key_str), "HmacSHA1");

			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);

			byte[] sig = mac.doFinal(msg.getBytes("utf-8"));

			result = showHexBytes(sig);
		} catch (Exception e) {
		}
		return result;
	}
	
	
	public static String[] parseSimpleXML(InputStream is, String tag) {
		String[] result;
		try {
			result = new String[]{null, null};
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// A final alias lets the anonymous handler fill the returned array.
			final String[] the_result = result;
			xr.setContentHandler(new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
					if (localName.equals("result")) {
						String id = attributes.getValue("identifier");
						String submit_id = attributes.getValue("submit_id");
						// Only a "result" element with both attributes is taken, and a later
						// matching element overwrites an earlier one; if none matches, both slots
						// stay null.
						if(id != null && submit_id != null) {
							the_result[0] = id;
							the_result[1] = submit_id;
						}
					}
				}
			});
			xr.parse(new InputSource(is));
		} catch(Exception e) {
			// A parse failure returns null instead of the two-slot array.
			result = null;
		}
		return result;
	}
}
