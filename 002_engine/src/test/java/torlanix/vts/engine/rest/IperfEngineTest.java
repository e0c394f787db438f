/*
 * Drives the REST controller end to end with real iperf processes: one iperf server on loopback,
 * started once for the class, is the peer for client setups, and a plain iperf client is pointed
 * at a server that the controller starts. Each test first creates a controller with PUT /v2/<id>
 * (or /v1/<id>), then PUTs setups to its configs to start or stop streams. It then reads results
 * and iperfstate to check the outcome. The base class deletes every controller after each test, so
 * a port held by one test is free for the next.
 */
package torlanix.vts.engine.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Running, stopping and reading tests through the iperf engine, on /v2 and /v1:
 * /usr/bin/fusion-iperf (stubs/) against a plain iperf server on loopback.
 */
public class IperfEngineTest extends RestTestBase {
	/**
	 * Port of the class-wide peer; SERVER_PORT is a different port, so a server the controller
	 * starts never collides with the peer.
	 */
	private static final int PEER_PORT = 5311;
	private static final int SERVER_PORT = 5312;
	/**
	 * Shared by all tests in the class; created once in startPeer and ended in stopPeer.
	 */
	private static Process peer;

	@BeforeClass
	public static void startPeer() throws Exception {
		peer = new ProcessBuilder("iperf", "-s", "-B", "127.0.0.1", "-p", String.valueOf(PEER_PORT))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		peer.destroy();
		// destroy only ends the peer, so any fusion-iperf processes the controller started are
		// killed here, and waitFor holds until killall is done.
		new ProcessBuilder("killall", "-9", "fusion-iperf").start().waitFor();
	}

	@Test
	public void clientRunsToCompletion() throws Exception {
		call("PUT", "/v2/11?test-ip=127.0.0.2", null);
		// Stream 1, client mode, two connections to the peer, 3 seconds.
		HttpResponse<String> started = call("PUT", "/v2/11/configs",
				"[" + setup(1, "START", "CLIENT", 2, PEER_PORT, 3, "127.0.0.1") + "]");
		assertEquals(200, started.statusCode());
		// The start response is an object keyed by stream number, so stream 1 is under "1".
		assertEquals(PEER_PORT, json(started).get("1").get("serverPort").asInt());
		// Right after start the state reads "Running-" followed by digits.
		assertTrue(call("GET", "/v2/11/iperfstate", null).body().matches("Running-\\d+"));

		JsonNode results = finalResults("/v2/11/results", 30);
		// A 3-second run should give at least two RUNNING results before the final one; the whole
		// list is the failure message.
		assertTrue(results.toString(), results.size() >= 3);
		for (int i = 0; i < results.size() - 1; i++) {
			assertEquals("RUNNING", results.get(i).get("state").asText());
			// Sequence numbers count from 1 in order, so result i carries i + 1.
			assertEquals(i + 1, results.get(i).get("sequenceNumber").asInt());
			assertTrue(results.get(i).get("throughputCur").asDouble() > 0);
		}
		JsonNode last = results.get(results.size() - 1);
		assertEquals("READY", last.get("state").asText());
		assertEquals("test completed", last.get("message").asText());
		assertTrue(last.get("mss").asInt() > 0);
		assertEquals("Stopped", call("GET", "/v2/11/iperfstate", null).body());

		JsonNode configs = json(call("GET", "/v2/11/configs", null));
		assertEquals(1, configs.size());
		assertEquals("127.0.0.2", configs.get(0).get("localIp").asText());
		// The configs read back are accepted again unchanged as a new PUT.
		assertEquals(200, call("PUT", "/v2/11/configs", configs.toString()).statusCode());
	}

	@Test
	public void serverIsReachedByAPlainClient() throws Exception {
		// In server mode the remote IP is sent empty.
		call("PUT", "/v2/12?test-ip=127.0.0.1", null);
		assertEquals(200, call("PUT", "/v2/12/configs",
				"[" + setup(2, "START", "SERVER", 1, SERVER_PORT, 2, "") + "]").statusCode());
		// Gives the controller's server time to listen before the plain client connects.
		Thread.sleep(2000);
		// A 2-second plain client; waitFor returns only when it has finished.
		new ProcessBuilder("iperf", "-c", "127.0.0.1", "-p", String.valueOf(SERVER_PORT), "-t", "2")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		JsonNode results = finalResults("/v2/12/results", 15);
		JsonNode last = results.get(results.size() - 1);
		assertEquals("READY", last.get("state").asText());
		// The server-side final result still reports transmitted bytes above zero.
		assertTrue(last.get("totalTxBytes").asLong() > 0);
	}

	@Test
	public void stopEndsARunningTest() throws Exception {
		call("PUT", "/v2/13?test-ip=127.0.0.2", null);
		// A 30-second run, so it is still going when STOP arrives.
		call("PUT", "/v2/13/configs", "[" + setup(1, "START", "CLIENT", 1, PEER_PORT, 30, "127.0.0.1") + "]");
		Thread.sleep(2000);
		// STOP carries no sequence number, yet the response reports stream "1" as STOP.
		HttpResponse<String> stopped = call("PUT", "/v2/13/configs", "[{\"state\":\"STOP\"}]");
		assertEquals(200, stopped.statusCode());
		assertEquals("STOP", json(stopped).get("1").get("state").asText());
		// The 5-second budget is far shorter than the 30-second run, so the final result must come
		// from the stop.
		JsonNode results = finalResults("/v2/13/results", 5);
		JsonNode last = results.get(results.size() - 1);
		assertEquals("READY", last.get("state").asText());
		assertEquals("stopped by workflow", last.get("message").asText());
		assertEquals("Stopped", call("GET", "/v2/13/iperfstate", null).body());
	}

	/**
	 * Controller 14 holds SERVER_PORT with a server; controller 15 asks for the same port.
	 */
	private static HttpResponse<String> startOnAHeldPort() throws Exception {
		// Controller 14 starts a server on SERVER_PORT first, and only then does controller 15 ask
		// for that port as a client.
		call("PUT", "/v2/14?test-ip=127.0.0.1", null);
		call("PUT", "/v2/15?test-ip=127.0.0.1", null);
		assertEquals(200, call("PUT", "/v2/14/configs",
				"[" + setup(1, "START", "SERVER", 1, SERVER_PORT, 2, "") + "]").statusCode());
		return call("PUT", "/v2/15/configs", "[" + setup(2, "START", "CLIENT", 1, SERVER_PORT, 2, "127.0.0.1") + "]");
	}

	@Test
	public void portHeldByAnotherControllerIsRefused() throws Exception {
		// A refused start answers 304.
		assertEquals(304, startOnAHeldPort().statusCode());
		JsonNode results = json(call("GET", "/v2/15/results", null));
		JsonNode last = results.get(results.size() - 1);
		assertEquals("FAILED", last.get("state").asText());
		// The failure message names the port that is already held.
		assertTrue(last.get("message").asText().contains(String.valueOf(SERVER_PORT)));
		// the same stream id as the holder's
		call("PUT", "/v2/17?test-ip=127.0.0.1", null);
		// Controller 17 uses stream 1 like holder 14, on the same port, and is refused as well.
		assertEquals(304, call("PUT", "/v2/17/configs",
				"[" + setup(1, "START", "CLIENT", 1, SERVER_PORT, 2, "127.0.0.1") + "]").statusCode());
	}

	@Test
	public void resultsETagGivesOnlyNewerResults() throws Exception {
		startOnAHeldPort();
		HttpResponse<String> all = call("GET", "/v2/15/results", null);
		// The ETag is the quoted result count: two results give "2".
		assertEquals("\"2\"", all.headers().firstValue("ETag").get());
		assertEquals(2, json(all).size());
		// An If-None-Match equal to the current count means nothing is newer, hence 304.
		assertEquals(304, call("GET", "/v2/15/results", null, "If-None-Match", "\"2\"").statusCode());
		// With "1", only the results after the first are returned: here the single FAILED one.
		JsonNode newer = json(call("GET", "/v2/15/results", null, "If-None-Match", "\"1\""));
		assertEquals(1, newer.size());
		assertEquals("FAILED", newer.get(0).get("state").asText());
	}

	@Test
	public void oldApiRunsTheSameTest() throws Exception {
		// The v1 controller is created without a test IP, and its configs give 404 until a setup
		// is sent.
		call("PUT", "/v1/16", null);
		assertEquals(404, call("GET", "/v1/16/configs", null).statusCode());
		HttpResponse<String> started = call("PUT", "/v1/16/configs",
				setup(3, "START", "CLIENT", 1, PEER_PORT, 2, "127.0.0.1"));
		assertEquals(200, started.statusCode());
		assertEquals("127.0.0.1", json(started).get("localIp").asText());

		JsonNode results = finalResults("/v1/16/results", 30);
		JsonNode last = results.get(results.size() - 1);
		assertEquals("test completed", last.get("message").asText());
		assertTrue(last.get("totalTxBytes").asLong() > 0);
		String count = String.valueOf(results.size());
		// v1 results follow the same ETag rule: the final count as If-None-Match gives 304.
		assertEquals(304, call("GET", "/v1/16/results", null, "If-None-Match", "\"" + count + "\"").statusCode());
		assertEquals(PEER_PORT, json(call("GET", "/v1/16/configs", null)).get("serverPort").asInt());
	}
}
