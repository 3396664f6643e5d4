/*
 * Serves REST endpoints under osdeployer/repositories for image, automatic-driver and
 * manual-driver repositories and for single drivers. Each handler passes its path, query or body
 * values to one RepositoryService and returns that service's Map or List unchanged. The
 * annotations on the class and the handlers declare the checks tied to each route: OSD enablement,
 * customer segmentation, ownership of ids in the path, query or body, and product match. Handlers
 * that act for a caller cast the security context's principal to User. Add and share-creation
 * handlers also turn the X-Customer request property into a customer id.
 */
package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.common.api.v1.service.RepositoryService;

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
 * Literal routes such as image, drivers and manualDriver/scan sit beside the template route
 * {repositoryID}. Standard JAX-RS matching prefers the template with more literal characters, so a
 * GET on image reaches getImageRepositories and not getRepositoryDetails.
 */
@Path("osdeployer/repositories")
@OSDEnabled(checkOSDEnabled = true)
public class RepositoryController {
	
	/**
	 * The only field, shared by every handler. It is built with new when the controller is built,
	 * so each controller instance owns its own service object.
	 */
	RepositoryService repositoryService = new RepositoryService();
	
	@GET
	@Path("image/defaultName")
	@Produces("application/defaultImageRepoName.v1+json")
	public Map getNextImageRepositoryName() {
	    // Takes no input. The suggested name and the keys of the returned map both come from the
	    // service.
	    return repositoryService.getNextImageRepositoryName();
	}
	
	@GET
	@Path("autoDriver/defaultName")
	@Produces("application/defaultAutoDriverRepoName.v1+json")
	public Map getNextAutoDriverRepositoryName() {

	    return repositoryService.getNextAutoDriverRepositoryName();
	}
	
	@GET
	@Path("manualDriver/defaultName")
	@Produces("application/defaultManualDriverRepoName.v1+json")
	public Map getNextManualDriverRepositoryName() {
	    return repositoryService.getNextManualDriverRepositoryName();
	}
	
	@GET
	@Path("drivers/{driverID}")
	@Produces("application/driverDetails.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	public Map getDriverDetails(@PathParam("driverID") Long driverID) {
	    // The path segment must convert to Long. A non-numeric driverID fails parameter conversion
	    // before this body runs.
	    return repositoryService.getDriverDetails(driverID);
	}
	
	@PUT
	@Path("manualDriver/scan")
	@Produces("application/driverRepoScanStatus.v1+json")
	@Consumes("application/repositoryIDs.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(checkCustomerRel = true, payload="repositoryIDs",
	resourceType = "manualDriverRepository")
	public Map reScanDriverRepositories(Map repositoriesMap, @QueryParam("scanType") Integer scanType) {
	    // repositoriesMap is the request body; payload="repositoryIDs" names the body key whose
	    // ids are declared for checking as manualDriverRepository resources. scanType is a boxed
	    // Integer, so it is null when the query parameter is absent and is passed on as null.
	    return repositoryService.scanDriverRepositories(repositoriesMap,scanType);
	}
	
	@GET
	@Path("manualDriver/scan")
	@Produces("application/driverRepoScanStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	public Map getDriverRepositoryScanStatus() {
	    // Pairs with the PUT on the same path: the PUT starts a scan and this GET reads its status
	    // without taking any ids.
	    return repositoryService.getDriverRepositoryScanStatus();
	}
	
	@GET
	@Path("msgStatus")
	@Produces("application/repositoryMsgStatus.v1+json")
	public Map getRepositoryMsgStatus(@Context ContainerRequestContext containerRequestContext) {
	    // The principal is cast straight to User; a principal of any other type raises
	    // ClassCastException here, before the service is called.
	    User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
	    return repositoryService.getRepositoryMsgStatus(user);
	}
	
	@PUT
	@Path("msgStatus")
	@Produces("application/repositoryMsgStatus.v1+json")
	public Map hideRepositoryMsg(@Context ContainerRequestContext containerRequestContext) {
	    User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
	    // Same path as the GET above. PUT hides the repository message for this user, and GET
	    // reads its current status.
	    return repositoryService.hideRepositoryMsg(user);
	}
	
	@GET
	@Path("image/status")
	@Produces("application/imageRepoStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(checkCustomerRel = true, queryParam="remoteOfficeID", resourceType = "osdRemoteOffice")
	public Map getImageRepositoryStatus(@QueryParam("remoteOfficeID") Long remoteOfficeID,
	        @QueryParam("isCreateRepositoryStatus") Boolean isCreateRepoStatus) {
	       // Both query parameters are boxed, so either arrives as null when left out of the URL;
	       // the service decides what null means.
	       return  repositoryService.getImageRepositoryStatus(remoteOfficeID, isCreateRepoStatus);
	}
	
	@GET
	@Path("autoDriver/status")
	@Produces("application/autoDriverRepoConfiguredStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(checkCustomerRel = true, queryParam="remoteOfficeID", resourceType = "osdRemoteOffice")
	public Map getAutoDriverRepositoryStatus(@QueryParam("remoteOfficeID") Long remoteOfficeID) {
	    // remoteOfficeID is declared for checking as an osdRemoteOffice resource before the
	    // automatic-driver repository status is read.
	    return repositoryService.getAutoDriverRepositoryStatus(remoteOfficeID);
	}
	
	@GET
	@Path("manualDriver/status")
	@Produces("application/manualDriverRepoStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(checkCustomerRel = true, queryParam="remoteOfficeID", resourceType = "osdRemoteOffice")
	public Map getManualDriverRepositoryStatus(@QueryParam("remoteOfficeID") Long remoteOfficeID) {
	    return repositoryService.getManualDriverRepositoryStatus(remoteOfficeID);
	}
	
	@GET
	@Path("{repositoryID}")
	@Produces("application/repositoryDetails.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(checkCustomerRel = true, pathParam="repositoryID", resourceType = "shareRepository")
	public Map getRepositoryDetails(@PathParam("repositoryID") Long repositoryID) {
	    // resourceType here is the generic shareRepository, so this route serves any repository
	    // kind, unlike the modify and delete routes, which each name one kind.
	    return repositoryService.getRepositoryDetails(repositoryID);
	}
	
	@PUT
	@Path("autoDriver/{repositoryID}/configure")
	@Produces("application/autoDriverRepoConfiguredStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(checkCustomerRel = true, pathParam="repositoryID", resourceType = "shareRepository")
	public Map configureCurrentAutoDriverRepo(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID) {
	    User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
	    // The repository id comes first and the user second, the reverse of the order in which
	    // this method receives them.
	    return repositoryService.configureCurrentAutoDriverRepo(repositoryID,user);
	}
	
	@GET
	@Path("drivers")
	@Produces("application/repositories.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(checkCustomerRel = true, queryParam="remoteOfficeID", resourceType = "osdRemoteOffice")
	public List<Map> getDriverRepositories(@QueryParam("remoteOfficeID") Long remoteOfficeID, @QueryParam("excludeDriverRepository") Long excludeRepositoryID, @QueryParam("repositoryType") Integer repositoryType){
		// excludeRepositoryID and repositoryType are optional and stay null when absent; only
		// remoteOfficeID is covered by the validation annotation.
		return repositoryService.getDriverRepositories(remoteOfficeID,excludeRepositoryID,repositoryType);
	}
	
	@GET
	@Path("image")
	@Produces("application/repositories.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(checkCustomerRel = true, queryParam="remoteOfficeID", resourceType = "osdRemoteOffice")
	public List<Map> getImageRepositories(@QueryParam("remoteOfficeID") Long remoteOfficeID){
		// Returns a List rather than a Map, so the response body is a JSON array of repository
		// maps.
		return repositoryService.getImageRepositories(remoteOfficeID);
	}
	
	@GET
	@Path("{repositoryID}/validate")
	@Produces("application/repositoryValidationStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidationContainer({
		@OSDValidation(
			checkCustomerRel = true, pathParam="repositoryID", resourceType = "shareRepository"
		),@OSDValidation(
			checkCustomerRel = true, queryParam="resourceID", resourceType = "osdResource"
		)
	})
	public Map validateRepository(@PathParam("repositoryID") Long repositoryID,@QueryParam("resourceID") Long resourceID) {
	    // The container holds two validations: the path repositoryID as a shareRepository and the
	    // query resourceID as an osdResource. A null resourceID is passed to the service as is.
	    return repositoryService.validateRepository(repositoryID,resourceID);
	}
	
	@PUT
	@Path("{repositoryID}/validate")
	@Produces("application/repositoryValidationStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidationContainer({
		@OSDValidation(
			checkCustomerRel = true, pathParam="repositoryID", resourceType = "shareRepository"
		),@OSDValidation(
			checkCustomerRel = true, queryParam="resourceID", resourceType = "osdResource"
		)
	})
	public Map sendRepositoryValidationRequest(@Context ContainerRequestContext containerRequestContext,@PathParam("repositoryID") Long repositoryID,@QueryParam("resourceID") Long resourceID) {
	    // The PUT on the same path sends a validation request, while the GET above reads the
	    // validation result for the same repository and resource pair.
	    return repositoryService.sendRepositoryValidationRequest(repositoryID,resourceID);
	}
	
	@POST
	@Path("image")
	@Produces("application/repositoryAddedStatus.v1+json")
	@Consumes("application/repositoryDetails.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(
		checkCustomerRel = true, payload="remoteOfficeID", resourceType = "osdRemoteOffice"
	)
	public Map addImageRepository(@Context ContainerRequestContext containerRequestContext,Map repositoryMap) {
		User user= (User)containerRequestContext.getSecurityContext().getUserPrincipal();
		String customId = (String)containerRequestContext.getProperty("X-Customer");
		// Builds the customer id from the X-Customer property. For example, "12" gives 12L, while
		// null, "all" or "ALL" gives null, meaning no single customer. Non-numeric text such as
		// "abc" makes Long.parseLong throw NumberFormatException.
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		// The body map, the caller and the resolved customer id go to the service in that order;
		// the service creates the image repository from the map's contents.
		return repositoryService.addImageRepository(repositoryMap,user,customerId);
	}
	
	@POST
	@Path("manualDriver")
	@Produces("application/repositoryAddedStatus.v1+json")
	@Consumes("application/repositoryDetails.v1+json")
	@CustomerSegmented(requireCustomerID=true) 
	@OSDValidation(
		checkCustomerRel = true, payload="remoteOfficeID", resourceType = "osdRemoteOffice"
	)
	public Map addManualDriverRepository(@Context ContainerRequestContext containerRequestContext,Map repositoryMap) {
	    User user= (User)containerRequestContext.getSecurityContext().getUserPrincipal();
		String customId = (String)containerRequestContext.getProperty("X-Customer");
		// The same X-Customer parsing as in addImageRepository, so a change to the "all" rule or
		// to error handling must be made in every copy.
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		// The body's remoteOfficeID is declared for checking as an osdRemoteOffice before this
		// manual-driver repository is added.
		return repositoryService.addManualDriverRepository(repositoryMap,user,customerId);
	}
	
	@POST
	@Path("autoDriver")
	@Produces("application/repositoryAddedStatus.v1+json")
	@Consumes("application/repositoryDetails.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(
		checkCustomerRel = true, payload="remoteOfficeID", resourceType = "osdRemoteOffice"
	)
	public Map addAutoDriverRepository(@Context ContainerRequestContext containerRequestContext,Map repositoryMap) {
	    User user= (User)containerRequestContext.getSecurityContext().getUserPrincipal();
		String customId = (String)containerRequestContext.getProperty("X-Customer");
		// A third copy of the customer id parsing; the result can be null and is passed to the
		// service unchanged.
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
		return repositoryService.addAutoDriverRepository(repositoryMap,user,customerId);
	}
	
	@PUT
	@Path("image/{repositoryID}") 
	@Produces("application/repositoryModifiedStatus.v1+json")
	@Consumes("application/repositoryDetails.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidationContainer({
		// Two checks apply to a modify request: the path id must be an imageRepository and the
		// body's remoteOfficeID an osdRemoteOffice. The checks are kind-specific, so an id of a
		// driver repository does not satisfy this route.
		@OSDValidation(
				checkCustomerRel = true, pathParam="repositoryID", resourceType = "imageRepository"
		   ),@OSDValidation(
				checkCustomerRel = true, payload="remoteOfficeID", resourceType = "osdRemoteOffice"
		   )
	})
	public Map modifyImageRepository(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID, Map repositoryMap) {
	    User user= (User)containerRequestContext.getSecurityContext().getUserPrincipal();
		// No customer id is derived here; the service receives only the id, the body and the
		// caller.
		return repositoryService.modifyImageRepository(repositoryID,repositoryMap,user);
	}
	
	@PUT
	@Path("manualDriver/{repositoryID}")
	@Produces("application/repositoryModifiedStatus.v1+json")
	@Consumes("application/repositoryDetails.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidationContainer({
		// The same two-part validation as the image route, with the path id typed as
		// manualDriverRepository.
		@OSDValidation(
				checkCustomerRel = true, pathParam="repositoryID", resourceType = "manualDriverRepository"
		   ),@OSDValidation(
				checkCustomerRel = true, payload="remoteOfficeID", resourceType = "osdRemoteOffice"
		   )
	})
	public Map modifyManualDriverRepository(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID, Map repositoryMap) {
	    User user= (User)containerRequestContext.getSecurityContext().getUserPrincipal();
		return repositoryService.modifyManualDriverRepository(repositoryID,repositoryMap,user);
	}
	
	@PUT
	@Path("autoDriver/{repositoryID}")
	@Produces("application/repositoryModifiedStatus.v1+json")
	@Consumes("application/repositoryDetails.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidationContainer({
		// The path id is typed as automaticDriverRepository, the name the autoDriver routes use
		// for their resource type.
		@OSDValidation(
				checkCustomerRel = true, pathParam="repositoryID", resourceType = "automaticDriverRepository"
		   ),@OSDValidation(
				checkCustomerRel = true, payload="remoteOfficeID", resourceType = "osdRemoteOffice"
		   )
	})
	public Map modifyAutoDriverRepository(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID, Map repositoryMap) {
	    User user= (User)containerRequestContext.getSecurityContext().getUserPrincipal();
		// Returns the service's modification status map unchanged.
		return repositoryService.modifyAutoDriverRepository(repositoryID,repositoryMap,user);
	}
	
	@DELETE
	@Path("image/{repositoryID}")
	@Produces("application/repositoryDeletedStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(
			checkCustomerRel = true, pathParam="repositoryID", resourceType = "imageRepository"
	   )
	public Map deleteImageRepository(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID) {
	   User user= (User)containerRequestContext.getSecurityContext().getUserPrincipal();
	   // The delete is keyed only by the path id and the caller; this route consumes no request
	   // body.
	   return repositoryService.deleteImageRepository(repositoryID,user);
	}
	
	@DELETE
	@Path("manualDriver/{repositoryID}")
	@Produces("application/repositoryDeletedStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(
			checkCustomerRel = true, pathParam="repositoryID", resourceType = "manualDriverRepository"
	   )
	public Map deleteManualDriverRepository(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID) {
	   User user= (User)containerRequestContext.getSecurityContext().getUserPrincipal();
	   // Carries the same single pathParam validation as the image delete, typed as
	   // manualDriverRepository.
	   return repositoryService.deleteManualDriverRepository(repositoryID,user);
	}
	
	@DELETE
	@Path("autoDriver/{repositoryID}")
	@Produces("application/repositoryDeletedStatus.v1+json")
	@Consumes("application/deleteAutoDriverRepository.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(
			checkCustomerRel = true, pathParam="repositoryID", resourceType = "automaticDriverRepository"
	   )
	public Map deleteAutoDriverRepository(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID, Map repositoryMap) {
	   User user= (User)containerRequestContext.getSecurityContext().getUserPrincipal();
	   // Unlike the other two deletes, this route consumes a request body, and the service
	   // receives that body's map along with the id and the caller.
	   return repositoryService.deleteAutoDriverRepository(repositoryID,repositoryMap,user);
	}
	
	@GET
	@Path("{repositoryID}/image")
	@Produces("application/repositoryImages.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	@OSDValidation(
			checkCustomerRel = true, pathParam="repositoryID", resourceType = "imageRepository"
	   )
	public Map getImagesInRepository(@PathParam("repositoryID") Long repositoryID) {
	    // The path id must be an imageRepository, so a driver repository id does not satisfy this
	    // validation.
	    return repositoryService.getImagesInRepository(repositoryID);
	}
	
	@GET
	@Path("createShareLocation")
	@Produces("application/createShareLocation.v1+json")
	@ProductMatched({
		"DCEE",
		"OSD"
	 })
	public Map getCreateShareLocation() {
	    // This route and createShareInServer carry a ProductMatched list of DCEE and OSD instead
	    // of an ownership validation; this one also has no customer segmentation.
	    return repositoryService.getCreateShareLocation();
	}
	
    @POST
    @Path("createShareInServer")
    @Produces("application/createShareInServer.v1+json")
    @Consumes("application/createShareInServerInfo.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    @ProductMatched({
		"DCEE",
		"OSD"
	 })
    public Map createShareInServer(@Context ContainerRequestContext containerRequestContext, Map createShareMap) {
	
	    String customId = (String)containerRequestContext.getProperty("X-Customer");
		Long customerId = ((customId != null) && !customId.equalsIgnoreCase("all")) ? Long.parseLong(customId) : null;
	    // Argument order differs from the add handlers: the caller comes first, then the body map,
	    // then the customer id parsed as in addImageRepository.
	    return repositoryService.createShareInServer((User)containerRequestContext.getSecurityContext().getUserPrincipal(), createShareMap, customerId);
    }
    
    @GET
    @Path("{repositoryName}/checkName")
    @Produces("application/repositoryNameAvailability.v1+json")
    public Map checkRepositoryNameAvailability(@PathParam("repositoryName") String repositoryName,@QueryParam("repositoryType") Integer repositoryType) {
    	// The name comes from the path segment and the type from the query, which is null when
    	// omitted; this route declares no customer segmentation or validation.
    	return repositoryService.checkRepositoryNameAvailability(repositoryName, repositoryType);
    }
    
    @PUT
    @Path("drivers/{driverID}/block")
    @Produces("application/driverBlock.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Map blockDriver(@PathParam("driverID") Long driverID){
    	// Pairs with unblockDriver below: both take only the driver id from the path and return
    	// the service's result map.
    	return repositoryService.blockDriver(driverID);
    }
    
   
    @PUT
    @Path("drivers/{driverID}/unblock")
    @Produces("application/driverUnblock.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Map unblockDriver(@PathParam("driverID") Long driverID){
    	// The reverse of blockDriver, on the sibling path with unblock.
    	return repositoryService.unblockDriver(driverID);
    }
    

    @GET
    @Path("drivers/storageType")
    @Produces("application/driverStorageTypeOptions.v1+json")
    public Map getRepositoryTypes(){
        // Despite the method name, this returns the storage type options that the service
        // produces.
        return repositoryService.getStorageTypes();
    }
    
    
    @GET
    @Path("drivers/manufacturer")
    @Produces("application/driverManufacturerOptions.v1+json")
    public Map getManufacturerOptions(){
        // Manufacturer and model options come from separate calls that take no parameters, so
        // neither list is filtered by the other here.
        return repositoryService.getManufacturerList();
    }
    
    @GET
    @Path("drivers/model")
    @Produces("application/driverModelOptions.v1+json")
    public Map getModelOptions(){
        return repositoryService.getModelList();
    }
    
    @PUT
    @Path("drivers/scan")
    @Produces("application/driversStatus.v1+json")
    @Consumes("application/driversInfo.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Map getDriversStatus(Map drivers) {
        // A PUT whose body map lists drivers; the service returns a status map for them and
        // nothing is read from the path or the query.
        return repositoryService.getDriversStatus(drivers);
    }

    @GET
    @Path("isSingleDriverRepo")
    @Produces("application/isSingleDriverRepo.v1+json")
    public Map getSingleDriverRepoStatus() {
        // Returns whether single driver repository mode is enabled, as a map built by the service.
        return repositoryService.isSingleDriverRepositoryEnabled();
    }
    
    @GET
    @Path("migration/drivers/{driverMigrationID}/status")
    @Produces("application/driverMigrationStatus.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Map getDriverMigrationStatus(@Context ContainerRequestContext containerRequestContext,@PathParam("driverMigrationID") Long driverMigrationID){
    	User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
    	// The migration id comes from the path and the caller from the security context; the
    	// service receives both to look up the migration status.
    	return repositoryService.getDriverMigrationStatus(driverMigrationID,user);
    }
}
