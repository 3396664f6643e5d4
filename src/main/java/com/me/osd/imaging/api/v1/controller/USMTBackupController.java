/*
 * Exposes USMT backup endpoints under osdeployer/usmtbackups over JAX-RS. They list successful
 * backups filtered by remote office, read per-backup user profiles, computer details, status and
 * details, manage the default password and its expiry, and stop, pause, resume and delete backups.
 * Each method passes its inputs to the shared USMTBackupService field and returns the service's
 * List or Map unchanged. Every method that takes a backupID validates it as resource type USMT,
 * and methods needing the caller read the User from the security principal.
 */
package com.me.osd.imaging.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.imaging.api.v1.service.USMTBackupService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("osdeployer/usmtbackups")
@OSDEnabled(checkOSDEnabled = true)
public class USMTBackupController {

    /**
     * Each controller instance builds one service instance, and every endpoint below shares it.
     */
    USMTBackupService usmtBackupService = new USMTBackupService();

    @GET
    @Path("")
    @Produces("application/usmtBackups.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeIDs", resourceType = "osdRemoteOffice")
    public List getUSMTBackups(@QueryParam("remoteOfficeIDs") String remoteOfficeIDs) {
        // A comma-separated value is split without trimming: "3,7" gives ["3","7"], "3, 7" gives
        // ["3"," 7"], and a trailing comma adds no entry. Null or empty input gives an empty
        // ArrayList. The split result from Arrays.asList is fixed-size, but the empty list is not.
        List remoteOfficeList = (remoteOfficeIDs != null && !remoteOfficeIDs.isEmpty()) ? Arrays.asList(remoteOfficeIDs.split(",")) : new ArrayList<>();
        return usmtBackupService.getAllSuccessFullBackups(remoteOfficeList);
    }

    /**
     * Among the single-backup reads, this one and getBackupDetails pass the caller to the service,
     * while resource and status details pass only the ID.
     */
    @GET
    @Path("{backupID}/userProfiles")
    @Produces("application/usmtUserProfiles.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "backupID", resourceType = "USMT")
    public List getUserProfilesForBackup(@Context ContainerRequestContext containerRequestContext, @PathParam(
            "backupID")
            Long backupID) {

        // The cast assumes the principal is a User, and any other type throws ClassCastException.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return usmtBackupService.getUserProfilesForBackup(backupID, user);
    }

    @GET
    @Path("{backupID}/resource")
    @Produces("application/usmtResourceDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "backupID", resourceType = "USMT")
    public Map getUSMTComputerDetails(@PathParam("backupID") Long backupID) {
        return usmtBackupService.getBackupComputerDetails(backupID);
    }

    /**
     * The literal segment defaultPassword outranks {backupID}. GET reads it, and the PUT below
     * updates it at the same path.
     */
    @GET
    @Path("defaultPassword")
    @Produces("application/defaultPassword.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getDefaultPassword() {
        return usmtBackupService.getDefaultPassword();
    }

    /**
     * The Map body is read under the same media type that the GET produces, and it goes to the
     * service without any inspection here.
     */
    @PUT
    @Path("defaultPassword")
    @Produces("application/defaultPasswordUpdateStatus.v1+json")
    @Consumes("application/defaultPassword.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map updateDefaultPassword(Map defaultPasswordMap) {
        return usmtBackupService.updateDefaultPassword(defaultPasswordMap);
    }

    @GET
    @Path("passwordExpiry/status")
    @Produces("application/passwordExpiryStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getPasswordExpiryStatus() {
        return usmtBackupService.getPasswordExpiryStatus();
    }

    /**
     * Enabling and disabling expiry use separate PUT paths and take no request body.
     */
    @PUT
    @Path("passwordExpiry/enable")
    @Produces("application/passwordExpiryEnabledStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map enablePasswordExpiry() {
        return usmtBackupService.enablePasswordExpiry();
    }

    @PUT
    @Path("passwordExpiry/disable")
    @Produces("application/passwordExpiryDisabledStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map disablePasswordExpiry() {
        return usmtBackupService.disablePasswordExpiry();
    }

    /**
     * The literal status segment routes here ahead of the {backupID} template.
     */
    @GET
    @Path("status")
    @Produces("application/backupStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getBackupCreationStatus() {
        return usmtBackupService.getBackupCreationStatus();
    }

    /**
     * Carries no customer annotation and takes no input.
     */
    @GET
    @Path("userTypes")
    @Produces("application/backupUserTypes.v1+json")
    public List<Map> getAvailableBackupUserTypes() {
        return usmtBackupService.getAvailableBackupUserTypes();
    }

    @PUT
    @Path("{backupID}/stop")
    @Produces("application/backupCreationStoppedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "backupID", resourceType = "USMT")
    public Map stopBackupCreation(@Context ContainerRequestContext containerRequestContext, @PathParam(
            "backupID") Long backupID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return usmtBackupService.stopBackupCreation(backupID, user);
    }

    @PUT
    @Path("{backupID}/pause")
    @Produces("application/backupCreationPausedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "backupID", resourceType = "USMT")
    public Map pauseBackupCreation(@Context ContainerRequestContext containerRequestContext, @PathParam(
            "backupID") Long backupID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return usmtBackupService.pauseBackupCreation(backupID, user);
    }

    @PUT
    @Path("{backupID}/resume")
    @Produces("application/backupCreationResumedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "backupID", resourceType = "USMT")
    public Map resumeBackupCreation(@Context ContainerRequestContext containerRequestContext, @PathParam(
            "backupID") Long backupID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return usmtBackupService.resumeBackupCreation(backupID, user);
    }

    /**
     * deleteBackup is overloaded: this version takes the path ID, and the next reads a Map body
     * keyed for backupIDs validation.
     */
    @DELETE
    @Path("{backupID}")
    @Produces("application/backupDeletedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "backupID", resourceType = "USMT")
    public Map deleteBackup(@Context ContainerRequestContext containerRequestContext, @PathParam("backupID") Long backupID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return usmtBackupService.deleteBackup(backupID, user);
    }

    @DELETE
    @Path("")
    @Produces("application/backupsDeletedStatus.v1+json")
    @Consumes("application/backupIDs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "backupIDs", resourceType = "USMT")
    public Map deleteBackup(@Context ContainerRequestContext containerRequestContext, Map backupMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return usmtBackupService.deleteBackup(backupMap, user);
    }

    @GET
    @Path("{backupID}")
    @Produces("application/backupDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "backupID", resourceType = "USMT")
    public Map getBackupDetails(@Context ContainerRequestContext containerRequestContext, @PathParam(
            "backupID") Long backupID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return usmtBackupService.getBackupDetails(backupID, user);
    }

    @GET
    @Path("{backupID}/status")
    @Produces("application/backupCreationStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "backupID", resourceType = "USMT")
    public Map getBackupStatusDetails(@PathParam("backupID") Long backupID) {
        return usmtBackupService.getBackupStatusDetails(backupID);
    }
}
