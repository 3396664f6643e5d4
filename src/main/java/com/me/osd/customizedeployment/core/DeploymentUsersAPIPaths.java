/*
 * Defines the path strings for the deployment users module: its base path, an allowed-groups
 * segment and a user-ID path parameter.
 */
package com.me.osd.customizedeployment.core;

public class DeploymentUsersAPIPaths {


    public static final String DEPLOYMENT_USERS_MODULE = "osdeployer/deploymentusers";
	public static final String ALLOWED_DPLOYMENT_GROUPS = "allowedGroups";
	public static final String DEPLOYMENT_USER_ID = "{userID}";
	



}
