/*
 * Serves the osdeployer/applications REST resource: each handler reads path, query or body input,
 * adds request context and hands off to one ApplicationsService created in the constructor.
 * Handlers that change data take the acting User from the security context principal. Several also
 * derive a customer ID from the X-Customer request property, passing null when it is missing or
 * equals all in any letter case. The collection path serves GET for listing, POST for adding and
 * DELETE for bulk removal, told apart by HTTP method and media types.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.customizedeployment.api.v1.service.ApplicationsService;

import java.util.Hashtable;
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

@Path("osdeployer/applications")
@OSDEnabled(checkOSDEnabled = true)
public class ApplicationsController {

    /**
     * Created once per controller instance; every handler delegates to it.
     */
    ApplicationsService applicationsService;
    public ApplicationsController(){
        applicationsService = new ApplicationsService();
    }

    /**
     * The literal segments status, defaultName, checkName and types take precedence over the
     * {applicationsID} template under JAX-RS matching rules.
     */
    @GET
    @Path("status")
    @Produces({"application/applicationsStatus.v1+json"})
    public Hashtable isApplicationsAdded() {
        return applicationsService.isApplicationsAdded();
    }

    @GET
    @Path("defaultName")
    @Produces({"application/defaultApplicationName.v1+json"})
    public Hashtable getNextApplicationName() {
        return applicationsService.getNextApplicationName();
    }

    @GET
    @Path("checkName")
    @Produces({"application/applicationNameExistsStatus.v1+json"})
    @CustomerSegmented
    public Hashtable checkApplicationNameAvailability(@Context ContainerRequestContext containerRequestContext,
    @QueryParam("applicationsName") String applicationName) {
        String customerIDStr = (String)containerRequestContext.getProperty("X-Customer");
        // An X-Customer of "42" gives 42L, while "ALL" or a missing property gives null; a
        // non-numeric value makes parseLong throw NumberFormatException.
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        return applicationsService.checkApplicationNameAvailability(customerID, applicationName);
    }

    @GET
    @Path("")
    @Produces({"application/applications.v1+json"})
    public List<Hashtable> getApplications() {
        return applicationsService.getApplicationsList();
    }

    @GET
    @Path("{applicationsID}")
    @Produces({"application/applicationsDetails.v1+json"})
    public Map getApplicationDetails(@PathParam("applicationsID") Long applicationID) {
        return applicationsService.getApplicationDetails(applicationID);
    }

    @DELETE
    @Path("{applicationsID}")
    @Produces({"application/applicationsDeletedStatus.v1+json"})
    public Map deleteApplications(@Context ContainerRequestContext containerRequestContext, @PathParam("applicationsID") Long applicationID) {
        // The cast assumes the principal is the framework User type; any other principal type
        // throws ClassCastException.
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String)containerRequestContext.getProperty("X-Customer");
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        // A single-ID delete uses the deleteApplications overload that takes a Long; the bulk
        // endpoint below passes a Map instead.
        return applicationsService.deleteApplications(customerID, applicationID, user);
    }

    @DELETE
    @Path("")
    @Produces({"application/applicationsDeletedStatus.v1+json"})
    @Consumes({"application/applicationsIDs.v1+json"})
    public Map deleteMultipleApplications(@Context ContainerRequestContext containerRequestContext, Map applicationsMap) {
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String)containerRequestContext.getProperty("X-Customer");
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        // The request body map goes to the Map overload of deleteApplications.
        return applicationsService.deleteApplications(customerID, applicationsMap, user);
    }

    @GET
    @Path("types")
    @Produces({"application/applicationTypes.v1+json"})
    public List<Hashtable> getAvailableApplicationTypes(){
        return applicationsService.getAvailableApplicationTypes();
    }

    @POST
    @Path("")
    @Produces({"application/applicationsAddedStatus.v1+json"})
    @Consumes({"application/applicationsDetails.v1+json"})
    public Map addApplications(@Context ContainerRequestContext containerRequestContext, Map applicationsMap) {
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String)containerRequestContext.getProperty("X-Customer");
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        // Boolean.FALSE selects add mode; modifyApplications passes TRUE to the same service
        // method.
        return applicationsService.addOrModifyApplication(customerID, applicationsMap, user, Boolean.FALSE);
    }

    @PUT
    @Path("{applicationsID}")
    @Produces({"application/applicationsModifiedStatus.v1+json"})
    @Consumes({"application/applicationsDetails.v1+json"})
    public Map modifyApplications(@Context ContainerRequestContext containerRequestContext, Map applicationsMap, @PathParam("applicationsID") Long applicationsID) {
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String)containerRequestContext.getProperty("X-Customer");
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        // The path ID is written into the body under applicationsID, replacing any value the
        // client sent there, so the shared add-or-modify method receives the ID inside the map.
        applicationsMap.put("applicationsID", applicationsID);
        return applicationsService.addOrModifyApplication(customerID, applicationsMap, user, Boolean.TRUE);
    }

    @POST
    @Path("replicate")
    @Produces({"application/applicationReplicationInitiatedStatus.v1+json"})
    @Consumes({"application/applicationReplicationDetails.v1+json"})
    public Map replicateApplications(@Context ContainerRequestContext containerRequestContext, Map applicationReplicationDetails, @QueryParam("isForceReplicate") Boolean isForceReplicate) {
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        // No customer ID is derived here; isForceReplicate is null when the query parameter is
        // omitted and is passed on as it is.
        return applicationsService.replicateApplication(applicationReplicationDetails, isForceReplicate, user);
    }

    @DELETE
    @Path("replicate")
    @Produces({"application/applicationReplicationDeletedStatus.v1+json"})
    @Consumes({"application/applicationReplicationDeleteDetails.v1+json"})
    public Map deleteReplicatedApplications(@Context ContainerRequestContext containerRequestContext, Map applicationReplicationIDsDetail) {
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        // As with replicate, only the user is taken from the request context.
        return applicationsService.deleteApplicationReplications(applicationReplicationIDsDetail, user);
    }

    @GET
    @Path("{applicationsID}/replicate")
    @Produces({"application/applicationReplicationStatusDetails.v1+json"})
    public Map getApplicationReplicationDetails(@PathParam("applicationsID") Long applicationID, @QueryParam("remoteOfficeID") Long remoteOfficeID) {
        // remoteOfficeID is optional in the URL and reaches the service as null when omitted.
        return applicationsService.getApplicationReplicationDetails(applicationID, remoteOfficeID);
    }

}
