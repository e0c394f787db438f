/*
 * Drives the controller REST API for both API versions through the call and json helpers of
 * RestTestBase. The tests create controllers with PUT on an id, then read, list and delete them.
 * The listing test expects exactly two controllers, so each test relies on starting with none.
 */
package torlanix.vts.engine.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import jdsu.vts.shared.transferobjects.SystemProperties;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Versions, creating, listing, reading and deleting controllers, and their system state.
 */
public class ControllerResourceTest extends RestTestBase {

	@Test
	public void apiVersionsComeFromTheResourceFile() throws Exception {
		JsonNode versions = json(call("GET", "/", null)).get("versions");
		assertEquals("v1", versions.get(0).get("id").asText());
		assertEquals("v2", versions.get(1).get("id").asText());
	}

	@Test
	public void softwareVersionIsTheProjectVersion() throws Exception {
		for (String path : new String[] { "/v1/version", "/v2/version" }) {
			HttpResponse<String> response = call("GET", path, null);
			assertEquals(200, response.statusCode());
			assertTrue(response.body(), response.body().matches("\\d+\\.\\d+\\.\\d+.*"));
		}
	}

	@Test
	public void createWithTestIpThenAgainIsConflict() throws Exception {
		// The address comes from the test-ip query parameter and the body is the id. A second PUT
		// on the same id answers 409 through either version.
		HttpResponse<String> created = call("PUT", "/v2/7?test-ip=127.0.0.3", null);
		assertEquals(201, created.statusCode());
		assertEquals("7", created.body());
		assertEquals(409, call("PUT", "/v2/7?test-ip=127.0.0.3", null).statusCode());
		assertEquals(409, call("PUT", "/v1/7", null).statusCode());
		assertEquals("127.0.0.3", json(call("GET", "/v2/7", null)).get("localIp").asText());
	}

	@Test
	public void createWithoutTestIpTakesTheSettings() throws Exception {
		assertEquals(201, call("PUT", "/v2/9", null).statusCode());
		JsonNode controller = json(call("GET", "/v2/9", null));
		// Without test-ip, the address and interface name are the source_ip and test_ifc_name
		// values of the Environment section in the settings.
		assertEquals(SystemProperties.getPropValue("Environment", "source_ip"), controller.get("localIp").asText());
		assertEquals(SystemProperties.getPropValue("Environment", "test_ifc_name"),
				controller.get("interfaceName").asText());
	}

	@Test
	public void createThroughV1TakesTheAddressTheRequestCameIn() throws Exception {
		assertEquals(201, call("PUT", "/v1/8", null).statusCode());
		assertEquals("127.0.0.1", json(call("GET", "/v1/8", null)).get("localIp").asText());
	}

	@Test
	public void listReadAndUnknownId() throws Exception {
		call("PUT", "/v2/5?test-ip=127.0.0.1", null);
		call("PUT", "/v1/6", null);
		for (String version : new String[] { "/v1", "/v2" }) {
			JsonNode all = json(call("GET", version, null));
			// Both versions list the same controllers as one JSON object keyed by id.
			assertEquals(2, all.size());
			assertTrue(all.has("5") && all.has("6"));
			assertEquals(200, call("GET", version + "/5", null).statusCode());
			assertEquals(404, call("GET", version + "/404", null).statusCode());
		}
	}

	@Test
	public void deleteOneThenAll() throws Exception {
		call("PUT", "/v2/1?test-ip=127.0.0.1", null);
		call("PUT", "/v2/2?test-ip=127.0.0.1", null);
		call("PUT", "/v2/3?test-ip=127.0.0.1", null);
		assertEquals(204, call("DELETE", "/v2/1", null).statusCode());
		assertEquals(404, call("GET", "/v2/1", null).statusCode());
		assertEquals(404, call("DELETE", "/v2/1", null).statusCode());
		assertEquals(204, call("DELETE", "/v1/2", null).statusCode());
		assertEquals(404, call("DELETE", "/v1/2", null).statusCode());
		// The id all removes every controller, which leaves an empty JSON object.
		assertEquals(204, call("DELETE", "/v2/all", null).statusCode());
		assertEquals("{}", call("GET", "/v2", null).body());
	}

	@Test
	public void systemStatesAndEngineStateOfANewController() throws Exception {
		call("PUT", "/v2/4?test-ip=127.0.0.1", null);
		// A new controller has collected no system states yet and has no engine state to read,
		// hence the 404.
		assertEquals("[]", call("GET", "/v2/4/system", null).body());
		assertEquals("[]", call("GET", "/v1/4/system", null).body());
		assertEquals(404, call("GET", "/v2/4/iperfstate", null).statusCode());
	}
}
