/*
 * Stand-in for the rental company's JSON server, which is out of reach: the JDK's HTTP server on
 * 127.0.0.1, answering the app's eight calls from data.json and the request. Image URLs in its
 * answers point back at it, and it answers them with one plain placeholder image.
 */
package rentalserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RentalServer {
	private static final String PATH = "/jsonapi/";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final HttpServer server;
	private final JSONObject data;
	private final byte[] placeholder;
	private int lastNumber;

	/** Each call as it arrived: its name, a space, then its parameters. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The saved reservations' parameters, by the number they were given. */
	public final Map<String, Map<String, List<String>>> reservations = new ConcurrentHashMap<>();

	public RentalServer() throws IOException, JSONException {
		data = new JSONObject(new String(read("data.json"), StandardCharsets.UTF_8));
		placeholder = read("placeholder.png");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	private static byte[] read(String resource) throws IOException {
		try (InputStream in = RentalServer.class.getResourceAsStream(resource)) {
			return read(in);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String name = exchange.getRequestURI().getPath().substring(PATH.length());
			byte[] body;
			String type = "application/json; charset=utf-8";
			if (name.startsWith("img/")) {
				body = placeholder;
				type = "image/png";
			} else {
				Map<String, List<String>> params = new TreeMap<>();
				parse(exchange.getRequestURI().getRawQuery(), params);
				parse(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
				name = name.replace(".json", "");
				requests.add(name + " " + params);
				Object answer = answer(name, params);
				if (answer == null) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (JSONException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Adds form or query pairs to params. The app adds dots to a key only to keep repeated keys
	 * apart, so "equipment[]." and "equipment[].." both count as "equipment[]".
	 */
	private static void parse(String pairs, Map<String, List<String>> params) throws IOException {
		if (pairs == null || pairs.isEmpty()) {
			return;
		}
		for (String pair : pairs.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			key = key.replaceAll("\\.+$", "");
			if (!params.containsKey(key)) {
				params.put(key, new ArrayList<String>());
			}
			params.get(key).add(value);
		}
	}

	private static String first(Map<String, List<String>> params, String key) {
		List<String> values = params.get(key);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	private static List<String> all(Map<String, List<String>> params, String key) {
		List<String> values = params.get(key);
		return values == null ? Collections.<String>emptyList() : values;
	}

	private Object answer(String name, Map<String, List<String>> params) throws JSONException {
		String lang = "pl".equals(first(params, "lang")) ? "pl" : "en";
		JSONArray out = new JSONArray();
		switch (name) {
		case "getClasses":
			for (JSONObject c : list("classes")) {
				JSONObject item = pick(c, lang, "id", "nazwa", "opis", "cena", "waluta", "depozyt");
				item.put("obrazURL", baseUrl() + "img/" + c.getInt("id") + ".png");
				item.put("obrazDuzyURL", baseUrl() + "img/" + c.getInt("id") + "_big.png");
				out.put(item);
			}
			return out;
		case "getOffices":
			for (JSONObject o : list("offices")) {
				// Without giveAll=1 the city delivery areas are left out.
				if ("1".equals(first(params, "giveAll")) || !o.getBoolean("miasto")) {
					out.put(pick(o, lang, "id", "nazwa", "adres", "kodPocztowy", "miejscowosc",
							"telefon", "email", "miasto"));
				}
			}
			return out;
		case "getCoords":
			for (JSONObject o : list("offices")) {
				if (!o.getBoolean("miasto")) {
					out.put(pick(o, lang, "id", "lat", "lng"));
				}
			}
			return out;
		case "getAdditions":
			for (JSONObject a : list("additions")) {
				out.put(pick(a, lang, "id", "nazwa", "cena", "waluta", "opis", "pakiet", "ilosc",
						"jednorazowa", "typ"));
			}
			return out;
		case "geolocation2":
			// addresses[0], addresses[1], ... hold office names; the answer keeps their order.
			for (int i = 0; params.containsKey("addresses[" + i + "]"); i++) {
				String address = first(params, "addresses[" + i + "]");
				JSONObject position = new JSONObject();
				for (JSONObject o : list("offices")) {
					JSONObject names = o.getJSONObject("nazwa");
					if (address.equals(names.getString("pl")) || address.equals(names.getString("en"))) {
						position = pick(o, lang, "lat", "lng");
					}
				}
				out.put(position);
			}
			return out;
		case "getCost":
			try {
				return cost(params, lang);
			} catch (Refusal r) {
				return new JSONObject().put("status", false).put("blad_loc", message(lang, r));
			}
		case "getCalculatorLoc":
			try {
				days(first(params, "recdate"), first(params, "retdate"));
				JSONObject pickup = office(first(params, "recloc"));
				JSONObject dropOff = office(first(params, "retloc"));
				return new JSONObject().put("koszt_odbioru", pickup.getDouble("odbior"))
						.put("koszt_zwrotu", dropOff.getDouble("zwrot")).put("waluta", "pln");
			} catch (Refusal r) {
				return new JSONObject().put("blad", message(lang, r));
			}
		case "saveReservation":
			return save(params, lang);
		default:
			return null;
		}
	}

	private JSONObject save(Map<String, List<String>> params, String lang) throws JSONException {
		for (String key : new String[] { "class_id", "start_date", "end_date", "start_location",
				"end_location", "name", "surname", "email", "phone" }) {
			if (first(params, key).trim().isEmpty()) {
				return new JSONObject().put("status", 1).put("blad_loc",
						data.getJSONObject("messages").getJSONObject(lang).getString("missing") + key);
			}
		}
		try {
			cost(params, lang);
		} catch (Refusal r) {
			return new JSONObject().put("status", 2).put("blad_loc", message(lang, r));
		}
		String number;
		synchronized (this) {
			number = "RZ/" + (1000 + ++lastNumber);
		}
		reservations.put(number, params);
		return new JSONObject().put("status", 0).put("numer_zewn", number);
	}

	/**
	 * Rental for whole days begun, the offices' pickup and return fees, each addition unit per day
	 * (once if one-off), the preparation fee, their total and the class's deposit.
	 */
	private JSONObject cost(Map<String, List<String>> params, String lang) throws JSONException, Refusal {
		JSONObject carClass = find("classes", first(params, "class_id"), "unknown_class");
		if (carClass.isNull("cena")) {
			throw new Refusal("no_price");
		}
		JSONObject pickup = office(first(params, "start_location"));
		JSONObject dropOff = office(first(params, "end_location"));
		int days = days(first(params, "start_date"), first(params, "end_date"));
		List<String> units = new ArrayList<>(all(params, "package"));
		units.addAll(all(params, "equipment[]"));
		units.addAll(all(params, "options[]"));
		double additions = 0;
		for (String id : units) {
			JSONObject addition = find("additions", id, "unknown_addition");
			additions += addition.getDouble("cena") * (addition.getInt("jednorazowa") == 1 ? 1 : days);
		}
		double rental = carClass.getDouble("cena") * days;
		double preparation = data.getDouble("preparationFee");
		double total = rental + pickup.getDouble("odbior") + dropOff.getDouble("zwrot") + additions + preparation;
		return new JSONObject().put("okres", days).put("wynajem", rental)
				.put("odbior", pickup.getDouble("odbior")).put("zwrot", dropOff.getDouble("zwrot"))
				.put("dodatki", additions).put("przygotowawcza", preparation).put("calkowity", total)
				.put("depozyt", carClass.getDouble("depozyt")).put("waluta", carClass.getString("waluta"));
	}

	private static int days(String start, String end) throws Refusal {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setLenient(false);
		try {
			Date from = format.parse(start);
			Date to = format.parse(end);
			if (!to.after(from)) {
				throw new Refusal("bad_dates");
			}
			return (int) ((to.getTime() - from.getTime() + DAY - 1) / DAY);
		} catch (ParseException e) {
			throw new Refusal("bad_dates");
		}
	}

	private JSONObject office(String id) throws JSONException, Refusal {
		return find("offices", id, "unknown_office");
	}

	private JSONObject find(String table, String id, String refusal) throws JSONException, Refusal {
		for (JSONObject item : list(table)) {
			if (String.valueOf(item.getInt("id")).equals(id)) {
				return item;
			}
		}
		throw new Refusal(refusal);
	}

	private List<JSONObject> list(String table) throws JSONException {
		JSONArray array = data.getJSONArray(table);
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			items.add(array.getJSONObject(i));
		}
		return items;
	}

	/** A copy of the given keys, each text held in both languages taken in lang. */
	private static JSONObject pick(JSONObject source, String lang, String... keys) throws JSONException {
		JSONObject item = new JSONObject();
		for (String key : keys) {
			Object value = source.get(key);
			item.put(key, value instanceof JSONObject ? ((JSONObject) value).getString(lang) : value);
		}
		return item;
	}

	private String message(String lang, Refusal refusal) throws JSONException {
		return data.getJSONObject("messages").getJSONObject(lang).getString(refusal.getMessage());
	}

	private static class Refusal extends Exception {
		Refusal(String messageKey) {
			super(messageKey);
		}
	}
}
