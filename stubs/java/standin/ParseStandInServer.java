// Stand-in for the game's Parse backend: a plain HTTP server on 127.0.0.1 that keeps each class's
// objects in memory and answers what the Parse SDK sends for the wrapper's calls (queries with plain
// values, $ne and $in, order, skip, limit and count; create, update, delete) and keeps the pushes sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ParseStandInServer {
	private static ParseStandInServer s_instance;

	private final HttpServer mServer;
	private final Map<String, List<JSONObject>> mClasses = new LinkedHashMap<>();
	private final List<JSONObject> mPushes = new ArrayList<>();

	private ParseStandInServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/parse/", this::handle);
		mServer.start();
	}

	/** Starts the server on the port once per process; later calls give the running one. */
	public static synchronized ParseStandInServer start(int port) {
		if (s_instance == null) {
			try {
				s_instance = new ParseStandInServer(port);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return s_instance;
	}

	/** Stores an object of the class as a client's create would; objectId, createdAt and updatedAt given in fields are kept. */
	public synchronized JSONObject put(String className, JSONObject fields) {
		try {
			JSONObject l_obj = new JSONObject(fields.toString());
			String l_now = now();
			if (!l_obj.has("objectId")) {
				l_obj.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10));
			}
			if (!l_obj.has("createdAt")) {
				l_obj.put("createdAt", l_now);
			}
			if (!l_obj.has("updatedAt")) {
				l_obj.put("updatedAt", l_obj.getString("createdAt"));
			}
			objects(className).add(l_obj);
			return new JSONObject(l_obj.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The bodies of the pushes sent so far, oldest first. */
	public synchronized List<JSONObject> pushes() {
		return new ArrayList<>(mPushes);
	}

	private List<JSONObject> objects(String className) {
		return mClasses.computeIfAbsent(className, k -> new ArrayList<>());
	}

	private static String now() {
		SimpleDateFormat l_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		l_format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return l_format.format(new Date());
	}

	private void handle(HttpExchange exchange) throws IOException {
		int l_status = 200;
		String l_answer;
		try {
			// No application or REST key header is checked, unlike Parse, which refuses a request
			// without valid keys.
			String l_body = read(exchange.getRequestBody());
			JSONObject l_in = l_body.isEmpty() ? new JSONObject() : new JSONObject(l_body);
			String[] l_path = exchange.getRequestURI().getPath().substring("/parse/".length()).split("/");
			String l_method = l_in.optString("_method", exchange.getRequestMethod());
			synchronized (this) {
				if (l_path[0].equals("push")) {
					// Pushes are only recorded and answered with success; nothing is delivered to
					// devices as Parse would.
					mPushes.add(l_in);
					l_answer = "{\"result\":true}";
				} else if (l_path[0].equals("classes") && l_path.length == 2 && l_method.equals("GET")) {
					l_answer = query(l_path[1], l_in).toString();
				} else if (l_path[0].equals("classes") && l_path.length == 2 && l_method.equals("POST")) {
					JSONObject l_obj = put(l_path[1], l_in);
					l_answer = new JSONObject().put("objectId", l_obj.get("objectId")).put("createdAt", l_obj.get("createdAt")).toString();
					l_status = 201;
				} else if (l_path[0].equals("classes") && l_path.length == 3) {
					JSONObject l_obj = find(l_path[1], l_path[2]);
					if (l_obj == null) {
						l_status = 404;
						l_answer = "{\"code\":101,\"error\":\"Object not found.\"}";
					} else if (l_method.equals("PUT")) {
						// Body values are stored as they come, so Parse operations such as
						// {"__op":"Increment"} are kept literally instead of being applied.
						for (Iterator<String> l_keys = l_in.keys(); l_keys.hasNext(); ) {
							String l_key = l_keys.next();
							l_obj.put(l_key, l_in.get(l_key));
						}
						l_obj.put("updatedAt", now());
						l_answer = new JSONObject().put("updatedAt", l_obj.get("updatedAt")).toString();
					} else if (l_method.equals("DELETE")) {
						objects(l_path[1]).remove(l_obj);
						l_answer = "{}";
					} else {
						l_answer = l_obj.toString();
					}
				} else {
					l_status = 404;
					l_answer = "{\"code\":100,\"error\":\"unknown request\"}";
				}
			}
		} catch (JSONException | RuntimeException e) {
			l_status = 400;
			l_answer = "{\"code\":107,\"error\":\"" + e.getClass().getSimpleName() + "\"}";
		}
		byte[] l_bytes = l_answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(l_status, l_bytes.length);
		try (OutputStream l_out = exchange.getResponseBody()) {
			l_out.write(l_bytes);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream l_buf = new ByteArrayOutputStream();
		in.transferTo(l_buf);
		return l_buf.toString(StandardCharsets.UTF_8);
	}

	private JSONObject find(String className, String objectId) {
		for (JSONObject l_obj : objects(className)) {
			if (objectId.equals(l_obj.optString("objectId"))) {
				return l_obj;
			}
		}
		return null;
	}

	private JSONObject query(String className, JSONObject in) throws JSONException {
		JSONObject l_where = new JSONObject(in.optString("where", "{}"));
		List<JSONObject> l_found = new ArrayList<>();
		for (JSONObject l_obj : objects(className)) {
			if (matches(l_obj, l_where)) {
				l_found.add(l_obj);
			}
		}
		// Asking for a count gives only the count with no results, while Parse returns the
		// matching objects too unless limit is 0.
		if (in.optString("count").equals("1")) {
			return new JSONObject().put("results", new JSONArray()).put("count", l_found.size());
		}
		String l_order = in.optString("order");
		if (!l_order.isEmpty()) {
			Comparator<JSONObject> l_cmp = null;
			for (String l_key : l_order.split(",")) {
				boolean l_desc = l_key.startsWith("-");
				Comparator<JSONObject> l_next = byKey(l_desc ? l_key.substring(1) : l_key, l_desc);
				l_cmp = l_cmp == null ? l_next : l_cmp.thenComparing(l_next);
			}
			l_found.sort(l_cmp);
		}
		int l_skip = Integer.parseInt(in.optString("skip", "0"));
		int l_limit = Integer.parseInt(in.optString("limit", "100"));
		JSONArray l_results = new JSONArray();
		for (int l_i = l_skip; l_i < l_found.size() && l_i < l_skip + l_limit; l_i++) {
			l_results.put(l_found.get(l_i));
		}
		return new JSONObject().put("results", l_results);
	}

	private static boolean matches(JSONObject obj, JSONObject where) throws JSONException {
		for (Iterator<String> l_keys = where.keys(); l_keys.hasNext(); ) {
			String l_key = l_keys.next();
			Object l_cond = where.get(l_key);
			Object l_value = obj.opt(l_key);
			if (l_cond instanceof JSONObject && ((JSONObject) l_cond).has("$ne")) {
				if (same(l_value, ((JSONObject) l_cond).get("$ne"))) {
					return false;
				}
			} else if (l_cond instanceof JSONObject && ((JSONObject) l_cond).has("$in")) {
				JSONArray l_in = ((JSONObject) l_cond).getJSONArray("$in");
				boolean l_any = false;
				for (int l_i = 0; l_i < l_in.length() && !l_any; l_i++) {
					l_any = same(l_value, l_in.get(l_i));
				}
				if (!l_any) {
					return false;
				}
			} else if (!same(l_value, l_cond)) {
				return false;
			}
		}
		return true;
	}

	private static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		// Other values match by their text, so the string "5" equals the number 5, whereas Parse
		// compares the types as well.
		return a.toString().equals(b.toString());
	}

	/** Dates (ISO text or {"__type":"Date"}), numbers and strings in their order; missing values last either way. */
	private static Comparator<JSONObject> byKey(String key, boolean descending) {
		return (o1, o2) -> {
			Object l_a = sortValue(o1.opt(key));
			Object l_b = sortValue(o2.opt(key));
			if (l_a == null || l_b == null) {
				return l_a == l_b ? 0 : (l_a == null ? 1 : -1);
			}
			int l_res;
			if (l_a instanceof Number && l_b instanceof Number) {
				l_res = Double.compare(((Number) l_a).doubleValue(), ((Number) l_b).doubleValue());
			} else {
				l_res = l_a.toString().compareTo(l_b.toString());
			}
			return descending ? -l_res : l_res;
		};
	}

	private static Object sortValue(Object value) {
		if (value instanceof JSONObject && "Date".equals(((JSONObject) value).optString("__type"))) {
			return ((JSONObject) value).optString("iso");
		}
		return value == JSONObject.NULL ? null : value;
	}
}
