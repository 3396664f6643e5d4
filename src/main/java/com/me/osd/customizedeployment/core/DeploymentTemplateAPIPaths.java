/*
 * String constants for the deployment template API paths: a two-segment module root, placeholders
 * for a template ID and a template name, and single segments for name checks, disk and
 * post-deployment actions, associations and machine patterns.
 */
package com.me.osd.customizedeployment.core;

/**
 * All constants for Deployment Template API related paths have been defined in this class
 */

public class DeploymentTemplateAPIPaths {
    public static final String DEPLOYMENT_TEMPLATE_MODULE = "osdeployer" + "/" + "templates";
    public static final String DEPLOYMENT_TEMPLATE_AVAILABILITY_STATUS = "status";
    public static final String DEPLOYMENT_TEMPLATE_DEFAULT_NAME = "defaultName";
    public static final String DEPLOYMENT_TEMPLATE_ID = "{templateID}";
    public static final String DEPLOYMENT_TEMPLATE_NAME = "{templateName}";
    public static final String CHECK_DEPLOYMENT_TEMPLATE_NAME = "checkName";
    public static final String DISK_ADJUSTMENT_ACTIONS = "diskAdjustmentActions";
    public static final String POST_DEPLOYMENT_MACHINE_ACTIONS = "postDeploymentMachineActions";
    public static final String POST_DEPLOYMENT_SID_ACTIONS = "postDeploymentSIDActions";
    /**
     * Evaluates to "{templateID}/associatedDetails", so the template ID placeholder comes before
     * its segment.
     */
    public static final String TEMPLATE_ASSOCIATED_DETAILS = DEPLOYMENT_TEMPLATE_ID + "/" + "associatedDetails";
    public static final String ASSOCIATED_TEMPLATES = "associatedTemplates";
    public static final String DEVICE_TYPE_MACHINE_PATTERNS = "deviceTypeMachinePatterns";
    public static final String REMOTE_OFFICE_MACHINE_PATTERNS = "remoteOfficeMachinePatterns";
    public static final String MACHINE_PATTERNS_LIMIT = "machinePatternsLimits";
}
