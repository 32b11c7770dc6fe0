/*
 * Stand-in for the score server (the hosts named in Server), which cannot be had here: a small HTTP
 * server on a loopback port picked at start. GET of the results path serves the reference list
 * from its store, which starts from the app's src/main/res/raw/nm2_results.xml; POST of the submit
 * path takes a score signed with HMAC-SHA1 under the key it is given, puts it in the store for its
 * model and answers with the model's and the submission's ids. Scores live in memory.
 */
package se.valranor.nenamark;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ScoreServer {
	private static final String RESULTS_PATH = "/data/mark/nm2_results.xml";
	private static final String SUBMIT_PATH = "/mark/submit";

	private static class Row {
		String name, model, gpu;
		float fps;
	}

	private final HttpServer http;
	private final byte[] key;
	private final Map<String, Row> rows = new LinkedHashMap<String, Row>();
	private final Map<String, Integer> deviceIds = new HashMap<String, Integer>();
	private int revision;
	private int submissions;
	/** The data of every accepted submission, and the number of GETs of the list. */
	public final List<JSONObject> received = new ArrayList<JSONObject>();
	public int resultsRequests;

	public ScoreServer(byte[] key) throws Exception {
		this.key = key;
		Element results = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/res/raw/nm2_results.xml")).getDocumentElement();
		revision = Integer.parseInt(results.getAttribute("revision"));
		NodeList scores = results.getElementsByTagName("score");
		for (int i = 0; i < scores.getLength(); i++) {
			Element score = (Element) scores.item(i);
			put(score.getAttribute("name"), score.getAttribute("model"), score.getAttribute("gpu"),
					Float.parseFloat(score.getAttribute("fps")));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** In the form of Server.nena_results_url. */
	public String resultsUrl() {
		return base() + "/data/mark/nm%d_results.xml";
	}

	public URI submitUrl() {
		return URI.create(base() + SUBMIT_PATH);
	}

	private String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void put(String name, String model, String gpu, float fps) {
		Row row = rows.get(model);
		if (row == null) {
			row = new Row();
			row.name = name;
			row.model = model;
			row.gpu = gpu;
			rows.put(model, row);
		} else if (row.fps >= fps) {
			return;
		}
		row.fps = fps;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (method.equals("GET") && path.equals(RESULTS_PATH)) {
			resultsRequests++;
			reply(exchange, 200, resultsXml());
		} else if (method.equals("POST") && path.equals(SUBMIT_PATH)) {
			submit(exchange);
		} else {
			reply(exchange, 404, "not found");
		}
	}

	private String resultsXml() {
		List<Row> sorted = new ArrayList<Row>(rows.values());
		sorted.sort((a, b) -> Float.compare(b.fps, a.fps));
		StringBuilder xml = new StringBuilder("<results revision=\"" + revision + "\">\n");
		for (Row row : sorted)
			xml.append(String.format(Locale.US, "<score name=\"%s\" model=\"%s\" gpu=\"%s\" fps=\"%.1f\"/>\n",
					escape(row.name), escape(row.model), escape(row.gpu), row.fps));
		return xml.append("</results>\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private void submit(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String data = form.get("data");
		if (data == null || !sign(data).equals(form.get("sig"))) {
			reply(exchange, 403, "bad signature");
			return;
		}
		JSONObject json;
		float score;
		String model;
		try {
			json = new JSONObject(data);
			score = Float.parseFloat(json.getString("score"));
			model = json.getJSONObject("sysinfo").getString("model");
		} catch (Exception e) {
			reply(exchange, 400, "bad data: " + e.getMessage());
			return;
		}
		received.add(json);
		put(model, model, "", score);
		revision++;
		Integer device = deviceIds.get(model);
		if (device == null) {
			device = deviceIds.size() + 1;
			deviceIds.put(model, device);
		}
		reply(exchange, 200, "<result identifier=\"" + device + "\" submit_id=\"" + (++submissions) + "\"/>");
	}

	private String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
