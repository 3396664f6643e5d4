/*
 * Exposes remote-office operations as JAX-RS endpoints under osdeployer/remoteoffices, and each
 * handler passes its inputs to one shared OSDRemoteOfficeService. Access is declared through
 * annotations: OSDEnabled on the class, CustomerSegmented requiring a customer ID on every
 * endpoint, and OSDValidation entries that check IDs from the path, query or payload against the
 * customer. Only the two PUT handlers read extra data from the request context: the authenticated
 * user or the X-Customer property. Results come back as untyped Lists and Maps under versioned
 * vendor media types.
 */
package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.common.api.v1.service.OSDRemoteOfficeService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("osdeployer/remoteoffices")
@OSDEnabled(checkOSDEnabled = true)
public class OSDRemoteOfficeController {
    /**
     * Built when the controller is instantiated and shared by every handler of that instance.
     */
    OSDRemoteOfficeService remoteOfficeService = new OSDRemoteOfficeService();

    @GET
    @Produces("application/remoteOffices.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @Path("")
    public List<Map> getRemoteOffices(@QueryParam("fields") String fields, @QueryParam("excludeReplicatedImages") String excludeReplicatedImages) {
        // Both query values reach the service as raw strings and are null when omitted, so any
        // parsing or defaulting happens in the service.
        return remoteOfficeService.getRemoteOfficeList(fields, excludeReplicatedImages);
    }

    @PUT
    @Produces("application/imageReplicationInitiatedStatus.v1+json")
    @Consumes("application/initiateImageReplicationDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({
            // One check for each ID the request names: the remote office in the path, then
            // repositoryID and imageIDs read from the JSON body, each checked against the customer
            // relation.
            @OSDValidation(checkCustomerRel = true, pathParam = "remoteOfficeID", resourceType = "osdRemoteOffice"),
            @OSDValidation(checkCustomerRel = true, payload = "repositoryID", resourceType = "shareRepository"),
            @OSDValidation(checkCustomerRel = true, payload = "imageIDs", resourceType = "image")
    })
    @Path("{remoteOfficeID}/images/replicate")
    public Map initiateImageReplication(@Context ContainerRequestContext containerRequestContext, @PathParam("remoteOfficeID") Long remoteOfficeID, Map imageReplicationMap) {
        // The cast assumes the security context holds this framework's User, and any other
        // principal type fails with ClassCastException.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return remoteOfficeService.initiateImageReplication(remoteOfficeID, imageReplicationMap, user);
    }

    @GET
    @Produces("application/imageReplicationDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
    @Path("{remoteOfficeID}/images/replicate")
    public List getReplicatedImages(@PathParam("remoteOfficeID") Long remoteOfficeID, @QueryParam("replicationStatus") Integer replicationStatus) {
        // An absent replicationStatus arrives as null and is passed on as is.
        return remoteOfficeService.getReplicatedImages(remoteOfficeID, replicationStatus);
    }

    @GET
    @Produces("application/images.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
    @Path("{remoteOfficeID}/images/create")
    public List getCreatedImages(@PathParam("remoteOfficeID") Long remoteOfficeID, @QueryParam("imageStatus") Integer imageStatus) {
        // Same pattern as the replication listing, but filtered by imageStatus, which is null when
        // omitted.
        return remoteOfficeService.getCreatedImages(remoteOfficeID, imageStatus);
    }

    @GET
    @Produces("application/images.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
    @Path("{remoteOfficeID}/images/nonReplicate")
    public List getNonReplicatedImages(@PathParam("remoteOfficeID") Long remoteOfficeID) {
        // Unlike the two listings above, this one takes no status filter.
        return remoteOfficeService.getNonReplicatedImages(remoteOfficeID);
    }

    @GET
    @Produces("application/remoteOfficeDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @Path("{remoteOfficeID}")
    @OSDValidation(checkCustomerRel = true, pathParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
    public Map getRemoteOfficeDetails(@PathParam("remoteOfficeID") Long remoteOfficeID, @QueryParam("fields") String fields) {
        return remoteOfficeService.getRemoteOfficeDetails(remoteOfficeID, fields);
    }

    @PUT
    @Produces("application/remoteOfficePXEPublishStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({
            @OSDValidation(checkCustomerRel = true, pathParam = "remoteOfficeID", resourceType = "osdRemoteOffice"),
            @OSDValidation(checkCustomerRel = true, queryParam = "mediaId", resourceType = "media")
    })
    @Path("{remoteOfficeID}/pxeMedia")
    public Map publishPXEMedia(@Context ContainerRequestContext containerRequestContext, @PathParam("remoteOfficeID") Long remoteOfficeID, @QueryParam("mediaId") Long mediaID) {
        // The customer ID is read as a request property, not as a header.
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        // For example "42" gives 42, "ALL" or "all" gives null, a missing property gives null, and
        // a non-numeric value throws NumberFormatException.
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : null;
        // mediaID has already passed its media validation but is null if the query omits it.
        return remoteOfficeService.publishPXEMedia(remoteOfficeID, customerID, mediaID);
    }

    /**
     * JAX-RS matches the literal path "status" ahead of the {remoteOfficeID} template, so GET
     * status reaches this handler and not getRemoteOfficeDetails.
     */
    @GET
    @Produces("application/remoteOfficeStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @Path("status")
    public Map getRemoteOfficeStatus() {
        // This endpoint takes no path or query input and has no OSDValidation check.
        return remoteOfficeService.getRemoteOfficeStatus();
    }

    /**
     * Initiate scan to the image repository
     *
     * @param remoteOfficeID
     * @return imageRepositoryScanStatus
     */
    @POST
    @Produces("application/initiateImageRepositoryScanStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
    @Path("{remoteOfficeID}/repositories/images/scan")
    public Map initiateImageRepositoryScan(@PathParam("remoteOfficeID") Long remoteOfficeID) {
        // Unlike the other write endpoints, this one passes neither a user nor a customer ID, only
        // the validated remote office ID.
        return remoteOfficeService.initiateImageRepositoryScan(remoteOfficeID);
    }

}
