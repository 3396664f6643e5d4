/*
 * Serves the REST calls for computers worked on by the imaging agent, and hands each one to a
 * ResourceService held in a field. Many operations come in pairs on one path: a PUT or POST that
 * starts work on a computer, and a GET on the same path that reads its status. Some of those GETs
 * also take an initiatedTime query value. Handlers read the calling User from the security context
 * and a customer id from the "X-Customer" request property where the service needs them.
 * Annotations name which path, query or payload ids are to be checked against the customer
 * relation, and paths and media types come from the ResourceAPIPaths and ResourceMimeTypes
 * constants.
 */
package com.me.osd.common.api.v1.controller;

import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.common.api.v1.service.ResourceService;
import com.me.osd.common.api.v1.service.ResourceServiceConstants;
import com.me.osd.common.core.ResourceAPIPaths;
import com.me.osd.common.core.ResourceMimeTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

/**
 * Computers running the imaging agent (OSD resources) under osdeployer/resources: the image
 * creator component, disk info, shrink, image creation, user backup and import.
 */
@Path(ResourceAPIPaths.RESOURCE_MODULE)
@OSDEnabled(checkOSDEnabled = true)
public class ResourceController {

	/**
	 * Each controller instance builds its own service here, and every handler below only delegates
	 * to it, so results and errors are decided inside ResourceService.
	 */
	ResourceService resourceService = new ResourceService();

	/**
	 * Lists computers, optionally filtered by type, by whether the component is installed, and by
	 * ids. isComponentInstalled is a boxed Boolean and is null when absent. The RESOURCE_IDS query
	 * text named for the check is the same text that is split below.
	 */
	@GET
	@Path("")
	@Produces(ResourceMimeTypes.RESOURCES_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = ResourceServiceConstants.RESOURCE_IDS, resourceType = "osdResource")
	public List<Map> getResources(@QueryParam(ResourceServiceConstants.RESOURCE_TYPE) String resourceType,
			@QueryParam(ResourceServiceConstants.IS_COMPONENT_INSTALLED) Boolean isComponentInstalled,
			@QueryParam(ResourceServiceConstants.RESOURCE_IDS) String resourceIDs) {
		// Splits on commas only: "11,12" gives ["11","12"], a trailing comma is dropped, spaces
		// are kept, and null or "" gives an empty ArrayList. The ids stay strings, in a fixed-size
		// list.
		List resourceIDList = (resourceIDs != null && !resourceIDs.isEmpty()) ? Arrays.asList(resourceIDs.split(",")) : new ArrayList();
		return resourceService.getResources(resourceType, isComponentInstalled, resourceIDList);
	}

	/**
	 * Adds one computer from the body, whose remoteOfficeID key is named for a check. The customer
	 * id comes from "X-Customer": "17" gives 17L, and null or "all" in any letter case gives null.
	 * Any other non-numeric text makes Long.parseLong throw NumberFormatException.
	 */
	@POST
	@Path("")
	@Produces(ResourceMimeTypes.RESOURCE_ADDED_STATUS_JSON)
	@Consumes(ResourceMimeTypes.RESOURCE_DETAILS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, payload = "remoteOfficeID", resourceType = "osdRemoteOffice")
	public Map addResource(@Context ContainerRequestContext containerRequestContext, Map resourceMap) {
		String customId = (String) containerRequestContext.getProperty("X-Customer");
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		return resourceService.addResource(resourceMap, customerId);
	}

	/**
	 * Same path and method as addResource; the request's content type (several resources under
	 * "computers") picks this one.
	 */
	@POST
	@Path("")
	@Produces(ResourceMimeTypes.RESOURCES_ADDED_STATUS_JSON)
	@Consumes(ResourceMimeTypes.RESOURCES_DETAILS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	public Map addResources(@Context ContainerRequestContext containerRequestContext, Map resources) {
		// The customer id is derived as in addResource, and the whole body map goes to the
		// service's addResources.
		String customId = (String) containerRequestContext.getProperty("X-Customer");
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		return resourceService.addResources(resources, customerId);
	}

	/**
	 * Updates the computer named in the path from the body; no User and no customer id are passed.
	 */
	@PUT
	@Path(ResourceAPIPaths.RESOURCE_ID)
	@Produces(ResourceMimeTypes.RESOURCE_UPDATED_STATUS_JSON)
	@Consumes(ResourceMimeTypes.RESOURCE_DETAILS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map updateResourceDetails(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID, Map resourceMap) {
		return resourceService.updateResourceDetails(resourceID, resourceMap);
	}

	/**
	 * Removes one computer. resourceType is passed as given, null when absent, to the (Long,
	 * String) overload of removeResource.
	 */
	@DELETE
	@Path(ResourceAPIPaths.RESOURCE_ID)
	@Produces(ResourceMimeTypes.RESOURCE_REMOVED_STATUS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map removeResource(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID,
			@QueryParam(ResourceServiceConstants.RESOURCE_TYPE) String resourceType) {
		return resourceService.removeResource(resourceID, resourceType);
	}

	/**
	 * Bulk removal through the Map overload of the same service method; the ids travel under the
	 * body's RESOURCE_IDS key, which is the key named for the check.
	 */
	@DELETE
	@Path("")
	@Produces(ResourceMimeTypes.RESOURCE_REMOVED_STATUS_JSON)
	@Consumes(ResourceMimeTypes.REMOVE_RESOURCE_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, payload = ResourceServiceConstants.RESOURCE_IDS, resourceType = "osdResource")
	public Map removeResources(Map resourceMap) {
		return resourceService.removeResource(resourceMap);
	}

	/**
	 * Status of a single computer by path id; getResourcesStatus below reads several at once.
	 */
	@GET
	@Path(ResourceAPIPaths.RESOURCE_STATUS)
	@Produces(ResourceMimeTypes.RESOURCE_STATUS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map getResourceStatus(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID) {
		return resourceService.getResourceStatus(resourceID);
	}

	/**
	 * POST so that the computers (name and domain) can travel in the body.
	 */
	@POST
	@Path(ResourceAPIPaths.RESOURCES_STATUS)
	@Produces(ResourceMimeTypes.RESOURCES_STATUS_JSON)
	@Consumes(ResourceMimeTypes.RESOURCES_JSON)
	@CustomerSegmented(requireCustomerID = true)
	public List getResourcesStatus(Map resources) {
		// Sends the body map whole to the Map overload of getResourceStatus, which returns a List
		// here instead of the single-computer Map.
		return resourceService.getResourceStatus(resources);
	}

	/**
	 * Copies the image creator component to the computer; the GET on the same path reads the copy
	 * status. Both the path id and the body's remoteOfficeID are named for checks, and both the
	 * User and the customer id are passed, the latter derived as in addResource.
	 */
	@PUT
	@Path(ResourceAPIPaths.RESOURCE_COMPONENT_COPY)
	@Produces(ResourceMimeTypes.COMPONENT_COPY_STATUS_JSON)
	@Consumes(ResourceMimeTypes.COMPONENT_INSTALLATION_RESOURCE_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
		@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource"),
		@OSDValidation(checkCustomerRel = true, payload = "remoteOfficeID", resourceType = "osdRemoteOffice")
	})
	public Map copyImageCreatorComponent(@Context ContainerRequestContext containerRequestContext,
			@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID, Map resourceMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		String customId = (String) containerRequestContext.getProperty("X-Customer");
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		return resourceService.copyImageCreatorComponent(resourceID, resourceMap, user, customerId);
	}

	/**
	 * Unlike the other status reads, this takes isThroughDCAgent instead of initiatedTime; it is a
	 * boxed Boolean and null when absent.
	 */
	@GET
	@Path(ResourceAPIPaths.RESOURCE_COMPONENT_COPY)
	@Produces(ResourceMimeTypes.COMPONENT_COPY_STATUS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map getComponentCopyStatus(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID,
			@QueryParam("isThroughDCAgent") Boolean isThroughDCAgent) {
		return resourceService.getComponentCopyStatus(resourceID, isThroughDCAgent);
	}

	/**
	 * Passes the User and the body but no customer id, unlike copyImageCreatorComponent.
	 */
	@PUT
	@Path(ResourceAPIPaths.RESOURCE_COMPONENT_VALIDATE)
	@Produces(ResourceMimeTypes.COMPONENT_VALIDATE_STATUS_JSON)
	@Consumes(ResourceMimeTypes.COMPONENT_INSTALLATION_RESOURCE_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
		@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource"),
		@OSDValidation(checkCustomerRel = true, payload = "remoteOfficeID", resourceType = "osdRemoteOffice")
	})
	public Map validateImageCreatorComponent(@Context ContainerRequestContext containerRequestContext,
			@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID, Map resourceMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return resourceService.validateImageCreatorComponent(resourceID, resourceMap, user);
	}

	@GET
	@Path(ResourceAPIPaths.RESOURCE_COMPONENT_VALIDATE)
	@Produces(ResourceMimeTypes.COMPONENT_VALIDATE_STATUS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map getComponentValidateStatus(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID,
			@QueryParam(ResourceServiceConstants.INITIATED_TIME) Long initiatedTime) {
		// initiatedTime is a boxed Long and reaches the service as null when it is left out.
		return resourceService.getComponentValidateStatus(resourceID, initiatedTime);
	}

	/**
	 * Install and uninstall share one service call and differ only in the boolean.
	 */
	@PUT
	@Path(ResourceAPIPaths.RESOURCE_COMPONENT_INSTALL)
	@Produces(ResourceMimeTypes.COMPONENT_INSTALL_STATUS_JSON)
	@Consumes(ResourceMimeTypes.COMPONENT_INSTALLATION_RESOURCE_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
		@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource"),
		@OSDValidation(checkCustomerRel = true, payload = "remoteOfficeID", resourceType = "osdRemoteOffice")
	})
	public Map installImageCreatorComponent(@Context ContainerRequestContext containerRequestContext,
			@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID, Map resourceMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		// true selects install in the shared service call.
		return resourceService.installOrUninstallImageCreatorComponent(resourceID, true, resourceMap, user);
	}

	@GET
	@Path(ResourceAPIPaths.RESOURCE_COMPONENT_INSTALL)
	@Produces(ResourceMimeTypes.COMPONENT_INSTALL_STATUS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map getComponentInstallationStatus(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID,
			@QueryParam(ResourceServiceConstants.INITIATED_TIME) Long initiatedTime) {
		// Reads install status on the same path as the PUT above; initiatedTime is null when
		// absent.
		return resourceService.getComponentInstallationStatus(resourceID, initiatedTime);
	}

	@PUT
	@Path(ResourceAPIPaths.RESOURCE_COMPONENT_UNINSTALL)
	@Produces(ResourceMimeTypes.COMPONENT_UNINSTALL_STATUS_JSON)
	@Consumes(ResourceMimeTypes.COMPONENT_INSTALLATION_RESOURCE_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
		@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource"),
		@OSDValidation(checkCustomerRel = true, payload = "remoteOfficeID", resourceType = "osdRemoteOffice")
	})
	public Map uninstallImageCreatorComponent(@Context ContainerRequestContext containerRequestContext,
			@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID, Map resourceMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		// false selects uninstall; the checks and arguments are otherwise the same as for install.
		return resourceService.installOrUninstallImageCreatorComponent(resourceID, false, resourceMap, user);
	}

	@GET
	@Path(ResourceAPIPaths.RESOURCE_COMPONENT_UNINSTALL)
	@Produces(ResourceMimeTypes.COMPONENT_UNINSTALL_STATUS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map getComponentUninstallationStatus(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID,
			@QueryParam(ResourceServiceConstants.INITIATED_TIME) Long initiatedTime) {
		// Reads uninstall status; initiatedTime is passed through, null when absent.
		return resourceService.getComponentUninstallationStatus(resourceID, initiatedTime);
	}

	/**
	 * Starts a disk-info request with only the path id; the request has no body.
	 */
	@PUT
	@Path(ResourceAPIPaths.RESOURCE_DISK_INFO)
	@Produces(ResourceMimeTypes.DISK_INFO_STATUS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map initiateDiskInfoRequest(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID) {
		return resourceService.initiateDiskInfoRequest(resourceID);
	}

	@GET
	@Path(ResourceAPIPaths.RESOURCE_DISK_INFO)
	@Produces(ResourceMimeTypes.DISK_INFO_STATUS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map getDiskInfoStatus(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID,
			@QueryParam(ResourceServiceConstants.INITIATED_TIME) Long initiatedTime) {
		// The GET on the disk-info path, with initiatedTime passed through, null when absent.
		return resourceService.getDiskInfoStatus(resourceID, initiatedTime);
	}

	/**
	 * Sends the shrink-partition body to ask whether the partition can be shrunk; the GET on the
	 * same path reads the answer, by id only.
	 */
	@PUT
	@Path(ResourceAPIPaths.RESOURCE_SHRINK_AVAILABILITY)
	@Produces(ResourceMimeTypes.SHRINK_AVAILABILITY_STATUS_JSON)
	@Consumes(ResourceMimeTypes.SHRINK_PARTITION_DETAILS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map sendShrinkAvailabilityRequest(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID, Map shrinkMap) {
		return resourceService.sendShrinkAvailabilityRequest(resourceID, shrinkMap);
	}

	@GET
	@Path(ResourceAPIPaths.RESOURCE_SHRINK_AVAILABILITY)
	@Produces(ResourceMimeTypes.SHRINK_AVAILABILITY_STATUS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map getShrinkAvailabilityStatus(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID) {
		return resourceService.getShrinkAvailabilityStatus(resourceID);
	}

	/**
	 * Consumes the same partition-details media type as the availability request, but calls
	 * sendShrinkRequest; getShrinkStatus on the same path reads progress by id.
	 */
	@PUT
	@Path(ResourceAPIPaths.RESOURCE_SHRINK)
	@Produces(ResourceMimeTypes.SHRINK_STATUS_JSON)
	@Consumes(ResourceMimeTypes.SHRINK_PARTITION_DETAILS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map sendShrinkRequest(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID, Map shrinkMap) {
		return resourceService.sendShrinkRequest(resourceID, shrinkMap);
	}

	@GET
	@Path(ResourceAPIPaths.RESOURCE_SHRINK)
	@Produces(ResourceMimeTypes.SHRINK_STATUS_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map getShrinkStatus(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID) {
		return resourceService.getShrinkStatus(resourceID);
	}

	@PUT
	@Path(ResourceAPIPaths.RESOURCE_TIME_OUT)
	@Produces(ResourceMimeTypes.TIMEOUT_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource")
	public Map updateResourceTimeout(@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID,
			@QueryParam(ResourceServiceConstants.RESOURCE_STATE) String resourceState) {
		// resourceState is passed as raw text, null when absent.
		return resourceService.updateResourceTimeout(resourceID, resourceState);
	}

	/**
	 * Starts imaging of the computer. Three ids are named for checks: the path id, and the body's
	 * repositoryID and imageID keys. The User and the customer id, derived as in addResource, go
	 * to the service with the body.
	 */
	@POST
	@Path(ResourceAPIPaths.CREATE_IMAGE)
	@Produces(ResourceMimeTypes.IMAGE_CREATION_STATUS_JSON)
	@Consumes(ResourceMimeTypes.IMAGE_RESOURCE_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
		@OSDValidation(checkCustomerRel = true, pathParam = ResourceServiceConstants.RESOURCE_ID, resourceType = "osdResource"),
		@OSDValidation(checkCustomerRel = true, payload = "repositoryID", resourceType = "imageRepository"),
		@OSDValidation(checkCustomerRel = true, payload = "imageID", resourceType = "image")
	})
	public Map startImaging(@Context ContainerRequestContext containerRequestContext,
			@PathParam(ResourceServiceConstants.RESOURCE_ID) Long resourceID, Map resourceMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		String customId = (String) containerRequestContext.getProperty("X-Customer");
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		return resourceService.startImaging(resourceID, resourceMap, user, customerId);
	}

	/**
	 * Here the computer ids come from the body's RESOURCE_IDS key rather than from the path, and
	 * the body's repositoryID is named for a check too. The customer id is derived as in
	 * addResource.
	 */
	@POST
	@Path(ResourceAPIPaths.BACKUP_USERS)
	@Produces(ResourceMimeTypes.BACKUP_CREATION_STATUS_JSON)
	@Consumes(ResourceMimeTypes.BACKUP_RESOURCE_JSON)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
		@OSDValidation(checkCustomerRel = true, payload = ResourceServiceConstants.RESOURCE_IDS, resourceType = "osdResource"),
		@OSDValidation(checkCustomerRel = true, payload = "repositoryID", resourceType = "imageRepository")
	})
	public Map startUserBackup(@Context ContainerRequestContext containerRequestContext, Map backupUserMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		String customId = (String) containerRequestContext.getProperty("X-Customer");
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		return resourceService.startUserBackup(backupUserMap, user, customerId);
	}

	/**
	 * Imports computers from an uploaded CSV sent as multipart form data. remoteOfficeID is read
	 * from the query here, not from a body, and that query value is the one named for the check.
	 */
	@POST
	@Path(ResourceAPIPaths.IMPORT_RESOURCE)
	@Produces(ResourceMimeTypes.IMPORT_RESOURCE_STATUS_JSON)
	@Consumes("multipart/form-data")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
	public Response importResource(@Context ContainerRequestContext containerRequestContext, @Context HttpServletRequest request,
			@QueryParam(ResourceServiceConstants.RESOURCE_TYPE) String resourceType, @QueryParam("remoteOfficeID") Long remoteOfficeID) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		String customId = (String) containerRequestContext.getProperty("X-Customer");
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		// Reads the uploaded file stored under the ADD_RESOURCE_CSV form field, through the
		// platform's form-file API.
		File resourceCSVFile = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFile(request, ResourceServiceConstants.ADD_RESOURCE_CSV);
		Map importResponse = resourceService.importResource(resourceCSVFile, user, resourceType, remoteOfficeID, customerId);
		// Starts as 204 No Content. Only a non-empty result replaces it with 200 and the map as
		// the entity, so {} gives 204, while a map with one key gives 200 carrying that map.
		Response.ResponseBuilder response = Response.noContent();
		if (!importResponse.isEmpty()) {
			response = Response.ok().entity(importResponse);
		}
		return response.build();
	}
}
