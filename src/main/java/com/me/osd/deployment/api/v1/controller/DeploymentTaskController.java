/*
 * Exposes deployment-task operations as REST endpoints under osdeployer/tasks. These cover naming
 * and auth-code helpers, creating, modifying and deleting tasks, lifecycle actions (start, stop,
 * pause, resume, end timer, migrate) and managing a task's targets. Each method passes its values
 * to the one DeploymentTaskService held by the resource instance, and all but the CSV import
 * return the service's result directly. Create, modify, start, delete and retry also take the
 * caller's User from the security context principal. JAX-RS matches the fixed segments status,
 * defaultName, checkName, authCode and broadcastTypes ahead of the {taskID} template, so they are
 * never read as task IDs.
 */
package com.me.osd.deployment.api.v1.controller;

import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.deployment.api.v1.service.DeploymentTaskService;

import java.io.File;
import java.util.List;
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

@Path("osdeployer/tasks")
@OSDEnabled(checkOSDEnabled = true)
public class DeploymentTaskController {

    /**
     * Created with the resource instance and used by every endpoint below.
     */
    DeploymentTaskService deploymentTaskService = new DeploymentTaskService();

    @GET
    @Path("status")
    @Produces({"application/deploymentTaskCreatedStatus.v1+json"})
    public Map isDeploymentTaskCreated(@QueryParam("taskType") String taskType) {
        return this.deploymentTaskService.isDeploymentTaskCreated(taskType);
    }

    @GET
    @Path("defaultName")
    @Produces({"application/defaultDeploymentTaskName.v1+json"})
    public Map getNextDeploymentTaskName(@QueryParam("taskType") String taskType) {
        return this.deploymentTaskService.getNextDeploymentTaskName(taskType);
    }

    @GET
    @Path("checkName")
    @Produces({"application/deploymentTaskNameAvailability.v1+json"})
    public Map checkTaskNameAvailability(@QueryParam("taskName") String taskName) {
        return this.deploymentTaskService.checkDeploymentTaskAvailability(taskName);
    }

    /**
     * With no task ID the service is called with null. The task-specific form below shares the
     * name and media type but passes the path ID.
     */
    @GET
    @Path("authCode")
    @Produces({"application/deploymentTaskAuthCode.v1+json"})
    public Map getAuthCodeForTask() {
        return this.deploymentTaskService.getAuthCodeForTask(null);
    }

    @GET
    @Path("{taskID}/authCode")
    @Produces({"application/deploymentTaskAuthCode.v1+json"})
    public Map getAuthCodeForTask(@PathParam("taskID") Long taskID) {
        return this.deploymentTaskService.getAuthCodeForTask(taskID);
    }

    @GET
    @Path("{taskID}")
    @Produces({"application/deploymentTaskDetails.v1+json"})
    public Map getTaskDetails(@PathParam("taskID") Long taskID) {
        return this.deploymentTaskService.getDeploymentTaskDetails(taskID);
    }

    @GET
    @Path("{taskID}/status")
    @Produces({"application/deploymentTaskStatus.v1+json"})
    public Map getTaskStatusDetails(@PathParam("taskID") Long taskID) {
        return this.deploymentTaskService.getDeploymentTaskStatusDetails(taskID);
    }

    @GET
    @Path("broadcastTypes")
    @Produces({"application/deploymentTaskBroadcastTypes.v1+json"})
    public List<Map> getAvailableBroadcastTypes() {
        return this.deploymentTaskService.getAvailableBroadcastTypes();
    }

    /**
     * Start passes the caller's User to the service, while stop below passes only the task ID.
     */
    @PUT
    @Path("{taskID}/start")
    @Produces({"application/deploymentTaskStartedStatus.v1+json"})
    public Map startTask(@Context ContainerRequestContext containerRequestContext, @PathParam("taskID") Long taskID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return this.deploymentTaskService.startTask(taskID, user);
    }

    @PUT
    @Path("{taskID}/stop")
    @Produces({"application/deploymentTaskStoppedStatus.v1+json"})
    public Map stopTask(@PathParam("taskID") Long taskID) {
        return this.deploymentTaskService.stopTask(taskID);
    }

    @PUT
    @Path("{taskID}/endTimer")
    @Produces({"application/endMultiCastTimer.v1+json"})
    public Map endTimerForMultiCast(@PathParam("taskID") Long taskID) {
        return this.deploymentTaskService.endTimerForMultiCast(taskID);
    }

    /**
     * timeLeft is an optional query value. When it is absent it reaches the service as null, as in
     * resume below.
     */
    @PUT
    @Path("{taskID}/pause")
    @Produces({"application/deploymentTaskPausedStatus.v1+json"})
    public Map pauseTask(@PathParam("taskID") Long taskID, @QueryParam("timeLeft") Long timeLeft) {
        return this.deploymentTaskService.pauseTask(taskID, timeLeft);
    }

    @PUT
    @Path("{taskID}/resume")
    @Produces({"application/deploymentTaskResumedStatus.v1+json"})
    public Map resumeTask(@PathParam("taskID") Long taskID, @QueryParam("timeLeft") Long timeLeft) {
        return this.deploymentTaskService.resumeTask(taskID, timeLeft);
    }

    /**
     * Deletes a single task by its path ID. The bulk form below uses the collection path with a
     * JSON body of IDs, and both call the overloaded deleteDeploymentTask with the caller's User.
     */
    @DELETE
    @Path("{taskID}")
    @Produces({"application/deploymentTaskDeletedStatus.v1+json"})
    public Map deleteDeploymentTask(@Context ContainerRequestContext containerRequestContext, @PathParam("taskID") Long taskID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return this.deploymentTaskService.deleteDeploymentTask(taskID, user);
    }

    @DELETE
    @Path("")
    @Produces({"application/deploymentTasksDeletedStatus.v1+json"})
    @Consumes({"application/deploymentTaskIDs.v1+json"})
    public Map deleteMultipleDeploymentTask(@Context ContainerRequestContext containerRequestContext, Map taskMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return this.deploymentTaskService.deleteDeploymentTask(taskMap, user);
    }

    /**
     * retainTask is a boxed Boolean, so an omitted query parameter arrives as null rather than
     * false.
     */
    @PUT
    @Path("{taskID}/migrate")
    @Produces({"application/deploymentTaskMigrationStatus.v1+json"})
    public Map moveToLiveTask(@PathParam("taskID") Long taskID, @QueryParam("retainTask") Boolean retainTask) {
        return this.deploymentTaskService.moveToLiveTask(taskID, retainTask);
    }

    /**
     * Adds targets from a JSON list. The method below on targets/import shares this name but takes
     * a multipart CSV upload instead.
     */
    @PUT
    @Path("{taskID}/targets")
    @Produces({"application/deploymentTaskTargetAddedStatus.v1+json"})
    @Consumes({"application/deploymentTaskTargetDetails.v1+json"})
    public Map addDeploymentTaskTarget(@PathParam("taskID") Long taskID, List<Map> targetsList) {
        return this.deploymentTaskService.addDeploymentTaskTarget(taskID, targetsList);
    }

    @PUT
    @Path("{taskID}/targets/import")
    @Produces({"application/deploymentTaskTargetImportStatus.v1+json"})
    @Consumes({"multipart/form-data"})
    public Response addDeploymentTaskTarget(@PathParam("taskID") Long taskID, @Context HttpServletRequest request) {
        // Looks up the uploaded file by the form field name taskTargetsCSVFile, so the client must
        // send the file under exactly that name.
        File taskTargetsCSVFile = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFile(request, "taskTargetsCSVFile");
        Map importResponse = this.deploymentTaskService.importDeploymentTaskTarget(taskID, taskTargetsCSVFile);
        // Defaults to 204 No Content and switches to 200 with the map as body only when the
        // service returns a non-empty map. An empty map therefore yields 204 with no body.
        Response.ResponseBuilder response = Response.noContent();
        if (!importResponse.isEmpty()) {
            response = Response.ok().entity(importResponse);
        }
        return response.build();
    }

    /**
     * Removes one target by path ID. The DELETE on targets below takes a JSON body of target IDs
     * and calls the map overload instead.
     */
    @DELETE
    @Path("{taskID}/targets/{targetID}")
    @Produces({"application/deploymentTaskTargetDeletedStatus.v1+json"})
    public Map deleteDeploymentTaskTarget(@PathParam("taskID") Long taskID, @PathParam("targetID") Long targetID) {
        return this.deploymentTaskService.deleteDeploymentTaskTarget(taskID, targetID);
    }

    @DELETE
    @Path("{taskID}/targets")
    @Produces({"application/deploymentTaskTargetsDeletedStatus.v1+json"})
    @Consumes({"application/deploymentTaskTargetIDs.v1+json"})
    public Map deleteMultipleDeploymentTaskTarget(@PathParam("taskID") Long taskID, Map taskTargetMap) {
        return this.deploymentTaskService.deleteDeploymentTaskTarget(taskID, taskTargetMap);
    }

    /**
     * POST on the collection path creates a task, with taskType taken from the query string.
     * modifyDeploymentTask below accepts the same body media type.
     */
    @POST
    @Path("")
    @Produces({"application/deploymentTaskCreatedStatus.v1+json"})
    @Consumes({"application/deploymentTaskDetails.v1+json"})
    public Map createDeploymentTask(@Context ContainerRequestContext containerRequestContext, @QueryParam("taskType") String taskType, Map deploymentTaskMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return this.deploymentTaskService.addDeploymentTask(deploymentTaskMap, taskType, user);
    }

    /**
     * GET on a task's targets delegates to getFailedDeploymentTaskTargets.
     */
    @GET
    @Path("{taskID}/targets")
    @Produces({"application/deploymentTaskTargetDetails.v1+json"})
    public Map getFailedDeploymentTaskTargets(@PathParam("taskID") Long taskID) {
        return this.deploymentTaskService.getFailedDeploymentTaskTargets(taskID);
    }

    /**
     * Parameters arrive in the order context, taskType, body, taskID, but the service takes taskID
     * first. Keep that reordering when changing either signature.
     */
    @PUT
    @Path("{taskID}")
    @Produces({"application/deploymentTaskCreatedStatus.v1+json"})
    @Consumes({"application/deploymentTaskDetails.v1+json"})
    public Map modifyDeploymentTask(@Context ContainerRequestContext containerRequestContext, @QueryParam("taskType") String taskType, Map deploymentTaskMap, @PathParam("taskID") Long taskID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return this.deploymentTaskService.modifyDeploymentTask(taskID, taskType, deploymentTaskMap, user);
    }

    @PUT
    @Path("{taskID}/targets/retry")
    @Produces({"application/deploymentTaskTargetRetryStatusJson.v1+json"})
    public Map retryDeploymentTaskTarget(@Context ContainerRequestContext containerRequestContext, @PathParam("taskID") Long taskID, Map resourceMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return this.deploymentTaskService.retryTaskTargets(taskID, resourceMap, user);
    }
}
