/*
 * Serves the REST calls for bootable media and for the WinPE tools behind them, by unpacking each
 * request and handing it to one MediaService held in a field. Handlers take ids and flags from the
 * path, the query or the JSON body. Where the service needs them, handlers also read the calling
 * User from the security context and a customer id from the request's "X-Customer" property. The
 * annotations on each handler name which path, query or payload ids are to be checked against the
 * customer relation, and for which resource type; the handler bodies do no checking themselves.
 * Every handler returns the service's answer unchanged, so content and errors are decided there.
 */
package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.common.api.v1.service.DriverServiceConstants;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.common.api.v1.service.MediaServiceConstants;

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
 * Bootable media (PXE, USB, ISO) and the WinPE tools they are built with, under osdeployer/media.
 */
@Path("osdeployer/media")
@OSDEnabled(checkOSDEnabled = true)
public class MediaController {

	/**
	 * Each controller instance builds its own service here, and every handler below only delegates
	 * to it, so what a call returns is decided inside MediaService rather than in this class.
	 */
	MediaService mediaService = new MediaService();

	/**
	 * mediaType is the type name (pxe, usb, iso); absent, every created media is listed.
	 */
	@GET
	@Path("")
	@Produces("application/media.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public List getMediaCreatedList(@QueryParam(MediaServiceConstants.MEDIA_TYPE) String mediaType) {
		// An absent query parameter arrives as null and is passed through as is.
		return mediaService.getMediaCreatedList(mediaType);
	}

	/**
	 * mediaType is the type code here (1 pxe, 2 usb, 3 iso); an absent value reaches the service
	 * as 0, which it refuses.
	 */
	@GET
	@Path("defaultName")
	@Produces("application/defaultMediaName.v1+json")
	public Map getDefaultMediaName(@QueryParam(MediaServiceConstants.MEDIA_TYPE) int mediaType) {
		// The literal path defaultName outranks the {mediaId} template of getMediaDetails, because
		// JAX-RS ranks paths with more literal characters first, so GET
		// osdeployer/media/defaultName lands here and never in getMediaDetails.
		return mediaService.getDefaultMediaName(mediaType);
	}

	/**
	 * Creates a media from the JSON body. excludeDisallowedDrivers is a primitive boolean, so
	 * leaving it out of the query sends false. The customer id is derived from "X-Customer": "42"
	 * gives 42L, while null or "all" in any letter case gives null. Any other non-numeric text
	 * makes Long.parseLong throw NumberFormatException before the service is called.
	 */
	@POST
	@Path("")
	@Produces("application/mediaCreationStatus.v1+json")
	@Consumes("application/mediaDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
		// Three keys of the body (remote office ids, driver ids, vendor driver ids) are each named
		// for a customer-relation check against their own resource type.
		@OSDValidation(checkCustomerRel = true, payload = MediaServiceConstants.REMOTE_OFFICE_IDS, resourceType = "osdRemoteOffice"),
		@OSDValidation(checkCustomerRel = true, payload = MediaServiceConstants.DRIVER_IDS, resourceType = "drivers"),
		@OSDValidation(checkCustomerRel = true, payload = MediaServiceConstants.VENDOR_DRIVER_IDS, resourceType = "driverVendorFileId")
	})
	public Map createMedia(@Context ContainerRequestContext containerRequestContext,
			@QueryParam(MediaServiceConstants.EXCLUDE_DISALLOWED_MEDIA_DRIVERS) boolean excludeDisallowedDrivers, Map mediaMap) {
		// The caller is the security context's principal, cast to the framework's User; it goes to
		// the service together with the body and the customer id.
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		String customId = (String) containerRequestContext.getProperty("X-Customer");
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		return mediaService.createMedia(mediaMap, user, customerId, excludeDisallowedDrivers);
	}

	/**
	 * Reads one media. The {mediaId} segment must convert to Long; text such as "abc" fails that
	 * conversion, which JAX-RS answers with 404 before this method runs. isDriverCacheNeeded is a
	 * primitive boolean and is false when absent.
	 */
	@GET
	@Path("{mediaId}")
	@Produces("application/mediaDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = MediaServiceConstants.MEDIA_ID, resourceType = "media")
	public Map getMediaDetails(@PathParam(MediaServiceConstants.MEDIA_ID) Long mediaId,
			@QueryParam(DriverServiceConstants.IS_DRIVER_CACHE_NEEDED) boolean isDriverCacheNeeded) {
		return mediaService.getMediaDetails(mediaId, isDriverCacheNeeded);
	}

	/**
	 * Only the media id reaches the service's mediaStatus; no user or customer is passed.
	 */
	@GET
	@Path("{mediaId}/status")
	@Produces("application/mediaStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = MediaServiceConstants.MEDIA_ID, resourceType = "media")
	public Map getMediaStatus(@PathParam(MediaServiceConstants.MEDIA_ID) Long mediaId) {
		return mediaService.mediaStatus(mediaId);
	}

	/**
	 * Deletes one media named in the path and passes the caller's User along. The DELETE on the
	 * bare path, deleteMultipleMedia, handles several ids sent in a body instead.
	 */
	@DELETE
	@Path("{mediaId}")
	@Produces("application/mediaDeletedStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = MediaServiceConstants.MEDIA_ID, resourceType = "media")
	public Map deleteMedia(@Context ContainerRequestContext containerRequestContext, @PathParam(MediaServiceConstants.MEDIA_ID) Long mediaId) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return mediaService.deleteMedia(mediaId, user);
	}

	/**
	 * The body map is passed whole, and its MEDIA_IDS key is the one named for the customer check.
	 */
	@DELETE
	@Path("")
	@Produces("application/mediaDeletedStatus.v1+json")
	@Consumes("application/mediaIds.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, payload = MediaServiceConstants.MEDIA_IDS, resourceType = "media")
	public Map deleteMultipleMedia(@Context ContainerRequestContext containerRequestContext, Map mediaMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return mediaService.deleteMultipleMedia(mediaMap, user);
	}

	/**
	 * mediaIds is a comma-separated list; the answer lists which of them SD tasks and zero-touch
	 * tasks use.
	 */
	@GET
	@Path("associatedTasks")
	@Produces("application/mediaAssociatedTasks.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.MEDIA_IDS, resourceType = "media")
	public Map getMediaMappedTasks(@QueryParam(MediaServiceConstants.MEDIA_IDS) String mediaIds) {
		// Splits on commas only. "4,9" gives ["4","9"], "4,,9" gives ["4","","9"], a trailing
		// comma is dropped by split, and spaces are kept, so "4, 9" gives "4" and " 9". Null or ""
		// gives an empty ArrayList. The ids stay strings, and the list from Arrays.asList has a
		// fixed size, so adding to it or removing from it throws.
		List mediaIDList = (mediaIds != null && !mediaIds.isEmpty()) ? Arrays.asList(mediaIds.split(",")) : new ArrayList();
		return mediaService.getMediaMappedTasks(mediaIDList);
	}

	/**
	 * Publishes a media to the remote offices named in the body. Unlike createMedia, it passes
	 * only the customer id, derived from "X-Customer" the same way, and no User.
	 */
	@PUT
	@Path("{mediaId}/publish")
	@Produces("application/mediaPublishStatus.v1+json")
	@Consumes("application/mediaPublishDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
		@OSDValidation(checkCustomerRel = true, pathParam = MediaServiceConstants.MEDIA_ID, resourceType = "media"),
		@OSDValidation(checkCustomerRel = true, payload = MediaServiceConstants.REMOTE_OFFICE_IDS, resourceType = "osdRemoteOffice")
	})
	public Map publishMedia(@Context ContainerRequestContext containerRequestContext, @PathParam(MediaServiceConstants.MEDIA_ID) Long mediaId, Map mediaMap) {
		String customId = (String) containerRequestContext.getProperty("X-Customer");
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		return mediaService.publishMedia(mediaId, mediaMap, customerId);
	}

	/**
	 * Looks the media up by remote office id alone; an absent query parameter reaches the service
	 * as null.
	 */
	@GET
	@Path("publishedPxeMedia")
	@Produces("application/publishedPxeMediaDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_ID, resourceType = "osdRemoteOffice")
	public Map getPublishedPxeMediaDetails(@QueryParam(MediaServiceConstants.REMOTE_OFFICE_ID) Long remoteOfficeId) {
		return mediaService.getPublishedPxeMediaDetails(remoteOfficeId);
	}

	/**
	 * formatDisk is a boxed Boolean, so an absent flag reaches the service as null rather than
	 * false. copyToDir is passed as given, null when absent.
	 */
	@PUT
	@Path("{mediaId}/copy")
	@Produces("application/mediaCopyStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = MediaServiceConstants.MEDIA_ID, resourceType = "media")
	public Map copyMediaToUsb(@PathParam(MediaServiceConstants.MEDIA_ID) Long mediaId,
			@QueryParam(MediaServiceConstants.FORMAT_DISK) Boolean formatDisk, @QueryParam(MediaServiceConstants.COPY_TO_DIR) String copyToDir) {
		return mediaService.copyMediaToUsb(mediaId, formatDisk, copyToDir);
	}

	/**
	 * Both the media id and the remote office id are named for customer checks. The customer id
	 * comes from "X-Customer" exactly as in createMedia.
	 */
	@PUT
	@Path("{mediaId}/zip")
	@Produces("application/mediaZipCreationStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
		@OSDValidation(checkCustomerRel = true, pathParam = MediaServiceConstants.MEDIA_ID, resourceType = "media"),
		@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_ID, resourceType = "osdRemoteOffice")
	})
	public Map createZipFile(@Context ContainerRequestContext containerRequestContext, @PathParam(MediaServiceConstants.MEDIA_ID) Long mediaId,
			@QueryParam(MediaServiceConstants.REMOTE_OFFICE_ID) Long remoteOfficeId) {
		String customId = (String) containerRequestContext.getProperty("X-Customer");
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		return mediaService.createZipFile(mediaId, remoteOfficeId, customerId);
	}

	/**
	 * Returns the service's JAX-RS Response as is, so the stream and its headers are set there;
	 * the servlet request and the User are handed over for that.
	 */
	@GET
	@Path("{mediaId}/download")
	@Produces("application/octet-stream")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
		@OSDValidation(checkCustomerRel = true, pathParam = MediaServiceConstants.MEDIA_ID, resourceType = "media"),
		@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_ID, resourceType = "osdRemoteOffice")
	})
	public Response downloadMedia(@Context ContainerRequestContext containerRequestContext, @PathParam(MediaServiceConstants.MEDIA_ID) Long mediaId,
			@QueryParam(MediaServiceConstants.REMOTE_OFFICE_ID) Long remoteOfficeId, @Context HttpServletRequest servletRequest) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return mediaService.downloadMedia(mediaId, remoteOfficeId, user, servletRequest);
	}

	/**
	 * Same shape as downloadMedia, but with no remote office id, and it calls the service's
	 * downloadMediaDownloaderTool instead.
	 */
	@GET
	@Path("{mediaId}/toolDownload")
	@Produces("application/octet-stream")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = MediaServiceConstants.MEDIA_ID, resourceType = "media")
	public Response downloadMediaDownloaderTool(@Context ContainerRequestContext containerRequestContext, @PathParam(MediaServiceConstants.MEDIA_ID) Long mediaId,
			@Context HttpServletRequest servletRequest) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return mediaService.downloadMediaDownloaderTool(mediaId, user, servletRequest);
	}

	/**
	 * remoteOfficeId is null when absent and is passed unchanged, alongside the path id.
	 */
	@GET
	@Path("{mediaId}/replications")
	@Produces("application/mediaReplicationDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
		@OSDValidation(checkCustomerRel = true, pathParam = MediaServiceConstants.MEDIA_ID, resourceType = "media"),
		@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_ID, resourceType = "osdRemoteOffice")
	})
	public List getMediaReplicationDetails(@PathParam(MediaServiceConstants.MEDIA_ID) Long mediaId,
			@QueryParam(MediaServiceConstants.REMOTE_OFFICE_ID) Long remoteOfficeId) {
		return mediaService.getMediaReplicationDetails(mediaId, remoteOfficeId);
	}

	/**
	 * The literal segments "replications/inProgress" after the id make this a separate route from
	 * getMediaReplicationDetails; only the media id is passed.
	 */
	@GET
	@Path("{mediaId}/replications/inProgress")
	@Produces("application/mediaReplicationInProgressDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = MediaServiceConstants.MEDIA_ID, resourceType = "media")
	public Map getMediaReplicationInProgressDetails(@PathParam(MediaServiceConstants.MEDIA_ID) Long mediaId) {
		return mediaService.getMediaReplicationInProgressDetails(mediaId);
	}

	@PUT
	@Path("{mediaId}/replications/stop")
	@Produces("application/mediaReplicationStoppedStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = MediaServiceConstants.MEDIA_ID, resourceType = "media")
	public Map stopZeroTouchMediaReplication(@PathParam(MediaServiceConstants.MEDIA_ID) Long mediaId) {
		// Only the media id reaches the service; the request carries no body.
		return mediaService.stopZeroTouchMediaReplication(mediaId);
	}

	/**
	 * taskID is the zero-touch deployment task whose media replication is started again.
	 */
	@PUT
	@Path("replications/retry")
	@Produces("application/mediaReplicationRetryStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map retryReplication(@QueryParam("taskID") Long taskID) {
		// An absent taskID arrives as null. The path "replications/retry" begins with a literal,
		// so it is never read as a media id.
		return mediaService.retryReplication(taskID);
	}

	/**
	 * Shares its path with the PUT below, and the HTTP method picks which one runs. fields is
	 * handed over as raw text, and its format is left to the service.
	 */
	@GET
	@Path("winPeTools")
	@Produces("application/winPeTools.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_ID, resourceType = "osdRemoteOffice")
	public List<Map> getWinPeToolList(@QueryParam(MediaServiceConstants.FIELDS) String fields,
			@QueryParam(MediaServiceConstants.REMOTE_OFFICE_ID) Long remoteOfficeId) {
		return mediaService.getWinPeToolList(fields, remoteOfficeId);
	}

	/**
	 * Asks a remote office for its WinPE tools; getWinPeToolList reports them once it answers.
	 */
	@PUT
	@Path("winPeTools")
	@Produces("application/winPeToolRequestStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_ID, resourceType = "osdRemoteOffice")
	public Map sendWinPeToolListRequest(@QueryParam(MediaServiceConstants.REMOTE_OFFICE_ID) Long remoteOfficeId) {
		// Only the remote office id is sent; the reply is the status of the request, not the tool
		// list.
		return mediaService.sendWinPeToolListRequest(remoteOfficeId);
	}

	/**
	 * The versions not yet installed.
	 */
	@GET
	@Path("winPeTools/versions")
	@Produces("application/winPeVersions.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_ID, resourceType = "osdRemoteOffice")
	public List getWinPeVersions(@QueryParam(MediaServiceConstants.REMOTE_OFFICE_ID) Long remoteOfficeId) {
		// The literal "versions" segment outranks the {winPeVersion} template of getWinPeDetails,
		// so this route is never read as a version named "versions".
		return mediaService.getWinPeVersions(remoteOfficeId);
	}

	/**
	 * winPeVersion is a primitive int path parameter, so a non-numeric segment fails conversion
	 * and JAX-RS answers 404 without calling this method.
	 */
	@GET
	@Path("winPeTools/{winPeVersion}")
	@Produces("application/winPeDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_ID, resourceType = "osdRemoteOffice")
	public Map getWinPeDetails(@PathParam(MediaServiceConstants.WIN_PE_VERSION) int winPeVersion,
			@QueryParam(MediaServiceConstants.REMOTE_OFFICE_ID) Long remoteOfficeId) {
		return mediaService.getWinPeDetails(winPeVersion, remoteOfficeId);
	}

	/**
	 * Here winPeVersion is a boxed query Integer, so leaving it out sends null rather than 0.
	 */
	@GET
	@Path("winPeDownload")
	@Produces("application/winPeDownloadStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_ID, resourceType = "osdRemoteOffice")
	public Map getWinPeDownloadStatus(@QueryParam(MediaServiceConstants.WIN_PE_VERSION) Integer winPeVersion,
			@QueryParam(MediaServiceConstants.REMOTE_OFFICE_ID) Long remoteOfficeId) {
		return mediaService.getWinPeDownloadStatus(winPeVersion, remoteOfficeId);
	}

	/**
	 * The service takes the body map first, then the User, then the office id, which is the
	 * reverse of how this method's parameters are ordered.
	 */
	@POST
	@Path("winPeDownload")
	@Produces("application/winPeDownloadInitiatedStatus.v1+json")
	@Consumes("application/winPeDownloadDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_ID, resourceType = "osdRemoteOffice")
	public Map startWinPeDownload(@Context ContainerRequestContext containerRequestContext,
			@QueryParam(MediaServiceConstants.REMOTE_OFFICE_ID) Long remoteOfficeId, Map winPeDownloadMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return mediaService.startWinPeDownload(winPeDownloadMap, user, remoteOfficeId);
	}

	/**
	 * Takes the same version and office query parameters as getWinPeDownloadStatus; both are null
	 * when absent.
	 */
	@PUT
	@Path("winPeDownload/stop")
	@Produces("application/winPeDownloadStoppedStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_ID, resourceType = "osdRemoteOffice")
	public Map stopWinPeDownload(@QueryParam(MediaServiceConstants.WIN_PE_VERSION) Integer winPeVersion,
			@QueryParam(MediaServiceConstants.REMOTE_OFFICE_ID) Long remoteOfficeId) {
		return mediaService.stopWinPeDownload(winPeVersion, remoteOfficeId);
	}

	/**
	 * Passes the office id straight through, null when absent.
	 */
	@GET
	@Path("deploymentKits")
	@Produces("application/deploymentKits.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_ID, resourceType = "osdRemoteOffice")
	public List<Map> getDeploymentKits(@QueryParam(MediaServiceConstants.REMOTE_OFFICE_ID) Long remoteOfficeId) {
		return mediaService.getDeploymentKits(remoteOfficeId);
	}
}
