package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * @Description:  Class to hold utility methods related to DC communication and common methods 
 */
public class DCOSDUtil
{
    private static DCOSDUtil dcOSDUtil = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Lazily created singleton; synchronized so concurrent first calls share one instance.
     */
    public static synchronized DCOSDUtil getInstance()
    {
        if (dcOSDUtil == null)
        {
            dcOSDUtil = new DCOSDUtil();
        }
        return dcOSDUtil;
    }
	
/**
    	 * Get DC ResourceID using ComputerName,DomainName and CustomerID
    	 * @param computerName,domainName,customerID
    	 * @return DCResourceID 
    	 *
     */
    public Long getDCResourceID(String computerName, String domainName, Long customerID)
    {
    	Long dcResourceID = null;
	try
	{
            // Name and domain match ignoring case, while RESOURCE_TYPE and CUSTOMER_ID must match
            // exactly; with several matches only the first row's ID is used.
            Criteria dcResourceCriteria = new Criteria(Column.getColumn("Resource", "NAME"), computerName, QueryConstants.EQUAL, false); //NO I18N
            dcResourceCriteria = dcResourceCriteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false)); // NO I18N
            dcResourceCriteria = dcResourceCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, QueryConstants.EQUAL));//NO I18N
            dcResourceCriteria = dcResourceCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));// NO I18N
            DataObject dcResourceDO = SyMUtil.getPersistence().get("Resource", dcResourceCriteria); // NO I18N
            if (!dcResourceDO.isEmpty())
                {
                    dcResourceID = (Long) dcResourceDO.getFirstValue("Resource", "RESOURCE_ID"); // NO I18N
                }
        }
	catch (Exception ex)
	{
            osdLogger.log(Level.SEVERE, "Caught exception while getting resource ID for customerID : " + customerID + " computer: " + computerName + " in domain :" + domainName, ex);//NO I18N
	}

    	return dcResourceID;
    }

    /**
    	 * Checks if DC is installed and with same build version
    	 * @param computerName,domainName,customerID
    	 * @return boolean
    	 *
     */
    public boolean isDCAgentInstalled(String computerName, String domainName, Long customerID)
    {
    	Long dcResourceID = getDCResourceID(computerName, domainName, customerID);

    	return isDCAgentInstalledWithSameAgentVersion(dcResourceID);
    }

    /**
    	 * Checks if DC is installed and with same build version
    	 * @param dcResourceID
    	 * @return boolean
    	 *
     */
    public boolean isDCAgentInstalledWithSameAgentVersion(Long dcResourceID)
    {
        boolean installed = true;
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), dcResourceID, QueryConstants.EQUAL); //NO I18N
        try
        {
            DataObject dobj = SyMUtil.getPersistence().get("ManagedComputer", criteria); //NO I18N
            if (!dobj.isEmpty())
            {
                int status = (Integer) dobj.getFirstValue("ManagedComputer", "INSTALLATION_STATUS"); //NO I18N
                // Only INSTALLATION_STATUS 22 counts as installed; any other status returns false
                // without comparing versions.
                if (status != 22)
                {
                    installed = false;
                }
                else
                {
                    String currentAgentVersion = dobj.getFirstValue("ManagedComputer", "AGENT_VERSION").toString(); //NO I18N
                    String originalAgentVersion = SyMUtil.getDCServerInfoDO().getFirstValue("DCServerInfo", "AGENT_VERSION").toString(); //NO I18N
                    // The agent version must equal the server's AGENT_VERSION, ignoring case, for
                    // the agent to count as usable.
                    if (!currentAgentVersion.equalsIgnoreCase(originalAgentVersion))
                    {
                        installed = false;
                    }
                }
            }
            else
                {
                    installed = false;
                }
        }
        catch (Exception e)
        {
            installed = false;
        }
        return installed;
    }

    /**
    	 * Initiates image creator install through DC
    	 * @param computerName,domainName,remoteOfficeID,customerID
    	 * @return boolean
    	 *
     */
    public boolean installImageCreator(String computerName, String domainName, Long remoteOfficeID, Long customerID)
    {
    	try
	{
            Long dcResourceID = getDCResourceID(computerName, domainName, customerID);
            if (dcResourceID == null)
            {
                osdLogger.log(Level.INFO, "DC Agent not found for " + domainName + "\\" + computerName);
                return false;
            }
            osdLogger.log(Level.INFO, "DC Agent found for " + domainName + "\\" + computerName + " with ResourceID : " + dcResourceID);
            // Order matters: the version check runs first and short-circuits, so MST files are
            // only generated for an agent that is installed and current. A false from either check
            // falls through to the "different version" log even when MST generation was the part
            // that failed.
            if (isDCAgentInstalledWithSameAgentVersion(dcResourceID) && generateMSTForDC(remoteOfficeID))
            {
                osdLogger.log(Level.INFO, "DC Agent with same version found.");
                return invokeRemoteResourceUtilClass("executeOSDImageCreatorInstall", dcResourceID);
            }
            else
	    	{
                    osdLogger.log(Level.INFO, "DC Agent with different version found.");
                    return false;
                }
        }
	catch (Exception e)
	{
            osdLogger.log(Level.WARNING, "Caught Exception while installing Image Creator through DC Agent..", e);
            return false;
	}
    }
	
    /**
    	 * Initiates driver collector install through DC
    	 * @param dcResourceID
    	 * @return boolean
    	 *
     */
    public boolean installDriverCollector(Long dcResourceID)
    {
        try
        {
            if (dcResourceID == null)
            {
                return false;
            }
            // Same gate as the image creator install, but MST generation always targets the local
            // office paths here.
            if (isDCAgentInstalledWithSameAgentVersion(dcResourceID) && generateMSTForDC(OSDConstants.LOCAL_OFFICE))
            {
                osdLogger.log(Level.INFO, "DC Agent with same version found.");
                return invokeRemoteResourceUtilClass("executeOSDDriverCollectorInstall", dcResourceID);
            }
            else
            {
                osdLogger.log(Level.INFO, "DC Agent with different version found.");
                return false;
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught Exception while installing Driver Collector through DC Agent..", e);
            return false;
	}
    }
	
    /**
     * RemoteResourceUtil is loaded by name and called reflectively on a fresh instance; the named
     * method must exist as a public method taking one Long and returning a Boolean, or the invoke
     * or the cast throws and callers turn that into false.
     */
    private boolean invokeRemoteResourceUtilClass(String methodName, Long dcResourceID) throws Exception
    {
        Class remoteResourceUtilClass = Class.forName("com.adventnet.sym.server.util.RemoteResourceUtil");
        return (Boolean) remoteResourceUtilClass.getMethod(methodName, Long.class).invoke(remoteResourceUtilClass.newInstance(), dcResourceID); // NO I18N 
    }

    /**
    	 * Generates MST file for DC
    	 * @param remoteOfficeID
    	 * @return boolean
    	 *
     */
    public boolean generateMSTForDC(Long remoteOfficeID)
    {
    	try
	{
	    /**
             * FilePaths for main
             */
    		String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
    		String osdAgentMSTPath32 = osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup_DC.mst"; //NO I18N
    		String osdAgentMSTPath64 = osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup_DC.mst"; //NO I18N
    		String osdAgentMSIPath32 = osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup.msi"; //NO I18N
    		String osdAgentMSIPath64 = osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup.msi"; //NO I18N
	    /**
             * FilePaths for remote office
             */
    		if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE))
    		{
    			String remoteOfficePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
    			String ro32_directory = remoteOfficePath + File.separator + "32bit"; //NO I18N
    			String ro64_directory = remoteOfficePath + File.separator + "64bit"; //NO I18N
    			FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
    			if (!fileAccessAPI.isFileExists(ro32_directory))
    			{
    				fileAccessAPI.createDirectory(ro32_directory);
    			}
    			if (!fileAccessAPI.isFileExists(ro64_directory))
    			{
    				fileAccessAPI.createDirectory(ro64_directory);
    			}
	    		
                    osdAgentMSTPath32 = ro32_directory + File.separator + "OSDAgentSetup.mst"; // NO I18N
                    osdAgentMSTPath64 = ro64_directory + File.separator + "OSDAgentSetup.mst"; // NO I18N
                    OSDRemoteOfficeUtil.getInstance().generateMSTInfoJSON(remoteOfficeID, "dcAgent", CustomerInfoUtil.getInstance().getCustomerId()); // NO I18N
                }

        // When JSON-based installation is enabled this returns true before any MST is built, so
        // the remote office paths above are prepared but never written to here; the remote office
        // MST info JSON has already been generated by this point.
        if(OSDUtil.getInstance().isInstallationThroughJSONEnabled()){
            return true;
        }

            HashMap<String, Object> serverDetailsHash = OSDUtil.getInstance().getServerDetailsHash();
    		
            Long creationStatus32 = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath32, osdAgentMSTPath32, "dcAgent", remoteOfficeID); //NO I18N
            Long creationStatus64 = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath64, osdAgentMSTPath64, "dcAgent", remoteOfficeID); //NO I18N
	    	
    		// Both architectures must succeed: a status of -1 from either the 32bit or the 64bit
    		// MST generation makes the whole call false, so the agent install is not started with
    		// only one usable MST.
    		boolean generateMST = creationStatus32 != -1 && creationStatus64 != -1;
    		return generateMST;
    	}
	catch (Exception e)
	{
    		osdLogger.log(Level.WARNING, "Caught Exception while generating MST for DC Agent..", e);
                return false;
    	}
    }
	
    /**
    	 * Get Branch Office Details DO
    	 * @param roID
      * @return Branch office details DO
    	 *
     */
    public DataObject getRemoteOfficeDetailsDO(Long roID) throws Exception
    {
    	DataObject remoteOfficeDetailsDO = null;
	try
	{
	  	 Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL); // NO I18N
    		 remoteOfficeDetailsDO = SyMUtil.getPersistence().get("BranchOfficeDetails", criteria); // NO I18N
	}
	catch(DataAccessException e)
	{
               osdLogger.log(Level.WARNING,"Exception while getting Branch Office DO..."+e); // NO I18N
               throw e;
	}
    	return remoteOfficeDetailsDO;
    }

    /**
    	 * Get Remote office Details DO for OSD
    	 * @param remoteOfficeCriteria
    	 * @return DataObject
    	 *
     */
    public DataObject getOSDRemoteOfficeDO(Criteria remoteOfficeCriteria) throws Exception
    {
    	DataObject remoteOfficeDO = null;
    	try
    	{
        	 SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails")); // NO I18N
        	 selectQuery.addJoin(new Join("BranchOfficeDetails", "OSDDSDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN)); //NO I18N
             selectQuery.addSelectColumn(new Column(null, "*"));
             if (remoteOfficeCriteria != null)
             {
                 selectQuery.setCriteria(remoteOfficeCriteria);
             }
             remoteOfficeDO = SyMUtil.getPersistence().get(selectQuery); // NO I18N
    	}
    	catch(Exception ex)
    	{
    	    osdLogger.log(Level.WARNING,"Exception in getting OSD Remote Office DO...",ex); //NO I18N
    	    throw ex;
    	}
    	
        return remoteOfficeDO;
    }
    
/**
    	 * Get ReplicationPolicyDetails DO
    	 * @param policyID
    	 * @return Replication policy details DO
    	 *
     */
    public DataObject getReplicationPolicyDO(Long policyID) throws Exception
    {
    	DataObject replicationPolicyDO = null;
	try
	{
    	 Criteria criteria = new Criteria(Column.getColumn("ReplicationPolicyDetails", "POLICY_ID"), policyID, QueryConstants.EQUAL); // NO I18N
    	 replicationPolicyDO = SyMUtil.getPersistence().get("ReplicationPolicyDetails", criteria); // NO I18N
	}
	catch(DataAccessException e)
	{
    	 osdLogger.log(Level.WARNING,"Exception while getting Replication Policy DO..."+e); // NO I18N
    	 throw e;
	}
    	return replicationPolicyDO;
    }
	
    /**
    	 * Get Branch Office Name
    	 * @param roID
    	 * @return branchOfficeName
    	 *
     */
    public String getRemoteOfficeName(Long roID) throws Exception
    {
    	String branchOfficeName = "";
	try
	{
    	 DataObject DO = getRemoteOfficeDetailsDO(roID);
    	 // A missing branch office row makes this throw, and the exception is rethrown to the
    	 // caller rather than returning the empty default.
    	 branchOfficeName = DO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString(); // NO I18N
	}
	catch(Exception e)
	{
    	 osdLogger.log(Level.WARNING,"Exception while getting Branch Office Name..."+e); // NO I18N
    	 throw e;
	}
    	return branchOfficeName;
    }
	
    /**
    	 * Get ReplicationPolicyDetails
    	 * @param policyID
    	 * @return Replication policy details
    	 *
     */
    public Hashtable<String, Object> getReplicationPolicyDetails(Long policyID) throws Exception
    {
    	Hashtable<String, Object> policyDetails = new Hashtable<String, Object>();
	// Unlike the other lookups this one swallows errors, so a missing policy row yields an empty
	// table instead of an exception; callers must handle absent keys.
	try
	{
	    DataObject replicationPolicyDO = getReplicationPolicyDO(policyID);
	    Row policyRow = replicationPolicyDO.getFirstRow("ReplicationPolicyDetails"); //NO I18N
	    policyDetails.put("POLICY_NAME", policyRow.get("POLICY_NAME")); //NO I18N
	    policyDetails.put("DATA_TRANSFER_RATE", policyRow.get("DATA_TRANSFER_RATE")); // NO I18N 
	    policyDetails.put("REP_DAYS_OF_WEEK", policyRow.get("REP_DAYS_OF_WEEK")); // NO I18N 
	    policyDetails.put("REP_WINDOW_START_TIME", policyRow.get("REP_WINDOW_START_TIME")); // NO I18N 
	    policyDetails.put("REP_WINDOW_END_TIME", policyRow.get("REP_WINDOW_END_TIME")); // NO I18N 
	}
	catch(Exception e)
	{
    	 osdLogger.log(Level.WARNING,"Exception while getting Replication Policy details.."+e); // NO I18N
	}
    	return policyDetails;
    }

    /**
    	 * Get DS Resource ID for Remote Office
    	 * @param remoteOfficeID
    	 * @return long dsResourceID
    	 *
     */
    public Long getDSResourceIDForRemoteOffice(Long remoteOfficeID)
    {
    	// -1 is the "not found" value, also returned when the lookup throws; callers compare
    	// against -1, not null.
    	Long dsResourceID = -1L;
    	
    	Criteria criteria = new Criteria(Column.getColumn("DisServerResource", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL); //NO I18N
    	try
	{
    		DataObject dobj = SyMUtil.getPersistence().get("DisServerResource", criteria);
	    	if(!dobj.isEmpty())
	    	{
	    		dsResourceID = (Long)dobj.getFirstValue("DisServerResource", "RESOURCE_ID");
	    	}
    	}
    	catch(Exception e)
    	{
	    	osdLogger.log(Level.WARNING,"Exception while getting DS Resource ID for Remote Office..."+e);//NO I18N
    	}
    	return dsResourceID;
    }
	
    /**
    	 * Method to get DS Resource name for the Branch Office ID provided
    	 * @param remoteOfficeID
    	 * @return resourceName
    	 *
     */
    public String getDSResourceNameFromRemoteOfficeID(Long remoteOfficeID)
    {
    	String resourceName = null;
    	try
    	{
    	    // When no DS exists the lookup runs with ID -1 and normally finds nothing, leaving the
    	    // name null.
    	    Long resourceID = getDSResourceIDForRemoteOffice(remoteOfficeID);
    	    Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL); //NO I18N
    	    DataObject resourceDO = SyMUtil.getPersistence().get("Resource",criteria); //NO I18N
    	    if(resourceDO!=null && !resourceDO.isEmpty())
    	    {
    	       resourceName = resourceDO.getFirstRow("Resource").get("NAME").toString(); //NO I18N
    	    }
    	}
    	catch(Exception ex)
    	{
    	    osdLogger.log(Level.WARNING,"Exception in getDSResourceNameFromRemoteOfficeID...",ex);//NO I18N
    	}
    	return resourceName;
    }

    /**
    	 * Initiates on demand image replication for remote office through DC
    	 * @param remoteOfficeID
    	 * @return boolean
    	 *
     */
    public boolean initiateOnDemandImageReplication(Long remoteOfficeID)
    {
    	try
	{
    		Long dsResourceID = getDSResourceIDForRemoteOffice(remoteOfficeID);
    		// Both null and the -1 sentinel from getDSResourceIDForRemoteOffice mean there is no
    		// distribution server for this office.
    		if (dsResourceID == null || dsResourceID == -1)
		    	{
                osdLogger.log(Level.INFO, "Distribution Server not found for Remote Office : " + remoteOfficeID);
                return false;
		    	}
            osdLogger.log(Level.INFO, "Distribution Server found for Remote Office : " + remoteOfficeID + " with DSResourceID : " + dsResourceID);
            return invokeRemoteResourceUtilClass("executeOSDImageReplication", dsResourceID);
        }
	catch (Exception e)
	{
            osdLogger.log(Level.WARNING, "Caught Exception while initiating on demand Image replication..", e);
            return false;
	}
    }
	
    /**
    	 * Get DataObject for the OSDRoStatus flag and replication policy
    	 * @param criteria
    	 * @return DataObject
    	 *
     */
    public DataObject getOSDReplicationPolicyWithOSDRoStatus(Criteria criteria) throws Exception
    {
    	DataObject policyDO = null;
    	try
    	{
    	    Criteria osdEnabledRemoteOffice = new Criteria(Column.getColumn("BranchOfficeStatusForOSD", "OSD_ENABLED_STATUS"), true, QueryConstants.EQUAL); //NO I18N
            if (criteria != null)
            {
            	osdEnabledRemoteOffice = osdEnabledRemoteOffice.and(criteria);
            }
            SelectQuery osdRemoteOfficeSelectQuery = new SelectQueryImpl(Table.getTable("OSDPolicyToBranchOfficeRel")); //NO I18N
            osdRemoteOfficeSelectQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel", "BranchOfficeStatusForOSD", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN)); //NO I18N
            osdRemoteOfficeSelectQuery.addSelectColumn(new Column(null, "*"));
            osdRemoteOfficeSelectQuery.setCriteria(osdEnabledRemoteOffice);
            policyDO = SyMUtil.getPersistence().get(osdRemoteOfficeSelectQuery); // NO I18N
    	}
    	catch(Exception ex)
    	{
    	    osdLogger.log(Level.WARNING,"Exception in getting replication policy DO with OSD enabled status",ex); //NO I18N
    	    throw ex;
    	}
    	
        return policyDO;
    }

    /**
    	 * Get the proxy details for RO
    	 * @param roID
    	 * @return Hashtable
    	 *
     */
    public Hashtable getProxyDetailsForRO(Long roID) throws Exception
    {
    	Hashtable roProxyHash = new Hashtable();
	try
	{
	    Criteria criteria = new Criteria(Column.getColumn("BranchOffProxyDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL); // NO I18N
	    DataObject roProxyDO = SyMUtil.getPersistence().get("BranchOffProxyDetails", criteria); // NO I18N
	    // Without a proxy row only IsEnabled=false is set; the other keys are present only when a
	    // row exists. The string fields call toString and throw if a column is null.
	    if(!roProxyDO.isEmpty()) {
		Row roProxyRow = roProxyDO.getFirstRow("BranchOffProxyDetails"); //NO I18N
		roProxyHash.put("IsEnabled", roProxyRow.get("IS_PROXY")); // NO I18N
		roProxyHash.put("ServerName", roProxyRow.get("PROXY_SERVER_NAME").toString()); // NO I18N
		roProxyHash.put("Port", roProxyRow.get("PROXY_PORT_NUMBER")); // NO I18N
		roProxyHash.put("UserName", roProxyRow.get("PROXY_USERNAME").toString()); // NO I18N
		roProxyHash.put("Password", roProxyRow.get("PROXY_PASSWORD").toString()); // NO I18N
	    }
	    else {
		roProxyHash.put("IsEnabled", false);
	    }
	}
	catch(DataAccessException e)
	{
               osdLogger.log(Level.WARNING,"Exception while getting proxy details for Remote Office..."+e); // NO I18N
               throw e;
	}
    	return roProxyHash;
    }
    /**
        * Get whether Domain is used in OSD feature
        * @param domainID
        * @return Boolean
        * 
     */
    public Boolean isDomainUsedInOSD(Long domainID, String domainName, Long customerID) throws Exception{
        try {
            // Active ShareRepository Credentials Validation starts here
            Criteria activeShareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), new Object[]{0,-2}, QueryConstants.IN); //NO I18N
            // The domain counts as used if any of four sources references it, checked in order and
            // returning at the first hit: managed domains tied to an active share repository
            // credential, image domains, active deployment templates, and Mac settings.
            List credentialIDList = DBUtil.getColumnValuesAsList(OSDShareRepository.getInstance().getShareRepositoryDO(activeShareRepoCriteria).getRows("ShareRepository"), "SHARE_CREDENTIAL_ID"); //NO I18N
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialIDList.toArray(), QueryConstants.IN);  //NO I18N
            Criteria domainCri = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL,false); //NO I18N
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri.and(domainCri));
            if(!domainDO.isEmpty()){
                return Boolean.TRUE;
            }
            DataObject imageDomainDO = OSDImagingUtil.getInstance().getImageDomainDO(domainName, customerID);
            if(!imageDomainDO.isEmpty()){
                return Boolean.TRUE;
            }
            // Active DeploymentTemplate Credentials Validation starts here
            Criteria templateDomainCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL); // set active status as criteria //NO I18N
            templateDomainCriteria = templateDomainCriteria.and(new Criteria(Column.getColumn("TargetComputerDetails", "SET_DOMAIN_ID"), domainID, QueryConstants.EQUAL));// set domain as criteria //NO I18N
            DataObject templateDomainDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(templateDomainCriteria);
            if(!templateDomainDO.isEmpty()){
                return Boolean.TRUE;
            }
            // Active Mac Settings Credentials Validation starts here
            DataObject macSettingsDomainDO = OSDDeploymentUtil.getInstance().getMacSettingsDomainDO(domainName);
            if(!macSettingsDomainDO.isEmpty()){
                    return Boolean.TRUE;
            }
            return Boolean.FALSE;       
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while checking whether domain '"+domainName+"' is used in OSD...",e); //NO I18N
            throw e;
        }
    }
    /**
        * Get whether Credential is used in OSD feature
        * @param credentialID
        * @return 1 if used in an active template or ShareRepository, -1 if used only in a not active one, else 0
        * 
     */
    public int credentialStatusInOSD(Long credentialID) throws Exception{
        try {
            osdLogger.log(Level.INFO, "Validate the Credential ID {0} if it is used in OSD.",new Object[]{credentialID} );//NO I18N
            // Result: 1 if used by an active template or share repository, -1 if used only by
            // inactive ones, 0 if unused.
            int credentialStatus = 0;
            DataObject templateCredentialDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(new Criteria(Column.getColumn("TargetComputerDetails", "SET_CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));// set credential as criteria //NO I18N
            Criteria activeTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL); // set active status as criteria //NO I18N
            Criteria notActiveTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.NOT_EQUAL); // set not active status as criteria //NO I18N
            if(templateCredentialDO.getRow("DeploymentTemplate", activeTemplateCriteria) != null){ //NO I18N
                credentialStatus = 1;
                osdLogger.log(Level.INFO, "Credential are used in active template...");//NO I18N
            }
            
            else if(templateCredentialDO.getRow("DeploymentTemplate", notActiveTemplateCriteria) != null){ //NO I18N
                credentialStatus = -1;
                osdLogger.log(Level.INFO, "Credential are used in not active template...");//NO I18N
            }
            
            // The share repository check runs after the template check and can overwrite its
            // result: an inactive repository turns a template result of 0 into -1, and an active
            // one always gives 1.
            Criteria activeShareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), new Object[]{0,-2}, QueryConstants.IN); //NO I18N
            Criteria notActiveShareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), new Object[]{0,-2}, QueryConstants.NOT_IN); //NO I18N
            DataObject shareRepoDO = SyMUtil.getPersistence().get("ShareRepository",new Criteria(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)); //NO I18N
            if(shareRepoDO.getRow("ShareRepository", activeShareRepoCriteria) != null){ //NO I18N
                credentialStatus = 1;
                osdLogger.log(Level.INFO, "Credential are used in active ShareRepository...");//NO I18N
            }
            else if(credentialStatus != 1 && shareRepoDO.getRow("ShareRepository", notActiveShareRepoCriteria) != null){ //NO I18N
                credentialStatus = -1;
                osdLogger.log(Level.INFO, "Credential are used in not active ShareRepository...");//NO I18N
            }
            return credentialStatus;
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while checking whether credential '"+credentialID+"' is used in OSD...",e); //NO I18N
            throw e;
        }
    }
    /**
     * Upsert keyed on the pair of DC and OSD resource IDs: a new row is added when the pair is
     * missing, otherwise only STATUS changes. Errors are logged and not rethrown.
     */
    public void mapOSDAndDCResource(long osdResourceID, long dcResourceID, int status){
        try{
            Criteria criteria = new Criteria(Column.getColumn("OSDResourceRelation", "RESOURCE_ID"), dcResourceID, QueryConstants.EQUAL);//NO I18N
            criteria = criteria.and(new Criteria(Column.getColumn("OSDResourceRelation", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL));//NO I18N
            DataObject dataObject = SyMUtil.getPersistence().get("OSDResourceRelation", criteria);//NO I18N
            if (dataObject.isEmpty()){
                Row mappingRow = new Row("OSDResourceRelation");//NO I18N
                mappingRow.set("RESOURCE_ID", dcResourceID);//NO I18N
                mappingRow.set("OSD_RESOURCE_ID", osdResourceID);//NO I18N
                mappingRow.set("STATUS", status);//NO I18N
                dataObject.addRow(mappingRow);
                SyMUtil.getPersistence().add(dataObject);
            }
            else{
                Row mappingRow = dataObject.getFirstRow("OSDResourceRelation");//NO I18N
                mappingRow.set("STATUS", status);//NO I18N
                dataObject.updateRow(mappingRow);
                SyMUtil.getPersistence().update(dataObject);
            }
            
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception caught in mapOSDAndDCResource() "+e); //NO I18N
        }
    }
    
    /**
    	 * Method to get DS Server details for RO 
    	 * 
    	 * @param remoteOfficeId
    	 * @return DataObject
    	 *
    	 */
    	public DataObject getDSServerDetailsDO(Long remoteOfficeId)throws Exception
    	{
    	   DataObject dsDO = null;
    	   try {
		    // A null remote office ID leaves the criteria null, which fetches all DisServerDetails
		    // rows; errors return null instead of throwing.
		    Criteria dsCriteria = null;
		    if(remoteOfficeId != null){
				dsCriteria = new Criteria(Column.getColumn("DisServerDetails","BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);//NO I18N
		    }
			dsDO = SyMUtil.getPersistence().get("DisServerDetails", dsCriteria);//NO I18N
    	   }
    	   catch(Exception ex)
    	   {
    	       osdLogger.log(Level.WARNING,"Exception in getting DS Server details DO : ",ex);//NO I18N
    	   }
    	   	return dsDO;
    	}
    	
    	/**
    	 * Method to get DS Server DO 
    	 * 
    	 * @param criteria
    	 * @return DataObject
    	 *
    	 */
    	public DataObject getDSServerDetailsDO(Criteria criteria)throws Exception
    	{
    	   DataObject dsDO = null;
    	   try
    	   {
    	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DisServerDetails")); //NO I18N
                selectQuery.addJoin(new Join("DisServerDetails", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN)); //NO I18N
                selectQuery.addSelectColumn(new Column(null, "*"));
                selectQuery.setCriteria(criteria);
                dsDO = SyMUtil.getPersistence().get(selectQuery);//NO I18N
    	   }
    	   catch(Exception ex)
    	   {
                osdLogger.log(Level.WARNING,"Exception in getting DS Server details DO : ",ex);//NO I18N
    	   }
    	   
           return dsDO;
    	}
    	
    	/**
    	 * Method to get DS installed location of remote office
    	 * 
    	 * @param remoteOfficeId
    	 * @return String
    	 *
    	 */
    	public String  getDSInstalledDirectory(Long remoteOfficeId)
    	{
    	    String dsPath = null;
    	    Row row;

    	    try
    	    {
        		DataObject dsDO = getDSServerDetailsDO(remoteOfficeId);
                // dsDO is null when the lookup failed; the resulting exception is caught below, so
                // the method returns null just as it does for an empty result.
                if(dsDO.isEmpty())
                {
                    return dsPath;
                }
                row = dsDO.getFirstRow("DisServerDetails");//NO I18N
                dsPath = row.get("DS_LOCATION").toString();//NO I18N
    	    }
    	    catch(Exception ex)
    	    {
    	        osdLogger.log(Level.WARNING,"Exception in getting DS installed directory for remote office : "+remoteOfficeId);//NO I18N
    	    }
    	    	return dsPath;
    }
    	
    	/**
    	 * Method to get DC resource DO
    	 * 
    	 * @param resourceId
    	 * @return DataObject
    	 *
    	 */
    	public DataObject getResourceDO(long resourceId)
    	{
    	    DataObject resourceDO = null;
    	    
    	    try
    	    {
    	        
        			Criteria dcResourceCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL); //NO I18N
        			resourceDO = SyMUtil.getPersistence().get("Resource", dcResourceCriteria); //NO I18N
    	    }
    	    catch(Exception ex)
    	    {
    	        osdLogger.log(Level.WARNING,"Exception  in getting resource DO : ",ex);//NO I18N
    	    }
    	    return resourceDO;
    	}

    	/**
    	 * Method to get OSD related details about the customer
    	 * 
    	 * @return pipe separated OSD license and usage counts, or null on failure
    	 *
    	 */

    public String getOSDInfoForCustomer()
    {
        try
        {
            String customerOSDUsedDetails = null;

            String licensedServerCount = LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(OSDConstants.SERVER_OS_STATUS);
            // A null or "unlimited" count is normalised to lowercase "unlimited" so the output
            // always has a value.
            if (licensedServerCount == null || licensedServerCount.equalsIgnoreCase("unlimited")) { //NO I18N
                licensedServerCount = "unlimited"; //NO I18N
            }
            String licensedWorkStationCount = LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(OSDConstants.DESKTOP_OS_STATUS);
            if(licensedWorkStationCount == null || licensedWorkStationCount.equalsIgnoreCase("unlimited")) { //NO I18N
                licensedWorkStationCount = "unlimited"; //NO I18N
            }

            int deployedServerMachineCount = OSDDeploymentUtil.getInstance().getDeployedTargetsCount(OSDConstants.SERVER_OS_STATUS);
            int deployedWorkStationCount = OSDDeploymentUtil.getInstance().getDeployedTargetsCount(OSDConstants.DESKTOP_OS_STATUS);
            // A count of -1 from the deployment lookup is reported as 0.
            deployedWorkStationCount = (deployedWorkStationCount == -1) ? 0 : deployedWorkStationCount;
            deployedServerMachineCount = (deployedServerMachineCount == -1) ? 0 : deployedServerMachineCount;
            int createdImageCount = OSDImagingUtil.getInstance().getImageSuccessCount();
            int createdDeploymentTemplateCount = OSDDeploymentUtil.getInstance().getDeploymentTemplateCount();
            int createdDeployImageCount = OSDTaskConfigUtil.getInstance().getTaskCount();
            int createdBootableMediaCount = OSDPEMediaUtil.getInstance().getMediaSuccessCount();
            // The format is a leading pipe followed by key-value fields, each ending in a pipe
            // except the final meTr field, for example
            // "|lwk-unlimited|lsr-5|img-2|dtmp-1|dimg-0|bm-1|dsr-0|dwk-3|meTr-<id>". Any exception
            // returns null.
            customerOSDUsedDetails = "|";  //NO I18N
            customerOSDUsedDetails += "lwk-"+licensedWorkStationCount+"|";  //NO I18N
            customerOSDUsedDetails += "lsr-"+licensedServerCount+"|"; //NO I18N
            customerOSDUsedDetails += "img-"+createdImageCount+"|";//NO I18N
            customerOSDUsedDetails += "dtmp-"+createdDeploymentTemplateCount+"|"; //NO I18N
            customerOSDUsedDetails += "dimg-"+createdDeployImageCount+"|"; //NO I18N
            customerOSDUsedDetails += "bm-"+createdBootableMediaCount+"|"; //NO I18N
            customerOSDUsedDetails += "dsr-"+deployedServerMachineCount+"|"; //NO I18N
            customerOSDUsedDetails += "dwk-"+deployedWorkStationCount+"|"; //NO I18N
            String meTrID = OSDApiFactoryProvider.getOSDUtilAPI().getMEDCTrackId();
            customerOSDUsedDetails += "meTr-"+meTrID; // NO I18N
            return customerOSDUsedDetails;
        }catch(Exception ex)
        {
            osdLogger.log(Level.SEVERE,"Exception getOSDInfoForCustomer() : ",ex); // NO I18N
        }

        return null;
    }
    
    	/**
    	 * Method to send data to the DC DS of the remote office
    	 * @param remoteOfficeID, jsonString
    	 * @throws Exception
    	 *
    	 */
    	public void sendDataToDCDS(Long remoteOfficeID, String jsonString) throws Exception
    	{
    	    try
    	    {
    	        		// No check for the -1 "not found" ID is made here; the value goes straight
    	        		// to the request.
    	        		Long clientID = getDSResourceIDForRemoteOffice(remoteOfficeID);
    	        		OSDApiFactoryProvider.getOSDAPI().sendNSRequest(clientID, jsonString, "DS");
    	        		osdLogger.log(Level.INFO,"Sent message to DC DS with ClientID {0} : {1} " ,new Object[]{clientID,jsonString});
    	    }
    	    catch(Exception e)
    	    {
    	        osdLogger.log(Level.WARNING,"Caught exception in sendDataToDCDS()",e);
    	        throw e;
    	    }
    	}
    
        	/**
    	 * Method to check if DS Live through DC is reachable.
    	 * @param remoteOfficeID
    	 * @return boolean
    	 *
    	 */
    	public boolean isDCDSReachable(Long remoteOfficeID) throws Exception
    	{
            boolean isAgentReachable =false;
    	    try
    	    {
    	        		// As in sendDataToDCDS, a -1 ID is passed on unchecked to the liveness
    	        		// check.
    	        		Long clientID = getDSResourceIDForRemoteOffice(remoteOfficeID);
    	        		isAgentReachable = OSDApiFactoryProvider.getOSDAPI().isDSLive(clientID);
    	        		osdLogger.log(Level.INFO,"DC DS availability for ClientID {0} : {1} " ,new Object[]{clientID,isAgentReachable});
    	    }
    	    catch(Exception e)
    	    {
    	        osdLogger.log(Level.WARNING,"Caught exception in isDCDSReachable()",e);
    	        throw e;
    	    }
    	        return isAgentReachable;
    	}
}
