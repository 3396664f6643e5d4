/*
 * Maps REST calls under the osdeployer path onto one OSDCommonService held by the controller, with
 * each endpoint making a single service call and mostly handing back the service's map as the
 * response body. Reads are GET and changes are PUT, and the OSD add-on and driver-installation
 * enable/disable pairs each share one service method in which a boolean selects the direction.
 * Inputs come only from query parameters, a map request body or injected request objects, and
 * access rules sit in annotations whose logic is defined elsewhere. The message banner read alone
 * builds its own HTTP status, and the passcode lock update alone pulls the calling user from the
 * security context.
 */
package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.v1.service.OSDCommonService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("osdeployer")
@OSDEnabled(checkOSDEnabled = true)
public class OSDCommonController
{
	/**
	 * Created with the controller instance rather than injected, so every endpoint of one
	 * controller instance shares this object; using a different service means replacing this
	 * initializer.
	 */
	OSDCommonService osdCommonService = new OSDCommonService();
	
	/**
	 * JAX-RS passes null for alertType when the query parameter is absent, and the value goes on
	 * to the service as is.
	 */
	@GET
	@Path("alertStatus")
	@Produces("application/alertStatus.v1+json")
	public Map getAlertStatus(
			@QueryParam("alertType") String alertType)
	{
		return osdCommonService.getAlertStatus(alertType);
	}
	
	/**
	 * Changes state while taking its only input as a query parameter; this PUT carries no request
	 * body.
	 */
	@PUT
	@Path("disableAlert")
	@Produces("application/alertDisabledStatus.v1+json")
	public Map disableAlert(
			@QueryParam("alertType") String alertType)
	{
		return osdCommonService.disableAlert(alertType);
	}
	
	
	/**
	 * The three pxeServer endpoints share the same product list, so keep them in step when one is
	 * changed.
	 */
	@GET
	@Path("pxeServer/status")
	@Produces("application/pxeServerStatus.v1+json")
	@ProductMatched({"DCEE","OSD"})
	public Map getPXEServerStatus()
	{
		return osdCommonService.getPXEServerRunningStatus();
	}
	
	@PUT
	@Path("pxeServer/start")
	@Produces("application/pxeServerStartedStatus.v1+json")
	@ProductMatched({"DCEE","OSD"})
	public Map startPXEServer()
	{
		return osdCommonService.startPXEServer();
	}
	
	@PUT
	@Path("pxeServer/stop")
	@Produces("application/pxeServerStoppedStatus.v1+json")
	@ProductMatched({"DCEE","OSD"})
	public Map stopPXEServer()
	{
		return osdCommonService.stopPXEServer();
	}
	
	
	@GET
	@Path("serverInfo")
	@Produces("application/serverInfo.v1+json")
	@ProductMatched({"DCEE","OSD","DCMSP"})
	public Map getServerInfo()
	{
		return osdCommonService.getServerInfo();
	}
	
	/**
	 * The body is read as a raw Map of the serverInfo media type and handed to the service with no
	 * checks here, so any key validation has to live in the service.
	 */
	@PUT
	@Path("serverInfo")
	@Produces("application/serverInfoUpdateStatus.v1+json")
	@Consumes("application/serverInfo.v1+json")
	@ProductMatched({"DCEE","OSD","DCMSP"})
	public Map updateServerInfo(
			Map serverInfoMap)
	{
		return osdCommonService.updateServerInfo(serverInfoMap);
	}
	
	@GET
	@Path("autoDriverCollection/status")
	@Produces("application/autoDriverCollStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map getAutomaticDriverCollectionStatus()
	{ 
		return osdCommonService.getAutomaticDriverCollectionStatus();
	}
	
	@PUT
	@Path("autoDriverCollection/enable")
	@Produces("application/autoDriverCollEnabledStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map enableAutomaticDriverCollection()
	{
		return osdCommonService.enableAutomaticDriverCollection();
	}
	
	@PUT
	@Path("autoDriverCollection/disable")
	@Produces("application/autoDriverCollDisabledStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map disableAutomaticDriverCollection()
	{
		return osdCommonService.disableAutomaticDriverCollection();
	}
	
	@GET
	@Path("computerNameADCheck/status")
	@Produces("application/compNameADCheckStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map getComputerNameADCheckStatus()
	{
		return osdCommonService.getComputerNameADCheckStatus();
	}
	
	@PUT
	@Path("computerNameADCheck/enable")
	@Produces("application/compNameADCheckEnabledStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map enableComputerNameADCheck()
	{
		return osdCommonService.enableComputerNameADCheck();
	}
	
	@PUT
	@Path("computerNameADCheck/disable")
	@Produces("application/compNameADCheckDisabledStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map disableComputerNameADCheck()
	{
		return osdCommonService.disableComputerNameADCheck();
	}
		
	/**
	 * Returns a Response rather than a Map because the body is octet-stream content produced by
	 * the service; downloadAsEXE is boxed, so an absent parameter arrives as null, and the servlet
	 * request is passed along for the service to read.
	 */
	@GET
	@Path("downloadComponent")
	@Produces("application/octet-stream")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true,queryParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
	public Response downloadAgent(@QueryParam("remoteOfficeID") Long remoteOfficeID,@QueryParam("downloadToken") String downloadToken,@QueryParam("resourceType") String resourceType,@QueryParam("downloadAsEXE") Boolean downloadAsEXE,@Context HttpServletRequest servletRequest)
	{
		return osdCommonService.downloadImageCreatorComponent(remoteOfficeID, downloadToken, resourceType,downloadAsEXE,servletRequest);
	}
	
	@GET
	@Path("subnets")
	@Produces("application/subnetRanges.v1+json")
	@ProductMatched({"DCEE","OSD"})
	public Map getSubnetsWithIPRange()
	{
		return osdCommonService.getSubnetsWithIPRange();
	}
	
	/**
	 * A leading slash in a method path is optional in JAX-RS, so this resolves to
	 * osdeployer/externalDiskDrive just like the unslashed paths.
	 */
	@GET
	@Path("/externalDiskDrive")
	@Produces("application/externalDiskDriveInfo.v1+json")
	@ProductMatched({"DCEE","OSD"})
	public Map getExternalDiskDrives()
	{
		return osdCommonService.getExternalDiskDrives();
	}
	
	/**
	 * remoteOfficeID is both the key named by the OSDValidation annotation and a service argument,
	 * so renaming the query parameter means updating the annotation's queryParam too.
	 */
	@GET
	@Path("/availableDrivers")
	@Produces("application/driversAvailabilityStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true,queryParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
	public Map getAvailableDriversStatus(@QueryParam("driversFor") String driversFor,@QueryParam("remoteOfficeID") Long remoteOfficeID)
	{
		return osdCommonService.getAvailableDriversStatus(driversFor,remoteOfficeID);
	}
	
	@PUT
	@Path("pageClick")
	@Produces("application/pageClickStatus.v1+json")
	public Map addPageClick(
			@QueryParam("pageClick") String pageClick
			)
	{
		return osdCommonService.addPageClick(pageClick);
	}
	
	@GET
	@Path("serverDomainInfo")
	@Produces("application/serverDomainInfo.v1+json")
	@ProductMatched({"DCEE","OSD"})
	public Map fetchServerDomainDetails()
	{
		return osdCommonService.fetchServerDomainDetails();
		
	}
	
	/**
	 * These three add-on endpoints carry neither ProductMatched nor CustomerSegmented, unlike most
	 * endpoints here.
	 */
	@GET
	@Path("/status")
	@Produces("application/osdAddonStatus.v1+json")
	public Map getOSDAddonEnableStatus()
	{
		return osdCommonService.getOSDAddonEnableStatus();
	}
	
	/**
	 * Enable and disable both call updateOSDAddonStatus, with true standing for enable and false
	 * for disable.
	 */
	@PUT
	@Path("/enable")
	@Produces("application/osdAddonEnabledStatus.v1+json")
	public Map enableOSDAddon()
	{
		return osdCommonService.updateOSDAddonStatus(true);
	}
	
	@PUT
	@Path("/disable")
	@Produces("application/osdAddonDisabledStatus.v1+json")
	public Map disableOSDAddon()
	{
		return osdCommonService.updateOSDAddonStatus(false);
	}
	
	@PUT
	@Path("portUnblock/websocket")
	@Produces("application/wsPortUnblockStatus.v1+json")
	@ProductMatched({"DCEE","OSD","DCMSP"})
	public Map unblockWSPorts()
	{
		return osdCommonService.unblockWSPorts();
	}

 	@PUT
 	@Path("portUnblock/tftp")
 	@Produces("application/tftpPortUnblockStatus.v1+json")
 	@ProductMatched({"DCEE","OSD"})
 	public Map unblockTFTPPorts()
 	{
 		return osdCommonService.unblockTFTPPorts();
 	}
 	
 	@PUT
	@Path("message/close")
	@Produces("application/msgBoxClosedStatus.v1+json")
	public Map closeMsgBox(
			@QueryParam("messageName") String messageBoxName)
	{
		return osdCommonService.closeOSDCustomMsgBox(messageBoxName);
	}
 	
 	@GET
	@Path("driverInstallation/status")
	@Produces("application/driverInstallationStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map getDriverInstallationStatus()
	{
		return osdCommonService.getDriverInstallationStatus();
	}
 	
 	@PUT
	@Path("driverInstallation/enable")
	@Produces("application/driverInstallationEnabledStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map enableDriverInstallation()
	{
		// The argument runs opposite to the path here: enable passes false and disable passes
		// true, so the service flag has the reverse sense of the endpoint name; keep that pairing
		// if either side changes.
		return osdCommonService.changeDriverInstallationDuringPostDeploymentStatus(false);
	}
	
	@PUT
	@Path("driverInstallation/disable")
	@Produces("application/driverInstallationDisabledStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map disableDriverInstallation()
	{
		return osdCommonService.changeDriverInstallationDuringPostDeploymentStatus(true);
	}
 	 	
	@GET
	@Path("postDeploymentUI/status")
	@Produces("application/postDeploymentUIStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map getPostDeploymentUIStatus()
	{
		return osdCommonService.getPostDeploymentUIStatus();
	}
	
	@PUT
	@Path("postDeploymentUI/enable")
	@Produces("application/postDeploymentUIEnabledStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map enablePostDeploymentUI()
	{
		return osdCommonService.enablePostDeploymentUI();
	}
	
	@PUT
	@Path("postDeploymentUI/disable")
	@Produces("application/postDeploymentUIDisabledStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map disablePostDeploymentUI()
	{
		return osdCommonService.disablePostDeploymentUI();
	}
	
	@GET
	@Path("passcodePolicy")
	@Produces("application/getPasscodePolicyDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map getPasscodePolicyInfo()
	{
		return osdCommonService.getPasscodePolicyInfo();
	}
	
	/**
	 * Answers with the same media type as the GET read of the policy, while the body must arrive
	 * in the separate post media type.
	 */
	@PUT
	@Path("passcodePolicy")
	@Produces("application/getPasscodePolicyDetails.v1+json")
	@Consumes("application/postPasscodePolicyDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map updatePasscodePolicy(Map passcodePolicyMap)
	{
		return osdCommonService.updatePasscodePolicy(passcodePolicyMap);
	}
	
	@GET
	@Path("passcodeLock")
	@Produces("application/passcodeLockStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map getPasscodeLockDetails()
	{
		return osdCommonService.getPasscodeLockDetails();
	}
	
	@PUT
	@Path("passcodeLock")
	@Produces("application/passcodeLockStatus.v1+json")
	@Consumes("application/postPasscodeLockStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map updatePasscodeLockDetails(@Context ContainerRequestContext containerRequestContext,Map passcodeLockDetails)	
	{
		// The principal is cast to User, so a principal of any other type throws
		// ClassCastException before the service runs; the service receives both the body map and
		// that user.
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return osdCommonService.updatePasscodeLockDetails(passcodeLockDetails,user);
	}
	
	@GET
	@Path("messageBanner")
	@Produces("application/messageBannerStatus.v1+json")
	public Response getMessageBannerStatus(@QueryParam("messageBannerKey") String messageBannerKey)
	{
		// The service map decides the status: an empty map gives 204 No Content with no body, and
		// a map with any entry, for example one key for the requested banner, gives 200 OK
		// carrying that map.
		Map messageBannerResponse = osdCommonService.getMessageBannerStatus(messageBannerKey);
		Response.ResponseBuilder response = Response.noContent();
		if(!messageBannerResponse.isEmpty())
		{
			response = Response.ok().entity(messageBannerResponse);
		}
		return response.build();
	}
	
	/**
	 * Shares its path with the banner read above and is told apart from it only by the HTTP
	 * method.
	 */
	@PUT
	@Path("messageBanner")
	@Produces("application/messageBannerUpdateStatus.v1+json")
	public Map updateMessageBannerStatus(@QueryParam("messageBannerKey") String messageBannerKey)
	{
		return osdCommonService.updateMessageBannerStatus(messageBannerKey);
	}
}
