/*
 * Tests RestClient against the RentalServer that server() returns, using the requests that server
 * logs to tell cached answers from answers that went over the network. The first test repeats
 * calls inside and after their cache time. The second adds paths that answer with 302s, then
 * checks that calls through them still get the target's data.
 */
package pl.sybero;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import rentalserver.RentalServer;

public class RestClientTest extends AppSupport {
	@Test
	public void answersInsideCacheTimeComeFromTheCache() throws Exception {
		RestClient client = new RestClient(RuntimeEnvironment.getApplication());
		// Counting from the current size means requests already logged by earlier calls do not
		// affect the sums below.
		int sent = server().requests.size();
		JSONArray offices = client.getArray("getOffices", 500, "lang", "en", "giveAll", "1");
		assertEquals(client.getArray("getOffices", 500, "lang", "en", "giveAll", "1").toString(),
				offices.toString());
		client.postArray("geolocation2", 500, "addresses[0]", "Cracow Centre");
		JSONArray position = client.postArray("geolocation2", 500, "addresses[0]", "Cracow Centre");
		assertEquals(50.0675, position.getJSONObject(0).getDouble("lat"), 1e-6);
		// Four calls produced only two requests: the first getOffices and the first geolocation2,
		// so each repeat was answered locally.
		assertEquals(sent + 2, server().requests.size());
		// Sleeping 600 ms outlasts the 500 passed to every call, so both entries are stale and the
		// two calls below must reach the server again.
		Thread.sleep(600);
		client.getArray("getOffices", 500, "lang", "en", "giveAll", "1");
		client.postArray("geolocation2", 500, "addresses[0]", "Cracow Centre");
		assertEquals(sent + 4, server().requests.size());
	}

	/** Moves name on the server stand-in: it answers with a 302 to target, query kept. */
	private static void move(String name, final String target) throws Exception {
		final String base = server().baseUrl();
		// The field is private, so reflection is the only way in. HttpServer sends each request to
		// the context with the longest matching path, so these exact paths take priority over the
		// general /jsonapi/ handler.
		Field field = RentalServer.class.getDeclaredField("server");
		field.setAccessible(true);
		((HttpServer) field.get(server())).createContext("/jsonapi/" + name + ".json", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			exchange.getResponseHeaders().set("Location", base + target + ".json" + (query == null ? "" : "?" + query));
			// A length of -1 sends the 302 with no body.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
	}

	@Test(timeout = 20000)
	public void redirectsAreFollowedToTheirLocation() throws Exception {
		move("movedGeolocation", "geolocation2");
		// These two moves chain, so movedOffices takes two hops before reaching getOffices.
		move("movedOffices", "movedOfficesAgain");
		move("movedOfficesAgain", "getOffices");
		RestClient client = new RestClient(RuntimeEnvironment.getApplication());
		// A cache time of 0 sends the call over the network. The lat check only passes if
		// addresses[0] survives the redirect, because an unmatched address gives an object with no
		// lat, and reading it throws.
		JSONArray position = client.postArray("movedGeolocation", 0, "addresses[0]", "Cracow Centre");
		assertEquals(50.0675, position.getJSONObject(0).getDouble("lat"), 1e-6);
		assertEquals(5, client.getArray("movedOffices", 0, "lang", "en", "giveAll", "1").length());
	}
}
