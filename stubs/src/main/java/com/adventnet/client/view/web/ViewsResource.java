// Stand-in for the host server: the web console's table view endpoint, GET /emsapi/views/{viewName}?request parameters, answered by the view runner as the signed-in administrator.
package com.adventnet.client.view.web;

import com.adventnet.client.components.table.web.ViewRunner;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONObject;

@Path("views")
public class ViewsResource {

    private static final Logger LOGGER = Logger.getLogger(ViewsResource.class.getName());

    @GET
    @Path("{viewName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response view(@PathParam("viewName") String viewName, @Context HttpServletRequest request, @Context SecurityContext security) {
        // The view's role checks ask the request; it answers for the signed-in user.
        HttpServletRequest signedIn = new HttpServletRequestWrapper(request) {
            @Override
            public boolean isUserInRole(String role) {
                return security.isUserInRole(role);
            }
        };
        try {
            JSONObject result = ViewRunner.run(viewName, signedIn);
            if (result == null) {
                return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON)
                        .entity(new JSONObject().put("error", "No view named " + viewName).toString()).build();
            }
            return Response.ok(result.toString(), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "View " + viewName + " failed", e);
            return Response.serverError().type(MediaType.APPLICATION_JSON)
                    .entity(new JSONObject().put("error", String.valueOf(e)).toString()).build();
        }
    }
}
