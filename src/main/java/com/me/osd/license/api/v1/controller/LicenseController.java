/*
 * Exposes license operations for OS deployment over JAX-RS under osdeployer/license, with the
 * OSDEnabled annotation set to check that OS deployment is enabled. Every endpoint hands its query
 * parameters or JSON body map to the single LicenseService and returns the map that service
 * builds. The retire and retrieve endpoints also pass the logged-in user from the request's
 * security context, so the service can record who made the change. Failures come back from the
 * service as WebApplicationException.
 */
package com.me.osd.license.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.license.api.v1.service.LicenseService;
import com.me.osd.license.api.v1.service.LicenseServiceConstants;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * {@code LicenseController} is the JAX-RS controller class that handles
 * client requests involving license related operations like
 * fetching license details and modification reasons, retrieving and retiring
 * machine licenses.
 *
 * @see LicenseService
 */
@Path("osdeployer/license")
@OSDEnabled(checkOSDEnabled = true)
public class LicenseController {

    /**
     * The service's only field is a logger, so all endpoints can share this one instance.
     */
    LicenseService licenseService = new LicenseService();

    @GET
    @Produces("application/licenseDetails.v1+json")
    public Map getLicenseDetails(@Context ContainerRequestContext request,
                                              @QueryParam(LicenseServiceConstants.INCLUDE_MACHINE_DETAILS) Boolean includeMachineDetails){
        // A missing includeMachineDetails parameter arrives as null, and the service treats it as
        // false, returning counts only.
        return licenseService.getLicenseDetails(includeMachineDetails);
    }

    @PUT
    @Path("/retire")
    @Produces("application/machineListRetiredStatus.v1+json")
    @Consumes("application/licenseModificationDetails.v1+json")
    public Map retireMachines(@Context ContainerRequestContext request,
                              Map licenseModificationDetails){
        // The principal is cast to User because the service reads its name and stores it in the
        // body map under USER_NAME.
        User user = (User) request.getSecurityContext().getUserPrincipal();
        // The service marks the body as modification type 0 and, when endpoint service is enabled,
        // rejects the request if any valid machine is managed.
        return licenseService.retireMachines(licenseModificationDetails, user);
    }

    @PUT
    @Path("/retrieve")
    @Produces("application/machineListRetrievedStatus.v1+json")
    @Consumes("application/licenseModificationDetails.v1+json")
    public Map retrieveMachines(@Context ContainerRequestContext request,
                                                     Map licenseModificationDetails){
        User user = (User) request.getSecurityContext().getUserPrincipal();
        // Same flow as retire but with modification type 1, and no managed-machine check.
        return licenseService.retrieveMachines(licenseModificationDetails, user);
    }

    @POST
    @Path("/warning")
    @Produces("application/retrievalWarningStatus.v1+json")
    @Consumes("application/machineIds.v1+json")
    public Map isLastRetrievalWarningRequired(@Context ContainerRequestContext request,
                                                             Map licenseModificationDetails){
        // Answers false unless the restriction type is RETRIEVAL_ENABLED_WITH_LIMIT; then it lists
        // the requested ids that already exceeded the per-machine limit.
        return licenseService.getRetrievalWarningStatus(licenseModificationDetails);
    }

    @GET
    @Path("/modificationReasons")
    @Produces("application/licenseModificationReasons.v1+json")
    public Map getLicenseModificationReasons(@QueryParam(LicenseServiceConstants.LICENSE_MODIFICATION_TYPE) Integer modificationType,
                                                             @QueryParam(LicenseServiceConstants.SEARCH_VALUE) String searchValue,
                                                             @QueryParam(LicenseServiceConstants.IS_DEFAULT) Boolean isDefault){
        // Null filters are left out, so type 0 with search "disk" matches MODIFICATION_TYPE equal
        // to 0 AND REASON_DESCRIPTION containing "disk".
        return licenseService.getLicenseModificationReasons(modificationType, searchValue, isDefault);
    }
}
