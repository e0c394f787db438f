/*
 * Exposes TCPController instances over REST under /v2, addressing each by a path id that is
 * resolved with the static TCPController.find. Every per-id endpoint first looks up the controller
 * and answers 404 when it is absent, then hands the work to the controller: configs, engine state,
 * results and system states. Creation reads the test IP from the request, falling back to the
 * Environment properties. Results support incremental polling through an ETag that holds the
 * result count. The class keeps no state of its own apart from its logger.
 */
package torlanix.vts.engine.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import jdsu.vts.shared.transferobjects.EngineIperfResults;
import jdsu.vts.shared.transferobjects.EngineIperfSetups;
import jdsu.vts.shared.transferobjects.SystemProperties;
import jdsu.vts.shared.transferobjects.SystemState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torlanix.vts.engine.controller.FailedToBuildControllerException;
import torlanix.vts.engine.controller.TCPController;

@Path("/v2")
public class V2_TCPControllerResource {

	private static final Logger logger = LoggerFactory.getLogger(V2_TCPControllerResource.class);
	
	/**
	 * Returns the software version.
	 * 
	 * @return software version
	 */
	@Path("/version")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String getSwVersion() {
		logger.info("/version GET");
		return TCPController.getSwVersion();
	}
	
	/**
	 * Returns all controllers.
	 * 
	 * @return the controllers mapped by id
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getControllers() {
		logger.info("/ GET");
		return Response.ok(TCPController.getCollection()).build();
	}

	/*******************************************************************************************
	 * Creating a controller. It is created only if it does not exist yet; otherwise
	 * HTTP 409 - Conflict is returned. The client sends the PUT with the proposed id.
	 *******************************************************************************************/
	@PUT
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response addController(@PathParam("id") String id,
			@Context HttpServletRequest request) {
		logger.info("/{id} PUT -> id: " + id);
		// The existence check runs before any construction. Both an existing id and a failed build
		// answer 409, so a client cannot tell them apart by status alone.
		TCPController controller = TCPController.find(id);
		if (controller != null) {
			logger.error("addController: resource already exist");
			return Response.status(Status.CONFLICT).build();
		}
		try {
			String testIp = request.getParameter("test-ip");
			// A missing or empty test-ip parameter falls back to the Environment source_ip
			// property. The interface name always comes from the properties and cannot be set by
			// the request.
			if (testIp == null || testIp.isEmpty()) {
				testIp = SystemProperties.getPropValue(
						"Environment",
						"source_ip");
			}
			String testInterfaceName = SystemProperties.getPropValue(
					"Environment", "test_ifc_name");
			logger.info(" Respective IP value " + testIp + ", interface="
					+ testInterfaceName);
			// The new object is not kept here. Later requests reach it only through
			// TCPController.find.
			new TCPController(id, testIp, testInterfaceName);
		} catch (FailedToBuildControllerException e) {
			logger.error("addController: " + e.getMessage());
			return Response.status(Status.CONFLICT).build();
		}

		logger.info("TCPController created.");
		// Answers 201 with the id itself as the body.
		return Response.status(Status.CREATED).entity(id).build(); // 201
	}

	/*******************************************************************************************
	 * Deleting a controller. The id "all" deletes every controller.
	 *******************************************************************************************/
	@Path("/{id}")
	@DELETE
	public Response deleteController(@PathParam("id") String id) {
		logger.info("/{id} DELETE -> id: " + id);
		
		// delete all controllers
		if(id.equals("all")){
			deleteAllController();
		} else {
			TCPController controller = TCPController.find(id);
			logger.info("/{id}  DELETE -> id: " + id);
			if (controller == null) {
				logger.error("deleteController: resource doesn't exist");
				return Response.status(Status.NOT_FOUND).build();
			}

			// The id is passed again to delete, matching the key the controller was found under.
			controller.delete(id);
		}
		
		logger.info("TCPContoller deleted.");
		return Response.noContent().build();
	}

	/**
	 * Calls delete on each entry of the map returned by getCollection, passing the map key as the
	 * id. With an empty map nothing happens.
	 */
	private void deleteAllController() {
		Map<String, TCPController> collection = TCPController.getCollection();
		for (Map.Entry<String, TCPController> e : collection.entrySet()) {
			String id = e.getKey();
			TCPController controller = e.getValue();
			controller.delete(id);
		}
	}
	
	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getController(@PathParam("id") String id) {
		logger.info("/{id} GET -> id: " + id);
		TCPController controller = TCPController.find(id);
		if (controller == null) {
			logger.error("get controller, TCPController not found");
			return Response.status(Status.NOT_FOUND).build();
		}

		logger.info("get controller OK");
		return Response.ok(controller).build();
	}

	/*******************************************************************************************
	 ********* list of configs **************
	 *********************************************************************************************/
	@PUT
	@Path("/{id}/configs")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateConfigs(@PathParam("id") String id, ArrayList<EngineIperfSetups> setups) {
		logger.info("/{id}/configs PUT -> id: " + id);
		for (EngineIperfSetups engineIperfSetups : setups) {
			logger.info(engineIperfSetups.toString());
		}
		TCPController controller = TCPController.find(id);
		if (controller == null) {
			logger.error("update configs TCPController not found");
			return Response.status(Status.NOT_FOUND).build();
		} 

		// update reports success as a boolean. On false the engine state is logged and 304 is
		// returned with no body, so the client receives neither the configs nor the state.
		if (controller.update(setups)) {
			logger.info("update confgis OK");
			return Response.ok(controller.getConfigs()).build(); // 200 OK
		}

		String engineState = controller.getEngineState();
		logger.warn("update confgis failed. state=" + engineState);
		return Response.notModified().build(); // 304 Not Modified
	}

	@GET
	@Path("/{id}/configs")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getConfigs(@PathParam("id") String id) {
		logger.info("/{id}/configs GET -> id: " + id);
		TCPController controller = TCPController.find(id);
		if (controller == null) {
			logger.error("get configs TCPController not found");
			return Response.status(Status.NOT_FOUND).build();
		}

		// The map values are copied into a list and wrapped in an anonymous GenericEntity
		// subclass. This lets the JSON provider see the element type despite erasure.
		List<EngineIperfSetups> values = new ArrayList<>(controller.getConfigs().values());
		logger.info("get configs OK");
		return Response.ok(new GenericEntity<List<EngineIperfSetups>>(values) {
		}).build();
	}

	/*******************************************************************************************
	 ********* iperfstate **************
	 *********************************************************************************************/
	@GET
	@Path("/{id}/iperfstate")
	@Produces(MediaType.TEXT_PLAIN)
	public Response getIperfState(@PathParam("id") String id) {
		logger.info("/{id}/iperfstate GET -> id: " + id);
		TCPController controller = TCPController.find(id);
		if (controller == null) {
			logger.error("get config state; not found tcpcontroller");
			return Response.status(Status.NOT_FOUND).build();
		}
 
		String engineState = controller.getEngineState();
		logger.info("Controller found, state=[" + engineState + "]");
		// An empty state string is treated the same as an unknown controller and answers 404.
		if (engineState.isEmpty()) {
			return Response.status(Status.NOT_FOUND).build();
		}

		return Response.ok().entity(engineState).build();
	}

	/*******************************************************************************************
	 ************* results **********
	 *********************************************************************************************/
	
	@GET
	@Path("/{id}/results")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getResults(@PathParam("id") String id, @Context HttpServletRequest req) {
		logger.info("/{id}/results GET -> id: " + id);
		TCPController controller = TCPController.find(id);
		if (controller == null) {
			logger.error("get results TCPController not found.");
			return Response.status(Status.NOT_FOUND).build();
		}

		// this is a snap shot index
		int currentResultIndex = controller.getResults().size();
		// With no results at all, 304 is returned whether or not the client sent If-None-Match.
		if (currentResultIndex == 0) {
			logger.warn("get results NotModified, zero results");
			return Response.notModified().build();
		}

		// The ETag carries the result count; a client sending back the last seen count
		// only receives the results after that index.
		EntityTag etag = new EntityTag(String.valueOf(currentResultIndex));
		// The ETag sent earlier arrives quoted, for example "\"5\"" or weak "W/\"5\"", so the prefix
		// and quotes are stripped before comparing or parsing. "*" matches any count.
		String clientSequence = req.getHeader(HttpHeaders.IF_NONE_MATCH);
		// Without a client tag, entries are taken from key 0 inclusive. With a tag, entries are
		// taken strictly after the client's count.
		int index = 0;
		boolean isFirst = true;
		if (clientSequence != null) {
			// Example: W/"3" becomes 3. Only the leading W/ and quote and the trailing quote are
			// removed.
			clientSequence = clientSequence.replaceAll("^(W/)?\"|\"$", "");
			if (etag.getValue().equals(clientSequence) || clientSequence.equals("*")) {
				logger.warn("get results NotModified, etag=" + etag.getValue() + ", request etag="
						+ clientSequence);
				return Response.notModified().build();
			} else {
				// A header that is not numeric once stripped makes Integer.parseInt throw
				// NumberFormatException, which is not caught here.
				index = Integer.parseInt(clientSequence);
				isFirst = false;
			}
		}

		// Example: the client sends "3" and the count is 5. Then index is 3 and the bound is
		// exclusive, so only entries keyed above 3 are returned, tagged "5". The client's next
		// request with "5" then gets 304 until more results arrive.
		List<EngineIperfResults> values = new ArrayList<>(controller.getResults().tailMap(index, isFirst).values());
		logger.info("get results OK, etag=" + etag.getValue());
		// tag sets the ETag header that the client echoes back in If-None-Match on its next poll.
		return Response.ok(new GenericEntity<List<EngineIperfResults>>(values) {
		}).tag(etag).build();
	} // getResults

	/*******************************************************************************************
	 ********* system state  **************
	 *********************************************************************************************/
	@GET
	@Path("/{id}/system")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSystems(@PathParam("id") String id) {
		logger.info("/{id}/system GET -> id: " + id);
		TCPController controller = TCPController.find(id);
		if (controller == null) {
			logger.error("getSystem TCPController not found");
			return Response.status(Status.NOT_FOUND).build();
		}

		logger.info("getSystem OK");
		// The system states list is wrapped in a GenericEntity for the same erasure reason as the
		// configs list.
		return Response.ok().entity(new GenericEntity<List<SystemState>>(controller.getSysStates()) {
		}).build();

	}

}
