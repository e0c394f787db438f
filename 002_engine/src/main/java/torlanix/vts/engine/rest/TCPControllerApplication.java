package torlanix.vts.engine.rest;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * The JAX-RS application that the web host starts: the API versions under /, the controllers
 * under /v1 and /v2.
 */
@ApplicationPath("/")
public class TCPControllerApplication extends Application {
	@Override
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<>();
		classes.add(TCPControllerApiVersion.class);
		classes.add(V1_TCPControllerResource.class);
		classes.add(V2_TCPControllerResource.class);
		return classes;
	}
}
