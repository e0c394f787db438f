package torlanix.vts.engine.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jdsu.vts.shared.transferobjects.SystemProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Tests through the test engine: settings with system/model MAP-2100, the test engine stand-in
 * (stubs/) on localhost:27080.
 */
public class MtsEngineTest extends RestTestBase {
	/**
	 * Both are new for each test and released in stopEngine.
	 */
	private Process engine;
	private File settings;

	@Before
	public void startEngine() throws Exception {
		settings = File.createTempFile("map2100", ".ini");
		try (InputStream defaults = SystemProperties.class.getResourceAsStream("/settings.ini")) {
			String text = new String(defaults.readAllBytes(), StandardCharsets.UTF_8);
			// (?m) makes ^ and $ match at each line, so only the model= line is replaced and the
			// rest of the defaults stay.
			Files.writeString(settings.toPath(), text.replaceAll("(?m)^model=.*$", "model=MAP-2100"));
		}
		// Points the settings lookup at the temp copy for the duration of this test.
		System.setProperty(SystemProperties.SETTINGS_FILE_PROPERTY, settings.getPath());
		engine = new ProcessBuilder("python3", "../stubs/test-engine.py").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Up to 50 connection attempts 100 ms apart, about 5 seconds; it returns as soon as one
		// succeeds.
		for (int i = 0; i < 50; i++) {
			try (Socket probe = new Socket("127.0.0.1", 27080)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@After
	public void stopEngine() throws Exception {
		engine.destroy();
		// Waiting for exit ensures port 27080 is released before the next test starts another
		// script.
		engine.waitFor();
		System.clearProperty(SystemProperties.SETTINGS_FILE_PROPERTY);
		settings.delete();
	}

	private static void awaitStopped(String id) throws Exception {
		// Polls iperfstate up to 40 times at 250 ms, about 10 seconds, until it reads Stopped.
		for (int i = 0; i < 40 && !call("GET", "/v2/" + id + "/iperfstate", null).body().equals("Stopped"); i++) {
			Thread.sleep(250);
		}
		// Repeats the check so a timeout fails the test.
		assertEquals("Stopped", call("GET", "/v2/" + id + "/iperfstate", null).body());
	}

	@Test
	public void clientRunsToCompletionAndDeleteFreesTheTest() throws Exception {
		call("PUT", "/v2/42?test-ip=127.0.0.1", null);
		assertEquals(200, call("PUT", "/v2/42/configs",
				"[" + setup(1, "START", "CLIENT", 2, 5201, 3, "127.0.0.1") + "]").statusCode());
		// With this engine the state is plain "Running", with no numeric suffix.
		assertEquals("Running", call("GET", "/v2/42/iperfstate", null).body());

		JsonNode results = finalResults("/v2/42/results", 15);
		int last = 0;
		// Counts the leading RUNNING results; last ends up as the index of the first result that
		// is not RUNNING.
		while (results.get(last).get("state").asText().equals("RUNNING")) {
			last++;
		}
		assertTrue(results.toString(), last >= 2);
		for (int i = 0; i < last; i++) {
			assertEquals("RUNNING", results.get(i).get("state").asText());
			assertEquals(i + 1, results.get(i).get("sequenceNumber").asInt());
			// Every running interval reports both requested connections as established.
			assertEquals(2, results.get(i).get("establishedConnections").asInt());
		}
		// Transmitted bytes grow from the first to the last running result.
		assertTrue(results.get(last - 1).get("totalTxBytes").asLong() > results.get(0).get("totalTxBytes").asLong());
		assertEquals("READY", results.get(last).get("state").asText());
		assertEquals("test completed", results.get(last).get("message").asText());
		awaitStopped("42");

		// DELETE answers 204, and afterwards the engine reports no stats for any test id from 1 to
		// 20.
		assertEquals(204, call("DELETE", "/v2/42", null).statusCode());
		HttpClient client = HttpClient.newHttpClient();
		for (int test = 1; test <= 20; test++) {
			URI stats = URI.create("http://127.0.0.1:27080/restconf/data/testengine:test/test=" + test + "/stats");
			assertEquals(404, client.send(HttpRequest.newBuilder(stats).build(),
					java.net.http.HttpResponse.BodyHandlers.discarding()).statusCode());
		}
	}

	@Test
	public void stopEndsARunningTest() throws Exception {
		call("PUT", "/v2/43?test-ip=127.0.0.1", null);
		call("PUT", "/v2/43/configs", "[" + setup(1, "START", "CLIENT", 1, 5201, 30, "127.0.0.1") + "]");
		// Lets the run start and report before STOP is sent.
		Thread.sleep(2500);
		assertEquals(200, call("PUT", "/v2/43/configs", "[{\"state\":\"STOP\"}]").statusCode());
		JsonNode results = finalResults("/v2/43/results", 5);
		JsonNode last = results.get(results.size() - 1);
		assertEquals("READY", last.get("state").asText());
		assertEquals("stopped by workflow", last.get("message").asText());
		assertEquals("Stopped", call("GET", "/v2/43/iperfstate", null).body());
	}

	@Test
	public void lostEngineEndsTheTestWithTheError() throws Exception {
		call("PUT", "/v2/44?test-ip=127.0.0.1", null);
		call("PUT", "/v2/44/configs", "[" + setup(1, "START", "CLIENT", 1, 5201, 30, "127.0.0.1") + "]");
		Thread.sleep(2500);
		// The engine disappears while the 30-second run is still going.
		engine.destroy();
		engine.waitFor();
		awaitStopped("44");
		JsonNode results = json(call("GET", "/v2/44/results", null));
		// The final message carries the engine error, which mentions "Engine".
		assertTrue(results.toString(), results.get(results.size() - 1).get("message").asText().contains("Engine"));
	}

	@Test
	public void noEngineOrNonNumericIdIsRefused() throws Exception {
		// A non-numeric controller id is refused with 304 even while the engine is up.
		call("PUT", "/v2/abc?test-ip=127.0.0.1", null);
		assertEquals(304, call("PUT", "/v2/abc/configs",
				"[" + setup(1, "START", "CLIENT", 1, 5201, 3, "127.0.0.1") + "]").statusCode());
		// With the engine gone, a numeric id is refused too, and its results answer 304.
		engine.destroy();
		engine.waitFor();
		call("PUT", "/v2/45?test-ip=127.0.0.1", null);
		assertEquals(304, call("PUT", "/v2/45/configs",
				"[" + setup(1, "START", "CLIENT", 1, 5201, 3, "127.0.0.1") + "]").statusCode());
		assertEquals(304, call("GET", "/v2/45/results", null).statusCode());
		// the failed engine's HTTP client is stopped
		assertEquals(0, Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("HttpClient@")).count());
	}
}
