/*
 * Serves the osdeployer/computersettings REST resource, mapping each HTTP call onto one
 * ComputerSettingsService created in the constructor. Single-item and bulk operations share
 * service method names. PUT and DELETE on {computerSettingsID} pass a Long ID, while PUT and
 * DELETE on the collection path pass the body map to a Map overload. Most data-changing handlers,
 * and the details read, pass the User taken from the security context principal; none of these
 * handlers derives a customer ID.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.customizedeployment.api.v1.service.ComputerSettingsService;

import java.io.File;
import java.util.Hashtable;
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

@Path("osdeployer/computersettings")
@OSDEnabled(checkOSDEnabled = true)
public class ComputerSettingsController {
    
    /**
     * Created once per controller instance; every handler delegates to it.
     */
    ComputerSettingsService computerSettingsService;
    public ComputerSettingsController(){
        computerSettingsService = new ComputerSettingsService();        
    }

    /**
     * The literal status and macAddress segments take precedence over the {computerSettingsID}
     * template for GET.
     */
    @GET
    @Path("status")
    @Produces({"application/computerSettingsStatus.v1+json"})
    public Hashtable isComputerSettingsConfigured() {
        return computerSettingsService.isComputerSettingsConfigured();
    }

    @POST
    @Path("")
    @Produces({"application/computerSettingsAddedStatus.v1+json"})
    @Consumes({"application/computerSettingsDetails.v1+json"})
    public Hashtable addComputerSettings(@Context ContainerRequestContext containerRequestContext, Map computerSettingsMap) {
        // The principal is cast to the framework User type; besides the body map, it is the only
        // request data passed on.
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        return computerSettingsService.addComputerSettings(computerSettingsMap, user);
    }

    @PUT
    @Path("{computerSettingsID}")
    @Produces({"application/computerSettingsModifiedStatus.v1+json"})
    @Consumes({"application/computerSettingsDetails.v1+json"})
    public Hashtable modifyComputerSettings(@Context ContainerRequestContext containerRequestContext, @PathParam("computerSettingsID") Long computerSettingsID, Map computerSettingsMap) {
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        // The path ID and the body are passed as separate arguments rather than merged into the
        // map.
        return computerSettingsService.modifyComputerSettings(computerSettingsID, computerSettingsMap, user);
    }

    @DELETE
    @Path("{computerSettingsID}")
    @Produces({"application/computerSettingsDeletedStatus.v1+json"})
    public Map deleteComputerSettings(@Context ContainerRequestContext containerRequestContext, @PathParam("computerSettingsID") Long computerSettingsID) {
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        return computerSettingsService.deleteComputerSettings(computerSettingsID, user);
    }

    @GET
    @Path("{computerSettingsID}")
    @Produces({"application/computerSettingsDetails.v1+json"})
    public Map getComputerSettingsDetails(@Context ContainerRequestContext containerRequestContext, @PathParam("computerSettingsID") Long computerSettingsID) {
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        // This read still passes the user, unlike the status and MAC address reads.
        return computerSettingsService.getComputerSettingsDetails(computerSettingsID, user);
    }
    
    @PUT
    @Path("")
    @Produces({"application/computerSettingsModifiedStatus.v1+json"})
    @Consumes({"application/computerSettingsDetails.v1+json"})
    public Hashtable modifyMultipleComputerSettings(@Context ContainerRequestContext containerRequestContext, Map computerSettingsMap) {
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        // Bulk modify: the body map goes to the modifyComputerSettings overload, which takes no
        // path ID.
        return computerSettingsService.modifyComputerSettings(computerSettingsMap, user);
    }

    @DELETE
    @Path("")
    @Produces({"application/computerSettingsDeletedStatus.v1+json"})
    @Consumes({"application/computerSettingsIDs.v1+json"})
    public Map deleteMultipleComputerSettings(@Context ContainerRequestContext containerRequestContext, Map computerSettingsMap) {
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        return computerSettingsService.deleteComputerSettings(computerSettingsMap, user);
    }

    @POST
    @Path("import")
    @Produces({"application/computerSettingsImportStatus.v1+json"})
    @Consumes({"multipart/form-data"})
    public Response importRemoteOfficeComputers(@Context ContainerRequestContext containerRequestContext, @Context HttpServletRequest request, @QueryParam("isFrom") String isFrom) {
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        // Takes the uploaded file from the multipart field named computerSettingsCSVFile; isFrom
        // is passed through unchanged and is null when the query parameter is omitted.
        File computerSettingsCSVFile = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFile(request, "computerSettingsCSVFile");
        Map importResponse = computerSettingsService.importComputerSettings(computerSettingsCSVFile, user, isFrom);
        // Defaults to 204 No Content; only a non-empty result map from the service switches the
        // response to 200 with that map as its body.
        Response.ResponseBuilder response = Response.noContent();
        if (!importResponse.isEmpty()) {
            response = Response.ok().entity(importResponse);
        }
        return response.build();
    }

    @GET
    @Path("macAddress")
    @Produces({"application/macAddressWithComputerSettingsIDs.v1+json"})
    public Map getMacAddressWithComputerSettings() {
        return computerSettingsService.getMacAddressWithComputerSettings();
    }

    @POST
    @Path("macAddress")
    @Produces({"application/macAddressCreatedStatus.v1+json"})
    @Consumes({"application/macAddressDetails.v1+json"})
    public Map addMacAddress(Map macAddressMap) {
        // Takes no request context, so no user is passed when a MAC address is added.
        return computerSettingsService.addMacAddress(macAddressMap);
    }

    @POST
    @Path("associatedSDTask")
    @Produces({"application/computerSettingsUsedInSDStatus.v1+json"})
    @Consumes({"application/computerSettingsIDs.v1+json"})
    public Map checkMacSettingsUsedInSD(Map computerSettingsMap) {
        // Posts a body of settings IDs and returns the service's map as it is, again without a
        // user.
        return computerSettingsService.checkMacSettingsUsedInSD(computerSettingsMap);
    }
    
}
