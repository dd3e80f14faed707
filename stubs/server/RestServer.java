/*
 * Stand-in for the app's REST server, which can't be had here: a small in-memory replacement
 * on the JDK's HTTP server, answering the calls the app makes. The tests and the start run it on
 * the port of service_Url; it starts with the approved markers of markers.json beside it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestServer implements HttpHandler {

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	private final HttpServer http;
	private final String lowestVersion;
	/** username -> the user as signed up, with its Token */
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final List<JSONObject> markers = new ArrayList<JSONObject>();
	private int lastMarkerId;

	/** Starts on localhost at the port; app versions below lowestVersion are unsupported */
	public RestServer(int port, String lowestVersion) throws Exception {
		this.lowestVersion = lowestVersion;
		JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths
				.get("stubs/server/markers.json")), "UTF-8"));
		for (int i = 0; i < data.length(); i++) {
			addMarker(data.getJSONObject(i));
		}
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/api/", this);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void addMarker(JSONObject marker) throws Exception {
		lastMarkerId = Math.max(lastMarkerId, marker.getInt("MarkerId"));
		markers.add(marker);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			answer = answer(exchange);
		} catch (Exception e) {
			answer = "Fail: " + e;
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(HttpExchange exchange) throws Exception {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String call = exchange.getRequestMethod() + " " + path[2];
		if (call.equals("GET login") && path.length == 5) {
			JSONObject user = users.get(path[3]);
			if (user != null && user.getString("Password").equals(path[4])) {
				return JSONObject.quote(user.getString("Token"));
			}
			return "Fail: invalid username or password";
		} else if (call.equals("POST User")) {
			JSONObject user = new JSONObject(read(exchange.getRequestBody()));
			if (users.containsKey(user.optString("Username"))) {
				return "Exist";
			}
			for (String field : new String[] { "FirstName", "LastName",
					"Username", "Password" }) {
				if (user.optString(field).isEmpty()) {
					return "Fail";
				}
			}
			user.put("Token", UUID.randomUUID().toString());
			users.put(user.getString("Username"), user);
			return JSONObject.quote(user.getString("Token"));
		} else if (call.equals("POST DumpMarker")) {
			JSONObject posted = new JSONObject(read(exchange.getRequestBody()));
			for (JSONObject user : users.values()) {
				if (user.getString("Token").equals(posted.optString("UserToken"))) {
					JSONObject marker = new JSONObject();
					marker.put("MarkerId", lastMarkerId + 1);
					marker.put("Name", posted.getString("PlaceName"));
					marker.put("Description", posted.getString("PlaceDesc"));
					marker.put("Latitude", posted.getString("LATITUDE"));
					marker.put("Longitude", posted.getString("LONGITUDE"));
					marker.put("SubmissionDate",
							new SimpleDateFormat(DATE_FORMAT).format(new Date()));
					marker.put("IsApproved", false);
					addMarker(marker);
					return "Success";
				}
			}
			return "Fail: unknown token";
		} else if (call.equals("GET Marker")) {
			long after = Long.parseLong(exchange.getRequestURI().getQuery()
					.replace("timestamp=", ""));
			JSONArray list = new JSONArray();
			for (JSONObject marker : markers) {
				if (new SimpleDateFormat(DATE_FORMAT).parse(
						marker.getString("SubmissionDate")).getTime() / 1000 > after) {
					list.put(marker);
				}
			}
			return list.toString();
		} else if (call.equals("GET version") && path.length == 5) {
			return String.valueOf(compare(path[4], lowestVersion) >= 0);
		}
		return "Fail: no such call " + call;
	}

	/** Compares dotted versions part by part as numbers */
	private static int compare(String version, String other) {
		String[] a = version.split("\\."), b = other.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
