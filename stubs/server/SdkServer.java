/*
 * Stand-in for the location SDK's server (com.ixnoria), which can't be had here: a small HTTP
 * server on loopback that keeps users, devices, important places, suggestions and the raw data
 * rows and events the devices upload, in memory. It
 * checks the create and sign-in signature, SHA-1 over app id + API key + salt, against the apps it
 * is given, and the "Authorization: TOKEN" header of each user call.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkServer {
	private static final Pattern APP_PATH = Pattern.compile("/v1/apps/(\\d+)/(users|sign-in)/");
	private static final Pattern USER_PATH = Pattern.compile("/v1/users/(\\d+)/([a-z-]+)/(?:(\\d+)/)?");

	private final HttpServer http;
	private final Map<Integer, String> apiKeys;
	private final AtomicLong ids = new AtomicLong();
	private final Map<Long, JsonObject> users = new HashMap<>();
	private final Map<Long, JsonObject> devices = new HashMap<>();
	private final Map<Long, JsonArray> importantPlaces = new HashMap<>();
	private final Map<Long, JsonObject> suggestions = new HashMap<>();
	private final List<JsonObject> rawRows = new ArrayList<>();
	private final List<JsonObject> events = new ArrayList<>();

	/** Starts on a free loopback port; apiKeys maps each known app id to its API key. */
	public SdkServer(Map<Integer, String> apiKeys) throws IOException {
		this.apiKeys = apiKeys;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized int userCount() {
		return users.size();
	}

	/** The raw data rows uploaded so far, in the order received. */
	public synchronized List<JsonObject> rawRows() {
		return new ArrayList<>(rawRows);
	}

	/** The events uploaded so far, each with the upload's "device_id" or "tempDeviceId". */
	public synchronized List<JsonObject> events() {
		return new ArrayList<>(events);
	}

	/** Suggests that the user name the place at latE6/lonE6; returns the suggestion's id. */
	public synchronized long suggest(long userId, String label, int latE6, int lonE6) {
		JsonObject place = new JsonObject();
		place.addProperty("id", ids.incrementAndGet());
		place.addProperty("latE6", latE6);
		place.addProperty("lonE6", lonE6);
		JsonObject suggestion = new JsonObject();
		suggestion.addProperty("id", ids.incrementAndGet());
		suggestion.addProperty("user_id", userId);
		suggestion.addProperty("label", label);
		suggestion.add("place", place);
		suggestion.addProperty("state", "pending");
		suggestions.put(suggestion.get("id").getAsLong(), suggestion);
		return suggestion.get("id").getAsLong();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		if (override != null) {
			method = override;
		}
		String path = exchange.getRequestURI().getPath();
		JsonObject body = new JsonObject();
		try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
			JsonElement parsed = JsonParser.parseReader(in);
			if (parsed.isJsonObject()) {
				body = parsed.getAsJsonObject();
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, error("body is not JSON"));
			return;
		}
		Matcher app = APP_PATH.matcher(path);
		Matcher user = USER_PATH.matcher(path);
		if ("POST".equals(method) && path.equals("/v1/events/") && body.has("events")) {
			for (JsonElement event : body.getAsJsonArray("events")) {
				JsonObject stored = event.getAsJsonObject();
				if (body.has("device_id")) {
					stored.add("device_id", body.get("device_id"));
				}
				events.add(stored);
			}
			reply(exchange, 200, new JsonObject());
		} else if ("POST".equals(method) && app.matches()) {
			appCall(exchange, Integer.parseInt(app.group(1)), app.group(2), body);
		} else if (user.matches()) {
			long userId = Long.parseLong(user.group(1));
			JsonObject account = users.get(userId);
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (account == null || account.get("token").isJsonNull()
					|| !("TOKEN " + account.get("token").getAsString()).equals(auth)) {
				reply(exchange, 401, error("bad token"));
				return;
			}
			userCall(exchange, method, account, user.group(2), user.group(3), body);
		} else {
			reply(exchange, 404, error("no such path"));
		}
	}

	private void appCall(HttpExchange exchange, int appId, String call, JsonObject body) throws IOException {
		String key = apiKeys.get(appId);
		if (key == null || !body.has("salt") || !body.has("sig")
				|| !sha1(appId + key + body.get("salt").getAsString()).equals(body.get("sig").getAsString())) {
			reply(exchange, 403, error("bad signature"));
			return;
		}
		JsonObject account;
		if (call.equals("users")) {
			account = new JsonObject();
			account.addProperty("id", ids.incrementAndGet());
			account.addProperty("ixnoria_uid", UUID.randomUUID().toString());
			users.put(account.get("id").getAsLong(), account);
			importantPlaces.put(account.get("id").getAsLong(), new JsonArray());
		} else {
			account = null;
			for (JsonObject candidate : users.values()) {
				if (body.has("ixnoria_uid") && candidate.get("ixnoria_uid").equals(body.get("ixnoria_uid"))) {
					account = candidate;
				}
			}
			if (account == null) {
				reply(exchange, 404, error("no such user"));
				return;
			}
		}
		// Each sign-in gives a new token and records the device it came from.
		account.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
		JsonObject device = body.has("device") ? body.getAsJsonObject("device") : new JsonObject();
		if (!account.has("device_id")) {
			account.addProperty("device_id", ids.incrementAndGet());
		}
		device.addProperty("id", account.get("device_id").getAsLong());
		devices.put(account.get("device_id").getAsLong(), device);
		JsonObject response = new JsonObject();
		response.add("user", account);
		reply(exchange, 200, response);
	}

	private void userCall(HttpExchange exchange, String method, JsonObject account, String call, String id,
			JsonObject body) throws IOException {
		long userId = account.get("id").getAsLong();
		JsonObject response = new JsonObject();
		if (call.equals("rawdata") && id == null && method.equals("POST") && body.has("rows")) {
			for (JsonElement row : body.getAsJsonArray("rows")) {
				rawRows.add(row.getAsJsonObject());
			}
			response.addProperty("received", body.getAsJsonArray("rows").size());
		} else if (call.equals("sign-out") && id == null && method.equals("POST")) {
			account.add("token", null);
		} else if (call.equals("devices") && id != null && method.equals("PUT") && body.has("device")) {
			long deviceId = Long.parseLong(id);
			if (deviceId != account.get("device_id").getAsLong()) {
				reply(exchange, 404, error("no such device"));
				return;
			}
			JsonObject device = body.getAsJsonObject("device");
			device.addProperty("id", deviceId);
			devices.put(deviceId, device);
			response.add("device", device);
		} else if (call.equals("important-places") && id == null && method.equals("GET")) {
			JsonObject places = new JsonObject();
			places.add("places", importantPlaces.get(userId));
			response.add("important_places", places);
		} else if (call.equals("important-place-suggestions") && id == null && method.equals("GET")) {
			String query = exchange.getRequestURI().getQuery();
			String state = query != null && query.startsWith("state=") ? query.substring(6) : null;
			JsonArray list = new JsonArray();
			for (JsonObject suggestion : suggestions.values()) {
				if (suggestion.get("user_id").getAsLong() == userId
						&& (state == null || state.equals(suggestion.get("state").getAsString()))) {
					list.add(suggestion);
				}
			}
			response.add("important_place_suggestions", list);
		} else if (call.equals("important-place-suggestions") && id != null && method.equals("PATCH")) {
			JsonObject suggestion = suggestions.get(Long.parseLong(id));
			if (suggestion == null || suggestion.get("user_id").getAsLong() != userId || !body.has("state")) {
				reply(exchange, 404, error("no such suggestion"));
				return;
			}
			suggestion.add("state", body.get("state"));
			// Accepting names the suggested place and makes it one of the user's important places.
			if (body.get("state").getAsString().equals("accepted")) {
				JsonObject place = suggestion.getAsJsonObject("place");
				if (body.has("place")) {
					for (Map.Entry<String, JsonElement> field : body.getAsJsonObject("place").entrySet()) {
						place.add(field.getKey(), field.getValue());
					}
				}
				importantPlaces.get(userId).add(place);
			}
			response = suggestion;
		} else {
			reply(exchange, 404, error("no such call"));
			return;
		}
		reply(exchange, 200, response);
	}

	private static JsonObject error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		return error;
	}

	private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
