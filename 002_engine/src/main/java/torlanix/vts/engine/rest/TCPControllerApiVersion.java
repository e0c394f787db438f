/*
 * Serves the API version document at the root path. A static initializer reads the classpath
 * resource /apiVersions.json once, at class load, into a shared string, and every GET returns that
 * string unchanged as JSON. When the resource is missing or cannot be read, a built-in JSON that
 * lists a single /v1 link with unknown status is used instead.
 */
package torlanix.vts.engine.rest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * defines the resource returning the supported API versions.
 */
@Path("/")
public class TCPControllerApiVersion {
    private static final Logger logger = LoggerFactory.getLogger(TCPControllerApiVersion.class);
	private static final String version = "{\"versions\":[{\"id\":\"unknown\",\"status\":\"UNKNOWN\",\"links\":[{\"href\":\"/v1\",\"rel\":\"self\"}]}]}";
	private static String apiVersions;

	static {
        InputStream iStream = null;
		try {
			// getResourceAsStream returns null for a missing resource, so the available() call
			// below then throws NullPointerException, which the catch turns into the built-in
			// fallback.
			iStream = TCPControllerApiVersion.class.getResourceAsStream("/apiVersions.json");
			final byte []b = new byte[iStream.available()];
			final int bytes = iStream.read(b);
			if (bytes != 0) apiVersions = new String(b, StandardCharsets.US_ASCII);
		}
		catch (final NullPointerException | IOException e) {
			logger.warn("File or Class not found " + e.getMessage());
			apiVersions = version;
		}
        finally {
            if (iStream != null) {
                try {
                    iStream.close();
                }
                catch (final IOException e) {
                    logger.warn(" stream close error");
                }
            }			
        }
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getApiVersions() {
		return Response.ok().entity(apiVersions).build();
	}
}
