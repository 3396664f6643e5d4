/*
 * Decides whether OSD deployment licenses must be freed after a license change.
 * isLicenseFlushingRequired first checks usage against the current limits. It then reads the old
 * and new license Properties from the event and runs the same-license, upgrade and downgrade
 * checks in that order before looking at the license action. Any exception makes the answer false.
 */
package com.me.osd.server.license;

import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.osd.server.api.OSDLicenseFlushAPI;
import com.me.osd.server.constants.OSDConstants;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDLicenseFlushImplCloud implements OSDLicenseFlushAPI {

	private Logger logger = Logger.getLogger(OSDLicenseFlushImplCloud.class.getName());
	@Override
	public boolean isEditionDowngrade(String oldEdition, String newEdition) {
		// Counts as a downgrade when moving from UEM or Enterprise to Professional, or from UEM to
		// Enterprise, compared case-insensitively; old values such as Free or Trial never match.
		if ((oldEdition.equalsIgnoreCase("UEM") || oldEdition.equalsIgnoreCase("Enterprise")) && newEdition.equalsIgnoreCase("Professional")) {
			logger.log(Level.INFO, "Edition Downgrade Detected. Hence Freeing up the licenses.");
			return true;
		} else if (oldEdition.equalsIgnoreCase("UEM") && newEdition.equalsIgnoreCase("Enterprise")) {
			logger.log(Level.INFO, "Edition Downgrade Detected. Hence Freeing up the licenses.");
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isHandledByShortFallPage(String oldEdition, String newEdition) {
		// A move from Enterprise or Professional up to UEM returns true, which the caller treats
		// as "do not free".
		if ((oldEdition.equalsIgnoreCase("Enterprise") || oldEdition.equalsIgnoreCase("Professional")) && newEdition.equalsIgnoreCase("UEM")) {
			logger.log(Level.INFO, "Edition Upgrade Detected. Hence Not Freeing up the licenses.");
			return true;
		}
		return false;
	}
	
	
	@Override
	public boolean isSameLicenseReapplied(Map oldLicenseProps, Map newLicenseProps) {
		boolean isSameLicenseReapplied = false;
		// licenseAction is taken out of the new map so that it alone cannot make two otherwise
		// identical licenses differ. It is put back only when they differ; on a match the new map
		// is left without it.
		String licenseAction = (String) newLicenseProps.remove("licenseAction");
		isSameLicenseReapplied = (oldLicenseProps.equals(newLicenseProps));
		logger.log(Level.INFO, "Previous License Details: {0} - Current License Details : {1} ", new Object[]{oldLicenseProps, newLicenseProps});
		if(isSameLicenseReapplied) {
			logger.log(Level.INFO, "Same license applied. Hence not freeing up licenses.");
			return true;
		}
		newLicenseProps.put("licenseAction", licenseAction);
		return false;
	}
	
	@Override
	public boolean isLicenseFlushingRequired(LicenseEvent licenseEvent) {
		logger.log(Level.INFO, "starting isLicenseFlushingRequired");
		try {
			boolean isFreeLicense = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
			int workStationLicenseDeployed = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.DESKTOP_OS_STATUS);
			int serverLicenseDeployed = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS);
			if(isFreeLicense) {
				// Under a free license, 5 or more deployed workstations or 2 or more servers
				// return true, while exactly 4 and 1 return false.
				if ((workStationLicenseDeployed > 4) || serverLicenseDeployed > 1) {
					return true;
				}
				return false;
			}
			int workStationDeploymentsLeft = OSDLicenseUtil.getInstance().getMachineDeploymentLeft(OSDConstants.DESKTOP_OS_STATUS);
			int serverMachinesDeploymentsLeft = OSDLicenseUtil.getInstance().getMachineDeploymentLeft(OSDConstants.SERVER_OS_STATUS);
			// Either negative count of deployments left answers true before the event is read.
			if(workStationDeploymentsLeft < 0 || serverMachinesDeploymentsLeft < 0) {
				return true;
			}
			Properties newLicenseProps = (Properties) licenseEvent.oldLicenseDetails.get("newLicenseDetails");
			Properties oldLicenseProps = (Properties) licenseEvent.oldLicenseDetails.get("oldLicenseDetails");

			String oldLicenseType = oldLicenseProps.getProperty("licenseType");
			// For Free or Trial licenses the type stands in as the edition, so those values reach
			// the edition checks.
			String oldLicenseEdition = ((oldLicenseType.equalsIgnoreCase("Free") || oldLicenseType.equalsIgnoreCase("Trial")) ? oldLicenseType : oldLicenseProps.getProperty("licenseEdition"));
			String newLicenseEdition = newLicenseProps.getProperty("licenseEdition");
			logger.log(Level.INFO, "oldEdition - {0}, newEdition - {1}", new Object[]{oldLicenseEdition, newLicenseEdition});
			//oldLicenseProps and newLicenseProps will be the same for re-apply license.and none of the package conditions are applicable in such case.

			if(isSameLicenseReapplied(oldLicenseProps, newLicenseProps)) {
				return false;
			}

			if(isHandledByShortFallPage(oldLicenseEdition, newLicenseEdition)) {
				return false;
			}

			// A missing licenseAction leads to an exception before any later true result, so the
			// method answers false.
			String licenseAction = newLicenseProps.getProperty("licenseAction");

			if(isEditionDowngrade(oldLicenseEdition, newLicenseEdition)) {
				return true;
			}

			if (licenseAction.equalsIgnoreCase("Registered")) {
				logger.log(Level.INFO, "New License applied. Hence freeing up the licenses.");
				return true;
			}

			// Paid License
			// Renewal/RenewalUpgrade... need to free up licenses
			boolean toFreeLicenses = false;

			// Renewal case... need to free up licenses
			if((licenseAction.equalsIgnoreCase("Renewal")) || (licenseAction.equalsIgnoreCase("RenewalUpgrade")) || (licenseAction.equalsIgnoreCase("RenewalDowngrade"))) {
				logger.log(Level.INFO, "Renewal/RenewalUpgrade/RenewalDowngrade detected. Hence freeing up the licenses.");
				toFreeLicenses = true;
			} else if(licenseAction.equalsIgnoreCase("RenewalDowngrade")) {
				logger.log(Level.INFO, "Renewal Downgrade Detected. Hence freeing up the licenses.");
				toFreeLicenses = true;
			}
			
			// Renewal, RenewalUpgrade and RenewalDowngrade free licenses; any other action keeps
			// them.
			return toFreeLicenses;

		} catch (Exception e) {
			logger.log(Level.WARNING, "exception in isLicenseFlushingRequired", e);
			return false;
		}
	}

}
