/*
 * Compares the OS type a machine is licensed for with the OS type an OSD task requests, and sorts
 * each task target by the result. A machine's licensed type is the MACHINE_TYPE of its
 * DeployedMachines row with deployed live status, and the task's OS type comes from
 * OSDTaskProcessUtil. Desktop→server is an upgrade, server→desktop is a downgrade, and any other
 * pair is treated as a match. checkLicenseGrading walks a task's target machine IDs, uses up
 * remaining deployment slots as it assigns types, and returns the machines in three buckets.
 */
package com.me.osd.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class OSDLicenseOperations 
{
	/**
	 * Lazily created singleton; getInstance is synchronized, so concurrent first calls create one
	 * instance.
	 */
	private static OSDLicenseOperations osdLicenseOperations = null;
	private Logger osdLogger; 
	{
		osdLogger = Logger.getLogger("OSDLogger");
	}
	public static synchronized OSDLicenseOperations getInstance()
	{
		if(osdLicenseOperations == null)
		{
			osdLicenseOperations = new OSDLicenseOperations();		
		}
		return osdLicenseOperations;
	}

	public boolean isUpgrading(int assignedLicense,int requestedLicense)
	{
		if((assignedLicense == OSDConstants.DESKTOP_OS_STATUS) && (requestedLicense == OSDConstants.SERVER_OS_STATUS))
			return true;
		return false;
	}
	public boolean isDowngrading(int assignedLicense,int requestedLicense)
	{
		if((assignedLicense == OSDConstants.SERVER_OS_STATUS) && (requestedLicense == OSDConstants.DESKTOP_OS_STATUS))
			return true;
		return false;
	}
	public boolean matchLicense(int assignedLicense,int requestedLicense)
	{
		if(assignedLicense == requestedLicense)
		{
			return true;
		}
		return false;
	}

	/**
	 * Equal types, and any pair involving LICENSE_NOT_DEPLOYED or another value, fall through to
	 * LICENSE_MATCH_REQUEST.
	 */
	public String getLicenseRequestResponse(int assignedLicense, int requestedLicense)
	{	
		String licenseResponse = "LICENSE_MATCH_REQUEST";
		if(isUpgrading(assignedLicense, requestedLicense))
		{
			licenseResponse = "LICENSE_UPGRADED_REQUEST";
		}
		else if(isDowngrading(assignedLicense, requestedLicense))
		{
			licenseResponse = "LICENSE_DOWNGRADE_REQUEST";
		}
		return licenseResponse;

	}

	/**
	 * Exceptions from resolving the machine ID propagate, while lookup failures inside
	 * getLicenseType(Long) do not.
	 */
	public int getLicenseType(String macAddress,String serviceTag,String diskDriveSerialNumber) throws Exception{
		Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
		return getLicenseType(machineId);
	}

	/**
	 * Returns the first matching row's MACHINE_TYPE; a null ID, no deployed row or any exception
	 * gives LICENSE_NOT_DEPLOYED.
	 */
	public int getLicenseType(Long machineId)
	{
		try{
			if(machineId != null) {	
				Criteria macCrit = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"),machineId,QueryConstants.EQUAL);
				macCrit=macCrit.and(Column.getColumn("DeployedMachines", "LIVE_STATUS"),OSDConstants.TARGET_DEPLOYED_STATUS,QueryConstants.EQUAL);
				DataObject deployedMacDo=OSDUtil.getInstance().getDeployedMachinesDO(macCrit);
				if(!deployedMacDo.isEmpty())
					return Integer.parseInt(deployedMacDo.getFirstValue("DeployedMachines", "MACHINE_TYPE").toString());
			}
		}catch(Exception e)
		{
			osdLogger.log(Level.SEVERE,"exception in getting license type for mac address id "+machineId,e);
		}
		return OSDConstants.LICENSE_NOT_DEPLOYED;
	}

	public String getLicenseRequestResponse(Long machineId, Long taskId)
	{
		int assignedLicense = getLicenseType(machineId);
		int requestedLicense = OSDTaskProcessUtil.getInstance().getOSTypeForTask(taskId);
		return getLicenseRequestResponse(assignedLicense, requestedLicense);
	}

	public Hashtable<String, ArrayList<Long>> checkLicenseGrading(Long osdTaskId)
	{	
		ArrayList<Long> downgradeDeployment = new ArrayList<Long>();
		ArrayList<Long> upgradeDeployment = new ArrayList<Long>();
		ArrayList<Long> licenseExceeded = new ArrayList<Long>();
		// The OS type is read once and used both as the requested type and as the type written to
		// machines.
		int osType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(osdTaskId);
		try{	
			JSONArray targetJSON =  (JSONArray) OSDTaskConfigUtil.getInstance().getTaskTargetJSON(osdTaskId).get("MACHINE_ID");
			// -1 means unlimited and is never decremented; any other value is used up one slot per
			// assigned machine.
			int licensesLeft = OSDLicenseUtil.getInstance().getMachineDeploymentLeft(osType);
			for(int i =0 ; i < targetJSON.length();i++)
			{	
				Long machineId = targetJSON.getLong(i);
				int assignedLicense = getInstance().getLicenseType(machineId);
				// Already-deployed machines use a slot only on an upgrade; downgrades are listed
				// without changing their type, and matches go into no bucket.
				if(assignedLicense != OSDConstants.LICENSE_NOT_DEPLOYED)
				{
					String licenseRequestType = getInstance().getLicenseRequestResponse(machineId, osdTaskId);
					if(licenseRequestType == "LICENSE_DOWNGRADE_REQUEST")
					{					
						downgradeDeployment.add(machineId);
					}
					else if(licenseRequestType == "LICENSE_UPGRADED_REQUEST")
					{
						// E.g. with 1 slot left, the first upgrade gets its type updated and drops
						// the count to 0, so a second upgrade lands in licenseExceeded.
						if(licensesLeft == -1 || licensesLeft > 0)
						{
							upgradeDeployment.add(machineId);
							OSDTaskProcessUtil.getInstance().updateMACType(osType,machineId);
							licensesLeft = (licensesLeft == -1) ? licensesLeft : (licensesLeft-1);
						}else
						{
							licenseExceeded.add(machineId);			
						}
					}
				}
				else
				{			
					// Machines not yet deployed get their type set and use a slot, but are listed
					// only when no slot is left.
					if(licensesLeft == -1 || licensesLeft > 0)
					{
						OSDTaskProcessUtil.getInstance().updateMACType(osType,machineId);
						licensesLeft = (licensesLeft == -1) ? licensesLeft : (licensesLeft-1);
					}else
					{
						licenseExceeded.add(machineId);			
					}

				}
			}
		}
		catch(Exception e)
		{
			// An exception stops the loop; type updates already made stay in place, and the lists
			// built so far are returned.
			osdLogger.log(Level.SEVERE,"exception in checkLicenseGrading",e);
		}
		// All three keys are always present, with empty lists when no machine fell into a bucket.
		Hashtable<String, ArrayList<Long>> licenseGrading= new Hashtable<String, ArrayList<Long>>();
		licenseGrading.put("LICENSE_DOWNGRADE_REQUEST", downgradeDeployment);
		licenseGrading.put("LICENSE_UPGRADED_REQUEST", upgradeDeployment);
		licenseGrading.put("LICENSE_LIMIT_EXCEEDED", licenseExceeded);
		return licenseGrading;
	}

}
