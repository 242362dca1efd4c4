/*
 * Serves one HTTP path from JSON data that start reads once, so start must run before any request
 * arrives. handle merges the query and form fields, picks a reply by the message field and sends
 * it as JSON, an HTML page or raw bytes. It answers 404 when nothing matches and 500 when failing
 * is set or a step throws. start also records its server in the system properties, so a copy of
 * the class loaded by another class loader stops it before binding the same port. Release versions
 * are compared number by number, with missing parts counted as 0, so "1.10" is newer than "1.9".
 */
package com.syvatec.controlpro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's web service (LoadActivity.CP5_url), which cannot be reached from here.
 * It listens on 127.0.0.1:80, where the hosts file sends the service's host name, and computes
 * every answer from stubs/host/service-data.json. Setting failing makes every request fail with
 * HTTP 500, as a broken service would; a test sets it before the start, which leaves it as set.
 * Setting unanswered to a message makes the service answer that message alone with HTTP 404.
 */
public class WebServiceStandIn {

	static final String PATH = "/controlpro_eu/webservices_prod/controlpro.php";
	static volatile boolean failing;
	static volatile String unanswered;
	private static HttpServer server;
	private static JSONObject data;

	public static synchronized void start() throws IOException, JSONException {
		if (server != null)
			return;
		// A test run may load this class again in another class loader: that copy's server gives way.
		Object other = System.getProperties().get(PATH);
		if (other != null)
			((HttpServer) other).stop(0);
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/service-data.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext(PATH, WebServiceStandIn::handle);
		server.start();
		System.getProperties().put(PATH, server);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		String type = "application/json";
		try {
			Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
			p.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String message = p.get("message");
			Object answer = failing || (message != null && message.equals(unanswered)) ? null
					: answer(message == null ? "" : message, p);
			if (answer == null) {
				status = failing ? 500 : 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			} else if (answer instanceof byte[]) {
				type = "application/octet-stream";
				body = (byte[]) answer;
			} else {
				if (answer instanceof String)
					type = "text/html";
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query or form fields; the app writes spaces as '+' and '&' as LoadActivity.AMPERSAND. */
	private static Map<String, String> parse(String raw) {
		Map<String, String> fields = new HashMap<String, String>();
		if (raw == null || raw.isEmpty())
			return fields;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			fields.put(key, value.replace('+', ' ').replace(LoadActivity.AMPERSAND, "&"));
		}
		return fields;
	}

	private static Object answer(String message, Map<String, String> p) throws JSONException {
		JSONArray cars = data.getJSONArray("cars");
		JSONObject radios = data.getJSONObject("radios");
		switch (message) {
		case "cars": {
			JSONArray list = new JSONArray();
			for (int i = 0; i < cars.length(); i++) {
				JSONObject car = cars.getJSONObject(i), entry = new JSONObject();
				for (String key : new String[] { "make", "model", "year", "mark", "option" })
					entry.put(key, car.getString(key));
				list.put(entry);
			}
			return new JSONObject().put("cars", list);
		}
		case "radios": {
			JSONObject list = new JSONObject();
			for (Iterator<String> it = radios.keys(); it.hasNext();) {
				String name = it.next();
				list.put(name, radios.getJSONObject(name).getString("dipset"));
			}
			return new JSONObject().put("radios", list);
		}
		case "dipset": {
			String radio = findRadio(p.get("radio"));
			if (radio == null)
				return null;
			JSONObject answer = new JSONObject().put("radio dipset", radios.getJSONObject(radio).getString("dipset"));
			if (!p.containsKey("make"))
				return answer;
			JSONObject car = findCar(p);
			return car == null ? null
					: answer.put("car dipset", car.getString("dipset")).put("partnumber", car.getString("partnumber"));
		}
		case "radiofunctions": {
			String name = radioName(p.get("radiodipset"));
			return name == null ? null
					: new JSONObject().put("radio", name).put("functions", radios.getJSONObject(name).getJSONObject("functions"));
		}
		case "wiringdiagram": {
			String name = radioName(p.get("radiodipset"));
			return name == null ? null : page(name + " wiring", radios.getJSONObject(name).getJSONArray("wiring"));
		}
		case "installation": {
			JSONObject car = findCar(p);
			String radio = findRadio(p.get("radio"));
			if (car == null || radio == null)
				return null;
			return page("Installing the " + p.get("product") + " in your " + car.getString("year") + " "
					+ car.getString("make") + " " + car.getString("model") + " with a " + radio + " radio",
					radios.getJSONObject(radio).getJSONArray("wiring"));
		}
		case "support":
		case "videos":
		case "techdocs": {
			JSONObject help = data.getJSONObject("help").getJSONObject(message);
			return page(help.getString("title"), help.getJSONArray("lines"));
		}
		case "releases": {
			JSONObject releases = data.getJSONObject("releases");
			return new JSONObject().put("Firmware", newest(releases.getJSONArray("Firmware"), p.get("firmware")))
					.put("Bootloader", newest(releases.getJSONArray("Bootloader"), p.get("bootloader")))
					.put("Bootloader_Updater", newest(releases.getJSONArray("Bootloader_Updater"), p.get("bootloader")));
		}
		case "firmwareapplication":
			return file(data.getJSONObject("releases").getJSONArray("Firmware"), p.get("firmwareid"));
		case "bootloader":
			return file(data.getJSONObject("releases").getJSONArray("Bootloader"), p.get("bootloaderid"));
		case "bootloaderupdater":
			return file(data.getJSONObject("releases").getJSONArray("Bootloader_Updater"), p.get("bootloaderupdaterid"));
		default:
			return null;
		}
	}

	/**
	 * The car named by make, model, year, mark and option. Spaces are not compared, here and in
	 * findRadio: the app drops them from some of its URLs.
	 */
	private static JSONObject findCar(Map<String, String> p) throws JSONException {
		JSONArray cars = data.getJSONArray("cars");
		outer: for (int i = 0; i < cars.length(); i++) {
			JSONObject car = cars.getJSONObject(i);
			for (String key : new String[] { "make", "model", "year", "mark", "option" }) {
				if (!car.getString(key).replace(" ", "").equals(String.valueOf(p.get(key)).replace(" ", "")))
					continue outer;
			}
			return car;
		}
		return null;
	}

	private static String findRadio(String name) throws JSONException {
		JSONObject radios = data.getJSONObject("radios");
		for (Iterator<String> it = radios.keys(); it.hasNext();) {
			String key = it.next();
			if (key.replace(" ", "").equals(String.valueOf(name).replace(" ", "")))
				return key;
		}
		return null;
	}

	private static String radioName(String dipset) throws JSONException {
		JSONObject radios = data.getJSONObject("radios");
		for (Iterator<String> it = radios.keys(); it.hasNext();) {
			String name = it.next();
			if (radios.getJSONObject(name).getString("dipset").equals(dipset))
				return name;
		}
		return null;
	}

	private static String page(String title, JSONArray lines) throws JSONException {
		StringBuilder html = new StringBuilder("<html><head><title>").append(title).append("</title></head><body><h1>")
				.append(title).append("</h1><ul>");
		for (int i = 0; i < lines.length(); i++)
			html.append("<li>").append(lines.getString(i)).append("</li>");
		return html.append("</ul></body></html>").toString();
	}

	/** The id of the newest release above the version sent, or "no update". */
	private static String newest(JSONArray releases, String current) throws JSONException {
		String id = "no update", best = current == null ? "0" : current;
		for (int i = 0; i < releases.length(); i++) {
			JSONObject release = releases.getJSONObject(i);
			if (compare(release.getString("version"), best) > 0) {
				best = release.getString("version");
				id = release.getString("id");
			}
		}
		return id;
	}

	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static byte[] file(JSONArray releases, String id) throws JSONException {
		for (int i = 0; i < releases.length(); i++) {
			if (releases.getJSONObject(i).getString("id").equals(id))
				return releases.getJSONObject(i).getString("file").getBytes(StandardCharsets.US_ASCII);
		}
		return null;
	}
}
