/*
 * Exposes TCP controllers under /v1 as JSON REST endpoints. Each handler looks a controller up by
 * the id path segment through the static TCPController.find and answers 404 when it is absent,
 * then reads or changes that controller's configs, results or system states. Configs travel as
 * V1_TCPSetups on the wire and are converted to and from EngineTCPSetups, and results are
 * converted to V1_TCPResults. The results endpoint uses an ETag equal to the current result count,
 * so a client can poll for new entries only.
 */
package torlanix.vts.engine.rest;

import java.util.ArrayList;
import java.util.List;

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
import javax.ws.rs.core.UriInfo;

import jdsu.vts.shared.transferobjects.EngineIperfResults;
import jdsu.vts.shared.transferobjects.EngineIperfSetups;
import jdsu.vts.shared.transferobjects.EngineTCPResults;
import jdsu.vts.shared.transferobjects.EngineTCPSetups;
import jdsu.vts.shared.transferobjects.SystemState;
import jdsu.vts.shared.transferobjects.V1_TCPResults;
import jdsu.vts.shared.transferobjects.V1_TCPSetups;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torlanix.vts.engine.controller.FailedToBuildControllerException;
import torlanix.vts.engine.controller.TCPController;

/**
 * defines the REST resource to manage the TCP controllers.
 */
@Path("/v1")
public class V1_TCPControllerResource {
    private static final Logger logger = LoggerFactory.getLogger(V1_TCPControllerResource.class);

    @Context
    UriInfo uriInfo;

    /**
     * Lists every controller held in the static TCPController collection.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getControllers() {
        return Response.ok(TCPController.getCollection()).build();
    }

	@Path("/version")
	@GET
	@Produces("text/plain")
	public String getVersion() {
		return TCPController.getSwVersion();
	}

	/**
	 * Answers 409 both when the id is already registered and when construction fails. Otherwise it
	 * builds a controller bound to the server's local address for this request and returns 201
	 * with the id as the body.
	 */
	@Deprecated
    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addController(@PathParam("id") final String id, @Context final HttpServletRequest request) {
        if (TCPController.find(id) != null) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    	try {
    		new TCPController(id, request.getLocalAddr(), "");
        }
        catch (final FailedToBuildControllerException e) {
        	logger.error(e.getMessage());
            return Response.status(Response.Status.CONFLICT).build();
        }
        return Response.status(Response.Status.CREATED).entity(id).build();
    }

    /**
     * Returns 204 after asking the found controller to delete the id, or 404 when no controller
     * has that id.
     */
    @Path("/{id}")
    @DELETE
    public Response deleteController(@PathParam("id") final String id) {
    	TCPController controller = TCPController.find(id);
        if (controller == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        controller.delete(id);
        return Response.noContent().build();
    }
    
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getController(@PathParam("id") final String id) {
    	TCPController controller = TCPController.find(id);
        if (controller == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok(controller).build();
    }
    
    /**
     * Wraps the posted setup in an EngineTCPSetups and passes it to update as a one-element list.
     * The body echoes the controller's first stored config converted back to V1 form, or the
     * request body when none is stored. A false return from update gives 304 with no body instead.
     */
    @PUT
    @Path("/{id}/configs")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateConfigs(@PathParam("id") final String id, final V1_TCPSetups setups) {

    	TCPController controller = TCPController.find(id);
        if (controller == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        final EngineTCPSetups newSetup = new EngineTCPSetups(setups);
        final ArrayList<EngineIperfSetups> newSetups = new ArrayList<>();
        newSetups.add(newSetup);
        boolean updated = controller.update(newSetups);
        V1_TCPSetups setup = setups;
        if (!controller.getConfigs().isEmpty()) {
        	final List<EngineIperfSetups> values = new ArrayList<>(controller.getConfigs().values());
        	final EngineTCPSetups tcpSetup = (EngineTCPSetups) values.get(0);
        	setup = new V1_TCPSetups(tcpSetup);
        }
        if (updated) return Response.ok(setup).build();
        return Response.notModified().build();
    }

    /**
     * Answers 404 both for an unknown id and for a controller with no configs. Otherwise only the
     * first config value is returned, cast to EngineTCPSetups.
     */
    @GET
    @Path("/{id}/configs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfigs(@PathParam("id") final String id) {

    	final TCPController controller = TCPController.find(id);
        if (controller == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }      
    	final List<EngineIperfSetups> values = new ArrayList<>(controller.getConfigs().values());
        if (values.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        final V1_TCPSetups setup = new V1_TCPSetups((EngineTCPSetups)values.get(0));
        return Response.ok(setup).build();
    }

    @GET
    @Path("/{id}/results")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResults(@PathParam("id") final String id, @Context final HttpServletRequest req) {

        int currentResultIndex = 0;

    	final TCPController controller = TCPController.find(id);
        if (controller == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The ETag is the result count, so when there are no results the handler answers 304 even
        // to a client that sent no If-None-Match.
        currentResultIndex = controller.getResults().size();
        if (currentResultIndex == 0) {
        	logger.info("0 result");
        	return Response.notModified().build();
        }
        else {
        	EntityTag etag = new EntityTag(String.valueOf(currentResultIndex));
            String clientSequence = req.getHeader(HttpHeaders.IF_NONE_MATCH);
            int index = 0;
            boolean isFirst = true;
            if (clientSequence != null)
            {
                // Get rid of any weak prefix and quotes around the ETag; "*" matches any count.
                clientSequence = clientSequence.replaceAll("^(W/)?\"|\"$", "");
                
                if (etag.getValue().equals(clientSequence) || clientSequence.equals("*")) {
                    return Response.notModified().build();
                }
                // Any other tag is read as the last count the client saw. A non-numeric tag makes
                // parseInt throw NumberFormatException.
                index = Integer.parseInt(clientSequence);
                isFirst = false;
            }
        	// Without a header, the tail from key 0 is taken inclusively. With a header it is
        	// exclusive: for example, tag "3" against five results sends ETag "5" and only the
        	// entries whose keys are above 3.
        	final List<EngineIperfResults> values = new ArrayList<>(controller.getResults().tailMap(index, isFirst).values());

            final List<V1_TCPResults> oldValues = new ArrayList<V1_TCPResults>();
            // TCP-subtype entries use the TCP-specific V1_TCPResults constructor, and other
            // EngineIperfResults use the generic one. Null entries fail both instanceof checks and
            // are dropped.
            for (final EngineIperfResults value : values) {
                if (value instanceof EngineTCPResults)
                {
                    final V1_TCPResults oldValue = new V1_TCPResults((EngineTCPResults) value);
                    oldValues.add(oldValue);
                }
                else if (value instanceof EngineIperfResults)
                {
                    final V1_TCPResults oldValue = new V1_TCPResults(value);
                    oldValues.add(oldValue);
                }
            }
            // The anonymous GenericEntity subclass keeps the List<V1_TCPResults> element type
            // available to the JSON writer despite erasure.
            return Response.ok(new GenericEntity<List<V1_TCPResults>>(oldValues){}).tag(etag).build();
        }
    }

    @GET
    @Path("/{id}/system")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSystems(@PathParam("id") final String id) {

    	TCPController controller = TCPController.find(id);
        if (controller == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Wrapped in GenericEntity for the same reason, so the List<SystemState> type reaches the
        // message body writer.
        return Response.ok().entity(new GenericEntity<List<SystemState>>(controller.getSysStates()) {

        }).build();
    }
}
