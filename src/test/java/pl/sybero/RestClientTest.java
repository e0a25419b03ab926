package pl.sybero;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RestClientTest extends AppSupport {
	@Test
	public void answersInsideCacheTimeComeFromTheCache() throws Exception {
		RestClient client = new RestClient(RuntimeEnvironment.getApplication());
		int sent = server().requests.size();
		JSONArray offices = client.getArray("getOffices", 500, "lang", "en", "giveAll", "1");
		assertEquals(client.getArray("getOffices", 500, "lang", "en", "giveAll", "1").toString(),
				offices.toString());
		client.postArray("geolocation2", 500, "addresses[0]", "Cracow Centre");
		JSONArray position = client.postArray("geolocation2", 500, "addresses[0]", "Cracow Centre");
		assertEquals(50.0675, position.getJSONObject(0).getDouble("lat"), 1e-6);
		assertEquals(sent + 2, server().requests.size());
		Thread.sleep(600);
		client.getArray("getOffices", 500, "lang", "en", "giveAll", "1");
		client.postArray("geolocation2", 500, "addresses[0]", "Cracow Centre");
		assertEquals(sent + 4, server().requests.size());
	}
}
