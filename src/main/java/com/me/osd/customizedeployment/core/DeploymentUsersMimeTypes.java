/*
 * Holds the versioned vendor media-type strings for the deployment-user REST payloads: user lists,
 * allowed groups, user details, and the add and delete status replies.
 */
package com.me.osd.customizedeployment.core;

public class DeploymentUsersMimeTypes {
  public static final String DEPLOYMENT_USERS_JSON = "application/deploymentUsers.v1+json";
  public static final String ALLOWED_GROUPS_JSON = "application/allowedGroups.v1+json";
  public static final String DEPLOYMENT_USER_DETAILS_JSON = "application/deploymentUserDetails.v1+json";
  public static final String ADD_DEPLOYMENT_USER_STATUS_JSON = "application/addDeploymentUserStatus.v1+json";
  public static final String DEPLOYMENT_USER_DELETED_STATUS_JSON = "application/deploymentUserDeletedStatus.v1+json";
}
