/*
 * Exposes deployment operations as REST endpoints under osdeployer/deployments. Each method passes
 * its path, query or body values to the one DeploymentService held by the resource instance and
 * returns that service's map as the response. The stop, force-stop, details and status endpoints
 * also take the caller's User from the security context principal and pass it along. A read and an
 * action on the same resource can share a path and differ only by HTTP method, as GET and PUT do
 * on stop.
 */
package com.me.osd.deployment.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.deployment.api.v1.service.DeploymentService;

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

@Path("osdeployer/deployments")
@OSDEnabled(checkOSDEnabled = true)
public class DeploymentController {

    /**
     * Created with the resource instance and shared by every endpoint below.
     */
    DeploymentService deploymentService = new DeploymentService();

    /**
     * JAX-RS prefers the literal segment status over the {deploymentID} template, so GET
     * osdeployer/deployments/status reaches this method and not getDeploymentDetails.
     */
    @GET
    @Path("status")
    @Produces({"application/deployedStatus.v1+json"})
    public Map getDeployedStatus() {
        return this.deploymentService.getDeployedStatus();
    }

    @GET
    @Path("devices/{deviceID}")
    @Produces({"application/deploymentDeviceDetails.v1+json"})
    public Map getDeploymentDriverDetails(@PathParam("deviceID") Long deviceID) {
        return this.deploymentService.getDeploymentDeviceDetails(deviceID);
    }

    @PUT
    @Path("{deploymentID}/stop")
    @Produces({"application/deploymentStoppedStatus.v1+json"})
    public Map stopDeployment(@Context ContainerRequestContext containerRequestContext, @PathParam("deploymentID") Long deploymentID) {
        // The cast assumes the principal is the framework User. Any other principal type throws
        // ClassCastException, and the same holds for each cast below.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return this.deploymentService.stopDeployment(deploymentID, user);
    }

    /**
     * Shares its path with the PUT above. This GET only asks the service whether the deployment
     * has stopped and takes no action.
     */
    @GET
    @Path("{deploymentID}/stop")
    @Produces({"application/deploymentStoppedStatus.v1+json"})
    public Map isDeploymentStopped(@PathParam("deploymentID") Long deploymentID) {
        return this.deploymentService.isDeploymentStopped(deploymentID);
    }

    @PUT
    @Path("{deploymentID}/forcestop")
    @Produces({"application/deploymentStoppedStatus.v1+json"})
    public Map forceStopDeployment(@Context ContainerRequestContext containerRequestContext, @PathParam("deploymentID") Long deploymentID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return this.deploymentService.forceStopDeployment(deploymentID, user);
    }

    @DELETE
    @Path("{deploymentID}")
    @Produces({"application/deploymentDeleteStatus.v1+json"})
    public Map deleteComputerSettings(@PathParam("deploymentID") Long deploymentID) {
        return this.deploymentService.deleteDeployment(deploymentID);
    }

    /**
     * Bulk delete on the collection path. The JSON body of deployment IDs goes whole to
     * deleteDeployments, which does all the reading of it.
     */
    @DELETE
    @Path("")
    @Produces({"application/deploymentDeleteStatus.v1+json"})
    @Consumes({"application/deploymentIDs.v1+json"})
    public Map deleteMultipleComputerSettings(Map deploymentsMap) {
        return this.deploymentService.deleteDeployments(deploymentsMap);
    }

    @GET
    @Path("{deploymentID}")
    @Produces({"application/deploymentDetails.v1+json"})
    public Map getDeploymentDetails(@Context ContainerRequestContext containerRequestContext, @PathParam("deploymentID") Long deploymentID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return this.deploymentService.getDeploymentDetails(deploymentID, user);
    }

    @GET
    @Path("{deploymentID}/status")
    @Produces({"application/deploymentStatus.v1+json"})
    public Map getDeploymentStatusDetails(@Context ContainerRequestContext containerRequestContext, @PathParam("deploymentID") Long deploymentID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return this.deploymentService.getDeploymentStatusDetails(deploymentID, user);
    }

    @GET
    @Path("{deploymentID}/logs")
    @Produces({"application/deploymentLogInfo.v1+json"})
    public Map getDeploymentLogDetails(@PathParam("deploymentID") Long deploymentID) {
        return this.deploymentService.getDeploymentLogDetails(deploymentID);
    }

    /**
     * logFile is optional. When the query parameter is absent it arrives as null and is passed on
     * as null, and the same holds for postDeploymentLogs below.
     */
    @GET
    @Path("{deploymentID}/deploymentLogs")
    @Produces({"application/deploymentLogs.v1+json"})
    public Map getDeploymentLogs(@PathParam("deploymentID") Long deploymentID, @QueryParam("logFile") Integer logFile) {
        return this.deploymentService.getDeploymentLogs(deploymentID, logFile);
    }

    @GET
    @Path("{deploymentID}/postDeploymentLogs")
    @Produces({"application/postDeploymentLogs.v1+json"})
    public Map getPostDeploymentLogs(@PathParam("deploymentID") Long deploymentID, @QueryParam("logFile") Integer logFile) {
        return this.deploymentService.getPostDeploymentLogs(deploymentID, logFile);
    }
}
