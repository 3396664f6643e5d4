package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.DriverRepositoryHandler;
import com.me.osd.winaccess.OSDWinAccessProvider;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public class RepositoryService
{
	Logger osdLogger = Logger.getLogger("OSDLogger");
	OSDDomainService domainService = new OSDDomainService();
	

	/**
	 * Returns TRUE or throws; a null or empty name is reported as missing repositoryName.
	 */
	private Boolean validateRepositoryName(String repositoryName, Integer repoType) throws APIException
	{
		if (repositoryName != null && !repositoryName.isEmpty()) 
		{
			// Names over 100 characters are rejected before any database lookup.
			if (repositoryName.length() > 100) 
			{
				throw new APIException("OSDREPO0006");
			}
				
			//check for disallowed reserved shares
			if (Arrays.asList(RepositoryServiceConstants.DISALLOWED_SHARE_NAMES).contains(repositoryName.toLowerCase())) {
				throw new APIException("OSDREPO0008", null, new String[] { repositoryName });
			}
			
			Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), repositoryName, QueryConstants.EQUAL, false);
			// Rows with STATUS -1 are ignored, so their names can be reused.
			repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL, false));
			// With no type, the name must be unique across all storage types.
			if (repoType != null) {
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), getEquivalentRepositoryTypes(repoType).toArray(), QueryConstants.IN));
			}
			// Name must be unique across all customers
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			DataObject repoDO = RepositoryUtil.getInstance().getShareRepositoryDO(repoCriteria);
			CustomerInfoThreadLocal.setSkipCustomerFilter("false");
			if (!repoDO.isEmpty()) {
				throw new APIException("OSDREPO0005");
			}
			
			return Boolean.TRUE;
		}
		else {
			throw new APIException("GENERIC0003",null, new String[] { "repositoryName" });
		}
	}
	
	private Boolean validateExistingRepositoryPath(String repositoryPath, int repoType, Long remoteOfficeID, String ipAddress, String fqdn) throws APIException 
	{

		if (repositoryPath != null && !repositoryPath.isEmpty())
		{

			// Keeps everything from the first backslash after the leading "\\", e.g.
			// "\\srv\share\img" gives "\share\img", so the same folder can be compared under the
			// IP and FQDN hosts.
			String folderPath = repositoryPath.substring(repositoryPath.indexOf("\\", 2));
			String ipSharePath = "\\\\" + ipAddress + folderPath; //NO I18N
			String fqdnSharePath = "\\\\" + fqdn + folderPath; //NO I18N
			// A repository counts as a duplicate if it is stored under the given host, its IP or
			// its FQDN, within the same branch office.
			String sharePaths[] = {ipSharePath,repositoryPath, fqdnSharePath};
			try
			{
				Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository","STORAGE_LOCATION"),sharePaths,QueryConstants.IN,false);
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), getEquivalentRepositoryTypes(repoType).toArray(), QueryConstants.IN));
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL));
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
				DataObject repoDO = RepositoryUtil.getInstance().getShareRepositoryDO(repoCriteria);
				if (!repoDO.isEmpty())
				{
					throw new APIException("OSDREPO0007", null ,new String[] { repoDO.getFirstValue("ShareRepository","SHARE_REPOSITORY_NAME").toString()});
				}
			}
			catch(DataAccessException e)
			{
				Logger.getLogger("OSDLogger").log(Level.WARNING, "Exception occurred while validating repository path...",e);
				throw new APIException("GENERIC0005",e.getMessage(), new String[]{});
			}
			return Boolean.TRUE;
		}
		else 
		{
			throw new APIException("GENERIC0003",null,new String[]{"repositoryPath"});
		}
		
	}
	
	private Boolean validateSharePath(String sharePath) throws APIException 
	{
		if (sharePath != null && !sharePath.isEmpty())
		{
			// Requires a UNC prefix and at least five characters, e.g. "\\a\b".
			if ((sharePath.startsWith("\\\\") && sharePath.length() >= 5))
			{
				return Boolean.TRUE;
			}
			else 
			{
				throw new APIException("OSDREPO0003");
			}
		}
		else 
		{
			throw new APIException("GENERIC0003",null,new String[]{"repositoryPath"});
		}
	}
	
	private boolean validateFolderPath(String modifiedSharePath,String existingSharePath) throws APIException{
			
			// Trailing backslashes are stripped and the comparison ignores case, so "\Share\" and
			// "\share" count as the same folder; only a host change is allowed.
			String modifiedFolderPath = modifiedSharePath.substring(modifiedSharePath.indexOf("\\", 2)); //NO I18N
			modifiedFolderPath  = modifiedFolderPath.endsWith("\\") ? modifiedFolderPath.substring(0, modifiedFolderPath.length()-1) : modifiedFolderPath;  //NO I18N
			String existingFolderPath = existingSharePath.substring(existingSharePath.indexOf("\\", 2)); //NO I18N
			existingFolderPath  = existingFolderPath.endsWith("\\") ? existingFolderPath.substring(0, existingFolderPath.length()-1) : existingFolderPath; //NO I18N
			if(!modifiedFolderPath.equalsIgnoreCase(existingFolderPath)){
				//Change folder path required
				throw new APIException("OSDREPO0020");
			}
			//Change folder path not required
			return true;
	}
	/**
	 * Returns isRepositoryReachable and, on failure, the error code, remarks, KB link and whether
	 * the error is credential- or network-related; only APIException and unexpected errors are
	 * thrown. Needs repositoryPath and credentialID; ipAddress, fqdn, isFilePath and
	 * checkWriteAccess are optional.
	 */
	public Map validateSharePath(Map repositoryMap,Boolean createDriversFolder) throws APIException 
	{
		try
		{
			Map responseMap = new HashMap();
			Boolean isShareReachable = Boolean.TRUE;
			int errorCode = -1;
			String errorMsg = "";
			String sharePath = repositoryMap.get("repositoryPath").toString(); //NO I18N
			Boolean isFilePath = repositoryMap.containsKey("isFilePath")? Boolean.parseBoolean(repositoryMap.get("isFilePath").toString()):Boolean.FALSE; //NO I18N
			Boolean checkWriteAccess = repositoryMap.containsKey("checkWriteAccess")? Boolean.parseBoolean(repositoryMap.get("checkWriteAccess").toString()):Boolean.FALSE; //NO I18N
			Long credentialID = Long.parseLong(repositoryMap.get("credentialID").toString()); //NO I18N
			Map credentialDetailsMap = domainService.getCredentialDetails(credentialID);
			String userName = credentialDetailsMap.get("userName").toString(); //NO I18N
			String ipAddress = repositoryMap.containsKey("ipAddress") ? repositoryMap.get("ipAddress").toString().trim() : null; //NO I18N
			String fqdn = repositoryMap.containsKey("fqdn") ? repositoryMap.get("fqdn").toString().trim() : null; //NO I18N
			String computerName = null;
			String password = credentialDetailsMap.get("password").toString(); //NO I18N
			String domainName = credentialDetailsMap.get("domainName").toString(); //NO I18N
			Boolean isADDomain = Boolean.parseBoolean(credentialDetailsMap.get("isADDomain").toString()); //NO I18N
			// Throws StringIndexOutOfBoundsException when the path has no backslash after the host
			// (e.g. "\\host"), because indexOf returns -1; the no-folder branch below is therefore
			// never reached and the exception surfaces as GENERIC0005.
			String folderPath = sharePath.substring(sharePath.indexOf("\\", 2)); 
			if(sharePath.indexOf("\\", 2)== -1) //NO I18N
			{
				computerName =sharePath.substring(sharePath.indexOf("\\\\")+2);    //NO I18N
			}
			else
			{
				computerName =sharePath.substring(sharePath.indexOf("\\\\")+2,sharePath.indexOf("\\", 2));    //NO I18N
			}

			// Domain accounts are qualified with the domain; local accounts with the share's host
			// name.
			String userNameWithDomain = (isADDomain)?  (domainName + "\\" + userName) : (computerName + "\\" + userName); //NO I18N
			 
			Map shareAccessResp = isShareAccessible(sharePath, userNameWithDomain, password,isFilePath);
			try
			{
				// On network errors retry through the IP address, then through the FQDN
				if(!Boolean.parseBoolean(shareAccessResp.get("status").toString()) && (Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(Integer.parseInt(shareAccessResp.get("errorCode").toString()))) && (ipAddress!=null && !ipAddress.isEmpty())){
					
					String ipSharePath = "\\\\" + ipAddress + folderPath; //NO I18N
					shareAccessResp = isShareAccessible(ipSharePath, userNameWithDomain, password,isFilePath);
				}
				
				if(!Boolean.parseBoolean(shareAccessResp.get("status").toString()) && (Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(Integer.parseInt(shareAccessResp.get("errorCode").toString()))) && (fqdn!=null && !fqdn.isEmpty())){
					
					String fqdnSharePath = "\\\\" + fqdn + folderPath; //NO I18N
					shareAccessResp = isShareAccessible(fqdnSharePath, userNameWithDomain, password,isFilePath);
				}

				if(!Boolean.parseBoolean(shareAccessResp.get("status").toString()))
				{
					errorCode = Integer.parseInt(shareAccessResp.get("errorCode").toString());
					errorMsg = shareAccessResp.get("errorMsg").toString();
					isShareReachable = Boolean.FALSE;
				}
				String accessAbleSharePath = null;
				if(Boolean.parseBoolean(shareAccessResp.get("status").toString())){
					accessAbleSharePath = shareAccessResp.get("sharePath").toString();
					// Code 1 means the host-name path worked; a computer name containing a dot is
					// treated as an address or FQDN, so it falls through to the IP and FQDN
					// checks.
					if ((accessAbleSharePath.contains(computerName)) && (!(computerName.contains("."))))
					{
						responseMap.put("lastShareAccess", 1);
					}
					else if ((ipAddress !=null) && (!(ipAddress.isEmpty())) && (accessAbleSharePath.contains(ipAddress))
							)
					{
						responseMap.put("lastShareAccess", 2);
					}
					else if ((fqdn != null) && (!(fqdn.isEmpty())) && (accessAbleSharePath.contains(fqdn)))
					{
						responseMap.put("lastShareAccess", 3);
					}					
				}
								
				if (isShareReachable)
				{
					if( !isFilePath && checkWriteAccess) //NO I18N
					{
						// The random four-character suffix gives each write-access probe its own
						// name.
						DriverRepositoryHandler.getInstance().CheckWriteAccessOnShareFolder(accessAbleSharePath, computerName, domainName, userName, password, isADDomain, "ShareRepository"+OSDDeploymentUtil.getInstance().generateRandomCodeForDeplomentTask(4), true);  //NO I18N
					}
					
					// Stays -1 for file paths, so with createDriversFolder set, a file path always
					// fails the space check below.
					Long repoFreeSpace = -1L;
					if(!isFilePath){
						repoFreeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(accessAbleSharePath,computerName, domainName, userName, password,isADDomain);
					}
					
					if (createDriversFolder)
					{
						
						// The driver folder is created only when free space is strictly above the
						// required amount.
						if (repoFreeSpace <= RepositoryServiceConstants.AUTO_DRIVER_REPO_SPACE_REQUIRED)
						{
							throw new APIException("OSDREPO0004");
						}
						
						DriverRepositoryHandler.getInstance().CreateFolderOnShare(accessAbleSharePath,computerName, domainName, userName, password,isADDomain, "OSDCommonDrivers"); //NO I18N
					}
					responseMap.put("repositoryFreeSpace", repoFreeSpace); //NO I18N
					responseMap.put("accessAbleSharePath", accessAbleSharePath); //NO I18N
				}
				
			}
			catch (SyMException e) {
				// Failures from the write, space or folder steps are reported like an unreachable
				// share rather than thrown.
				isShareReachable = Boolean.FALSE;
				errorCode = e.getErrorCode();
				errorMsg = e.getMessage();
			}
			
			if (!isShareReachable)
			{
				
				// An error code can be in both lists; each flag is set on its own.
				Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
				Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
				responseMap.put("isCredentialError", isCredentialError); //NO I18N
				responseMap.put("isNetworkError", isNetworkError); //NO I18N
				responseMap.put("repositoryErrorCode", errorCode); //NO I18N
				responseMap.put("repositoryRemarks", errorMsg); //NO I18N
				String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "REPOSITORY");
				responseMap.put("repositoryReadKBurl", readKBURL);
			}
			responseMap.put("isRepositoryReachable", isShareReachable); 
			return responseMap;
		}
		catch(APIException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			Logger.getLogger("OSDLogger").log(Level.WARNING, "Exception occurred while validating repository path...",e); //No I18N
			throw new APIException("GENERIC0005",e.getMessage(), new String[]{});
		}
	}
	
	
	/**
	 * Never throws on access failure; returns status, and either the path tried or errorCode and
	 * errorMsg.
	 */
	private Map isShareAccessible(String sharePath,String userNameWithDomain,String password,Boolean isFilePath)
	{
		Map responseMap = new HashMap();
		try {
			// Set first so that a SyMException overwrites it with false.
			responseMap.put("status", true);
			responseMap.put("sharePath", sharePath);
			Boolean isLocked = Boolean.TRUE;
			OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null,userNameWithDomain, password, sharePath, isLocked,isFilePath);
		} catch(SyMException ex){
			responseMap.put("status", false);
			responseMap.put("errorCode", ex.getErrorCode());
			responseMap.put("errorMsg", ex.getMessage());
		}
		return responseMap;
	}
	
	public Map addImageRepository(Map repositoryMap, User user, Long customerID) 
	{
		try {
			repositoryMap.put("isFilePath", Boolean.FALSE); //NO I18N
			repositoryMap.put("checkWriteAccess", Boolean.TRUE); //NO I18N
			// Type 0 is image, 1 manual driver and 2 auto driver; image and auto driver
			// repositories are checked for write access, manual driver ones are not.
			return addRepository(repositoryMap, 0, user, customerID );
		} catch (APIException e) {
			// APIException is wrapped as a web error response for the REST layer.
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}
	
	public Map addManualDriverRepository(Map repositoryMap, User user, Long customerID) 
	{
		try {
			repositoryMap.put("isFilePath", Boolean.FALSE); //NO I18N
			repositoryMap.put("checkWriteAccess", Boolean.FALSE); //NO I18N
			return addRepository(repositoryMap, 1, user, customerID );
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}
	
	public Map addAutoDriverRepository(Map repositoryMap, User user, Long customerID) {
		try {
			repositoryMap.put("isFilePath", Boolean.FALSE); //NO I18N
			repositoryMap.put("checkWriteAccess", Boolean.TRUE); //NO I18N
			return addRepository(repositoryMap, 2, user, customerID );
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}


	public Map modifyImageRepository(Long repositoryID, Map repositoryMap, User user) {
		try {
			repositoryMap.put("isFilePath", Boolean.FALSE); //NO I18N
			repositoryMap.put("checkWriteAccess", Boolean.TRUE); //NO I18N
			return modifyRepository(repositoryID, repositoryMap, 0, user);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}
	public Map modifyManualDriverRepository(Long repositoryID, Map repositoryMap, User user) {
		try {
			repositoryMap.put("isFilePath", Boolean.FALSE); //NO I18N
			repositoryMap.put("checkWriteAccess", Boolean.FALSE); //NO I18N
			return modifyRepository(repositoryID, repositoryMap, 1, user);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	public Map modifyAutoDriverRepository(Long repositoryID, Map repositoryMap, User user) {
		try {
			repositoryMap.put("isFilePath", Boolean.FALSE); //NO I18N
			repositoryMap.put("checkWriteAccess", Boolean.TRUE); //NO I18N
			return modifyRepository(repositoryID, repositoryMap, 2, user);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}
}
