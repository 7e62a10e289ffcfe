/*
 * Stand-in for the app's backend server, which can't be had: a small working replacement written
 * for this project, for tests and runs only (it is not compiled into the app). It serves the paths
 * that the app calls under R.string.server_address, in the shapes the app parses, from state held
 * in memory and loaded at start from stubs/server/seed.json. Dates in the seed are days relative to
 * the day the server starts. Calls that send an email and password are served only to a known user
 * with that password; others get 403.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

public class BackendServer {

	public static final int PORT = 8089;
	static final File SEED = new File("stubs/server/seed.json");
	static final File PLACEHOLDER = new File("stubs/server/files/placeholder.png");
	static final long DAY = 86400;

	final HttpServer server;
	final String base;
	/** Noon of the day the server starts, in Unix seconds */
	final long today;
	final JSONObject data;
	/** Texts received by feedbacks/add_content */
	public final List<String> feedbacks = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("backend stand-in listening on port " + (args.length > 0 ? args[0] : PORT));
	}

	public static BackendServer start(int port) throws IOException, JSONException {
		return new BackendServer(port);
	}

	BackendServer(int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(SEED.toPath()), StandardCharsets.UTF_8));
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		today = noon.getTimeInMillis() / 1000;
		base = "http://localhost:" + port + "/";
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The user with this email, as the server holds it */
	public JSONObject user(String email) throws JSONException {
		for (JSONObject user : list("users"))
			if (user.getString("email").equals(email))
				return user;
		return null;
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		try {
			if (path.startsWith("files/")) {
				sendFile(exchange, path);
				return;
			}
			if (path.equals("users/get_cities")) {
				send(exchange, 200, cities().toString());
				return;
			}
			JSONObject request = new JSONObject(readBody(exchange.getRequestBody()));
			if (path.equals("users/login")) {
				send(exchange, 200, login(request).toString());
				return;
			}
			JSONObject user = user(request.optString("email"));
			if (user == null || !user.getString("password").equals(request.optString("password"))) {
				send(exchange, 403, "{\"status\":\"unauthorized\"}");
				return;
			}
			String answer = answer(path, user, request);
			if (answer == null)
				send(exchange, 404, "{\"status\":\"not found\"}");
			else
				send(exchange, 200, answer);
		} catch (JSONException e) {
			send(exchange, 400, "{\"status\":\"bad request\"}");
		}
	}

	synchronized String answer(String path, JSONObject user, JSONObject request) throws JSONException {
		switch (path) {
			case "events/event_list":
				return orNull(eventList(user.getInt("city_id"), request.optLong("event_id")));
			case "users/calData":
				return orNull(calendarData(user));
			case "notifications/notList":
				return notifications(request.optLong("notification_id"));
			case "sponsors/sponsor_list":
				return sponsors();
			case "events/rate_list":
				return orNull(rates(request.getLong("finish_date")));
			case "events/category_detail":
				return categoryDetail(request.getLong("event_id"));
			case "eventComments/comments":
				return comments(request.getLong("event_id"));
			case "users/rate":
				return rate(user, request.getLong("event_id"), request.getDouble("rate"));
			case "users/calendars":
				return addToCalendar(user, request.getLong("event_id"), request.getLong("date"));
			case "users/delete_cal":
				return removeFromCalendar(user, request.getLong("event_id"), request.getLong("date"));
			case "feedbacks/add_content":
				feedbacks.add(request.getString("content"));
				return success();
			case "users/change_pass":
				user.put("password", request.getString("new_pass"));
				return success();
			case "users/edit_name":
				user.put("name", request.getString("name"));
				return success();
			case "users/edit_tell":
				user.put("phone", request.getString("tell"));
				return success();
			case "users/edit_city":
				user.put("city_id", request.getInt("city_id"));
				return success();
			default:
				return null;
		}
	}

	JSONArray cities() throws JSONException {
		JSONArray cities = new JSONArray();
		for (JSONObject city : list("cities"))
			cities.put(city);
		return cities;
	}

	synchronized JSONObject login(JSONObject request) throws JSONException {
		JSONObject user = user(request.optString("email"));
		JSONObject answer = new JSONObject();
		if (user == null || !user.getString("password").equals(request.optString("password")))
			return answer.put("status", "fail");
		return answer.put("status", "success").put("name", user.getString("name"))
				.put("phone", user.getString("phone")).put("city_id", user.getInt("city_id"));
	}

	JSONArray eventList(int cityId, long lastEventId) throws JSONException {
		JSONArray events = new JSONArray();
		for (JSONObject event : list("events")) {
			if (event.getInt("city_id") != cityId || event.getLong("id") <= lastEventId)
				continue;
			JSONObject item = eventJson(event);
			item.put("event_id", event.getLong("id"));
			item.put("very_large_image", event.getString("very_large_image"));
			item.put("holidays", event.getJSONArray("holidays"));
			events.put(item);
		}
		return events;
	}

	JSONArray calendarData(JSONObject user) throws JSONException {
		JSONArray entries = new JSONArray();
		JSONArray calendar = user.getJSONArray("calendar");
		for (int i = 0; i < calendar.length(); i++) {
			JSONObject entry = calendar.getJSONObject(i);
			JSONObject event = event(entry.getLong("event_id"));
			JSONObject item = eventJson(event);
			item.put("event_id", event.getLong("id"));
			item.put("date", date(entry));
			item.put("City", new JSONObject().put("id", event.getInt("city_id")));
			entries.put(item);
		}
		return entries;
	}

	/** The fields that the event list and the calendar data share */
	JSONObject eventJson(JSONObject event) throws JSONException {
		long start = today + event.getLong("start_day") * DAY;
		return new JSONObject()
				.put("title", event.getString("title"))
				.put("description", event.getString("description"))
				.put("category_id", event.getInt("category_id"))
				.put("start_date", start)
				.put("finish_date", start + (event.getLong("days") - 1) * DAY)
				.put("start_time", event.getString("start_time"))
				.put("finish_time", event.getString("finish_time"))
				.put("small_image", event.getString("small_image"))
				.put("large_image", event.getString("large_image"))
				.put("ave_rate", average(event))
				.put("Location", location(event.getInt("location_id")));
	}

	String notifications(long lastId) throws JSONException {
		JSONArray notifications = new JSONArray();
		for (JSONObject notification : list("notifications")) {
			if (notification.getLong("id") <= lastId)
				continue;
			long start = today + notification.getLong("start_day") * DAY;
			notifications.put(new JSONObject()
					.put("id", notification.getLong("id"))
					.put("title", notification.getString("title"))
					.put("short_description", notification.getString("short_description"))
					.put("long_description", notification.getString("long_description"))
					.put("small_image", notification.getString("small_image"))
					.put("big_image", notification.getString("big_image"))
					.put("start_date", start)
					.put("finish_date", start + notification.getLong("days") * DAY)
					.put("priority", notification.getInt("priority")));
		}
		return notifications.toString();
	}

	String sponsors() throws JSONException {
		JSONArray sponsors = new JSONArray();
		for (JSONObject sponsor : list("sponsors"))
			sponsors.put(sponsor);
		return sponsors.toString();
	}

	/** The average rate of each rated event that has not finished before the given day */
	JSONArray rates(long finishDate) throws JSONException {
		JSONArray rates = new JSONArray();
		for (JSONObject event : list("events")) {
			long finish = today + (event.getLong("start_day") + event.getLong("days") - 1) * DAY;
			if (event.getJSONObject("rates").length() > 0 && finish / DAY >= finishDate / DAY)
				rates.put(new JSONObject().put("id", event.getLong("id")).put("ave_rate", average(event)));
		}
		return rates;
	}

	String categoryDetail(long eventId) throws JSONException {
		JSONObject event = event(eventId);
		if (event == null)
			return "null";
		JSONObject details = new JSONObject(event.getJSONObject("details").toString());
		String trailer = details.optString("trailer_url", null);
		if (trailer != null && trailer.length() > 0)
			details.put("trailer_url", base + trailer);
		return details.toString();
	}

	String comments(long eventId) throws JSONException {
		JSONArray comments = new JSONArray();
		for (JSONObject comment : list("comments"))
			if (comment.getLong("event_id") == eventId)
				comments.put(comment);
		return comments.toString();
	}

	String rate(JSONObject user, long eventId, double rate) throws JSONException {
		JSONObject event = event(eventId);
		event.getJSONObject("rates").put(user.getString("email"), rate);
		return new JSONObject().put("average", average(event)).toString();
	}

	String addToCalendar(JSONObject user, long eventId, long date) throws JSONException {
		JSONArray calendar = user.getJSONArray("calendar");
		for (int i = 0; i < calendar.length(); i++) {
			JSONObject entry = calendar.getJSONObject(i);
			if (entry.getLong("event_id") == eventId && date(entry) == date)
				return new JSONObject().put("status", "repetitive data").toString();
		}
		calendar.put(new JSONObject().put("event_id", eventId).put("date", date));
		return new JSONObject().put("status", "ok").toString();
	}

	String removeFromCalendar(JSONObject user, long eventId, long date) throws JSONException {
		JSONArray calendar = user.getJSONArray("calendar");
		JSONArray kept = new JSONArray();
		for (int i = 0; i < calendar.length(); i++) {
			JSONObject entry = calendar.getJSONObject(i);
			if (entry.getLong("event_id") != eventId || date(entry) != date)
				kept.put(entry);
		}
		user.put("calendar", kept);
		return new JSONObject().put("status", "ok").toString();
	}

	/** A calendar entry's date: given by the app, or in the seed as days from today */
	long date(JSONObject entry) throws JSONException {
		return entry.has("date") ? entry.getLong("date") : today + entry.getLong("day") * DAY;
	}

	double average(JSONObject event) throws JSONException {
		JSONObject rates = event.getJSONObject("rates");
		if (rates.length() == 0)
			return 0;
		double sum = 0;
		for (Iterator<String> keys = rates.keys(); keys.hasNext(); )
			sum += rates.getDouble(keys.next());
		return sum / rates.length();
	}

	synchronized boolean isTrailer(String path) throws JSONException {
		for (JSONObject event : list("events"))
			if (path.equals(event.getJSONObject("details").optString("trailer_url")))
				return true;
		return false;
	}

	/** Whether the path names an image that an event, a notification or a sponsor holds */
	synchronized boolean isImage(String path) throws JSONException {
		List<String> images = new ArrayList<String>();
		for (JSONObject event : list("events"))
			for (String kind : new String[] {"small_image", "large_image", "very_large_image"})
				images.add("files/" + kind + "/" + event.getLong("id") + "/" + event.getString(kind));
		for (JSONObject notification : list("notifications"))
			for (String kind : new String[] {"small_image", "big_image"})
				images.add("files/notification/" + kind + "/" + notification.getLong("id") + "/"
						+ notification.getString(kind));
		for (JSONObject sponsor : list("sponsors"))
			images.add("files/photo/" + sponsor.getLong("id") + "/" + sponsor.getString("photo"));
		return images.contains(path);
	}

	JSONObject event(long id) throws JSONException {
		for (JSONObject event : list("events"))
			if (event.getLong("id") == id)
				return event;
		return null;
	}

	JSONObject location(int id) throws JSONException {
		for (JSONObject location : list("locations"))
			if (location.getInt("id") == id)
				return location;
		return null;
	}

	List<JSONObject> list(String name) throws JSONException {
		JSONArray array = data.getJSONArray(name);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
			items.add(array.getJSONObject(i));
		return items;
	}

	static String orNull(JSONArray array) {
		return array.length() == 0 ? "null" : array.toString();
	}

	static String success() throws JSONException {
		return new JSONObject().put("status", "success").toString();
	}

	/**
	 * A trailer that an event names is bytes made from its name; an image that an event, a
	 * notification or a sponsor names is the placeholder image; every other file is missing.
	 */
	void sendFile(HttpExchange exchange, String path) throws IOException, JSONException {
		byte[] body;
		if (path.startsWith("files/trailers/") ? !isTrailer(path) : !isImage(path)) {
			send(exchange, 404, "{\"status\":\"not found\"}");
			return;
		}
		if (path.startsWith("files/trailers/")) {
			body = new byte[256 * 1024];
			byte[] seed = path.getBytes(StandardCharsets.UTF_8);
			for (int i = 0; i < body.length; i++)
				body[i] = (byte) (seed[i % seed.length] + i / seed.length);
			exchange.getResponseHeaders().set("Content-Type", "video/mp4");
		} else {
			body = Files.readAllBytes(PLACEHOLDER.toPath());
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			body.write(buffer, 0, read);
		return body.toString("UTF-8");
	}
}
