/*
 * Collects, in one set, the classes that make up the OSD REST layer. These are the common
 * authorization filter, the OSD validation and enablement annotation types, and the controllers
 * from the common, customized deployment, deployment, imaging and license packages. The class
 * offers only this static method and cannot be instantiated.
 */
package com.me.osd.server.jersey;

import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.common.api.filters.OSDCommonAuthorizationFilter;
import com.me.osd.common.api.v1.controller.DriverController;
import com.me.osd.common.api.v1.controller.MediaController;
import com.me.osd.common.api.v1.controller.OSDCommonController;
import com.me.osd.common.api.v1.controller.OSDDomainController;
import com.me.osd.common.api.v1.controller.OSDRemoteOfficeController;
import com.me.osd.common.api.v1.controller.RepositoryController;
import com.me.osd.common.api.v1.controller.ResourceController;
import com.me.osd.customizedeployment.api.v1.controller.ApplicationsController;
import com.me.osd.customizedeployment.api.v1.controller.ComputerSettingsController;
import com.me.osd.customizedeployment.api.v1.controller.DeploymentTemplateController;
import com.me.osd.customizedeployment.api.v1.controller.DeploymentUsersController;
import com.me.osd.deployment.api.v1.controller.DeploymentController;
import com.me.osd.deployment.api.v1.controller.DeploymentTaskController;
import com.me.osd.deployment.api.v1.controller.SDTaskController;
import com.me.osd.imaging.api.v1.controller.ImagingController;
import com.me.osd.imaging.api.v1.controller.USMTBackupController;
import com.me.osd.license.api.v1.controller.LicenseController;

import java.util.HashSet;
import java.util.Set;

public class OSDJerseyControllers {

	private OSDJerseyControllers() {

	}

	/**
	 * Builds a fresh HashSet on every call, so each caller gets its own mutable copy and changing
	 * it does not affect later calls. Iteration follows hash order, not the order of the add
	 * calls, and adding the same class twice leaves one entry. A new controller must be added here
	 * to appear in the set.
	 */
	public static Set<Class<?>> osdJerseyControllers() {
		Set<Class<?>> controllers = new HashSet<>();
		// Non-controller types sit in the same set as the controllers.
		controllers.add(OSDCommonAuthorizationFilter.class);
		controllers.add(OSDEnabled.class);
		controllers.add(OSDValidation.class);
		controllers.add(OSDValidationContainer.class);
		controllers.add(DriverController.class);
		controllers.add(MediaController.class);
		controllers.add(OSDCommonController.class);
		controllers.add(OSDDomainController.class);
		controllers.add(OSDRemoteOfficeController.class);
		controllers.add(RepositoryController.class);
		controllers.add(ResourceController.class);
		controllers.add(ApplicationsController.class);
		controllers.add(ComputerSettingsController.class);
		controllers.add(DeploymentTemplateController.class);
		controllers.add(DeploymentUsersController.class);
		controllers.add(DeploymentController.class);
		controllers.add(DeploymentTaskController.class);
		controllers.add(SDTaskController.class);
		controllers.add(ImagingController.class);
		controllers.add(USMTBackupController.class);
		controllers.add(LicenseController.class);
		return controllers;
	}
}
