package com.me.osd.server.util;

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
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.winaccess.WinAccessProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OSDUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    
    /**
     * Agent types combine as bit flags 1, 2, 4 and 8, and this returns the existing type with the
     * removed flag taken out. For example, existing 7 (1|2|4) with 2 removed gives 5. Removing a
     * flag that is not set leaves the value unchanged.
     */
    public int getRemovedAgentType(int existingAgentType, int removeAgentType) {
        try {
            // Only the listed combinations are mapped. Any other existing value, such as 12, 13,
            // 14 or a negative number, falls through and yields 0.
            switch (existingAgentType) {
                // With no flags present, the removed type itself is returned rather than 0.
                case 0:
                    return removeAgentType;
                case 1:
                    switch (removeAgentType) {
                        case 1:
                            return 0;
                        default:
                            return 1;
                    }
                case 2:
                    switch (removeAgentType) {
                        case 2:
                            return 0;
                        default:
                            return 2;
                    }
                case 3:
                    switch (removeAgentType) {
                        case 1:
                            return 2;
                        case 2:
                            return 1;
                        default:
                            return 3;
                    }
                case 4:
                    switch (removeAgentType) {
                        case 4:
                            return 0;
                        default:
                            return 4;
                    }
                case 5:
                    switch (removeAgentType) {
                        case 1:
                            return 4;
                        case 4:
                            return 1;
                        default:
                            return 5;
                    }
                case 6:
                    switch (removeAgentType) {
                        case 2:
                            return 4;
                        case 4:
                            return 2;
                        default:
                            return 6;
                    }
                case 7:
                    switch (removeAgentType) {
                        case 1:
                            return 6;
                        case 2:
                            return 5;
                        case 4:
                            return 3;
                        default:
                            return 7;
                    }
                case 8:
                    switch (removeAgentType) {
                        case 8:
                            return 0;
                        default:
                            return 8;
                    }
                case 9:
                    switch (removeAgentType) {
                        case 1:
                            return 8;
                        case 8:
                            return 1;
                        default:
                            return 9;
                    }
                case 10:
                    switch (removeAgentType) {
                        case 2:
                            return 8;
                        case 8:
                            return 2;
                        default:
                            return 10;
                    }
                case 11:
                    switch (removeAgentType) {
                        case 4:
                            return 8;
                        case 8:
                            return 4;
                        default:
                            return 11;
                    }
                // All four flags are set here, so removing one leaves the sum of the other three.
                // For example, removing 8 gives 7.
                case 15:
                    switch (removeAgentType) {
                        case 1:
                            return 14;
                        case 2:
                            return 13;
                        case 4:
                            return 12;
                        case 8:
                            return 7;
                        default:
                            return 15;
                    }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in getRemovedAgentType : ", e);
        }
        // This is reached for unmapped existing types and after a logged exception, so callers
        // cannot tell either case apart from "no agents left".
        return 0;
    }

    /**
     * This is synchronized so that two calls on the same instance cannot both see an empty lookup
     * and insert duplicate rows for one computer.
     */
    public synchronized Long addOSDResource(String resName, String domainName, Long remoteOfficeID, int newAgentType, Long customerId) throws Exception {
        DataObject resDO = getInstance().getOSDResourceDO(resName, domainName, customerId);
        int existingAgentType;
        int combinedAgentType;
        Row resRow;
        Row resourceRelRow;
        // A new computer gets its resource row and branch office relation in a single add, so both
        // rows are stored together.
        if(resDO.isEmpty()) {
            resRow = new Row("OSDResource");
            resRow.set("COMPUTER_NAME", resName);
            resRow.set("COMPUTER_FULL_NAME", resName);
            resRow.set("COMPUTER_DOMAIN_NAME", domainName);
            resRow.set("AGENT_TYPE", newAgentType);
            resRow.set("CUSTOMER_ID", customerId);
            
            resourceRelRow = new Row("OSDResourceBranchOfficeRel");
            // The relation takes its resource ID from the new row before the add, which keeps the
            // two rows linked inside the same DataObject.
            resourceRelRow.set("OSD_RESOURCE_ID", resRow.get("OSD_RESOURCE_ID"));
            resourceRelRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            
            resDO.addRow(resRow);
            resDO.addRow(resourceRelRow);
            SyMUtil.getPersistence().add(resDO);
            osdLogger.log(Level.INFO, "New Resource : "+resName+" added to OSDResource table");
            // The ID is read back from the row after the add, so it holds the value the
            // persistence layer assigned.
            return (Long) resRow.get("OSD_RESOURCE_ID");
        } 
        
        resRow = resDO.getFirstRow("OSDResource");
        existingAgentType = (Integer) resRow.get("AGENT_TYPE");
        // For an existing computer, the new agent type is merged into the stored one instead of
        // replacing it.
        combinedAgentType = getCombinedAgentType(existingAgentType, newAgentType);
        resRow.set("AGENT_TYPE", combinedAgentType);
        resDO.updateRow(resRow);
        
        // A remoteOfficeID of -1 keeps the current branch office mapping. Any other value moves
        // the computer to that office.
        if(remoteOfficeID != -1) {
            resourceRelRow = resDO.getFirstRow("OSDResourceBranchOfficeRel");
            resourceRelRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            resDO.updateRow(resourceRelRow);
        }
        
        SyMUtil.getPersistence().update(resDO);
        
        osdLogger.log(Level.INFO, "Resource : "+resName+" agent type updated");
        return (Long) resRow.get("OSD_RESOURCE_ID");
    }
    
    /**
     * The deployed machine entry is created or fetched first because its MACHINE_ID, together with
     * the timestamp, is the key used to find the boot resource.
     */
    public Long addOSDBootResource(String macAddress,Long timestamp, Long remoteOfficeID,Long customerID) throws Exception{
    	Long machineId = OSDDeploymentUtil.getInstance().addDeployedMachines(macAddress,null,null,
    			OSDConstants.TARGET_NOT_DEPLOYED_STATUS,OSDConstants.DESKTOP_OS_STATUS);
    	DataObject resDO = getInstance().getOSDBootResourceDO(machineId,timestamp,customerID);
        // The boot resource row and its branch office relation are added together in one call,
        // linked through the boot resource ID taken from the new row.
        if(resDO.isEmpty()) {
        	Row resRow = new Row("OSDBootResource");
            resRow.set("MACHINE_ID", machineId);
            resRow.set("TIMESTAMP", timestamp);
            resRow.set("CUSTOMER_ID", customerID);
            
            Row resourceRelRow = new Row("OSDBootResourceBranchOfficeRel");
            resourceRelRow.set("OSD_BOOT_RESOURCE_ID", resRow.get("OSD_BOOT_RESOURCE_ID"));
            resourceRelRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            
            resDO.addRow(resRow);
            resDO.addRow(resourceRelRow);
            SyMUtil.getPersistence().add(resDO);
            osdLogger.log(Level.INFO, "New Boot Resource : "+macAddress+" added to OSDBootResource table");
            return (Long) resRow.get("OSD_BOOT_RESOURCE_ID");
        } 
        Row resRow = resDO.getFirstRow("OSDBootResource");
        
        // A remoteOfficeID of -1 leaves the existing branch office relation untouched. When it is
        // -1, the update below writes back an unchanged DataObject.
        if(remoteOfficeID != -1) {
            Row resourceRelRow = resDO.getFirstRow("OSDBootResourceBranchOfficeRel");
            resourceRelRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            resDO.updateRow(resourceRelRow);
        }
        
        SyMUtil.getPersistence().update(resDO);
        
        osdLogger.log(Level.INFO, "Boot Resource : "+macAddress+" updated");
        return (Long) resRow.get("OSD_BOOT_RESOURCE_ID");
    }

    /**
     * A null resourceID applies no criteria, so every OSDResource row is fetched.
     */
    public DataObject getOSDResourceDO(Long resourceID) throws Exception {
        try {
            Criteria resourceCriteria = null;
            if (resourceID != null) {
                resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
            }

            return getOSDResourceDO(resourceCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource DO for resource ID : " + resourceID + " : ", e);
            throw e;
        }
    }

    /**
     * This returns -1 when no resource matches the name, domain and customer.
     */
    public Long getOSDResourceID(String resourceName, String domainName, Long customerID) throws Exception {
        try {
            DataObject osdResourceDO = getOSDResourceDO(resourceName, domainName, customerID);
            if (osdResourceDO != null && !osdResourceDO.isEmpty()) {
                return Long.parseLong(osdResourceDO.getFirstRow("OSDResource").get("OSD_RESOURCE_ID").toString());
            }
            return -1L;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource ID for resource name : " + resourceName + " domain name : " + domainName + " : ", e);
            throw e;
        }
    }

    /**
     * Each null argument drops its filter. With all three null, no criteria are set and every
     * resource is returned.
     */
    public DataObject getOSDResourceDO(String resourceName, String domainName, Long customerID) throws Exception {
        try {
            Criteria resourceNameCriteria = null;
            Criteria domainNameCriteria = null;
            
            if (resourceName != null) {
                resourceNameCriteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), resourceName, 0, false);
            }
            if (domainName != null) {
                domainNameCriteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName, 0, false);
            }

            // If only the resource name is given, its criteria is used on its own. If only the
            // domain is given, the domain criteria replaces it.
            if (resourceNameCriteria != null && domainNameCriteria != null) {
                resourceNameCriteria = resourceNameCriteria.and(domainNameCriteria);
            } else if (domainNameCriteria != null) {
                resourceNameCriteria = domainNameCriteria;
            }
            // The customer filter is applied on top of whichever name and domain filters were
            // built.
            if (customerID != null) {
                Criteria customerIDCriteria = new Criteria(Column.getColumn("OSDResource", "CUSTOMER_ID"), customerID, 0);
                if (resourceNameCriteria != null) {
                    resourceNameCriteria = customerIDCriteria.and(resourceNameCriteria);
                } else {
                    resourceNameCriteria = customerIDCriteria;
                }
            }
            return getOSDResourceDO(resourceNameCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource DO for resource name : " + resourceName + " domain name : " + domainName + " : ", e);
            throw e;
        }
    }

    /**
     * The branch office relation and the credential mapping are joined so that callers such as
     * addOSDResource can read or update those rows from the same DataObject. A null criteria
     * returns all rows.
     */
    public DataObject getOSDResourceDO(Criteria resourceCriteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDResource"));
            query.addJoin(new Join("OSDResource", "OSDResourceBranchOfficeRel", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 2));
            query.addJoin(new Join("OSDResource", "ResourceCredentialMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 1));
            query.addSelectColumn(new Column(null, "*"));
            if (resourceCriteria != null) {
                query.setCriteria(resourceCriteria);
            }
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource DO  : ", ex);
            throw ex;
        }
    }
    
    /**
     * The machine ID and timestamp are always part of the criteria. The customer filter is added
     * only when customerID is not null.
     */
    public DataObject getOSDBootResourceDO(Long machineId, Long timestamp, Long customerID) throws Exception {
        try {
            Criteria bootResourceCriteria = new Criteria(Column.getColumn("OSDBootResource", "MACHINE_ID"), machineId, 0);
            bootResourceCriteria = bootResourceCriteria.and(new Criteria(Column.getColumn("OSDBootResource", "TIMESTAMP"), timestamp, 0));
            if(customerID != null) {
            	bootResourceCriteria = bootResourceCriteria.and(new Criteria(Column.getColumn("OSDBootResource", "CUSTOMER_ID"), customerID, 0));
            }

            return getOSDBootResourceDO(bootResourceCriteria);
            
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting boot resource DO for machineId : " + machineId + " timestamp : " + timestamp + " : ", e);
            throw e;
        }
    }
    
    public DataObject getOSDBootResourceDO(Criteria bootResourceCriteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDBootResource"));
            // The deployed machine and MAC address tables are joined so the result carries the
            // hardware identity of each boot resource.
            query.addJoin(new Join("OSDBootResource", "OSDBootResourceBranchOfficeRel", new String[]{"OSD_BOOT_RESOURCE_ID"}, new String[]{"OSD_BOOT_RESOURCE_ID"}, 2));
            query.addJoin(new Join("OSDBootResource", "DeployedMachines", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, 2));
            query.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, 2));
            query.addSelectColumn(new Column(null, "*"));
            if (bootResourceCriteria != null) {
                query.setCriteria(bootResourceCriteria);
            }
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting boot resource DO  : ", ex);
            throw ex;
        }
    }
    
    /**
     * The result holds, in order: username, password, encryption type, domain NetBIOS name and
     * AD-domain flag. If no credential matches, all five entries stay null.
     */
    public String[] getCredentialDetails(Long credentialID) throws Exception {
        try {
            String[] credentialDetails = new String[5];
            SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
            // The credential is reached only through its managed domain, so the domain and
            // resource rows read below come from the same chain of joins.
            query.addJoin(new Join("Credential", "ManagedDomainCredentialRel", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));
            query.addJoin(new Join("ManagedDomainCredentialRel", "ManagedDomain", new String[]{"DOMAINRESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            query.addSelectColumn(new Column(null, "*"));
            Criteria credentialCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, 0);
            query.setCriteria(credentialCriteria);
            DataObject credentialDO = SyMUtil.getPersistence().get(query);
            if (!credentialDO.isEmpty()) {
                Row credentialRow = credentialDO.getFirstRow("Credential");
                Row domainRow = credentialDO.getFirstRow("ManagedDomain");
                Row resourceRow = credentialDO.getFirstRow("Resource");
                credentialDetails[0] = credentialRow.get("CRD_USERNAME").toString();
                credentialDetails[1] = credentialRow.get("CRD_PASSWORD").toString();
                credentialDetails[2] = credentialRow.get("CRD_ENC_TYPE").toString();
                credentialDetails[3] = resourceRow.get("DOMAIN_NETBIOS_NAME").toString();
                credentialDetails[4] = domainRow.get("IS_AD_DOMAIN").toString();
            }
            return credentialDetails;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Credential details for ID : " + credentialID, e);
            throw e;
        }
    }

    /**
     * This returns "<name> / <username>", or an empty string when the credential ID matches
     * nothing.
     */
    public String getCredentialinDisplayFormat(Long credentialID) throws Exception {
        try {
            String credentialDetails = "";
            SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
            Criteria credentialCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, 0);
            query.setCriteria(credentialCriteria);
            query.addSelectColumn(new Column(null, "*"));
            DataObject credentialDO = SyMUtil.getPersistence().get(query);

            if (!credentialDO.isEmpty()) {
                Row credentialRow = credentialDO.getFirstRow("Credential");
                credentialDetails = credentialRow.get("CREDENTIAL_NAME").toString() + " / " + credentialRow.get("CRD_USERNAME").toString();
            }
            return credentialDetails;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Credential details for ID : " + credentialID, e);
            throw e;
        }
    }

    /**
     * The criteria is on the mapping table's resource ID, so a resource without any credential
     * mapping produces an empty DataObject.
     */
    public DataObject getOSDResourceCredentialDO(Long resourceID) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDResource"));
            query.addJoin(new Join("OSDResource", "ResourceCredentialMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 1));
            query.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ResourceCredentialMapping", "OSD_RESOURCE_ID"), resourceID, 0);
            query.setCriteria(criteria);
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource DO  : ", ex);
            throw ex;
        }
    }

    /**
     * A resource has at most one mapping row here. It is inserted when absent, and otherwise its
     * credential is overwritten.
     */
    public void updateResourceToCredentialMapping(Long resourceID, Long credentialID) throws Exception {
        try {
            DataObject resourceToCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(resourceID);
            Row resourceToCredentialRow;
            // The DataObject can be non-empty yet lack a mapping row, so both conditions lead to
            // an insert.
            if (resourceToCredentialDO.isEmpty() || (resourceToCredentialDO.getRow("ResourceCredentialMapping") == null)) {
                resourceToCredentialRow = new Row("ResourceCredentialMapping");
                resourceToCredentialRow.set("OSD_RESOURCE_ID", resourceID);
                resourceToCredentialRow.set("CREDENTIAL_ID", credentialID);
                resourceToCredentialDO.addRow(resourceToCredentialRow);
                SyMUtil.getPersistence().add(resourceToCredentialDO);
            } else {
                resourceToCredentialRow = resourceToCredentialDO.getRow("ResourceCredentialMapping");
                resourceToCredentialRow.set("CREDENTIAL_ID", credentialID);
                resourceToCredentialDO.updateRow(resourceToCredentialRow);
                SyMUtil.getPersistence().update(resourceToCredentialDO);
            }
            osdLogger.log(Level.INFO, "Resource : "+resourceID+" mapped to Credential : "+credentialID);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while mapping Resource {0} to Credential {1} : {2}", new Object[] {resourceID, credentialID, e});
            throw e;
        }
    }

    /**
     * A status of 1 marks a successful install and -1 marks a successful uninstall. The agent's
     * remarks are stored either way.
     */
    public void updateAgentInstallUninstallSuccess(boolean installAgent, Long resID, String installationRemarksFromAgent) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("OSDResource");
            if (installAgent) {
                updateQuery.setUpdateColumn("AGENT_INSTALLATION_STATUS", 1);
                updateQuery.setUpdateColumn("REMARKS", installationRemarksFromAgent);
            } else {
                updateQuery.setUpdateColumn("AGENT_INSTALLATION_STATUS", -1);
                updateQuery.setUpdateColumn("REMARKS", installationRemarksFromAgent);
            }
            Criteria resCri = new Criteria(new Column("OSDResource", "OSD_RESOURCE_ID"), resID, 0);
            updateQuery.setCriteria(resCri);            
            SyMUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            // Failures are logged and swallowed here, so callers are never told whether the status
            // was written.
            osdLogger.log(Level.WARNING, "Caught exception while updating resource status  : ", e);
        }
    }
    
    
    /**
     * This returns 2 for a JSON array, 1 for a JSON object, and 0 when the text parses as neither.
     * The array is tried first, so "[...]" never reaches the object parser.
     */
    public int getJSONType(String jsonString) {
    	try{
    		new JSONArray(jsonString);
    		return 2;
    	}catch(JSONException ex){
            try{
            	new JSONObject(jsonString);
            	return 1;
            }catch(JSONException ex1){
            	return 0;
            	
            }
    	}
    }
    
    /**
     * This will return whether the web server ports are blocked in firewall or not
     * @return firewallBlockStatus -Allow us to identify available firewall blocking scenario
     * @throws Exception 
     */
    public int getWebSocketFirewallSettings() throws Exception{
    	int firewallBlockStatus = 0;
		try {
			Properties webSettingsProps = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings();
        	boolean httpPortBlocked;
        	// The port comes from the web server settings, with the product's HTTP port used as
        	// the fallback when "ws.port" is absent.
        	int httpPort = Integer.valueOf(webSettingsProps.getProperty("ws.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort())));
        	
        	httpPortBlocked = isFirewallBlocked(httpPort);
        	
        	boolean httpsPortBlocked;
        	// "wss.port" falls back to the product's SSL port.
        	int httpsPort = Integer.valueOf(webSettingsProps.getProperty("wss.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getSSLPort())));
        	
        	httpsPortBlocked= isFirewallBlocked(httpsPort);
        	
        	osdLogger.log(Level.INFO,"Http Port Blocked : {0} and Https port Blocked : {1}", new Object[]{httpPortBlocked,httpsPortBlocked});
        	// The result codes are: -3 when both ports are blocked, -2 when only HTTP is blocked,
        	// -1 when only HTTPS is blocked, and 0 when neither is blocked.
        	if(httpPortBlocked && httpsPortBlocked){
        		firewallBlockStatus = -3;
        	}else if(httpPortBlocked && !httpsPortBlocked){
        		firewallBlockStatus = -2;
        	}else if(!httpPortBlocked && httpsPortBlocked){
        		firewallBlockStatus = -1;
        	}else if(httpPortBlocked || httpsPortBlocked){
        		firewallBlockStatus = 1;
        	}else{
        		firewallBlockStatus = 0;
        	}
        	
        } catch (Exception ex) {
        	osdLogger.log(Level.WARNING, "Exception in getWebSocketFirewallSettings : ", ex);
            throw ex;
        }
        return firewallBlockStatus;
	}

    /**
     * This will check whether the server port is blocked in firewall or not.
     * @throws Exception
     */
	public boolean isFirewallBlocked(int portNo) throws Exception{
		try {
			return WinAccessProvider.getInstance().isFirewallEnabledInDCServer(portNo);
    	} catch (SyMException ex) {
        	osdLogger.log(Level.WARNING, "Exception in isFirewallBlocked : ", ex);
            throw ex;
        }
	}
	
	/**
	 * Open Firewall for the Http and Https web socket ports; the Https port is tried only if the Http port opened
	 * @throws Exception
	 */
	public boolean openWebSocketPort() throws Exception{
		
        try {
        	
        	Properties webSettingsProps = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings();
        	int httpPort = Integer.valueOf(webSettingsProps.getProperty("ws.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort())));
        	int httpsPort = Integer.valueOf(webSettingsProps.getProperty("wss.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getSSLPort())));
        	boolean httpStatus = openFirewallPort(httpPort);
        	// The && operator short-circuits, so the HTTPS port is opened only after the HTTP port
        	// has opened successfully.
        	boolean httpsStatus = httpStatus && openFirewallPort(httpsPort);
        	
        	return httpStatus && httpsStatus;
        	
		} catch (Exception ex) {
        	osdLogger.log(Level.WARNING, "Exception in openWebSocketPort : ", ex);
            throw ex;
        }
    }
    
}
