/*
 * Gathers everything needed to install an agent on one OSD resource and hands it to an installer.
 * The constructor runs a fixed sequence: it loads and decrypts the domain credential, reads the
 * resource's computer and domain names, stores the client addresses, copies the server info row
 * into a map, and finally builds a Windows installer that receives this provider. The public
 * methods forward to that installer, so they can only be used on an object whose construction
 * completed.
 */
package com.me.osd.server.agent;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentInstallServiceProvider {

	/**
	 * The domain credential fields are filled from the credential lookup and stay null when no
	 * details are returned for the id.
	 */
	String domainCredentialUserName ;
	String domainCredentialPassword ;
	String credentialDomainName ;

	Long credentialID ;
	Long resourceID ;
	Long remoteOfficeID ;

	String resourceName ;
	String domainName ;
	String loginName ;
	String agentInstallType ;

	String primaryIPAddress ;
	String secondaryIPAddress ;
	String fullyQualifiedDomainName ;

	/**
	 * Maps the column name to its value for every column of the first OSDServerInfo row.
	 */
	HashMap<String, Object> serverDetailsHash ;

	/**
	 * Every public operation delegates to this installer, which is the last thing assigned during
	 * initialization.
	 */
	private AgentInstaller osdAgentInstaller ;

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	/*
	 * Assigning all the relevant data member values in constructor call, and delegating the call for setting all relevant attributes into initialize method.
	 */
	public AgentInstallServiceProvider (Long osdResourceID, Long credentialID, String userName, String primaryIP, String secondaryIP, String fqdn, Long remoteOfficeID, String agentInstallType) {
		initialize(osdResourceID, credentialID, userName, primaryIP, secondaryIP, fqdn, remoteOfficeID, agentInstallType) ;
	}

	/*
	 * Initialize method performs following tasks:
	 * Calling set methods, for setting up credentials, resource details, client details and server details (collected in "serverDetailsHash")
	 * Setting up Agent installer type
	 * Initating login User name value
	 */
	private void initialize (Long osdResourceID, Long credentialID, String userName, String primaryIP, String secondaryIP, String fqdn, Long remoteOfficeID, String agentInstallType) {

		// Any failure in the steps below is logged and rethrown, so no half-initialized object
		// is handed out.
		try {
			this.osdLogger.log(Level.INFO,"Request for Agent Installation for Resource ID : "+osdResourceID+", credential id : "+credentialID+", by user : "+userName);
			setCredentialDetails(credentialID);
			setResourceDetails(osdResourceID, remoteOfficeID, agentInstallType);
			setClientDetails(primaryIP, secondaryIP, fqdn);
			setServerDetailsHash();
			// This runs after every setter above, so all fields are filled before this provider is
			// passed to the installer's constructor.
			setAgentInstallerType();
			this.loginName = userName == null ? "OSD_USER" : userName ;
		} catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while initializing Agent Service Provider : ",e);		
			throw new IllegalStateException("Unable to initialize Agent Service Provider", e);
		}
	}

	/*
	 * Sets the credentialId related information, and also decrypts and stores the password value in the class
	 */
	private void setCredentialDetails (Long credentialID) throws Exception {

		try {
			this.credentialID = credentialID;
			String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
			if(credentialDetails != null){
				this.domainCredentialUserName = credentialDetails[0];
				// Index 0 holds the user name, 1 the encrypted password, 2 an integer passed to
				// decrypt along with it, and 3 the domain. The password is kept here in decrypted
				// form.
				this.domainCredentialPassword = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
				this.credentialDomainName = credentialDetails[3];			
			}
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while setting credentials : ",e);	
			throw e ;
		}

	}

	/*
	 * This method reads the resource details from the OSDResource row and stores them in the class
	 */
	private void setResourceDetails (Long osdResourceID, Long remoteOffice, String installType) throws Exception {

		try {
			DataObject osdComputerDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);

			// If either column value is null, toString throws, and initialize turns that into an
			// IllegalStateException.
			Row resourceRow = osdComputerDO.getRow("OSDResource");

			this.resourceID = osdResourceID;
			this.domainName = resourceRow.get("COMPUTER_DOMAIN_NAME").toString();
			this.resourceName = resourceRow.get("COMPUTER_NAME").toString() ;
			this.remoteOfficeID = remoteOffice;
			this.agentInstallType = installType ;
		} 
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while setting resource details : ",e);	
			throw e ;
		}
	}

	/*
	 * This method stores the client's IP addresses and fully qualified domain name
	 */
	private void setClientDetails (String primaryIP, String secondaryIP, String fqdn) throws Exception {

		try {

			this.primaryIPAddress = primaryIP ;
			this.secondaryIPAddress = secondaryIP ;
			this.fullyQualifiedDomainName = fqdn ;

		} 
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while setting agent installer : ",e);	
			throw e ;
		}
	}

	private void setServerDetailsHash () throws Exception {

		try {

			this.serverDetailsHash = new HashMap<String, Object> () ;
			// Reads OSDServerInfo from cached persistence with no criteria. When that comes back
			// empty, OSDUtil.updateServerInfo is asked for the data and its result is used
			// instead.
			DataObject osdServerDetails = SyMUtil.getCachedPersistence().get("OSDServerInfo", (Criteria) null);
			if (osdServerDetails.isEmpty()) {
				osdServerDetails = OSDUtil.getInstance().updateServerInfo("OSDServerInfo");
			}
			Row serverDetailsRow = osdServerDetails.getFirstRow("OSDServerInfo");
			// Each column is copied under its own name, so later lookups use column names as keys.
			List columns = serverDetailsRow.getColumns();
			for(Object column : columns){
				String columnName=String.valueOf(column);
				this.serverDetailsHash.put(columnName, serverDetailsRow.get(columnName));
			}

		} 
		catch (DataAccessException e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while setting server details : ",e);	
			throw e ;
		}
	}

	private void setAgentInstallerType () throws Exception {

		try {
			this.osdAgentInstaller = new OSDWindowsAgentInstaller(this);		
		} catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while setting agent installer : ",e);	
			throw e ;
		}
	}

	/**
	 * This and the methods below forward unchanged to the installer built in setAgentInstallerType
	 * and return its result table.
	 */
	public Hashtable<String, Object> installAgent() {
		return osdAgentInstaller.installAgent();
	}

	public Hashtable<String, Object> validateAgent(int checkType) {
		return osdAgentInstaller.validateAgent(checkType);
	}

	public Hashtable<String, Object> copyAgentFiles(Long collectionId) {
		return osdAgentInstaller.copyAgentFiles(collectionId);
	}

	public Hashtable<String, Object> installOrUninstallAgent(int installtype, boolean installNow) {
		return osdAgentInstaller.installOrUninstallAgent(installtype, installNow);
	}
	
	public Hashtable<String, Object> validateAndInstallAgent(long remoteOfficeId, Long resourceId){
		return osdAgentInstaller.validateAndInstallAgent(remoteOfficeId,resourceId);
	}

}
