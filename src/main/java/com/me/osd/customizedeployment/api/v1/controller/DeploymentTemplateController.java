/*
 * Exposes the deployment template REST endpoints under osdeployer/templates and passes each
 * request straight to one DeploymentTemplateService held in a field, returning its Hashtable, Map
 * or List as the body. Handlers that change or read a single template take the caller from the
 * security context as a User; the option-list, pattern and limit endpoints pass no user. Parameter
 * names come from DeploymentTemplateServiceConstants, so those values and the {templateID} path
 * segments must stay equal. Create and modify share one service method, told apart by a Boolean
 * flag.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.customizedeployment.api.v1.service.DeploymentTemplateService;
import com.me.osd.customizedeployment.api.v1.service.DeploymentTemplateServiceConstants;

import java.util.ArrayList;
import java.util.Arrays;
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

@Path("osdeployer/templates")
@OSDEnabled(checkOSDEnabled=true)
public class DeploymentTemplateController {
	
	/**
	 * Created once per controller instance and used by every handler; it is package-private and
	 * not final.
	 */
	DeploymentTemplateService deploymentTemplateService = new DeploymentTemplateService();

	@GET
	@Path("status")
	@Produces("application/deploymentTemplateStatus.v1+json")
	public Hashtable isDeploymentTemplateCreated() {
		return deploymentTemplateService.isDeploymentTemplateCreated();
	}
	
	@GET
	@Path("defaultName")
	@Produces("application/defaultDeploymentTemplateName.v1+json")
	public Hashtable getNextDeploymentTemplateName(){
		return deploymentTemplateService.getNextDeploymentTemplateName();
	}
	
	@GET
	@Path("checkName")
	@Produces("application/deploymentTemplateNameAvailability.v1+json")
	public Hashtable checkTemplateNameAvailability(@QueryParam(DeploymentTemplateServiceConstants.TEMPLATE_NAME) String templateName){
		return deploymentTemplateService.checkDeploymentTemplateAvailability(templateName);
	}	
	
	@GET
	@Path("diskAdjustmentActions")
	@Produces("application/diskAdjustmentActions.v1+json")
	public List<Hashtable> getAvailableDiskAdjustmentActions(){
		return deploymentTemplateService.getAvailableDiskAdjustmentActions();
	}

	@GET
	@Path("postDeploymentMachineActions")
	@Produces("application/postDeploymentMachineActions.v1+json")
	public List<Hashtable> getAvailableMachineActions(){
		return deploymentTemplateService.getAvailableMachineActions();
	}

	@GET
	@Path("postDeploymentSIDActions")
	@Produces("application/postDeploymentSIDActions.v1+json")
	public List<Hashtable> getAvailableSIDActions(){
		return deploymentTemplateService.getAvailableSIDActions();
	}

	@POST
	@Path("")
	@Produces("application/deploymentTemplateCreatedStatus.v1+json")
	@Consumes("application/deploymentTemplateDetails.v1+json")
	public Hashtable createDeploymentTemplate(@Context ContainerRequestContext containerRequestContext, Map deploymentTemplateMap){
		// The principal is cast to User, so a principal of another type throws ClassCastException
		// before the service is reached; each handler that passes a user repeats this lookup.
		User user=(User)containerRequestContext.getSecurityContext().getUserPrincipal();
		// Boolean.FALSE selects the create path of the shared method; unlike
		// modifyDeploymentTemplate, no TEMPLATE_ID is put into the body here.
		return deploymentTemplateService.createOrModifyDeploymentTemplate(deploymentTemplateMap, user, Boolean.FALSE);
	}

	@PUT
	@Path("{templateID}")
	@Produces("application/deploymentTemplateModifiedStatus.v1+json")
	@Consumes("application/deploymentTemplateDetails.v1+json")
	public Hashtable modifyDeploymentTemplate(@Context ContainerRequestContext containerRequestContext, Map deploymentTemplateMap, @PathParam(DeploymentTemplateServiceConstants.TEMPLATE_ID) Long templateID){
		User user=(User)containerRequestContext.getSecurityContext().getUserPrincipal();
		// The ID from the URL is written into the body under TEMPLATE_ID before the call,
		// replacing any value the client sent, so for PUT .../42 with a body holding templateID 7
		// the service sees 42.
		deploymentTemplateMap.put(DeploymentTemplateServiceConstants.TEMPLATE_ID, templateID);
		return deploymentTemplateService.createOrModifyDeploymentTemplate(deploymentTemplateMap, user, Boolean.TRUE);
	}

	@DELETE
	@Path("{templateID}")
	@Produces("application/deploymentTemplateDeletedStatus.v1+json")
	public Map deleteDeploymentTemplate(@Context ContainerRequestContext containerRequestContext, @PathParam(DeploymentTemplateServiceConstants.TEMPLATE_ID) Long templateID){
		User user=(User)containerRequestContext.getSecurityContext().getUserPrincipal();
		return deploymentTemplateService.deleteDeploymentTemplate(templateID, user);
	}
	
	@DELETE
	@Path("")
	@Produces("application/deploymentTemplatesDeletedStatus.v1+json")
	@Consumes("application/deploymentTemplateIDs.v1+json")
	public Map deleteMultipleDeploymentTemplate(@Context ContainerRequestContext containerRequestContext, Map deploymentTemplateMap){
		User user=(User)containerRequestContext.getSecurityContext().getUserPrincipal();
		// DELETE with a body on the collection path; the whole map goes to the Map overload of
		// deleteDeploymentTemplate, while the handler above uses the Long overload.
		return deploymentTemplateService.deleteDeploymentTemplate(deploymentTemplateMap, user);
	}
	
	/**
	 * Under JAX-RS matching, literal paths such as status, checkName and associatedTemplates
	 * outrank this {templateID} template, so GET .../status reaches isDeploymentTemplateCreated,
	 * not this method.
	 */
	@GET
	@Path("{templateID}")
	@Produces("application/deploymentTemplateDetails.v1+json")
	public Map getDeploymentTemplateDetails(@Context ContainerRequestContext containerRequestContext, @PathParam(DeploymentTemplateServiceConstants.TEMPLATE_ID) Long templateID){
		User user=(User)containerRequestContext.getSecurityContext().getUserPrincipal();
		return deploymentTemplateService.getDeploymentTemplateDetails(templateID, user);
	}
	
	@GET
	@Path("{templateID}/associatedDetails")
	@Produces("application/deploymentTemplateAssociatedDetails.v1+json")
	public Map getDeploymentTemplateMappedTasks(@PathParam(DeploymentTemplateServiceConstants.TEMPLATE_ID) Long templateID){
		// Unlike getDeploymentTemplateDetails, no user is read from the context; only the ID is
		// passed.
		return deploymentTemplateService.getDeploymentTemplateMappedTasks(templateID);
	}
	
	@GET
	@Path("associatedTemplates")
	@Produces("application/deploymentTemplateIDs.v1+json")
	public Map getDeploymentTemplatesMappedInTasks(@QueryParam(DeploymentTemplateServiceConstants.TEMPLATE_IDS) String templateIDs){
		// Splits on commas without trimming or parsing: "3,5,9" becomes ["3","5","9"], "3, 5"
		// keeps " 5" with its space, and "3,5," gives two items because split drops trailing empty
		// strings. A missing or empty parameter gives an empty ArrayList; otherwise Arrays.asList
		// returns a fixed-size list.
		List templatesList = templateIDs != null && !templateIDs.isEmpty() ? Arrays.asList(templateIDs.split(",")) : new ArrayList();
		return deploymentTemplateService.getDeploymentTemplatesMappedInTasks(templatesList);
	}
	
	@GET
	@Path("")
	@Produces("application/deploymentTemplates.v1+json")
	public List getActiveTemplates(){
		return deploymentTemplateService.getActiveTemplates();
	}

	@PUT
	@Path("")
	@Produces("application/deploymentTemplateBulkModifiedStatus.v1+json")
	@Consumes("application/deploymentTemplateDetails.v1+json")
	public Map modifyBulkDeploymentTemplate(@Context ContainerRequestContext containerRequestContext, Map deploymentTemplateMap){
		User user=(User)containerRequestContext.getSecurityContext().getUserPrincipal();
		// The whole body and user go to bulkModifyDeploymentTemplate; no path ID is merged in as
		// in modifyDeploymentTemplate.
		return deploymentTemplateService.bulkModifyDeploymentTemplate(deploymentTemplateMap, user);
	}
	
	@GET
	@Path("deviceTypeMachinePatterns")
	@Produces("application/deviceTypeMachinePatterns.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	public Map getDeviceTypeCodeDetails(){
		return deploymentTemplateService.getDeviceTypeCodeDetails();
	}	

	@PUT
	@Path("deviceTypeMachinePatterns")
	@Consumes("application/deviceTypeMachinePatterns.v1+json")
	@Produces("application/deviceTypeMachinePatternsUpdatedStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	public Map updateDeviceTypeCodeDetails(Map deviceTypeCodeDetails){
		// The body is forwarded as given; this PUT consumes the same media type that the GET on
		// this path produces, and updateRemoteOfficeCodeDetails below follows the same pattern.
		return deploymentTemplateService.updateDeviceTypePatterns(deviceTypeCodeDetails);	
	}
	
	@GET
	@Path("remoteOfficeMachinePatterns")
	@Produces("application/remoteOfficeMachinePatterns.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	public Map getRemoteOfficeCodeDetails(){
		return deploymentTemplateService.getROMachinePatternDetails();
	}	

	@PUT
	@Path("remoteOfficeMachinePatterns")
	@Consumes("application/remoteOfficeMachinePatterns.v1+json")
	@Produces("application/remoteOfficeMachinePatternsUpdatedStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	public Map updateRemoteOfficeCodeDetails(Map remoteOfficeCodeDetails){
		return deploymentTemplateService.updateRemoteOfficePatterns(remoteOfficeCodeDetails);	
	}
	
	@GET
	@Path("machinePatternsLimits")
	@Produces("application/machinePatternsLimitStatus.v1+json")
	public Map getComputerNameCodeLimits(){
		// Unlike the pattern endpoints above, this carries no @CustomerSegmented annotation; it
		// returns what getMachinePatterns builds.
		return deploymentTemplateService.getMachinePatterns();
	}
	
}
