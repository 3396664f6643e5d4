/*
 * Exposes the OS deployer image endpoints under osdeployer/images over JAX-RS. They cover listing
 * and inspecting images, controlling image creation, deleting images, managing replications,
 * reading imaging logs, checking names, validating an image and moving it to another repository.
 * Every method passes its inputs to the shared ImagingService field and returns that service's
 * List or Map as the response body, in the media type the method declares. Endpoints that act on
 * the caller's behalf read the User from the request's security principal and pass it along with
 * the ID. Checks are declared per method through annotations, and no method body validates its own
 * input.
 */
package com.me.osd.imaging.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.imaging.api.v1.service.ImagingService;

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

@Path("osdeployer/images")
@OSDEnabled(checkOSDEnabled = true)
public class ImagingController {

    /**
     * Each controller instance builds one service instance, and every endpoint below shares it.
     * The field is package-private and non-final.
     */
    ImagingService imagingService = new ImagingService();

    /**
     * Bound to the bare collection path with GET. The DELETE on the same empty path is told apart
     * only by its HTTP method.
     */
    @GET
    @Path("")
    @Produces("application/images.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public List getSuccessfulImages() {
        return imagingService.getAllSuccessFullImages();
    }

    /**
     * Under JAX-RS matching the literal segment status outranks the {imageID} template, so GET
     * images/status lands here and not in getImageDetails.
     */
    @GET
    @Path("status")
    @Produces("application/imageStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getImageCreationStatus(@QueryParam("imageType") String imageType) {
        // imageType is null when the query parameter is absent, and it is passed to the service
        // unchecked.
        return imagingService.getImageCreationStatus(imageType);
    }

    /**
     * A non-numeric imageID fails Long conversion, and JAX-RS answers 404 before this body runs.
     * The OSDValidation annotation names imageID as its path parameter, with resource type image.
     */
    @GET
    @Path("{imageID}/partitions")
    @Produces("application/imagePartitions.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public List getPartitionsForImage(@PathParam("imageID") Long imageID) {
        return imagingService.getPartitionsForImage(imageID);
    }

    @GET
    @Path("{imageID}/resource")
    @Produces("application/imagedResourceDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public Map getImagedComputerDetails(@PathParam("imageID") Long imageID) {
        return imagingService.getImagedComputerDetails(imageID);
    }

    /**
     * JAX-RS ignores the leading slash, so this matches images/partitionTypes. Unlike most
     * endpoints here, it carries no customer or validation annotation.
     */
    @GET
    @Path("/partitionTypes")
    @Produces("application/partitionTypes.v1+json")
    public List getPartitionTypes() {
        return imagingService.getPartitionTypes();
    }

    /**
     * The request context is injected only so the caller can be passed on. Pause and resume below
     * pass only the ID.
     */
    @PUT
    @Path("{imageID}/stop")
    @Produces("application/imageCreationStoppedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public Map stopImageCreation(@Context ContainerRequestContext containerRequestContext,
            @PathParam("imageID") Long imageID) {

        // The cast assumes the security principal is a User, and any other Principal type throws
        // ClassCastException. A null principal is passed on as is.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.stopImageCreation(imageID, user);
    }

    @PUT
    @Path("{imageID}/pause")
    @Produces("application/imageCreationPausedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public Map pauseImageCreation(@PathParam("imageID") Long imageID) {
        return imagingService.pauseImageCreation(imageID);
    }

    @PUT
    @Path("{imageID}/resume")
    @Produces("application/imageCreationResumedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public Map resumeImageCreation(@PathParam("imageID") Long imageID) {
        return imagingService.resumeImageCreation(imageID);
    }

    /**
     * Retry follows the same pattern as stop and passes the caller together with the image ID.
     */
    @PUT
    @Path("{imageID}/retry")
    @Produces("application/imageCreationRetryStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public Map retryImageCreation(@Context ContainerRequestContext containerRequestContext,
            @PathParam("imageID") Long imageID) {

        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.retryImageCreation(imageID, user);
    }

    /**
     * Single-image delete. It calls the Long overload of deleteImage, while the bulk endpoint
     * below calls the Map overload.
     */
    @DELETE
    @Path("{imageID}")
    @Produces("application/imageDeletedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public Map deleteImage(@Context ContainerRequestContext containerRequestContext, @PathParam("imageID") Long imageID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.deleteImage(imageID, user);
    }

    /**
     * Bulk delete. The unannotated Map parameter is the request entity, read from the imageIDs
     * media type. Validation is keyed on the imageIDs payload field instead of a path parameter.
     */
    @DELETE
    @Path("")
    @Produces("application/imagesDeletedStatus.v1+json")
    @Consumes("application/imageIDs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "imageIDs", resourceType = "image")
    public Map deleteMultipleImage(@Context ContainerRequestContext containerRequestContext, Map imageMap) {

        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Passing the whole Map selects the Map overload of the service's deleteImage.
        return imagingService.deleteImage(imageMap, user);
    }

    /**
     * Starting a replication is gated by ProductMatched for two product values instead of
     * CustomerSegmented, and its validation sets checkCustomerRel to false.
     */
    @PUT
    @Path("{imageID}/replicate")
    @Produces("application/imageReplicationInitiatedStatus.v1+json")
    @Consumes("application/initiateImageReplicationDetails.v1+json")
    @ProductMatched(value = {"DCEE", "OSD"})
    @OSDValidation(checkCustomerRel = false, pathParam = "imageID", resourceType = "image")
    public Map initiateImageReplication(@Context ContainerRequestContext containerRequestContext,
            @PathParam("imageID") Long imageID, Map imageReplicationMap) {

        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The body map carries the replication details, and the path ID and the user travel with
        // it.
        return imagingService.initiateImageReplication(imageID, imageReplicationMap, user);
    }

    @GET
    @Path("{imageID}")
    @Produces("application/imageDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public Map getImageDetails(@PathParam("imageID") Long imageID) {
        return imagingService.getImageDetails(imageID);
    }

    /**
     * Per-image status, separate from the collection-level images/status endpoint above.
     */
    @GET
    @Path("{imageID}/status")
    @Produces("application/imageCreationStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public Map getImageStatusDetails(@PathParam("imageID") Long imageID) {
        return imagingService.getImageStatusDetails(imageID);
    }

    /**
     * replicationStatus is null when omitted. A non-integer value fails conversion, and JAX-RS
     * rejects the request with 404.
     */
    @GET
    @Path("{imageID}/replications")
    @Produces("application/imageReplicationDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public List getImageReplicationDetails(@PathParam("imageID") Long imageID,
            @QueryParam("replicationStatus") Integer replicationStatus) {
        return imagingService.getImageReplicationDetails(imageID, replicationStatus);
    }

    /**
     * The compression and memory usage level lists carry no customer or validation annotation, so
     * they take no image or customer input.
     */
    @GET
    @Path("compressionLevels")
    @Produces("application/compressionLevels.v1+json")
    public List<Map> getAvailableCompressionLevels() {
        return imagingService.getAvailableCompressionLevels();
    }

    @GET
    @Path("memoryUsageLevels")
    @Produces("application/memoryUsageLevels.v1+json")
    public List<Map> getAvailableMemoryUsageLevels() {
        return imagingService.getAvailableMemoryUsageLevels();
    }

    /**
     * Replication controls address a replication by its own ID under replications/. A path like
     * replications/5 cannot match the {imageID}/replications template, so the two families never
     * clash.
     */
    @PUT
    @Path("replications/{replicationID}/stop")
    @Produces("application/imageReplicationStoppedStatus.v1+json")
    @ProductMatched(value = {"DCEE", "OSD"})
    @OSDValidation(checkCustomerRel = false, pathParam = "replicationID", resourceType = "replication")
    public Map stopImageReplication(@Context ContainerRequestContext containerRequestContext, @PathParam(
            "replicationID") Long replicationID) {

        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.stopImageReplication(replicationID, user);
    }

    @PUT
    @Path("replications/{replicationID}/pause")
    @Produces("application/imageReplicationPausedStatus.v1+json")
    @ProductMatched(value = {"DCEE", "OSD"})
    @OSDValidation(checkCustomerRel = false, pathParam = "replicationID", resourceType = "replication")
    public Map pauseImageReplication(@Context ContainerRequestContext containerRequestContext, @PathParam(
            "replicationID") Long replicationID) {

        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.pauseImageReplication(replicationID, user);
    }

    @PUT
    @Path("replications/{replicationID}/resume")
    @Produces("application/imageReplicationResumedStatus.v1+json")
    @ProductMatched(value = {"DCEE", "OSD"})
    @OSDValidation(checkCustomerRel = false, pathParam = "replicationID", resourceType = "replication")
    public Map resumeImageReplication(@Context ContainerRequestContext containerRequestContext, @PathParam(
            "replicationID") Long replicationID) {

        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.resumeImageReplication(replicationID, user);
    }

    /**
     * Unlike stop, pause and resume, this endpoint injects no request context and passes only the
     * replication ID.
     */
    @PUT
    @Path("replications/{replicationID}/replicate")
    @Produces("application/imageReplicationInitiatedStatus.v1+json")
    @ProductMatched(value = {"DCEE", "OSD"})
    @OSDValidation(checkCustomerRel = false, pathParam = "replicationID", resourceType = "replication")
    public Map initiateImageReplicationNow(
            @PathParam("replicationID") Long replicationID) {

        return imagingService.initiateImageReplicationNow(replicationID);
    }

    /**
     * Unlike the other replication endpoints, deletion uses CustomerSegmented with
     * checkCustomerRel true instead of ProductMatched.
     */
    @DELETE
    @Path("replications/{replicationID}")
    @Produces("application/imageReplicationDeletedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "replicationID", resourceType = "replication")
    public Map deleteImageReplication(@Context ContainerRequestContext containerRequestContext, @PathParam(
            "replicationID") Long replicationID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.deleteImageReplication(replicationID, user);
    }

    @GET
    @Path("{imageID}/logs")
    @Produces("application/imagingLogInfo.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public Map getImagingLogDetails(@PathParam("imageID") Long imageID) {
        return imagingService.getImagingLogDetails(imageID);
    }

    /**
     * logFile is an optional integer query parameter that is null when absent. Log details for the
     * same image come from the separate logs path above.
     */
    @GET
    @Path("{imageID}/imagingLogs")
    @Produces("application/imagingLogs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public Map getImagingLogs(@PathParam("imageID") Long imageID, @QueryParam("logFile") Integer logFile) {
        return imagingService.getImagingLogs(imageID, logFile);
    }

    /**
     * The literal segments defaultName and checkName beat the {imageID} template, so these
     * requests never reach getImageDetails.
     */
    @GET
    @Path("defaultName")
    @Produces("application/defaultImageName.v1+json")
    public Map getNextImageName() {
        return imagingService.getNextImageName();
    }

    @GET
    @Path("checkName")
    @Produces("application/imageNameAvailability.v1+json")
    public Map checkImageNameAvailability(@QueryParam("imageName") String imageName) {
        // imageName is null when the parameter is missing.
        return imagingService.checkImageNameAvailability(imageName);
    }

    /**
     * The service call is validateImage, which is given the image ID from the path.
     */
    @GET
    @Path("{imageID}/validate")
    @Produces("application/imageValidationStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image")
    public Map validateRepository(@PathParam("imageID") Long imageID) {
        return imagingService.validateImage(imageID);
    }

    /**
     * A PUT on this two-ID path starts the move, and a GET on the same path reads its status. Both
     * validate the image and the target repository through a container of two OSDValidation
     * entries.
     */
    @PUT
    @Path("{imageID}/move/{repositoryID}")
    @Produces("application/moveImageToRepositoryStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({
            @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image"),
            @OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "imageRepository")
    })
    public Map moveImageToRepository(@PathParam("imageID") Long imageID, @PathParam("repositoryID")
    Long repositoryID) {
        return imagingService.moveImageToRepository(imageID, repositoryID);

    }

    /**
     * Same path and media type as the PUT above, so only the HTTP method separates the two.
     */
    @GET
    @Path("{imageID}/move/{repositoryID}")
    @Produces("application/moveImageToRepositoryStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({
            @OSDValidation(checkCustomerRel = true, pathParam = "imageID", resourceType = "image"),
            @OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "imageRepository")
    })
    public Map getImagedMovedStatus(@PathParam("imageID") Long imageID, @PathParam("repositoryID")
    Long repositoryID) {
        return imagingService.getImagedMovedStatus(imageID, repositoryID);

    }
}
