/*
 * Serves the deployment-user endpoints under osdeployer/deploymentusers, passing each request to
 * one DeploymentUsersService held in a field and returning its result as the body. Only adding a
 * user passes the caller, read from the security context as a User.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.customizedeployment.api.v1.service.DeploymentUsersService;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("osdeployer/deploymentusers")
@OSDEnabled(checkOSDEnabled=true)
public class DeploymentUsersController {

	DeploymentUsersService deploymentUsersService = new DeploymentUsersService();

	@GET
	@Path("")
	@Produces("application/deploymentUsers.v1+json")
	public List<Hashtable> getDeploymentUsers() {
		return deploymentUsersService.getDeploymentUsersList();
	}
	
	@GET
	@Path("allowedGroups")
	@Produces("application/allowedGroups.v1+json")
	public List<Hashtable> getAllowedGroupsForDeployment(){
		return deploymentUsersService.getAllowedGroups();
	}

	@POST
	@Path("")
	@Produces("application/addDeploymentUserStatus.v1+json")
	@Consumes("application/deploymentUserDetails.v1+json")
	public Hashtable addDeploymentUser(@Context ContainerRequestContext containerRequestContext, Map userMap){
		// A principal that is not a User makes this cast throw ClassCastException.
		User user=(User)containerRequestContext.getSecurityContext().getUserPrincipal();
		return deploymentUsersService.addDeploymentUser(userMap,user);
	}

	@DELETE
	@Path("{userID}")
	@Produces("application/deploymentUserDeletedStatus.v1+json")
	public Map deleteDeploymentUser(@PathParam("userID") Long userID){
		// The path variable is bound by the literal name userID rather than a constant, and the
		// caller's identity is not passed for deletion.
		return deploymentUsersService.deleteDeploymentUser(userID);
	}

}
