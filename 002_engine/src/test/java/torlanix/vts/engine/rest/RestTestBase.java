/*
 * Hosts TCPControllerApplication in an embedded Jetty server on a loopback port chosen at start,
 * and gives subclasses helpers to call it. The server starts once per test class through the
 * @BeforeClass hook, which JUnit runs before a subclass's own, and stops in @AfterClass. After
 * every test, DELETE /v2/all removes all controllers. call builds requests against the stored base
 * URL, json parses bodies, finalResults polls until a final state appears, and setup renders one
 * setup object.
 */
package torlanix.vts.engine.rest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Serves TCPControllerApplication through RESTEasy's servlet in Jetty on a free loopback port, as
 * the web host does, and calls it over HTTP.
 */
public abstract class RestTestBase {
	/**
	 * Set in startServer; base holds the scheme, host and chosen port that call prefixes to every
	 * path.
	 */
	private static Server server;
	private static String base;
	private static final HttpClient client = HttpClient.newHttpClient();
	protected static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Server();
		// No port is set, so Jetty picks a free one at start.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(HttpServletDispatcher.class, "/*");
		// Tells RESTEasy's dispatcher which JAX-RS Application class to serve.
		holder.setInitParameter("javax.ws.rs.Application", TCPControllerApplication.class.getName());
		server.setHandler(context);
		server.start();
		// getLocalPort gives the real port only after start.
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@After
	public void deleteControllers() throws Exception {
		// Removing all controllers between tests keeps ids and ports from carrying over.
		call("DELETE", "/v2/all", null);
	}

	/**
	 * Sends a request; headers come as name, value pairs.
	 */
	protected static HttpResponse<String> call(String method, String path, String json, String... headers)
			throws Exception {
		// A null json sends no body and no Content-Type, as for GET and DELETE.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(json));
		if (json != null) {
			request.header("Content-Type", "application/json");
		}
		// Headers are read in name, value pairs; an odd count runs past the array.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	protected static JsonNode json(HttpResponse<String> response) throws Exception {
		return mapper.readTree(response.body());
	}

	/**
	 * Polls the results until the last one is READY or FAILED, at most timeoutSeconds.
	 */
	protected static JsonNode finalResults(String path, int timeoutSeconds) throws Exception {
		JsonNode results = null;
		// Polls 4 times a second: a timeout of 30 gives up to 120 polls.
		for (int i = 0; i < timeoutSeconds * 4; i++) {
			HttpResponse<String> response = call("GET", path, null);
			// Other statuses, such as 304 before any results exist, are skipped and polled again.
			if (response.statusCode() == 200) {
				results = json(response);
				String state = results.get(results.size() - 1).get("state").asText();
				if (state.equals("READY") || state.equals("FAILED")) {
					return results;
				}
			}
			Thread.sleep(250);
		}
		// The message includes the last list read, or null if no poll returned 200.
		throw new AssertionError("no final result at " + path + ": " + results);
	}

	/**
	 * One setup as JSON.
	 */
	protected static String setup(int stream, String state, String mode, int connections, int port, int seconds,
			String remoteIp) {
		return "{\"sequenceNumber\":" + stream + ",\"state\":\"" + state + "\",\"mode\":\"" + mode
				+ "\",\"direction\":\"UPSTREAM\",\"connections\":" + connections + ",\"serverPort\":" + port
				+ ",\"txTime\":" + seconds + ",\"remoteIp\":\"" + remoteIp + "\"}";
	}
}
