/*
 * Decides whether OSD deployment allocations must be freed when a license change event arrives.
 * isLicenseFlushingRequired is the entry point and calls the three public predicates in a fixed
 * order: edition downgrade, then same license ID re-applied, then upgrade to UEM. It reads
 * deployed and remaining counts from OSDLicenseUtil and module and user-type data from
 * LicenseProvider. No state is shared between calls apart from the logger.
 */
package com.me.osd.server.license;

import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.osd.server.api.OSDLicenseFlushAPI;
import com.me.osd.server.constants.OSDConstants;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stateless apart from the logger, so a single instance can serve every license event.
 */
public class OSDLicenseFlushImplOP implements OSDLicenseFlushAPI {

	private Logger logger = Logger.getLogger(OSDLicenseFlushImplOP.class.getName());

	public OSDLicenseFlushImplOP() {
	}

	@Override
	public boolean isEditionDowngrade(String oldEdition, String newEdition) {
		// Returns true only for UEM→Professional, Enterprise→Professional and UEM→Enterprise,
		// compared case-insensitively; oldEdition must be non-null because equalsIgnoreCase is
		// called on it.
		return ((oldEdition.equalsIgnoreCase("UEM") || oldEdition.equalsIgnoreCase("Enterprise")) && newEdition.equalsIgnoreCase("Professional"))
				|| (oldEdition.equalsIgnoreCase("UEM") && newEdition.equalsIgnoreCase("Enterprise"))
				;
	}

	@Override
	public boolean isHandledByShortFallPage(String oldEdition, String newEdition) {
		// True only when moving from Enterprise or Professional up to UEM;
		// isLicenseFlushingRequired then leaves the allocations in place.
		return ((oldEdition.equalsIgnoreCase("Enterprise") || oldEdition.equalsIgnoreCase("Professional")) && newEdition.equalsIgnoreCase("UEM"))
				;
	}

	@Override
	public boolean isSameLicenseReapplied(Map oldLicenseProps, Map newLicenseProps) {
		boolean isSameLicenseReapplied = false;
		try {
			// If both are same, then don't free up deployments
			Properties oldLicenseDetails = (oldLicenseProps != null) ? (Properties) oldLicenseProps.get("LicenseDetails") : null;
			Properties newLicenseDetails = (newLicenseProps != null) ? (Properties) newLicenseProps.get("LicenseDetails") : null;
			
			String oldLicenseID = (oldLicenseDetails != null) ? oldLicenseDetails.getProperty("LicenseID"): null;
			String newLicenseID = (newLicenseDetails != null) ? newLicenseDetails.getProperty("LicenseID"): null;
			// Two licenses count as the same only when both LicenseID values exist and match
			// ignoring case, e.g. "abc1" and "ABC1" gives true, while a missing map,
			// LicenseDetails entry or LicenseID gives false.
			isSameLicenseReapplied = ((oldLicenseID != null) && (newLicenseID != null)) && oldLicenseID.equalsIgnoreCase(newLicenseID);
			logger.log(Level.INFO,"Previous License ID : {0} - Current License ID : {1} ",new Object[]{oldLicenseID,newLicenseID});
			if(isSameLicenseReapplied){
				logger.log(Level.INFO,"Same license applied. Hence not freeing up licenses.");
			}
		} catch(Exception e){
			// A non-Properties value under LicenseDetails throws ClassCastException here, and the
			// method then returns false.
			logger.log(Level.WARNING,"exception in SameLicenseReapplied",e);
		}
		return isSameLicenseReapplied;
	}

	@Override
	public boolean isLicenseFlushingRequired(LicenseEvent licenseEvent) {
		logger.log(Level.INFO,"starting isLicenseFlushingRequired");
		// Both counts are set inside the try before any branch, so the free-license fallback at
		// the end can read them.
		int workStationLicenseDeployed,serverLicenseDeployed;
		try{
			boolean isFreeLicense = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
			workStationLicenseDeployed = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.DESKTOP_OS_STATUS);
			serverLicenseDeployed = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS);
			if (!isFreeLicense) {
				int workStationDeploymentsLeft = OSDLicenseUtil.getInstance().getMachineDeploymentLeft(OSDConstants.DESKTOP_OS_STATUS);
				int serverMachinesDeploymentsLeft = OSDLicenseUtil.getInstance().getMachineDeploymentLeft(OSDConstants.SERVER_OS_STATUS);
				// A negative number left means more machines are deployed than the license allows,
				// so flushing wins before any other check.
				if ((workStationDeploymentsLeft < 0) || (serverMachinesDeploymentsLeft < 0)) {
					return true;
				}
				// Checked only after the negative-count test, so an AMS renewal still flushes when
				// the counts are already over the limit.
				if (licenseEvent.getAMSRenewal()) {
					 return false;
				}

				License oldLicenseObject = licenseEvent.getOldLicenseObject();
				License newLicenseObject = licenseEvent.getNewLicenseObject();
				
				Map oldLicenseProps = (oldLicenseObject != null) ? oldLicenseObject.getModulePropertiesMap() : null;
				Map newLicenseProps = (newLicenseObject != null) ? newLicenseObject.getModulePropertiesMap() : null;
				
				// If old/new license properties map is null
				if ((oldLicenseProps == null) || (newLicenseProps == null)) {
					return false;
				}

				// Both license objects are non-null here, because their property maps were checked
				// just above.
				String oldEdition = licenseEvent.getOldLicenseObject().getProductCategoryString();
				String newEdition = licenseEvent.getNewLicenseObject().getProductCategoryString();
				
				// If licenses downgraded corresponding to editions then we need to free-up deployments	
				if (isEditionDowngrade(oldEdition,newEdition)) {
					return true;
				}

				if (isSameLicenseReapplied(oldLicenseProps,newLicenseProps)) {
					return false;
				}

				if (isHandledByShortFallPage(oldEdition, newEdition)) {
					return false;
				}
				boolean toFreeLicenses = false;
				Properties osdLicenseProperties = null;
				osdLicenseProperties = LicenseProvider.getGeneralLicenseAPI().getModuleProperties("OSDeployer");
				boolean uemEnabled = LicenseProvider.getGeneralLicenseAPI().isEndpointServiceEnabled();
				String licenseUserType = LicenseProvider.getGeneralLicenseAPI().getLicenseUserType();
				String licenseExpiry = LicenseProvider.getGeneralLicenseAPI().getProductExpiryDate();
				// A present OSDeployer module flushes for Registered users, or for Renewal and
				// RenewalUpgrade users whose expiry is not "never".
				if (osdLicenseProperties != null) {
					// OSD+UEM Case
					if (licenseUserType.equalsIgnoreCase("Registered")) {
						toFreeLicenses = true;
					} else if (!licenseExpiry.equalsIgnoreCase("never") && (licenseUserType.equalsIgnoreCase("Renewal") || licenseUserType.equalsIgnoreCase("RenewalUpgrade"))) {
						toFreeLicenses = true;
					}
				}else if (uemEnabled)//for only uem case.
    			{
					if (licenseUserType.equalsIgnoreCase("Registered") || licenseUserType.equalsIgnoreCase("Renewal") || licenseUserType.equalsIgnoreCase("RenewalUpgrade")){
						toFreeLicenses = true;
					}
    			}
				return toFreeLicenses;
			}
		} catch(Exception e){
			logger.log(Level.WARNING,"exception in isLicenseFlushingRequired",e);
			return false;
		}
		// Free-license limits: 5 workstations deployed gives true, 1 server deployed gives false,
		// 4 workstations plus 2 servers gives true.
		return ((workStationLicenseDeployed > 4 ) || (serverLicenseDeployed > 1) ) ;
	}

}
