package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.v1.service.DriverService;
import com.me.osd.common.api.v1.service.DriverServiceConstants;
import com.me.osd.common.api.v1.service.MediaServiceConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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

/**
 * Vendor driver packs and the repository drivers offered for bootable media, under
 * osdeployer/drivers.
 */
@Path("osdeployer/drivers")
@OSDEnabled(checkOSDEnabled = true)
public class DriverController {

	/**
	 * A new service is created with each controller instance, and every endpoint here only
	 * forwards to it.
	 */
	DriverService driverService = new DriverService();

	@GET
	@Path("vendors")
	@Produces("application/vendorDrivers.v1+json")
	public List<Map> getVendorDriversDetails() {
		return driverService.getVendorDriversDetails();
	}

	/**
	 * The body lists files already uploaded to the file module ("driverVendorFiles", each with a
	 * "fileID"); each is matched to a vendor file by its checksum.
	 */
	@POST
	@Path("vendors")
	@Produces("application/vendorDriverUploadStatus.v1+json")
	@Consumes("application/vendorDriverFiles.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map uploadDriverVendor(@Context ContainerRequestContext containerRequestContext, Map vendorDriverFileMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		String customId = (String) containerRequestContext.getProperty("X-Customer");
		// An absent X-Customer or "all" in any case gives null, meaning no single customer. Any
		// other value must be a decimal number, or Long.parseLong throws NumberFormatException
		// before the service runs. For example, "12" gives 12L.
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		return driverService.uploadDriverVendor(vendorDriverFileMap, user, customerId);
	}

	/**
	 * Download, retry, update and delete all take the vendor file id from the path, and the id
	 * goes to the service unchanged.
	 */
	@PUT
	@Path("vendors/{driverVendorFileID}/download")
	@Produces("application/vendorDriverDownloadStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "driverVendorFileID", resourceType = "driverVendorFileId")
	public Map downloadVendorDrivers(@PathParam("driverVendorFileID") Long driverVendorFileID) {
		return driverService.downloadVendorDrivers(driverVendorFileID);
	}

	@PUT
	@Path("vendors/{driverVendorFileID}/retry")
	@Produces("application/vendorDriverRetryStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "driverVendorFileID", resourceType = "driverVendorFileId")
	public Map retryVendorDriverDownload(@PathParam("driverVendorFileID") Long driverVendorFileID) {
		return driverService.retryVendorDriverDownload(driverVendorFileID);
	}

	@PUT
	@Path("vendors/{driverVendorFileID}/update")
	@Produces("application/vendorDriverUpdateStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "driverVendorFileID", resourceType = "driverVendorFileId")
	public Map updateDriverVendor(@PathParam("driverVendorFileID") Long driverVendorFileID) {
		return driverService.updateDriverVendor(driverVendorFileID);
	}

	@DELETE
	@Path("vendors/{driverVendorFileID}")
	@Produces("application/vendorDriverDeletedStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "driverVendorFileID", resourceType = "driverVendorFileId")
	public Map deleteVendorDriver(@PathParam("driverVendorFileID") Long driverVendorFileID) {
		return driverService.deleteVendorDriver(driverVendorFileID);
	}

	@GET
	@Path("disallowed")
	@Produces("application/disallowedDrivers.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map getDisallowedDriversList() {
		return driverService.getDisallowedDriversList();
	}

	/**
	 * remoteOfficeIds is a comma-separated list; when absent the service falls back to the local
	 * office.
	 */
	@GET
	@Path("repository")
	@Produces("application/repositoryDrivers.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = MediaServiceConstants.REMOTE_OFFICE_IDS, resourceType = "osdRemoteOffice")
	public List<Map> getRepoDriversDetails(@QueryParam(DriverServiceConstants.IS_ALLOWED_DRIVERS_CLASS) boolean isAllowedDriverClass,
			@QueryParam(MediaServiceConstants.REMOTE_OFFICE_IDS) String remoteOfficeIds) {
		// Ids stay strings and are split on commas, so "4,9" becomes ["4", "9"]. split drops
		// trailing empty pieces but keeps inner ones, so "4,,9" carries an empty string between
		// them. An absent or empty parameter gives an empty list, never null.
		List remoteOfficeIdsList = (remoteOfficeIds != null && !remoteOfficeIds.isEmpty()) ? Arrays.asList(remoteOfficeIds.split(",")) : new ArrayList();
		// isAllowedDriverClass is a primitive boolean, so when the query omits it the service
		// receives false.
		return driverService.getRepoDriversDetails(isAllowedDriverClass, remoteOfficeIdsList);
	}
}
