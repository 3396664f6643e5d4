/*
 * Computes OS deployment license limits, usage and remaining counts, and moves DeployedMachines
 * rows between live statuses as licenses are taken, released or reverted. Limits come from the
 * license provider's endpoint-service counts, the module's properties, trial parameters, a
 * default-count table or the free edition; getLicenseDetails chooses among these, and
 * getLicenseLimit reads the result per machine type. Remaining counts subtract deployed totals
 * from OSDDeploymentUtil from those limits. The retirement and total checks combine workstation
 * and server figures in different ways, depending on whether endpoint service and a server
 * property are present. The class keeps no instance state, and most failures are logged and turned
 * into null, -1, 0 or false rather than thrown.
 */
package com.me.osd.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDLicenseUtil {

	/**
	 * Created once by getInstance; the class has no instance fields, so every caller shares the
	 * same stateless object.
	 */
	private static OSDLicenseUtil osdLicenseUtil = null;
	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized OSDLicenseUtil getInstance() {
		if (osdLicenseUtil == null) {
			osdLicenseUtil = new OSDLicenseUtil();
		}
		return osdLicenseUtil;
	}

	/**
	 * Returns a license figure as text, such as a machine count or "unlimited", or null when any
	 * lookup fails.
	 */
	public String getLicenseDetails(String licenseProperty) {
		Properties osdLicenseProperties = getOSDLicenseDetails();
		String licenseDetails = null;
		try {			
			if ((LicenseProvider.getInstance().isEndpointServiceEnabled())) {
				// The server count is returned only when a server property exists and the server
				// figure was asked for; every other request, including a server request without
				// that property, gets the workstation endpoint count.
				if(LicenseProvider.getInstance().isServerPropertyPresent() && licenseProperty.equalsIgnoreCase("NumberOfServerMachines")) {
					licenseDetails = LicenseProvider.getInstance().getNoOfServersLicense();
				} else {
					licenseDetails = LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense();
				}
			} else {
    			// This if has no braces, so the later else pairs with it: empty or missing module
    			// properties take the evaluation, trial or free-edition branches.
    			if (osdLicenseProperties == null || osdLicenseProperties.isEmpty())
    				if(LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense()) {
    					licenseDetails = getDefaultLicenseDetails(licenseProperty);
    				} else {
    					Object isTrialLicense = OSDUtil.getInstance().getOSDParameter("TRIAL_APPLIED");
        				// Boolean.valueOf is true only for the text "true" in any case, so a
        				// missing or different TRIAL_APPLIED value falls through to the free
        				// edition.
        				if (isTrialLicense != null && Boolean.valueOf(isTrialLicense.toString())) {
        					licenseDetails = getTrialLicenseValue(licenseProperty);
        				} else {
    						// The free-edition count is converted to text so every branch returns
    						// a String.
    						licenseDetails = String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments(licenseProperty));
        				}
    				}
    			else {
    				Object isTrialLicense = OSDUtil.getInstance().getOSDParameter("TRIAL_APPLIED");
    				if (isTrialLicense != null && Boolean.valueOf(isTrialLicense.toString())) {
    					licenseDetails = getTrialLicenseValue(licenseProperty);
    				} else {
    					// A property absent from the module properties makes get return null, and
    					// the resulting exception is caught below, giving null.
    					licenseDetails = osdLicenseProperties.get(licenseProperty).toString();
    				}
    			}
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getLicensedDeploymentCount : ", e);
		}
		return licenseDetails;
	}

	/**
	 * May be null or empty; each caller checks both before reading from it.
	 */
	public Properties getOSDLicenseDetails() {
		return LicenseProvider.getInstance().getModuleProperties("OSDeployer");
	}
	public DataObject getOSDLicenseDO(String licenseProperty) throws Exception
	{
		try {   
			// Comparator 0 matches LICENSE_TYPE equal to the property name; callers read only the
			// first LICENSE_COUNT of the result.
			DataObject dataObject = SyMUtil.getPersistence().get("OSDDefaultLicenseCount", new Criteria(Column.getColumn("OSDDefaultLicenseCount", "LICENSE_TYPE") , licenseProperty, 0,false));
			return dataObject;	
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception in getOSDLicenseDO : ", e);
			// Rethrown after logging so callers decide how a missing default count is handled.
			throw e;
		}
	}
    public String getDefaultLicenseDetails(String licenseProperty)
    {
    	String evaluationLicenseValue = null;
    	try {
    		Object isTrialLicense = OSDUtil.getInstance().getOSDParameter("TRIAL_APPLIED");
    		if (isTrialLicense != null && Boolean.valueOf(isTrialLicense.toString())) {
    			getTrialLicenseValue(licenseProperty);
    		}
    		else {
    			// Outside a trial, the count comes from the default-count table; any failure here
    			// is logged and leaves null.
    			DataObject dataObject = getOSDLicenseDO(licenseProperty);
    			evaluationLicenseValue = (String)dataObject.getFirstValue("OSDDefaultLicenseCount", "LICENSE_COUNT").toString();
    		}
    	}
    	catch (Exception e) {
    		osdLogger.log(Level.WARNING, "Exception in getDefaultLicenseDetails : ", e);
    	}
    	return evaluationLicenseValue;
    }
    
    /**
     * Supplies trial limits: workstations from the TRIAL_WORKSTATIONS parameter, servers fixed,
     * and other properties resolved as they are outside a trial.
     */
    public String getTrialLicenseValue(String licenseProperty)
    {
    	String trialLicenseValue = null;
    	try {
    		if(licenseProperty.equalsIgnoreCase("NumberOfWorkstationMachines")) {
    			// getOSDParameter yields a String here, assigned unchanged.
    			trialLicenseValue = OSDUtil.getInstance().getOSDParameter("TRIAL_WORKSTATIONS");
    		}
    		else if(licenseProperty.equalsIgnoreCase("NumberOfServerMachines")) {
    			// trial period allows a fixed number of servers
    			trialLicenseValue = String.valueOf(10);
    		}
    		else {
    			Properties osdLicenseProperties = getOSDLicenseDetails();
    			// Same fallback order as outside a trial: the default-count table when module
    			// properties are empty, otherwise the property itself.
    			if (osdLicenseProperties == null || osdLicenseProperties.isEmpty()) {
    				trialLicenseValue = (String) getOSDLicenseDO(licenseProperty).getFirstValue("OSDDefaultLicenseCount", "LICENSE_COUNT").toString();
    			}
    			else {
    				// A property missing from the module properties throws, and the exception is
    				// logged with null returned.
    				trialLicenseValue = osdLicenseProperties.get(licenseProperty).toString();
    			}    		
    		}
    	}
    	catch (Exception e) {
    		osdLogger.log(Level.WARNING, "Exception in getDefaultLicenseDetails : ", e);
    	}
    	return trialLicenseValue;
    }

	/**
	 * Sums deployed workstations and servers, treating a negative lookup result as missing; -1 is
	 * returned only if an exception occurs.
	 */
	public int getDeployedMachinesCount() {
		int deployedMachinesCount = -1;
		try {
			int deployedWorkStationCount = OSDDeploymentUtil.getInstance().getDeployedTargetsCount(OSDConstants.DESKTOP_OS_STATUS);
			int deployedServersCount = OSDDeploymentUtil.getInstance().getDeployedTargetsCount(OSDConstants.SERVER_OS_STATUS);
			deployedServersCount = (deployedServersCount < 0)?0:deployedServersCount;
			// Example: workstations 10 and servers -1 gives 10; workstations -1 and servers 4
			// gives 4; both -1 gives 0.
			deployedMachinesCount = (deployedWorkStationCount < 0)?deployedServersCount:(deployedWorkStationCount + deployedServersCount);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getDeployedMachinesCount : ", e);
		}
		return deployedMachinesCount;
	}

	/**
	 * Deployed count for one machine type, or -1 when the lookup throws.
	 */
	public int getDeployedMachinesCount(int machineType) {
		int deployedMachinesCount = -1;
		try {
			deployedMachinesCount = OSDDeploymentUtil.getInstance().getDeployedTargetsCount(machineType);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getDeployedMachinesCount : ", e);
		}
		return deployedMachinesCount;
	}

	/**
	 * Returns the remaining deployments for a type, or -1 when the limit is null or "unlimited".
	 */
	public int getMachineDeploymentLeft(int machineType) {
		int machineDeploymentLeft = getInstance().getDeployedMachinesCount(machineType);
		String limit = getLicenseLimit(machineType);
		if(limit == null || limit.equalsIgnoreCase("unlimited")) {
			machineDeploymentLeft = -1;
		} else {
			if (machineDeploymentLeft != -1) {
				// Example: limit "50" with 12 deployed gives 38; with 55 deployed the result is
				// -5, so callers clamp negatives.
				machineDeploymentLeft = Integer.parseInt(limit) - machineDeploymentLeft;
			} else {
				// A -1 deployed count is treated as none used, so the full limit is left.
				machineDeploymentLeft = Integer.parseInt(limit);
			}
		}
		return machineDeploymentLeft;
	}

	/**
	 * Any type other than the desktop status is looked up as a server limit.
	 */
	private String getLicenseLimit(int osType) {
		String licenseTypeMachine = "";
		String licensePropertyName = "";
		if (osType == OSDConstants.DESKTOP_OS_STATUS) {
			licensePropertyName = "NumberOfWorkstationMachines";
		} else {
			licensePropertyName = "NumberOfServerMachines";
		}
		licenseTypeMachine = getLicenseDetails(licensePropertyName);
		return licenseTypeMachine;
	}

    /**
     * Decides whether retiring retirementsRequired more machines stays within an allowance derived
     * from the license limits, counting machines already retired.
     */
    public Boolean checkIfRetiredEnabled(int retirementsRequired) {
        try {
            Criteria retiredCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_RETIRED_STATUS, 0);
            int retiredMachines = SyMUtil.getPersistence().get("DeployedMachines", retiredCrit).size("DeployedMachines");
            // A size of -1 is treated as no retired machines.
            if (retiredMachines == -1) {
                retiredMachines = 0;
            }
            String workStationCount = getInstance().getLicenseLimit(OSDConstants.DESKTOP_OS_STATUS);
            String serverCount = getInstance().getLicenseLimit(OSDConstants.SERVER_OS_STATUS);
            int totalRetirements = retirementsRequired + retiredMachines;
            // Either limit being unlimited allows the retirement; a null limit throws here and the
            // catch returns FALSE.
            if (workStationCount.equalsIgnoreCase("unlimited") || serverCount.equalsIgnoreCase("unlimited")) {
                return Boolean.TRUE;
            } else {
                int allowedMachines = Integer.parseInt(workStationCount);
                boolean isEndpointServiceEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
                if (!isEndpointServiceEnabled) {
                    allowedMachines += Integer.parseInt(serverCount);
                    // Without endpoint service, the allowance is a fifth of all licensed machines,
                    // rounded up: workstations 101 plus servers 20 gives ceil(121 / 5) = 25.
                    allowedMachines = (int) Math.ceil((double) allowedMachines / 5.0);
                }
                if (LicenseProvider.getInstance().isServerPropertyPresent() && isEndpointServiceEnabled) {
                	// With endpoint service and a server property, servers are added without
                	// division: 100 plus 20 allows 120 retirements; without the property, only the
                	// workstation limit counts.
                	allowedMachines += Integer.parseInt(serverCount);
                }
                // Example: 3 requested plus 20 already retired is 23, which is within 25, so TRUE.
                if (totalRetirements <= allowedMachines) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in checkIfRetiredEnabled:", e);
            return Boolean.FALSE;
        }
    }
    
    /**
     * Marks deployed machines as not deployed, for each type whose deployed count exceeds its
     * module or free-edition limit.
     */
    public void freeLicensesForTrialMachines() throws Exception {
    	try {
    		Properties osdLicenseProperties = null;
    		int workstationLimit =0, serverLimit = 0;
    		osdLicenseProperties = LicenseProvider.getInstance().getModuleProperties("OSDeployer");
    		if(osdLicenseProperties != null) {
    			// Properties that exist but lack a key make parseInt fail; the exception is logged
    			// and nothing is changed.
    			workstationLimit = Integer.parseInt(osdLicenseProperties.getProperty("NumberOfWorkstationMachines"));
    			serverLimit = Integer.parseInt(osdLicenseProperties.getProperty("NumberOfServerMachines"));
    		} else {
    			workstationLimit = Integer.parseInt(String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments("NumberOfWorkstationMachines")));
        		serverLimit = Integer.parseInt(String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments("NumberOfServerMachines")));
    		}
    		int deployedWorkstations = getDeployedMachinesCount(OSDConstants.DESKTOP_OS_STATUS.intValue());
    		int deployedServers = getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS.intValue());
    		// A type is touched only when strictly over its limit, so equal counts keep their
    		// status.
    		if ( deployedWorkstations > workstationLimit ) {
    		    moveToNonDeployedStatus(OSDConstants.DESKTOP_OS_STATUS, workstationLimit);
    		}
    		if ( serverLimit < deployedServers) {
    			moveToNonDeployedStatus(OSDConstants.SERVER_OS_STATUS, serverLimit);
    		}
    	} catch (Exception e) {
    		osdLogger.log(Level.SEVERE, "Exception in freeing licenses for trial machines:", e);
    	}
    }

    /**
     * Loads every DeployedMachines row of the given type with the deployed live status, sets each
     * to not deployed, and writes all rows in one update.
     */
    public void moveToNonDeployedStatus(int licenseType, int limit) throws Exception {
    	try {
    		DataObject dataObject;
    		Criteria trialLicenseCrit = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_TYPE"), licenseType, 0);			
    		trialLicenseCrit = trialLicenseCrit.and(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, 0);
    		dataObject = SyMUtil.getPersistence().get("DeployedMachines", trialLicenseCrit);
    		// With no matching rows, nothing is written.
    		if (!dataObject.isEmpty()) {
    			Iterator rowIterator = dataObject.getRows("DeployedMachines");
    			while (rowIterator.hasNext()) {
    				Row row = (Row) rowIterator.next();
    				row.set("LIVE_STATUS", OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
    				dataObject.updateRow(row);
    			}
    			SyMUtil.getPersistence().update(dataObject);
    		}
    	} catch (Exception e) {
    		// Failures are logged here, not propagated to the caller.
    		osdLogger.log(Level.SEVERE, "Exception in moving licenses to non deployed statuses on removing trial period:", e);
    	}

    }

    /**
     * When a deployment ends in one of the listed ending statuses, the machine's licenses are
     * released, unless some deployment of that machine has a status in the licensed list.
     */
    public void checkLicenseRemoval(int deploymentStatus, Long machineId) {
    	try {
    		osdLogger.log(Level.INFO, "checkLicenseRemoval:"+deploymentStatus);
    		Integer[] terminateFailedStatuses = {-3, 0, 5, 13, 15, 17};
    		Integer[] terminateLicensedStatuses = {-2, 1, 6, 7, 8, 9, 10, 11, 12, 19, 20, 21, 37, 36};
    		// The int status is boxed to Integer, so contains compares it by value against the
    		// array entries.
    		if(Arrays.asList(terminateFailedStatuses).contains(deploymentStatus)) {
    			Criteria successCrit = new Criteria(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineId, 0);			
    			// Comparator 8 matches a DEPLOYMENT_STATUS equal to any entry of the
    			// licensed-status array.
    			successCrit = successCrit.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), terminateLicensedStatuses, 8);
    			DataObject dataObject = SyMUtil.getPersistence().get("DeploymentDetails", successCrit);
    			if(dataObject == null || dataObject.isEmpty()) {
    				// No deployment of the machine reached a licensed status, so its licenses are
    				// returned.
    				OSDDeploymentUtil.getInstance().releaseLicenses(machineId);
    			}
    		} 
    	} catch (Exception e) {
    		osdLogger.log(Level.SEVERE, " EXception in checkLicenseRemoval:", e);
    	}
    }

    /**
     * Totals the licensed machines: workstations, plus servers unless endpoint service is on
     * without a server property.
     */
    public Integer getTotalLicenseCount() {
    	Integer licenseCount = 0;
    	try {
    		String workStationCount = getInstance().getLicenseLimit(OSDConstants.DESKTOP_OS_STATUS);
    		String serverCount = getInstance().getLicenseLimit(OSDConstants.SERVER_OS_STATUS);
    		boolean isEndpointServiceEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
    		// An "unlimited" or null limit makes parseInt throw; the catch returns 0, or the
    		// workstation count when only the server parse fails.
    		licenseCount = Integer.parseInt(workStationCount);
    		// The condition reduces to: endpoint service off, or a server property present.
    		// Example: 100 workstations plus 20 servers gives 120.
    		if(!isEndpointServiceEnabled || (LicenseProvider.getInstance().isServerPropertyPresent() && isEndpointServiceEnabled)) {    			
    			licenseCount +=  Integer.parseInt(serverCount);
    		}
    	} catch (Exception e) {
    		osdLogger.log(Level.SEVERE, "exception getTotalLicenseCount:", e);
    	}
    	return licenseCount;
    }

    /**
     * Totals remaining deployments in the way getTotalLicenseCount totals limits.
     */
    public Integer getTotalLicenseLeft() {
    	Integer licenseCount = getInstance().getMachineDeploymentLeft(OSDConstants.DESKTOP_OS_STATUS);				
    	// Negative results, including the -1 returned for an unlimited limit, count as 0 left.
    	licenseCount = (licenseCount < 0)?0:licenseCount;
    	int serverCount = getInstance().getMachineDeploymentLeft(OSDConstants.SERVER_OS_STATUS);
    	boolean isEndpointServiceEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
    	if(!isEndpointServiceEnabled || (LicenseProvider.getInstance().isServerPropertyPresent() && isEndpointServiceEnabled)) {    		
    		licenseCount += (serverCount < 0)?0:serverCount;
    	} else {
    		if(isEndpointServiceEnabled) {
    			// Endpoint service without a server property has no separate server limit, so
    			// deployed servers reduce the workstation remainder: 70 left minus 5 servers gives
    			// 65.
    			serverCount = getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS.intValue());
    			licenseCount -= (serverCount < 0)?0:serverCount;
    		}
    	}
    	return licenseCount;
    }

	/**
	 * Maps MAC address IDs to machine IDs, then sets the deployed rows matching those machines
	 * (or, when inverse is set, the deployed rows not matching them) to the non-committed status,
	 * optionally limited to one machine type.
	 */
	public void invalidateMacAddressIds(List macAddressIDList,boolean inverse,Integer machineType) throws  Exception {
		try {
			ArrayList<Long> machineIdList = new ArrayList<>();
			for (int i = 0; i < macAddressIDList.size(); i++) {
				// Each entry is parsed as a long ID; a non-numeric entry throws, and the exception
				// is logged and rethrown.
				String macAddress = OSDUtil.getInstance().getMACAddressFromId(Long.parseLong(macAddressIDList.get(i).toString()));
				machineIdList.add(OSDUtil.getInstance().getMachineId(macAddress,null,null));
			}
			Criteria licenseCriteria = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), (Object)OSDConstants.TARGET_DEPLOYED_STATUS, 0);
			// inverse selects the machines not in the list
			int queryComparator = inverse?9:8;
			Criteria macAddressCriteria = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineIdList.toArray(), queryComparator);
			if(machineType != null) {
				macAddressCriteria = macAddressCriteria.and(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_TYPE"),machineType,0));
			}
			DataObject existingLicensesDO = SyMUtil.getPersistence().get("DeployedMachines", licenseCriteria.and(macAddressCriteria));
			// With no matching rows, nothing is written and no success is logged.
			if(!existingLicensesDO.isEmpty()) {
			existingLicensesDO.set("DeployedMachines", "LIVE_STATUS", OSDConstants.NON_COMMITTED_TARGETS);	
			SyMUtil.getPersistence().update(existingLicensesDO);
			osdLogger.log(Level.INFO,"License released successfully for macaddress ids : "+macAddressIDList);
			}
		} catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception occurred while releasing Licenses...", e);
			throw e;
		}
	}

	/**
	 * Reads the "macAddressIDs" list, sets the machines it can resolve back to the deployed
	 * status, and returns the entries that did not resolve.
	 */
	public static ArrayList revertOSDLicense(Map macAddressJson) {
		ArrayList rejectedMacId = new ArrayList();
		ArrayList machineIdList = new ArrayList();
		try {
			List macAddressList = (ArrayList) macAddressJson.get("macAddressIDs");
			Long machineId;
			osdLogger.log(Level.INFO, "Mac Address ID's to be reverted are {0}", macAddressList);
			for(Object macAddress : macAddressList){
				machineId = OSDUtil.getInstance().getMachineId(macAddress.toString(),null,null);
				// A null or -1 machine ID means the MAC address was not found, so the entry is
				// rejected.
				if(machineId != null && machineId !=-1L)
					machineIdList.add(machineId);
				else
					rejectedMacId.add(macAddress);
			if(!machineIdList.isEmpty())
				modifyOSDLicenseStatus(machineIdList, OSDConstants.TARGET_DEPLOYED_STATUS);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in reverting OSDLicense ",e);
		}
		// After an exception, this still returns the rejects gathered up to that point.
		return rejectedMacId;
	}

	/**
	 * Sets LIVE_STATUS for all listed machine IDs in a single update query, with comparator 8
	 * matching any ID in the array.
	 */
	public static boolean modifyOSDLicenseStatus(List<Long> machineIDList, int licenseStatus) {
		int updatedLicensesCount = 0;
		try {
			UpdateQuery deployedMachinesUpdateQuery = new UpdateQueryImpl("DeployedMachines");
			deployedMachinesUpdateQuery.setCriteria(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineIDList.toArray(), 8));
			deployedMachinesUpdateQuery.setUpdateColumn("LIVE_STATUS", licenseStatus);
			updatedLicensesCount = SyMUtil.getPersistence().update(deployedMachinesUpdateQuery);
			osdLogger.log(Level.WARNING,
					"Changed OSDLicense status to {0} for {1} licenses with machine IDS - {2}", new Object[] { licenseStatus, updatedLicensesCount, machineIDList });
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while changing OSD License status...", e);
		}
		// True only if at least one row changed; zero matches and exceptions both give false.
		return (updatedLicensesCount != 0);
	}

	/**
	 * Reports whether a service tag belongs to a machine whose OS deployment license is currently
	 * in the deployed state.
	 */
	public boolean isServiceTagDeployedByOSD(String serviceTag) {
		// The parameter is split on commas without trimming, so a tag must equal an entry exactly
		// to be excluded.
		String[] invalidServiceTags = OSDUtil.getInstance().getOSDParameter("INVALID_SERVICE_TAG_ENTRIES").split(",");
		if (serviceTag == null || serviceTag.isEmpty()
				|| Arrays.stream(invalidServiceTags).anyMatch(serviceTag::equals)) {
			return false;
		}
		SelectQuery activeServiceTagsSelectQuery = new SelectQueryImpl(Table.getTable("DeployedMachines"));
        // Joins on MACHINE_ID so that the serial number from DeploymentDetails is filtered
        // together with the live status from DeployedMachines.
        activeServiceTagsSelectQuery.addJoin(new Join("DeployedMachines", "DeploymentDetails", new String[] {"MACHINE_ID"}, new String[] {"MACHINE_ID"}, 2));
		activeServiceTagsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"));
		activeServiceTagsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails", "SERIAL_NUMBER"));
		Criteria deployedMachinesCriteria = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), (Object) OSDConstants.TARGET_DEPLOYED_STATUS, 0);
		Criteria serviceTagCriteria = new Criteria(Column.getColumn("DeploymentDetails", "SERIAL_NUMBER"), (Object) serviceTag, 0, false);
		activeServiceTagsSelectQuery.setCriteria(serviceTagCriteria.and(deployedMachinesCriteria));
		try {
			// Any matching row means the tag is deployed; a DataAccessException is logged and
			// treated as not deployed.
			return !SyMUtil.getPersistence().get(activeServiceTagsSelectQuery).isEmpty();
		} catch (final DataAccessException e) {
			osdLogger.log(Level.WARNING, "exception in isServiceTagDeployedByOSD", e);
			return false;
		}
	}
	public boolean isOSDServerProp(){
		// Because && binds tighter than ||, this is true when a server property is present, or
		// when the edition is enterprise or professional, whatever the endpoint setting.
		return LicenseProvider.getInstance().isEndpointServiceEnabled() && LicenseProvider.getInstance().isServerPropertyPresent() || LicenseProvider.getGeneralLicenseAPI().isEnterpriseEdition()  || LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition() || LicenseProvider.getInstance().isServerPropertyPresent();
	}
}
