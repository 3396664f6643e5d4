/*
 * Maps REST requests under osdeployer/sdTasks onto SDTaskService, one endpoint per operation:
 * creating, changing, reading and deleting SD tasks, checking and suggesting task names, fetching
 * auth codes and image details, and building and downloading the tool and media. Each method
 * gathers its inputs from the request and returns the service's result unchanged. Writes and
 * downloads take the caller from the security context's user principal, and create and modify also
 * turn the X-Customer request property into a customer ID. Each endpoint declares its own
 * versioned media type, which JAX-RS matches against the request's headers.
 */
package com.me.osd.deployment.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.deployment.api.v1.service.SDTaskService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("osdeployer/sdTasks")
@OSDEnabled(checkOSDEnabled = true)
public class SDTaskController {
	
	/**
	 * Injected by the JAX-RS runtime for the current request; only the two download endpoints use
	 * it, passing it on to the service.
	 */
	@Context
	private HttpServletRequest servletRequest;
	/**
	 * Created along with the controller rather than injected, so each controller instance holds
	 * its own service object.
	 */
	SDTaskService sdTaskService = new SDTaskService();
	
	@GET
	@Path("status")
	@Produces("application/sdTaskCreatedStatus.v1+json")
	public Map isSDTaskCreated() {
		return sdTaskService.isSDTaskCreated();
	}
	
	@GET
	@Path("defaultName")
	@Produces("application/defaultSDTaskName.v1+json")
	public Map getNextSDTaskName() {
		return sdTaskService.getNextSDTaskName();
	}
	
	@GET
	@Path("checkName")
	@Produces("application/sdTaskNameAvailability.v1+json")
	public Map checkSDTaskName(@QueryParam("sdTaskName") String sdTaskName) {
		return sdTaskService.checkSDTaskNameAvailability(sdTaskName);
	}
	
	@GET
	@Path("authCode")
	@Produces("application/sdTaskAuthCode.v1+json")
	public Map getAuthCodeForSDTask() {
		// Without a task ID the service is called with null, so one service method serves both
		// this route and the per-task route below.
		return sdTaskService.getAuthCodeForSDTask(null);
	}
	
	@GET
	@Path("{sdTaskID}/authCode")
	@Produces("application/sdTaskAuthCode.v1+json")
	public Map getAuthCodeForSDTask(@PathParam("sdTaskID") Long sdTaskID) {
		return sdTaskService.getAuthCodeForSDTask(sdTaskID);
	}
	
	@POST
	@Path("")
	@Produces("application/sdTaskCreatedStatus.v1+json")
	@Consumes("application/SDTaskDetails.v1+json")
	public Map createSDTask(@Context ContainerRequestContext containerRequestContext, final Map sdTaskMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		// The property holds a customer ID as text, or "all" in any letter case. Null and "all"
		// both leave customerID null, and any other non-numeric text makes Long.parseLong throw
		// NumberFormatException. For example, "12" gives 12L and "ALL" gives null.
		String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
		Long customerID = null;
		if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
			customerID = Long.parseLong(customerIDStr);
		}
		
		return sdTaskService.addSDTask(sdTaskMap, user, customerID);
	}
	
	@PUT
	@Path("{sdTaskID}")
	@Produces("application/sdTaskCreatedStatus.v1+json")
	@Consumes("application/SDTaskDetails.v1+json")
	public Map modifySDTask(@Context ContainerRequestContext containerRequestContext, @PathParam("sdTaskID") Long sdTaskID,
							final Map sdTaskMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
		Long customerID = null;
		// Same customer rule as createSDTask: null or "all" means no customer ID is passed to the
		// service.
		if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
			customerID = Long.parseLong(customerIDStr);
		}
		
		return sdTaskService.modifySDTask(sdTaskID, sdTaskMap, user, customerID);
	}
	
	@GET
	@Path("{sdTaskID}")
	@Produces("application/SDTaskDetails.v1+json")
	public Map getSDTaskDetails(@PathParam("sdTaskID") Long sdTaskID) {
		return sdTaskService.getSDTaskDetails(sdTaskID);
	}
	
	@DELETE
	@Path("{sdTaskID}")
	@Produces("application/sdTaskDeleteStatus.v1+json")
	public Map deleteSDTask(@Context ContainerRequestContext containerRequestContext, @PathParam("sdTaskID") Long sdTaskID) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return sdTaskService.deleteSDTask(sdTaskID, user);
	}
	
	/**
	 * Shares the DELETE verb with the per-task route but has no path ID; the task IDs arrive in
	 * the request body map and go to the service overload that takes a map.
	 */
	@DELETE
	@Path("")
	@Produces("application/sdTaskDeleteStatus.v1+json")
	@Consumes("application/sdTaskIDs.v1+json")
	public Map deleteSDTasks(@Context ContainerRequestContext containerRequestContext, final Map sdTaskMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return sdTaskService.deleteSDTask(sdTaskMap, user);
	}
	
	@GET
	@Path("{sdTaskID}/toolDownload")
	@Produces("application/octet-stream")
	public Response downloadSDTool(@Context ContainerRequestContext containerRequestContext, @PathParam("sdTaskID") Long sdTaskID) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();

		// The raw servlet request is handed on here, and the service returns the whole binary
		// Response.
		return sdTaskService.downloadSDTool(sdTaskID, user, servletRequest);
	}
	
	/**
	 * A GET that asks the service to build the media archive and returns its status map;
	 * mediaDownload is the separate route that returns a file.
	 */
	@GET
	@Path("{sdTaskID}/createMedia")
	@Produces("application/sdMediaZipCreationStatus.v1+json")
	public Map createSDMedia(@Context ContainerRequestContext containerRequestContext, @PathParam("sdTaskID") Long sdTaskID) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		
		return sdTaskService.createSDMedia(sdTaskID, user);
	}
	
	@GET
	@Path("{sdTaskID}/mediaDownload")
	@Produces("application/octet-stream")
	public Response downloadSDMedia(@Context ContainerRequestContext containerRequestContext, @PathParam("sdTaskID") Long sdTaskID) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		
		return sdTaskService.downloadSDMedia(sdTaskID, user, servletRequest);
	}
	
	@GET
	@Path("{sdTaskID}/imageDetails")
	@Produces("application/sdImageDetails.v1+json")
	public Map getSDImageDetails(@PathParam("sdTaskID") Long sdTaskID) {
		return sdTaskService.getSDImageDetails(sdTaskID);
	}
}
