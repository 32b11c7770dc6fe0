/*
 * Builds HMAC-SHA1-signed form posts and sends them over HTTP, feeding the reply's XML to a
 * caller-supplied handler. A Message gathers key/value pairs twice: as form fields to send, and as
 * a string of key=value pairs joined by '&' for signing. sign appends the signature as a hex "sig"
 * field, so it must follow every put. runXML posts the message and turns every outcome (parsed
 * reply, HTTP error or exception) into the handler's typed return value.
 */
package se.valranor.net;

import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Backend {
	/**
	 * Returns null if the platform has no HmacSHA1 implementation; a key the Mac rejects throws
	 * InvalidKeyException.
	 */
	public static byte[] sign(Key key, byte[] msg) throws InvalidKeyException {
		byte[] bs = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			bs = mac.doFinal(msg);
		} catch (NoSuchAlgorithmException e) {
		}
		return bs;
	}

	/**
	 * runXML calls begin once before parsing, process for each start element, and then finish;
	 * error and exception replace finish on the failure paths.
	 */
	public static interface Handler<T> {
		void begin();
		void process(String name, Attributes info);
		T    finish();
		T    error(HttpResponse resp);
		T    exception(Exception e);
	}
	
	public static class Message {
		private List<NameValuePair> data;

		/**
		 * Stays null until the first put, so the first pair gets no leading '&'.
		 */
		private StringBuffer dataToSign;

		public Message() {
			data = new ArrayList<NameValuePair>();
		}

		private void put_internal(String key, String sig_value, String raw_value) {
			if(dataToSign == null) {
				dataToSign = new StringBuffer();
			} else {
				dataToSign.append('&');
			}
			// For example, put("a","1") then putEncoded("b","x y") gives the signed text
			// "a=1&b=x%20y".
			dataToSign.append(key).append('=').append(sig_value);
			data.add(new BasicNameValuePair(key, raw_value));
		}

		/**
		 * Replaces any earlier signed text with the bare value, with no key or '='; a later put
		 * appends "&key=value" after it.
		 */
		public Message putSingleValue(String key, String value) {
			dataToSign = new StringBuffer(value);
			data.add(new BasicNameValuePair(key, value));
			return this;
		}

		public Message put(String key, String value) {
			put_internal(key, value, value);
			return this;
		}

		public Message putEncoded(String key, String value) {
			try {
				// The signed text gets the percent-encoded form with spaces as %20, while the form
				// field holds the raw value, which the form entity encodes when sent.
				put_internal(key, URLEncoder.encode(value, "utf-8").replace("+", "%20"), value);
			} catch (UnsupportedEncodingException e) {
				Log.e("nena", "Backend.Message.setEncoded failed.");
			}
		 	return this;
		}

		public void sign(Key key) {
			try {
				byte[] sig = Backend.sign(key, dataToSign.toString().getBytes("utf-8"));
				StringBuffer sb = new StringBuffer();
				for(int i = 0; i < sig.length; ++i) {
					// Each byte becomes two lowercase hex digits, so the 20-byte HMAC-SHA1 result
					// gives a 40-character "sig".
					sb.append(String.format(Locale.US, "%02x", sig[i]));
				}
				data.add(new BasicNameValuePair("sig", sb.toString()));
			} catch (InvalidKeyException e) {
				Log.e("nena", "Backend.Message.setEncoded sign.");
			} catch (UnsupportedEncodingException e) {
				Log.e("nena", "Backend.Message.setEncoded sign.");
			}
		}

		public UrlEncodedFormEntity getAsEntity() {
			UrlEncodedFormEntity entity = null;
			try {
				entity = new UrlEncodedFormEntity(data, "utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("nena", "Backend.Message.getAsEntity failed.");
				entity = null;
			}
			return entity;
		}
	}

	public static <T> T runXML(URI uri, Message msg, final Handler<T> handler) {
		T retval;

		HttpParams params = new BasicHttpParams();

		DefaultHttpClient http = new DefaultHttpClient(params);
		HttpPost post = new HttpPost(uri);

		try {
			// A null entity from getAsEntity is set here as is.
			post.setEntity(msg.getAsEntity());
			HttpResponse resp = http.execute(post);

			// Only status 200 counts as success; any other code, including other 2xx codes, goes
			// to handler.error.
			boolean ok = resp.getStatusLine().getStatusCode() == 200;

			if (ok) {
				InputStream is = resp.getEntity().getContent();			
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				handler.begin();
				xr.setContentHandler(new DefaultHandler() {
					@Override
					public void startElement(
							String uri,
							String localName,
							String name,
							Attributes attributes) throws SAXException
					{
						// Passes the namespace-local name, which the factory supplies because it
						// is namespace-aware.
						handler.process(localName, attributes);
					}
				});
				xr.parse(new InputSource(is));
				retval = handler.finish();
			} else {
				Log.e("nena", "Backend: HTTP Failed: " + String.valueOf(resp.getStatusLine()));
				retval = handler.error(resp);
			}
		} catch(UnknownHostException e) {
			// A host that cannot be resolved goes to the handler without being logged, unlike
			// other exceptions.
			retval = handler.exception(e);
		} catch(Exception e) {
			Log.e("nena", "Backend: Exception", e);
			retval = handler.exception(e);
		} finally {
			// Runs on every path so each call's own client releases its connections.
			http.getConnectionManager().shutdown();
		}

		return retval;
	}
	
	public interface PairBuilder {
		PairBuilder put(String k, String v);
	}

}
