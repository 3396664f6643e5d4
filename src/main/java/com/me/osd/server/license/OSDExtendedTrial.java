/*
 * Keeps OSD extended-trial data in the installation property "osd", a string of pairs such as
 * "etl-true|ete-1000|es-2|ew-10". getExistingProperties parses that string and propertyToString
 * rebuilds it. updateExtendedTrialLicense copies the trial pairs into OSD parameters,
 * checkAppliedLicenseCount recomputes license counts and closes a lapsed trial, and
 * updateOSDInstallProperty adds one pair. Work goes through the single instance from getInstance.
 */
package com.me.osd.server.license;

import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDExtendedTrial {
	private static OSDExtendedTrial osdExtendedTrial = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	public synchronized static OSDExtendedTrial getInstance() {
    	if (osdExtendedTrial == null) {
    		osdExtendedTrial = new OSDExtendedTrial();
        }
        return osdExtendedTrial;
    }
	
	public void updateExtendedTrialLicense() {
		try {
			String osdLicenseProperty = SyMUtil.getInstallationProperty("osd");
			Properties licenseProperty = getExistingProperties(osdLicenseProperty);
			// Only runs when an etl pair exists; a missing ete, es or ew is then passed on as
			// null.
			if (licenseProperty.containsKey("etl")) {
				OSDUtil.getInstance().updateOSDParameter("TRIAL_APPLIED", licenseProperty.getProperty("etl"));
				OSDUtil.getInstance().updateOSDParameter("TRIAL_APPLIED_TIMESTAMP", licenseProperty.getProperty("ete"));
				OSDUtil.getInstance().updateOSDParameter("TRIAL_SERVERS", licenseProperty.getProperty("es"));
				OSDUtil.getInstance().updateOSDParameter("TRIAL_WORKSTATIONS", licenseProperty.getProperty("ew"));
			}
		}catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in updateExtendedTrialLicense:",e);
		}
	}
	public Properties getExistingProperties(String osdLicenseProperty) {
			Properties licenseProperty = new Properties();
	try {
		// An empty string yields empty Properties; a null string throws here and also ends up
		// empty after the catch.
		if(!osdLicenseProperty.isEmpty()) {																	
			String[] propertyArray = osdLicenseProperty.split("\\|");
			for(String property: propertyArray) {
				// Each "|"-separated piece is split on "-" and the first two parts are kept, so
				// "ew-10" gives ew=10. A value with its own "-" keeps only the text before it, and
				// a piece with no "-" throws, leaving only the pairs read before it.
				String[] keyValue = property.split("-");
				licenseProperty.put(keyValue[0], keyValue[1]);
			}
		}
	} catch (Exception e) {
		osdLogger.log(Level.SEVERE, "Exception in getExistingProperties:",e);
	}
	return licenseProperty;
} 
	public void checkAppliedLicenseCount() {
		try {
			Properties osdLicenseProperties = null;
			osdLicenseProperties = LicenseProvider.getInstance().getModuleProperties("OSDeployer");
			Properties writeOSDLicenseProperties = new Properties();
			Properties osdLicenseProperty = new Properties();
			Properties existingProperties = getExistingProperties(SyMUtil.getInstallationProperty("osd"));
			Long workStationLicenses = 0L; 
			// Paid module properties supply the server (sl) and workstation (wl) counts; without
			// them the free-edition counts are used. A missing or non-numeric workstation count
			// throws, and the method just logs.
			if (osdLicenseProperties != null) {
				workStationLicenses = Long.parseLong(osdLicenseProperties.getProperty("NumberOfWorkstationMachines"));
				osdLicenseProperty.put("sl", osdLicenseProperties.getProperty("NumberOfServerMachines"));
				osdLicenseProperty.put("wl", workStationLicenses);
			}
			else {
				workStationLicenses  = Long.parseLong(String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments("NumberOfWorkstationMachines")));
				osdLicenseProperty.put("sl", String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments("NumberOfServerMachines")));
				osdLicenseProperty.put("wl",workStationLicenses);
			}
			if (existingProperties.containsKey("ete")) {  
				// 2592000000 ms is 30 days, so a trial stamped at ete=1000 expires at 2592001000.
				// The trial is closed once that time is past or more than 5 workstation licenses
				// are held.
				Long expirationDate = Long.parseLong(existingProperties.getProperty("ete")) + 2592000000L;
				if(expirationDate < System.currentTimeMillis() || workStationLicenses > 5) {
					// Trial machines are freed only when etl was true, while etl is set to false
					// in both property sets either way.
					if (Boolean.valueOf(existingProperties.getProperty("etl")))
						OSDLicenseUtil.getInstance().freeLicensesForTrialMachines();
						existingProperties.setProperty("etl", String.valueOf(false));
						osdLicenseProperty.setProperty("etl", String.valueOf(false));
						osdLicenseProperty.setProperty("ete", existingProperties.getProperty("ete"));
				}
				else {
					osdLicenseProperty.setProperty("etl", String.valueOf(true));
					osdLicenseProperty.setProperty("ete", existingProperties.getProperty("ete"));
				}
			}
			if (osdLicenseProperty.containsKey("etl") && existingProperties.containsKey("es") &&existingProperties.containsKey("ew"))
				{
				osdLicenseProperty.put("es", existingProperties.getProperty("es"));
				osdLicenseProperty.put("ew", existingProperties.getProperty("ew"));	
				}
			if (existingProperties.containsKey("ete"))
				osdLicenseProperty.put("ete", existingProperties.getProperty("ete"));
			String osdProperties = propertyToString(osdLicenseProperty);
			writeOSDLicenseProperties.put("osd", osdProperties);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in fetching the licenses in checkAppliedLicenseCount ", e);
		}
	}
	/**
	 * Joins each key to its value with "-" and joins the pairs with "|". Pair order follows the
	 * Properties key iteration, not insertion, and empty Properties give an empty string.
	 */
	public String propertyToString(Properties osdLicenceProperty) {
		String writeProperty = new String();
		Set<Object> keySet = osdLicenceProperty.keySet();
		for (Object key : keySet) {
			if (!writeProperty.isEmpty())
				writeProperty += ("|"+key+"-"+osdLicenceProperty.get(key.toString()));
			else
				writeProperty+=(key+"-"+osdLicenceProperty.getProperty(key.toString()));
		}
		return writeProperty;
	}
	public void updateOSDInstallProperty(String property,String value) {
    	try {
        	Properties existingProperties = getExistingProperties(SyMUtil.getInstallationProperty("osd"));
        	// When no pairs are stored and the OSDeployer module has license properties, this runs
        	// checkAppliedLicenseCount and then calls itself again with the same arguments;
        	// otherwise nothing happens.
        	if(existingProperties.size() > 0) {
        		Properties osdProperty = new Properties();
        		existingProperties.put(property, value);
        		String osdProperties = propertyToString(existingProperties);
        		osdProperty.put("osd", osdProperties);
        	}
        	else {
            	Properties osdLicenseProperties=null;
    			osdLicenseProperties = LicenseProvider.getInstance().getModuleProperties("OSDeployer");
    			if(osdLicenseProperties != null)
    			{
    				checkAppliedLicenseCount();
    				updateOSDInstallProperty(property,value);
    			}
        	}
    	}catch(Exception e) {
        	osdLogger.log(Level.SEVERE, "Exception in updateOSDInstallProperty",e);
        }
	}
}
