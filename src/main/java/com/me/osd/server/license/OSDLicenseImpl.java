/*
 * Answers OSD license queries: licensed machine counts, deployed counts, and whether a limit is
 * reached. When the endpoint service is enabled, licensed counts come from LicenseProvider's
 * endpoint and server licenses. Otherwise they come from named properties read through
 * OSDLicenseUtil. The limit checks fetch the licensed and deployed counts through
 * LicenseProvider.getInstance().getOSDLicenseAPI() rather than calling this instance directly, so
 * whichever implementation the provider returns supplies the numbers.
 */
package com.me.osd.server.license;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.license.OSDLicenseAPI;
import com.me.osd.server.constants.OSDConstants;

import java.util.logging.Logger;

public class OSDLicenseImpl implements OSDLicenseAPI
{
	private Logger osdLogger;

	{
		osdLogger = Logger.getLogger("OSDLogger");
	}

	public int getDeployedImagesCount()
	{
		return -1;
	}

	@Override
	public int getDeployedMachinesCount()
	{
		return OSDLicenseUtil.getInstance().getDeployedMachinesCount();
	}
	@Override
	public int getDeployedMachinesCount(int machineType)
	{
		return OSDLicenseUtil.getInstance().getDeployedMachinesCount(machineType);
	}

	/**
	 * Returns the raw property text as a String.
	 */
	public String getLicensedDeploymentCount()
	{
		return OSDLicenseUtil.getInstance().getLicenseDetails("NumberOfDeployments");
	}

	@Override
	public String getLicensedMachineCount()
	{
		return OSDLicenseUtil.getInstance().getLicenseDetails("NumberOfDeploymentMachines");                        
	}
	@Override
	public String getLicensedMachineCount(int osType)
	{

		// In endpoint mode, only the server OS type with a server property present uses the server
		// license; every other case, including servers without that property, uses the workstation
		// endpoint license.
		if(LicenseProvider.getInstance().isEndpointServiceEnabled()){
			if(LicenseProvider.getInstance().isServerPropertyPresent() && osType == OSDConstants.SERVER_OS_STATUS){
				return LicenseProvider.getInstance().getNoOfServersLicense();
			}
			return LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense();		
		}
		// Any osType other than SERVER_OS_STATUS reads the workstation property.
		String propertyName = osType == OSDConstants.SERVER_OS_STATUS ? "NumberOfServerMachines" : "NumberOfWorkstationMachines";
		return OSDLicenseUtil.getInstance().getLicenseDetails(propertyName);                        

	}

	public String getLicensedImagesCount()
	{
		return OSDLicenseUtil.getInstance().getLicenseDetails("NumberOfImages");     
	}

	/**
	 * This and isDeployedImagesCountExceeded make the same call, which counts machines, not
	 * images.
	 */
	public boolean isDeployedImagesCountReached()
	{
		return LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded();
	}

	public boolean isDeployedImagesCountExceeded()
	{
		return LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded();
	}

	@Override
	public boolean isLicenseLimitReachedOrExceeded()
	{
		int allowedOsdLimit = 0;
		try {
			String limit = LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount();
			// Null or "unlimited" never counts as reached, and the deployed count is not read in
			// that case.
			if (limit == null || limit.equalsIgnoreCase("unlimited")) {
				return false;
			}			
			int deployedMachinesCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount();
			allowedOsdLimit = Integer.parseInt(limit);
			// Reached when deployed >= licensed, e.g. limit "10" with 10 deployed gives true and 9
			// gives false; a non-numeric limit throws NumberFormatException, which is printed and
			// gives false.
			if (deployedMachinesCount < allowedOsdLimit) {
				return false;
			} else if (deployedMachinesCount == allowedOsdLimit) { 
				return true;
			} else if (deployedMachinesCount > allowedOsdLimit) {
				return true;	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	@Override
	public boolean isLicenseLimitReachedOrExceeded(int osType)
	{
		int allowedOsdLimit = 0;
		int deployedMachinesCount = 0;
		try {
			String limit = LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(osType);
			if (limit == null || limit.equalsIgnoreCase("unlimited")) {
				return false;
			}			
			// The parsed value is the starting allowance; in endpoint mode it is reduced by
			// machines that other modules already use.
			allowedOsdLimit = Integer.parseInt(limit);
			boolean isEndpointServiceEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
			if(isEndpointServiceEnabled){
				int managedComputerCount = LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount();
				int managedDeviceCount = LicenseProvider.getInstance().getDCLicenseAPI().getManagedMobileDevicesCount();
				int osdCommonCount = LicenseProvider.getInstance().getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount();

				// Without a server property, every OS type shares one pool, e.g. limit 100, 60
				// computers, 10 devices, 5 shared gives 100-(60+10-5)=35 allowed against the total
				// deployed count.
				if(LicenseProvider.getInstance().isServerPropertyPresent()){
					if(osType == OSDConstants.SERVER_OS_STATUS){
						// For servers, the allowance is rebuilt from the server license minus
						// managed servers not already counted as OSD deployments, e.g.
						// 20-(8-3)=15.
						allowedOsdLimit = Integer.parseInt(LicenseProvider.getInstance().getNoOfServersLicense()) - (LicenseProvider.getInstance().getDCLicenseAPI().getManagedServersCount() - LicenseProvider.getInstance().getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount(null, null, true));
						deployedMachinesCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(osType);
					}else if(osType == OSDConstants.DESKTOP_OS_STATUS){
						// For desktops, managed computers and mobile devices are subtracted, minus
						// those already counted as OSD deployments.
						allowedOsdLimit = allowedOsdLimit - (LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(true) + managedDeviceCount - LicenseProvider.getInstance().getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount(null, null, false));
						deployedMachinesCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(osType);
					}
				}else{
					allowedOsdLimit = allowedOsdLimit - (managedComputerCount + managedDeviceCount - osdCommonCount);
					deployedMachinesCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount();
				}
			}else{
				deployedMachinesCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(osType);
			}
			
			// Negative counts are clamped to 0, so an allowance of 0 or below always reports the
			// limit as reached.
			deployedMachinesCount = deployedMachinesCount < 0 ? 0 : deployedMachinesCount;
			if (deployedMachinesCount < allowedOsdLimit) {
				return false;
			} else if (deployedMachinesCount < allowedOsdLimit) { 
				return false;
			} else {
				return true;	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
