/*
 * Runs remote Windows agent operations for one target computer and reports each outcome as a
 * Hashtable of status, code and remarks: full install, validation, copying of setup files, install
 * or uninstall, and a combined validate-and-install. Each public entry point first copies target,
 * credential and server details from the AgentInstallServiceProvider into fields. It then loads
 * the target domain's settings into a per-instance cache, because every initiate* helper reads
 * isADDomain from that cache. The public methods step through address forms numbered 1 to 6 until
 * a helper reports success: name, name plus FQDN, primary IP and its FQDN form, secondary IP and
 * its FQDN form. All helpers except the copy helper first try with a Windows directory read over
 * WMI and, after a SyMException, retry once without it. Reachability flags and resourceDns are set
 * only during installAgent and stay on the instance for later calls.
 */
package com.me.osd.server.agent;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWMIAccessProvider;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Every public call overwrites the instance fields and reads them back in its helpers, with no
 * locking. Two calls running at once on the same instance would therefore mix their targets and
 * flags.
 */
public class OSDWindowsAgentInstaller implements AgentInstaller {

        private Logger osdLogger = Logger.getLogger("OSDLogger");
        /**
         * This is the only data source for the installer. Its serverDetailsHash must hold
         * AGENT_VERSION, SERVER_MAC_NAME, SERVER_FQDN, SERVER_MAC_IPADDR, SERVER_PORT and
         * HTTPS_PORT, or the toString and parseInt calls on those entries throw.
         */
        private AgentInstallServiceProvider serviceProvider;

        /**
         * Among the shown code, only the copy helper reads this, to fetch the agent's error report
         * after copy failure code 32.
         */
        private Long credentialID;
        private String domainCredentialUserName;
        private String domainCredentialPassword;
        /**
         * Passed to the remote calls as the credential's domain. It is kept separate from
         * domainName, which selects the cached domain settings and the managed-domain row.
         */
        private String credentialDomainName;
        private String resourceName;
        private String domainName;
        private String agentVersion;
        /**
         * Chooses the MST variant in the copy helper. It is also passed with every failure event
         * sent to OSDMETrackUtil.
         */
        private String agentInstallType;
        private String primaryIPAddress;
        private String secondaryIPAddress;
        /**
         * For address forms 2, 4 and 6 this value is appended after a dot. With resourceName
         * "PC01" and this value "corp.local", form 2 targets "PC01.corp.local".
         */
        private String fullyQualifiedDomainName;
        /**
         * Both flags start false and are written only by checkAndUpdateResolvedByStatus. Each
         * stays at its last value for later calls on this instance, including calls that never
         * probe.
         */
        private boolean resolvedByFQDN=false;
        private boolean resolvedByName=false;
        /**
         * Built as resourceName plus "." plus the domain's DNS suffix. It stays null until a probe
         * runs with a usable suffix, and address form 1 uses it when resolvedByFQDN is true.
         */
        private String resourceDns;

        /**
         * Caches domain settings by domainName for the life of this instance, so DomainHandler is
         * queried once per domain. Later changes to the domain are not seen by this instance.
         */
        private Hashtable<String, Properties> domainDetails = new Hashtable<>();

        /**
         * Only stores the provider. No data is read until a public method calls
         * setAttributesFromServiceProvider.
         */
        public OSDWindowsAgentInstaller(AgentInstallServiceProvider installProvider) {
                this.serviceProvider = installProvider;
        }

        @Override
        public Hashtable<String, Object> installAgent() {
                osdLogger.log(Level.INFO, "Inside Install Agent in OSDWindowsAgentInstaller!!! ");
                Hashtable<String, Object> agentInstallHash = new Hashtable<>();
                try {
                        setAttributesFromServiceProvider();
                        // Only null is tested here, so blank strings pass this guard. In the else
                        // branch, logAgentInstallErrorCase picks the remark from the first null
                        // field.
                        if (domainName != null && domainCredentialUserName != null && domainCredentialPassword != null && resourceName != null && agentVersion != null) {
                                Properties domainProperties = getDomainProperties();
                                // This is the only call that probes reachability and may persist a
                                // new COMPUTER_RESOLVED_BY value. It must run before
                                // initiateAgentInstallation, which chooses between resourceDns and
                                // resourceName by resolvedByFQDN.
                                checkAndUpdateResolvedByStatus(domainProperties);
                                // No 1 to 6 address loop is run here. The only address fallback is
                                // inside the private installAgent: name, then primary IP, then
                                // secondary IP.
                                agentInstallHash = initiateAgentInstallation();
                        } else {
                                String statusRemarks = logAgentInstallErrorCase();
                                // Unlike the other entry points, this branch adds no
                                // OSD_AGENT_INSTALL_CODE entry.
                                agentInstallHash.put("OSD_AGENT_INSTALL_STATUS", false);
                                agentInstallHash.put("OSD_AGENT_INSTALL_REMARKS", statusRemarks);
                        }
                } catch (Exception e) {
                        // Exceptions are logged and swallowed. If one escapes before the helper
                        // returns, the caller receives an empty Hashtable and must treat it as
                        // failure.
                        osdLogger.log(Level.WARNING, "Caught exception while installing agent for computer : " + resourceName, e);
                }
                return agentInstallHash;
        }

        @Override
        public Hashtable<String, Object> validateAgent(int installType) {
                osdLogger.log(java.util.logging.Level.INFO, "Inside Validate Agent in OSDWindowsAgentInstaller!!! ");
                Hashtable<String, Object> validateAgentHash = new Hashtable<>();
                try {
                        setAttributesFromServiceProvider();
                        if (domainName != null && domainCredentialUserName != null && domainCredentialPassword != null && resourceName != null && agentVersion != null) {
                                // The return value is ignored, but the call fills domainDetails.
                                // Without it, initiateAgentValidation would fail on the missing
                                // cache entry when reading isADDomain.
                                getDomainProperties();
                                // Fall back through name, primary IP and secondary IP (each also with FQDN) until one succeeds
                                validateAgentHash = initiateAgentValidation(installType);
                                // Worked case: installType 3 fails, resourceName is set, and type
                                // 1 succeeds. Every later check then sees a true status and skips
                                // its attempt. The caller's installType may be tried a second time
                                // if it equals one of the fallback types.
                                if(resourceName!=null && resourceName!=""){
                                    // An empty hash only arises when the helper threw before
                                    // building its result. Otherwise the status key is always
                                    // present, so the toString call has a value to parse.
                                    if(validateAgentHash.isEmpty() || !(Boolean.parseBoolean(validateAgentHash.get("OSD_AGENT_VALIDATE_STATUS").toString()))){
                                        validateAgentHash = initiateAgentValidation(1);
                                    }
                                    // The FQDN form is attempted only when the plain form just
                                    // failed and a FQDN is known.
                                    if(fullyQualifiedDomainName!=null && fullyQualifiedDomainName!="" && (validateAgentHash.isEmpty() || !(Boolean.parseBoolean(validateAgentHash.get("OSD_AGENT_VALIDATE_STATUS").toString())))){
                                        validateAgentHash = initiateAgentValidation(2);
                                    }
                                }
                                // The primary IP pair is tried only when every name attempt
                                // failed, or when no name attempt was made.
                                if(primaryIPAddress!=null && primaryIPAddress!=""){
                                    if(validateAgentHash.isEmpty() || !(Boolean.parseBoolean(validateAgentHash.get("OSD_AGENT_VALIDATE_STATUS").toString()))){
                                        validateAgentHash = initiateAgentValidation(3);
                                    }
                                    if(fullyQualifiedDomainName!=null && fullyQualifiedDomainName!="" && (validateAgentHash.isEmpty() || !(Boolean.parseBoolean(validateAgentHash.get("OSD_AGENT_VALIDATE_STATUS").toString())))){
                                        validateAgentHash = initiateAgentValidation(4);
                                    }
                                }
                                // The secondary IP pair is the last resort. The hash of the last
                                // attempt made, successful or not, is returned.
                                if(secondaryIPAddress!=null && secondaryIPAddress!=""){
                                    if(validateAgentHash.isEmpty() || !(Boolean.parseBoolean(validateAgentHash.get("OSD_AGENT_VALIDATE_STATUS").toString()))){
                                        validateAgentHash = initiateAgentValidation(5);
                                    }
                                    if(fullyQualifiedDomainName!=null && fullyQualifiedDomainName!="" && (validateAgentHash.isEmpty() || !(Boolean.parseBoolean(validateAgentHash.get("OSD_AGENT_VALIDATE_STATUS").toString())))){
                                        validateAgentHash = initiateAgentValidation(6);
                                    }
                                }
                        } else {
                                String statusRemarks = logAgentInstallErrorCase();
                                validateAgentHash.put("OSD_AGENT_VALIDATE_STATUS", false);
                                validateAgentHash.put("OSD_AGENT_VALIDATE_REMARKS", statusRemarks);
                                // A code of -1 together with a false status marks input that was
                                // rejected before any remote call.
                                validateAgentHash.put("OSD_AGENT_VALIDATE_CODE", -1);
                        }
                } catch (Exception e) {
                        // The hash holds whatever the last completed attempt returned, or is empty
                        // if none completed.
                        osdLogger.log(Level.WARNING, "Caught exception while validating agent for computer : " + resourceName, e);
                }
                return validateAgentHash;
        }

        @Override
        public Hashtable<String, Object> copyAgentFiles(Long customerID) {
                osdLogger.log(java.util.logging.Level.INFO, "Inside Copy Agent Files in OSDWindowsAgentInstaller!!! ");
                Hashtable<String, Object> copyAgentHash = new Hashtable<>();
                try {
                        setAttributesFromServiceProvider();
                        // This target description is built before the input check, so
                        // getOSDResourceID runs even for rejected input. It is serialized to a
                        // string for each copy attempt.
                        JSONObject osdImageTargetObject = new JSONObject();
                        osdImageTargetObject.put("COMPUTER_NAME", resourceName);
                        osdImageTargetObject.put("DOMAIN_NAME", domainName);
                        osdImageTargetObject.put("IP_ADDRESS", primaryIPAddress);
                        osdImageTargetObject.put("FQDN", fullyQualifiedDomainName);
                        osdImageTargetObject.put("INITIATED_RESOURCE_ID", OSDUtil.getInstance().getOSDResourceID(resourceName, domainName, customerID));
                        if (domainName != null && domainCredentialUserName != null && domainCredentialPassword != null && resourceName != null && agentVersion != null) {
                                getDomainProperties();
                                // Copy tries the primary IP first, unlike validation, which starts
                                // with the name.
                                if(primaryIPAddress!=null && !primaryIPAddress.isEmpty()){
                                    if(copyAgentHash.isEmpty() || !(Boolean.parseBoolean(copyAgentHash.get("OSD_AGENT_COPY_STATUS").toString()))){
                                        copyAgentHash = initiateAgentCopy(3,agentInstallType,osdImageTargetObject,customerID);
                                    }
                                    if(fullyQualifiedDomainName!=null && !fullyQualifiedDomainName.isEmpty() && (copyAgentHash.isEmpty() || !(Boolean.parseBoolean(copyAgentHash.get("OSD_AGENT_COPY_STATUS").toString())))){
                                        copyAgentHash = initiateAgentCopy(4,agentInstallType,osdImageTargetObject,customerID);
                                    }
                                }
                                // Further fallbacks are only tried when the previous attempt failed with a network error
                                if(copyAgentHash.isEmpty() || (!(Boolean.parseBoolean(copyAgentHash.get("OSD_AGENT_COPY_STATUS").toString())) && Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(Integer.parseInt(copyAgentHash.get("OSD_AGENT_COPY_CODE").toString())))){
                                    // Worked case: type 3 fails with a code listed in
                                    // NETWORK_ERROR_CODES and the FQDN is empty. Type 5 is then
                                    // tried, and if it succeeds the name block below is skipped. A
                                    // failure with an unlisted code stops every further attempt.
                                    if(secondaryIPAddress!=null && !secondaryIPAddress.isEmpty()){
                                    if(copyAgentHash.isEmpty() || !(Boolean.parseBoolean(copyAgentHash.get("OSD_AGENT_COPY_STATUS").toString()))){
                                        copyAgentHash = initiateAgentCopy(5,agentInstallType,osdImageTargetObject,customerID);
                                    }
                                    if(fullyQualifiedDomainName!=null && !fullyQualifiedDomainName.isEmpty() && (copyAgentHash.isEmpty() || !(Boolean.parseBoolean(copyAgentHash.get("OSD_AGENT_COPY_STATUS").toString())))){
                                        copyAgentHash = initiateAgentCopy(6,agentInstallType,osdImageTargetObject,customerID);
                                    }
                                    }
                                }
                                // The name pair uses the same gate as the secondary block. It
                                // applies to the latest result, so an unlisted error code from a
                                // secondary attempt also stops here.
                                if((copyAgentHash.isEmpty() || (!(Boolean.parseBoolean(copyAgentHash.get("OSD_AGENT_COPY_STATUS").toString())) && Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(Integer.parseInt(copyAgentHash.get("OSD_AGENT_COPY_CODE").toString()))))){
                                if(resourceName!=null && !resourceName.isEmpty()){
                                    if(copyAgentHash.isEmpty() || !(Boolean.parseBoolean(copyAgentHash.get("OSD_AGENT_COPY_STATUS").toString()))){
                                        copyAgentHash = initiateAgentCopy(1,agentInstallType,osdImageTargetObject,customerID);
                                    }
                                    if(fullyQualifiedDomainName!=null && !fullyQualifiedDomainName.isEmpty() && (copyAgentHash.isEmpty() || !(Boolean.parseBoolean(copyAgentHash.get("OSD_AGENT_COPY_STATUS").toString())))){
                                        copyAgentHash = initiateAgentCopy(2,agentInstallType,osdImageTargetObject,customerID);
                                    }
                                }
                                }
                        } else {
                                String statusRemarks = logAgentInstallErrorCase();
                                copyAgentHash.put("OSD_AGENT_COPY_STATUS", false);
                                // -1 marks input rejected before any copy attempt.
                                copyAgentHash.put("OSD_AGENT_COPY_CODE", -1);
                                copyAgentHash.put("OSD_AGENT_COPY_REMARKS", statusRemarks);
                        }
                } catch (Exception e) {
                        // An exception thrown by a copy helper, for example from a null
                        // agentInstallType, ends up here. The caller then receives the last
                        // completed result or an empty hash.
                        osdLogger.log(Level.WARNING, "Caught exception while copying agent files for computer : " + resourceName, e);
                }
                return copyAgentHash;
        }

        @Override
        public Hashtable<String, Object> installOrUninstallAgent(int installType, boolean agentInstall) {
                osdLogger.log(Level.INFO, "Inside Install or UnInstall Agent in OSDWindowsAgentInstaller!!! ");
                Hashtable<String, Object> agentInstallHash = new Hashtable<>();
                try {
                        setAttributesFromServiceProvider();
                        if (domainName != null && domainCredentialUserName != null && domainCredentialPassword != null && resourceName != null && agentVersion != null) {
                                // Only fills the domain cache, which
                                // initiateAgentInstallationOrUnInstallation reads for isADDomain.
                                getDomainProperties();
                                // The requested form is tried first. Then the same name, primary
                                // IP and secondary IP fallback as validateAgent follows, with
                                // agentInstall passed through to every attempt.
                                agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, installType);
                                // Each attempt runs only while the latest status is false or the
                                // hash is empty.
                                if(resourceName!=null && resourceName!=""){
                                    if(agentInstallHash.isEmpty() || !(Boolean.parseBoolean(agentInstallHash.get("OSD_AGENT_INSTALL_STATUS").toString()))){
                                        agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, 1);
                                    }
                                    if(fullyQualifiedDomainName!=null && fullyQualifiedDomainName!="" && (agentInstallHash.isEmpty() || !(Boolean.parseBoolean(agentInstallHash.get("OSD_AGENT_INSTALL_STATUS").toString())))){
                                        agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, 2);
                                    }
                                }
                                if(primaryIPAddress!=null && primaryIPAddress!=""){
                                    if(agentInstallHash.isEmpty() || !(Boolean.parseBoolean(agentInstallHash.get("OSD_AGENT_INSTALL_STATUS").toString()))){
                                        agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, 3);
                                    }
                                    if(fullyQualifiedDomainName!=null && fullyQualifiedDomainName!="" && (agentInstallHash.isEmpty() || !(Boolean.parseBoolean(agentInstallHash.get("OSD_AGENT_INSTALL_STATUS").toString())))){
                                        agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, 4);
                                    }
                                }
                                if(secondaryIPAddress!=null && secondaryIPAddress!=""){
                                    if(agentInstallHash.isEmpty() || !(Boolean.parseBoolean(agentInstallHash.get("OSD_AGENT_INSTALL_STATUS").toString()))){
                                        agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, 5);
                                    }
                                    if(fullyQualifiedDomainName!=null && fullyQualifiedDomainName!="" && (agentInstallHash.isEmpty() || !(Boolean.parseBoolean(agentInstallHash.get("OSD_AGENT_INSTALL_STATUS").toString())))){
                                        agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, 6);
                                    }
                                }
                        } else {
                                String statusRemarks = logAgentInstallErrorCase();
                                agentInstallHash.put("OSD_AGENT_INSTALL_STATUS", false);
                                agentInstallHash.put("OSD_AGENT_INSTALL_CODE", -1);
                                agentInstallHash.put("OSD_AGENT_INSTALL_REMARKS", statusRemarks);
                        }
                } catch (Exception e) {
                        osdLogger.log(Level.WARNING, "Caught exception while installing/uninstalling agent for computer : " + resourceName, e);
                }
                return agentInstallHash;
        }

        @Override
        public Hashtable unInstallAgent() {
                // Always returns null, so callers must not dereference the result.
                return null;
        }

        @Override
        public String getServerAgentVersion() {
                // Reflects the last setAttributesFromServiceProvider call, so it is null until a
                // public operation has run.
                return agentVersion;
        }

        @Override
        public String checkAgentInstallCode(int installCode) {
                // Always returns null, whatever the code.
                return null;
        }

        /**
         * This is re-run at the start of each public method, so changes made to the provider
         * between calls are picked up. A missing AGENT_VERSION entry makes toString throw, and
         * each caller's catch turns that into an empty or partial result.
         */
        private void setAttributesFromServiceProvider() throws Exception {
                credentialID = serviceProvider.credentialID;
                domainCredentialUserName = serviceProvider.domainCredentialUserName;
                domainCredentialPassword = serviceProvider.domainCredentialPassword;
                credentialDomainName = serviceProvider.credentialDomainName;
                resourceName = serviceProvider.resourceName;
                domainName = serviceProvider.domainName;
                agentVersion = serviceProvider.serverDetailsHash.get("AGENT_VERSION").toString();
                agentInstallType = serviceProvider.agentInstallType;
                primaryIPAddress = serviceProvider.primaryIPAddress;
                secondaryIPAddress = serviceProvider.secondaryIPAddress;
                fullyQualifiedDomainName = serviceProvider.fullyQualifiedDomainName;
                osdLogger.log(Level.INFO, "Attributes from ServiceProvider updated...");
        }

        /**
         * Returns the cached settings for domainName, or builds them from DomainHandler on first
         * use. Entries are resolvedBy (Integer), dnsName and isADDomain.
         */
        private Properties getDomainProperties() throws Exception {
                try {
                        Properties domainProperties = domainDetails.get(domainName);
                        if (domainProperties == null) {
                                Properties domainInfo = DomainHandler.getInstance().getDomainInfo(domainName);
                                // This cast needs COMPUTER_RESOLVED_BY to be stored as an Integer.
                                // Any other type raises ClassCastException, which is not caught
                                // below.
                                int resolvedBy = (int) domainInfo.get("COMPUTER_RESOLVED_BY");
                                String dnsName = domainInfo.get("DNS_SUFFIX").toString();
                                boolean isADDomain = Boolean.valueOf(domainInfo.get("IS_AD_DOMAIN").toString());
                                // For AD domains with no usable DNS suffix, the AD domain name
                                // stands in. Example: DNS_SUFFIX "--" and IS_AD_DOMAIN "true" give
                                // dnsName equal to AD_DOMAIN_NAME.
                                if (isADDomain && (dnsName == null || dnsName.equals("") || dnsName.equals("--"))) {
                                        dnsName = domainInfo.get("AD_DOMAIN_NAME").toString();
                                }
                                osdLogger.log(Level.INFO, "resolvedBy, dnsName, isADDomain of domain {0} is : {1}, {2}, {3}", new Object[]{domainName, resolvedBy, dnsName, isADDomain});
                                domainProperties = new Properties();
                                // Callers read these back through toString and parseBoolean or
                                // parseInt, so the stored types only need to print correctly.
                                domainProperties.put("resolvedBy", new Integer(resolvedBy));
                                domainProperties.put("dnsName", dnsName);
                                domainProperties.put("isADDomain", isADDomain);
                                domainDetails.put(domainName, domainProperties);
                        }
                        return domainProperties;
                } catch (SyMException e) {
                        osdLogger.log(Level.WARNING, "Caught exception in getDomainProperties() : ", e);
                        throw e;
                }

        }

        /**
         * Probes the target using the domain's stored resolvedBy mode. If only the other mode
         * reaches it, that mode is written back to the managed-domain row. A stored value other
         * than -1, 1 or 2 skips every probe and every update.
         */
        private void checkAndUpdateResolvedByStatus(Properties domainProperties) throws Exception {
                boolean updateDomainStatus=false;
                int updateConstant=-1;
                try {
                        String dnsName = domainProperties.get("dnsName").toString();
                        int resolvedBy = Integer.parseInt(domainProperties.get("resolvedBy").toString());
                        // Example: resourceName "PC01" with dnsName "corp.local" gives
                        // "PC01.corp.local". With an empty or "--" suffix, resourceDns keeps
                        // whatever value an earlier call left.
                        if (dnsName != null && !dnsName.equals("") && !dnsName.equals("--")) {
                                resourceDns = resourceName + "." + dnsName;
                        }
                        // 1 = resolved by name, 2 = resolved by FQDN, -1 = not yet known
                        switch (resolvedBy) {
                                // The mode is unknown, so FQDN is tried first and then the plain
                                // name. The first one that answers is persisted.
                                case -1:
                                        if(resourceDns!=null){
                                            resolvedByFQDN = OSDWinAccessProvider.getInstance().isComputerReachable(resourceDns, domainName, domainCredentialUserName, domainCredentialPassword);
                                            if (resolvedByFQDN) {
                                                updateDomainStatus=true;
                                                updateConstant= 2;
                                            }
                                        }
                                        if (!resolvedByFQDN) {
                                            resolvedByName = OSDWinAccessProvider.getInstance().isComputerReachable(resourceName, domainName, domainCredentialUserName, domainCredentialPassword);
                                            if (resolvedByName) {
                                                updateDomainStatus=true;
                                                updateConstant= 1;
                                            }
                                        }
                                        break;
                                // The stored mode is name. If the name answers, nothing is
                                // written; only a switch to FQDN is persisted.
                                case 1:
                                        if (resourceName != null) {
                                                resolvedByName = OSDWinAccessProvider.getInstance().isComputerReachable(resourceName, domainName, domainCredentialUserName, domainCredentialPassword);
                                        }
                                        if (!resolvedByName && resourceDns!=null) {
                                                resolvedByFQDN = OSDWinAccessProvider.getInstance().isComputerReachable(resourceDns, domainName, domainCredentialUserName, domainCredentialPassword);
                                                if (resolvedByFQDN) {
                                                        updateDomainStatus=true;
                                                        updateConstant= 2;
                                                }
                                        }
                                        break;
                                // The mirror of case 1: FQDN first, and only a switch back to the
                                // name is persisted.
                                case 2:
                                        if(resourceDns!=null){
                                            resolvedByFQDN = OSDWinAccessProvider.getInstance().isComputerReachable(resourceDns, domainName, domainCredentialUserName, domainCredentialPassword);
                                        }
                                        if (!resolvedByFQDN) {
                                                resolvedByName = OSDWinAccessProvider.getInstance().isComputerReachable(resourceName, domainName, domainCredentialUserName, domainCredentialPassword);
                                                if (resolvedByName) {
                                                        updateDomainStatus=true;
                                                        updateConstant= 1;
                                                }
                                        }
                                        
                                        break;
                        }
                        osdLogger.log(Level.INFO, "!!!!!!!! The Computer {0} is Resolved by {1} !!!!!!!!", new Object[]{resourceName, resolvedByAsString(updateConstant)});
                        // The row is written only when the reachable mode differs from the stored
                        // one or the stored mode was unknown. The cached domainDetails entry is
                        // not refreshed here.
                        if(updateDomainStatus){
                            Properties props= new Properties();
                            props.setProperty("DOMAIN_NETBIOS_NAME",domainName);
                            props.setProperty("COMPUTER_RESOLVED_BY",String.valueOf(updateConstant));
                            // The update is always recorded against the default customer, not the
                            // customer the target belongs to.
                            props.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getDefaultCustomer());
                            // Boolean.TRUE is one object shared across the JVM, so this block
                            // serializes the row update with every other block that locks the same
                            // object.
                            synchronized (Boolean.TRUE) {
                                DomainHandler.getInstance().addOrUpdateManagedDomain(props);
                                osdLogger.log(Level.INFO, "In the ManagedDomain row, COMPUTER_RESOLVED_BY column is updated with the value :" + updateConstant);
                            }
                        }
                } catch (Exception e) {
                        osdLogger.log(Level.WARNING, "Caught exception in getDomainProperties() : ", e);
                        throw e;
                }
        }

        /**
         * Converts a resolvedBy value into text for the log only. Values other than -1, 1 and 2
         * give null.
         */
        private Object resolvedByAsString(int resolvedBy) throws Exception {
                switch (resolvedBy) {
                        case -1:
                                return "Not reachable by Name and DNS";
                        case 1:
                                return "Resolved by Name";
                        case 2:
                                return "Resolved by FQDN";
                }
                return null;
        }

        /**
         * Generates the 32-bit and 64-bit MST transforms first. Installation is attempted only if
         * neither generation returned -1. If either one did, no install is tried and the
         * installation fails with code -1.
         */
        private Hashtable<String, Object> initiateAgentInstallation() throws Exception {
                boolean installSuccess = true;
                String statusRemarks = null;
                Hashtable<String, Object> statusHash = new Hashtable<>();
                // Stays -1 on the normal success path, because the remote call's return code is
                // never stored. It changes only when a SyMException supplies an error code.
                int agentInstalled = -1;
                // Needs the domainDetails entry made by getDomainProperties. Without it this line
                // throws before the try, and the exception reaches installAgent's catch.
                boolean isADDomain = Boolean.parseBoolean(domainDetails.get(domainName).get("isADDomain").toString());
                String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
                String osdAgentMSIPath32 = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + "32bit" + File.separator + "OSDAgentSetup.msi";
                String osdAgentMSTPath32 = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + "32bit" + File.separator + "OSDAgentSetup.mst";
                String osdAgentMSIPath64 = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + "64bit" + File.separator + "OSDAgentSetup.msi";
                String osdAgentMSTPath64 = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + "64bit" + File.separator + "OSDAgentSetup.mst";
                // These server-detail lookups sit outside the try. A missing or non-numeric entry
                // aborts the whole method instead of producing a failed status.
                String serverName = serviceProvider.serverDetailsHash.get("SERVER_MAC_NAME").toString();
                String serverFQDN = serviceProvider.serverDetailsHash.get("SERVER_FQDN").toString();
                String ipAddress = serviceProvider.serverDetailsHash.get("SERVER_MAC_IPADDR").toString();
                int serverPort = Integer.parseInt(serviceProvider.serverDetailsHash.get("SERVER_PORT").toString());
                int httpsPort = Integer.parseInt(serviceProvider.serverDetailsHash.get("HTTPS_PORT").toString());
                // The protocol is fixed to http. httpsPort is still passed to the remote call.
                String protocol = "http";
                try {
                        // Both transforms use the "automatic" mode, regardless of
                        // agentInstallType.
                        Long creationStatus32_online = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serviceProvider.serverDetailsHash, osdAgentMSIPath32, osdAgentMSTPath32, "automatic",serviceProvider.remoteOfficeID);
                        Long creationStatus64_online = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serviceProvider.serverDetailsHash, osdAgentMSIPath64, osdAgentMSTPath64, "automatic",serviceProvider.remoteOfficeID);
                        if ((creationStatus32_online != -1) && (creationStatus64_online != -1)) {
                                // A SyMException thrown by this directory lookup also lands in the
                                // retry branch below.
                                String systemDirectory = getWindowsDirectory(resourceName, isADDomain);
                                if (systemDirectory == null) {
                                        osdLogger.log(java.util.logging.Level.INFO, "Windows Directory fetch using WMI failed for : {0}", new Object[]{resourceName});
                                }
                                // Any failure inside installAgent surfaces only as a SyMException.
                                // Non-zero return codes are absorbed there after its own address
                                // fallback.
                                installAgent(systemDirectory, isADDomain, osdAgentPath, serverFQDN, ipAddress, serverPort, serverName, protocol, httpsPort);
                                statusRemarks = I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS");

                        } else {
                                installSuccess = false;
                                statusRemarks = I18N.getMsg("osd.agent.install.AGENT_MST_CREATION_FAILED");
                        }

                } catch (SyMException ex) {
                        // A SyMException from MST generation, the directory lookup or the install
                        // leads to one retry without a Windows directory.
                        osdLogger.log(java.util.logging.Level.WARNING, "SyMException occurred during agent installation " + resourceName, ex);
                        installSuccess = false;
                        statusRemarks = ex.getMessage();
                        agentInstalled = ex.getErrorCode();
                        osdLogger.log(java.util.logging.Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{agentInstalled, statusRemarks});
                        try {
                                // The retry keeps the same address choice, so resolvedByFQDN still
                                // decides whether resourceDns or resourceName is used first.
                                installAgent(null, isADDomain, osdAgentPath, serverFQDN, ipAddress, serverPort, serverName, protocol, httpsPort);
                                // On a successful retry the status becomes true, but
                                // OSD_AGENT_INSTALL_CODE still carries the error code from the
                                // first failure.
                                installSuccess = true;
                                statusRemarks = I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS");
                        } catch (SyMException e) {
                                osdLogger.log(java.util.logging.Level.WARNING, "SyMException occurred during agent installation " + resourceName, ex);
                                installSuccess = false;
                                // The remarks and code written here come from the first exception,
                                // not from the retry's.
                                statusRemarks = ex.getMessage();
                                agentInstalled = ex.getErrorCode();
                                osdLogger.log(java.util.logging.Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{agentInstalled, statusRemarks});
                        }
                } catch (Exception e) {
                        // Exceptions other than SyMException get no retry. The remarks stay null
                        // unless an earlier step had already set them.
                        installSuccess = false;
                        osdLogger.log(java.util.logging.Level.WARNING, "Caught exception in initiateAgentInstallation() : ", e);
                }
                statusHash.put("OSD_AGENT_INSTALL_STATUS", installSuccess);
                statusHash.put("OSD_AGENT_INSTALL_CODE", agentInstalled);
                statusHash.put("OSD_AGENT_INSTALL_REMARKS", statusRemarks);
                return statusHash;
        }

        /**
         * Tries the install through one address, or a chain of addresses, and returns nothing.
         * Only a SyMException tells the caller that it failed.
         */
        private void installAgent(String agentWindowsDirectory, boolean isADDomain, String osdAgentPath, String serverFQDN, String ipAddress, int serverPort, String serverName, String protocol, int httpsPort) throws SyMException {
                try {
                        // When the FQDN probe succeeded, only resourceDns is tried, with no IP
                        // fallback.
                        if (resolvedByFQDN) {
                                int agentInstalled = OSDWinAccessProvider.getInstance().installAgent(isADDomain, true, 3, resourceDns, domainCredentialUserName, credentialDomainName, domainCredentialPassword, agentWindowsDirectory, osdAgentPath, osdAgentPath, serverFQDN, ipAddress, serverPort, agentVersion, serverName, protocol, httpsPort, 1);
                                osdLogger.log(java.util.logging.Level.INFO, "Return code from Manage Agent Native in Resolved By FQDN : " + agentInstalled);
                        } else {
                                int agentInstalled = OSDWinAccessProvider.getInstance().installAgent(isADDomain, true, 3, resourceName, domainCredentialUserName, credentialDomainName, domainCredentialPassword, agentWindowsDirectory, osdAgentPath, osdAgentPath, serverFQDN, ipAddress, serverPort, agentVersion, serverName, protocol, httpsPort, 1);
                                osdLogger.log(java.util.logging.Level.INFO, "Return code from Manage Agent Native in Resolved By Name : " + agentInstalled);
                                // A non-zero return code means the attempt failed; retry with the primary, then the secondary IP
                                if (agentInstalled != 0) {
                                        // Worked case: the name attempt returns 5, so the primary
                                        // IP is tried. If that returns 0, the secondary IP is
                                        // skipped. A null IP field is still passed as the target.
                                        agentInstalled = OSDWinAccessProvider.getInstance().installAgent(isADDomain, true, 3, primaryIPAddress, domainCredentialUserName, credentialDomainName, domainCredentialPassword, agentWindowsDirectory, osdAgentPath, osdAgentPath, serverFQDN, ipAddress, serverPort, agentVersion, serverName, protocol, httpsPort, 1);
                                        osdLogger.log(java.util.logging.Level.INFO, "Return code from Manage Agent Native in Resolved By Primary IP : " + agentInstalled);
                                        if (agentInstalled != 0) {
                                                agentInstalled = OSDWinAccessProvider.getInstance().installAgent(isADDomain, true, 3, secondaryIPAddress, domainCredentialUserName, credentialDomainName, domainCredentialPassword, agentWindowsDirectory, osdAgentPath, osdAgentPath, serverFQDN, ipAddress, serverPort, agentVersion, serverName, protocol, httpsPort, 1);
                                                osdLogger.log(java.util.logging.Level.INFO, "Return code from Manage Agent Native in Resolved By Secondary IP : " + agentInstalled);
                                        }
                                }

                                // This logs the code of the last attempt made, which may have come
                                // from an IP attempt despite the wording.
                                osdLogger.log(java.util.logging.Level.INFO, "Return code from Manage Agent Native in Resolved By Name : " + agentInstalled);
                        }
                } catch (SyMException e) {
                        throw e;
                }
        }

        /**
         * A single-address variant that turns a SyMException into a return code of -1 instead of
         * throwing.
         */
        private int installAgent(String pingUsing, String agentWindowsDirectory, boolean isADDomain, String osdAgentPath, String serverFQDN, String ipAddress, int serverPort, String serverName, String protocol, int httpsPort) {
                int agentInstalled;
                try {
                        agentInstalled = OSDWinAccessProvider.getInstance().installAgent(isADDomain, true, 3, pingUsing, domainCredentialUserName, credentialDomainName, domainCredentialPassword, agentWindowsDirectory, osdAgentPath, osdAgentPath, serverFQDN, ipAddress, serverPort, agentVersion, serverName, protocol, httpsPort, 1);
                } catch (SyMException e) {
                        osdLogger.log(java.util.logging.Level.WARNING, "Caught exception in agent installation method.. : ", e);
                        return -1;
                }
                return agentInstalled;
        }
        
        /**
         * Maps validateType 1 to 6 onto a target address and validates the agent there. A value
         * outside 1 to 6 leaves validateBy null, and that null is passed to the remote calls.
         */
        private Hashtable<String, Object> initiateAgentValidation(int validateType) throws Exception {
                boolean validationSuccess = true;
                String statusRemarks = null;
                Hashtable<String, Object> statusHash = new Hashtable<>();
                int agentValidated = -1;
                boolean isADDomain = Boolean.parseBoolean(domainDetails.get(domainName).get("isADDomain").toString());
                String validateBy = null;
                String serverName = serviceProvider.serverDetailsHash.get("SERVER_MAC_NAME").toString();
                String serverFQDN = serviceProvider.serverDetailsHash.get("SERVER_FQDN").toString();
                String ipAddress = serviceProvider.serverDetailsHash.get("SERVER_MAC_IPADDR").toString();
                int serverPort = Integer.parseInt(serviceProvider.serverDetailsHash.get("SERVER_PORT").toString());
                int httpsPort = Integer.parseInt(serviceProvider.serverDetailsHash.get("HTTPS_PORT").toString());
                String protocol = "http";
		// The resource ID is looked up with the current customer ID, while the copy helper uses
		// the customer ID passed in by its caller.
		Long resourceID = OSDUtil.getInstance().getOSDResourceID(resourceName, domainName, CustomerInfoUtil.getInstance().getCustomerId());
                if (validateType == 1) {
                        // Type 1 follows the last probe result: resourceDns when FQDN resolution
                        // worked, otherwise the bare name.
                        if (resolvedByFQDN) {
                                validateBy = resourceDns;
                                osdLogger.log(java.util.logging.Level.INFO, "Validate Agent Native : Resolved By FQDN");
                        } else {
                                validateBy = resourceName;
                                osdLogger.log(java.util.logging.Level.INFO, "Validate Agent Native : Resolved By Name");
                        }
                }
                 else if(validateType == 2){
                    // Example: "PC01" with "corp.local" gives "PC01.corp.local".
                    validateBy = resourceName + "." + fullyQualifiedDomainName;
                    osdLogger.log(java.util.logging.Level.INFO, "Validate Agent Native : Resolved By Name & FQDN");
                }
                 else if(validateType == 3){
                    validateBy = primaryIPAddress;
                    osdLogger.log(java.util.logging.Level.INFO, "Validate Agent Native : Resolved By Primary IP");
                }
                 else if(validateType == 4){
                    validateBy = primaryIPAddress + "." + fullyQualifiedDomainName;
                    osdLogger.log(java.util.logging.Level.INFO, "Validate Agent Native : Resolved By Primary IP & FQDN");
                }
                 else if(validateType == 5){
                    validateBy = secondaryIPAddress;
                    osdLogger.log(java.util.logging.Level.INFO, "Validate Agent Native : Resolved By Secondary IP");
                }
                 else if(validateType == 6){
                    validateBy = secondaryIPAddress + "." + fullyQualifiedDomainName;
                    osdLogger.log(java.util.logging.Level.INFO, "Validate Agent Native : Resolved By Secondary IP & FQDN");
                }
                // Used only as a label in the log entries. It becomes PAEXEC when no Windows
                // directory is available.
                String validateMethod = "WMI";
                String systemDirectory = null;
                boolean isPaexecTried = false;
                try {
                        // A SyMException thrown by this lookup skips the STARTED log and goes
                        // straight to the retry branch, with the label still WMI.
                        systemDirectory = getWindowsDirectory(validateBy, isADDomain);
                        if (systemDirectory == null) {
                                osdLogger.log(java.util.logging.Level.INFO, "Windows Directory fetch using WMI failed for : {0}", new Object[]{validateBy});
                                validateMethod = "PAEXEC";
				// Marks that the first attempt already ran without a directory, so a second
				// directory-less attempt would add nothing.
				isPaexecTried = true;
                        }
                        OSDLogUtil.getInstance().logValidateAgent(resourceID,resourceName, domainName, domainCredentialUserName, validateBy, System.currentTimeMillis(), validateMethod + " - " + "STARTED",null);
                        // Success means no SyMException was thrown. The return code is recorded,
                        // but it is not checked.
                        agentValidated = OSDWinAccessProvider.getInstance().ValidateAgent(isADDomain, true, 3, validateBy, domainCredentialUserName, credentialDomainName, domainCredentialPassword, serverFQDN, ipAddress, serverPort, serverName, protocol, httpsPort, 1, systemDirectory, agentVersion);
                        osdLogger.log(java.util.logging.Level.INFO, "Return code from Validate Agent Native : " + agentValidated);
                        statusRemarks = I18N.getMsg("osd.agent.install.AGENT_VALIDATION_SUCCESS");

                } catch (SyMException ex) {
                        // On failure, the step is logged as FAILED, a VALIDATION_FAILED event is
                        // sent, and the attempt is retried once without a directory unless that
                        // was already the case.
                        osdLogger.log(java.util.logging.Level.WARNING, "SyMException occurred during agent validation " + validateBy, ex);
                        validationSuccess = false;
                        statusRemarks = ex.getMessage();
                        agentValidated = ex.getErrorCode();
                        osdLogger.log(java.util.logging.Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{agentValidated, statusRemarks});
                        OSDLogUtil.getInstance().logValidateAgent(resourceID,resourceName, domainName, domainCredentialUserName, validateBy, System.currentTimeMillis(), validateMethod + " - " + "FAILED",statusRemarks);
                        OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("VALIDATION_FAILED", agentValidated, serviceProvider.remoteOfficeID, agentInstallType);
			if(!isPaexecTried) {
				try {
					OSDLogUtil.getInstance().logValidateAgent(resourceID, resourceName, domainName, domainCredentialUserName, validateBy, System.currentTimeMillis(), "PAEXEC - STARTED", null);
					// Passing null as the directory is what makes this attempt differ from the
					// first one.
					agentValidated = OSDWinAccessProvider.getInstance().ValidateAgent(isADDomain, true, 3, validateBy, domainCredentialUserName, credentialDomainName, domainCredentialPassword, serverFQDN, ipAddress, serverPort, serverName, protocol, httpsPort, 1, null, agentVersion);
					osdLogger.log(java.util.logging.Level.INFO, "Return code from Validate Agent Native without System Directory : " + agentValidated);
					// On retry success, the code from the retry replaces the earlier error code.
					validationSuccess = true;
					statusRemarks = I18N.getMsg("osd.agent.install.AGENT_VALIDATION_SUCCESS");
				} catch (SyMException e) {
					osdLogger.log(java.util.logging.Level.WARNING, "SyMException occurred during agent validation without System Directory " + validateBy, ex);
					validationSuccess = false;
					osdLogger.log(java.util.logging.Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{ex.getErrorCode(), ex.getMessage()});
					OSDLogUtil.getInstance().logValidateAgent(resourceID, resourceName, domainName, domainCredentialUserName, validateBy, System.currentTimeMillis(), "PAEXEC - FAILED",ex.getMessage());
					OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("VALIDATION_FAILED", ex.getErrorCode(), serviceProvider.remoteOfficeID, agentInstallType);
				}
			}
                } catch (Exception e) {
                        // Other exceptions get no retry and no failure event. The code stays -1 or
                        // the last value set.
                        validationSuccess = false;
                        osdLogger.log(java.util.logging.Level.WARNING, "Caught exception in initiateAgentValidation() : ", e);
                }
                statusHash.put("OSD_AGENT_VALIDATE_STATUS", validationSuccess);
                statusHash.put("OSD_AGENT_VALIDATE_CODE", agentValidated);
                statusHash.put("OSD_AGENT_VALIDATE_REMARKS", statusRemarks);
                // Records which address form produced this result, so callers can tell which
                // fallback succeeded.
                statusHash.put("OSD_AGENT_TYPE", validateType);
                return statusHash;
        }

        /**
         * copyType uses the same 1 to 6 address mapping as validation. MST generation must succeed
         * for both architectures before anything is copied. Otherwise the copy fails with code -1.
         */
        private Hashtable<String, Object> initiateAgentCopy(int copyType,String agentInstallType, JSONObject targetDetailsConfig, Long customerID) throws Exception {
                boolean copySuccess = true;
                String statusRemarks = null;
                Hashtable<String, Object> statusHash = new Hashtable<>();
                // Stays -1 on success, because CopyAgentInstallFiles' return value is only logged
                // after the assignment. Errors replace it through SyMException.
                int agentCopied = -1;
                boolean isADDomain = Boolean.parseBoolean(domainDetails.get(domainName).get("isADDomain").toString());
                String copyBy = null;
                String agentMSTName = "OSDAgentSetup.mst";
                // Example: agentInstallType "USMTAutomatic" equals "usmtAutomatic" ignoring case,
                // so OSDAgentSetup_usmt.mst is used. A null agentInstallType throws here, outside
                // the try.
                if(agentInstallType.compareToIgnoreCase("usmtAutomatic") == 0) {
                        agentMSTName = "OSDAgentSetup_usmt.mst";
                }
                String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
                // The server's bin directory is passed to the native copy call together with the
                // agent folder.
                String serverBinPath = SyMUtil.getInstallationDir() + File.separator + "bin";
                String osdAgentMSIPath32 = osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup.msi";
                String osdAgentMSTPath32 = osdAgentPath + File.separator + "32bit" + File.separator + agentMSTName;
                String osdAgentMSIPath64 = osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup.msi";
                String osdAgentMSTPath64 = osdAgentPath + File.separator + "64bit" + File.separator + agentMSTName;
                // Client data and the resource ID are resolved for the customer passed in.
                String clientDataDir = OSDUtil.getInstance().getClientDataDir(customerID);
                Long resourceID = OSDUtil.getInstance().getOSDResourceID(resourceName, domainName, customerID);
                OSDUtil.getInstance().checkAndGetSecureCommDetailsJSONPath(customerID);
                try {
                        // Unlike the full install, the transforms are generated with
                        // agentInstallType, so the usmt variant gets its own MST.
                        Long creationStatus32_online = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serviceProvider.serverDetailsHash, osdAgentMSIPath32, osdAgentMSTPath32, agentInstallType,serviceProvider.remoteOfficeID);
                        Long creationStatus64_online = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serviceProvider.serverDetailsHash, osdAgentMSIPath64, osdAgentMSTPath64, agentInstallType,serviceProvider.remoteOfficeID);
                        if ((creationStatus32_online != -1) && (creationStatus64_online != -1)) {
                        	// Address selection runs only after both transforms exist. If
                        	// generation fails, copyBy stays null and nothing is logged as
                        	// STARTED.
                        	if(copyType == 1){
                                        if (resolvedByFQDN) {
                                                copyBy = resourceDns;
                                                osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By FQDN");
                                        } else {
                                                copyBy = resourceName;
                                                osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By Name");
                                        }
                        	} else if(copyType == 2){
                                    copyBy = resourceName + "." + fullyQualifiedDomainName;
                                    osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By Name & FQDN");
                                } else if(copyType == 3){
                                    copyBy = primaryIPAddress;
                                    osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By Primary IP");
                                }
                                 else if(copyType == 4){
                                    copyBy = primaryIPAddress + "." + fullyQualifiedDomainName;
                                    osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By Primary IP & FQDN");
                                }
                                 else if(copyType == 5){
                                    copyBy = secondaryIPAddress;
                                    osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By Secondary IP");
                                }
                                 else if(copyType == 6){
                                    copyBy = secondaryIPAddress + "." + fullyQualifiedDomainName;
                                    osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By Secondary IP & FQDN");
                                }
                                OSDLogUtil.getInstance().logCopyAgent(resourceID, resourceName, domainName, domainCredentialUserName, copyBy, System.currentTimeMillis(), "STARTED", null);
                                // The copy has no directory-less retry. A SyMException goes
                                // straight to the failure branch.
                                agentCopied = OSDWinAccessProvider.getInstance().CopyAgentInstallFiles(isADDomain, 3, copyBy, domainCredentialUserName, credentialDomainName, domainCredentialPassword, serverBinPath, osdAgentPath, agentMSTName, targetDetailsConfig.toString(), clientDataDir);
                                osdLogger.log(Level.INFO, "Return code from Copy Agent Native : " + agentCopied);
                                statusRemarks = I18N.getMsg("osd.agent.install.AGENT_COPY_SUCCESS");
                                // COMPLETED is logged only when the native call returns without
                                // throwing.
                                OSDLogUtil.getInstance().logCopyAgent(resourceID, resourceName, domainName, domainCredentialUserName, copyBy, System.currentTimeMillis(), "COMPLETED", null);
                        } else {
                                copySuccess = false;
                                statusRemarks = I18N.getMsg("osd.agent.install.AGENT_MST_CREATION_FAILED");
                        }

                } catch (SyMException ex) {
                        osdLogger.log(Level.WARNING, "SyMException occurred during agent copy " + resourceName, ex);
                        copySuccess = false;
                        statusRemarks = ex.getMessage();
                        agentCopied = ex.getErrorCode();
                        osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{agentCopied, statusRemarks});
                        OSDLogUtil.getInstance().logCopyAgent(resourceID, resourceName, domainName, domainCredentialUserName, copyBy, System.currentTimeMillis(), "FAILED", statusRemarks);
                        OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("COPY_FAILED", agentCopied, serviceProvider.remoteOfficeID, agentInstallType);
                        // Error code 32: the agent may have written an error report with the failed task
                        if(agentCopied == 32){
                                osdLogger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
                                int taskID = -1;
                                // The report path is the OSD client data folder, then the
                                // provider's resourceID, then Report.json. Example: a resourceID
                                // of 42 gives a 42 subfolder holding Report.json.
                                String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir()+File.separator+serviceProvider.resourceID+File.separator+"Report.json";
                                boolean errorFileWritten = OSDAgentUtil.getInstance().copyErrorReport(serviceProvider.resourceID, credentialID, errorFilePath);
                                osdLogger.log(Level.INFO, "Error JSON File written : {0}",errorFileWritten);
                                if(errorFileWritten){
                                    Hashtable<String, Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                                    Integer errorCode = Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
                                    // A task ID is taken only for error codes 80007 and 80005. Any
                                    // other code leaves taskID at -1.
                                    if(errorCode == 80007 || errorCode == 80005){
                                        taskID = Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
                                    }
                                }
                                // OSD_TASK_ID appears in the result only after failure code 32. It
                                // is -1 when no report was written or the code did not match.
                                statusHash.put("OSD_TASK_ID", taskID);
                        }
                } catch (Exception e) {
                        // This includes failures while reading the error report. Any OSD_TASK_ID
                        // set before the failure is kept, and the code keeps the last value
                        // assigned.
                        copySuccess = false;
                        osdLogger.log(java.util.logging.Level.WARNING, "Caught exception in initiateAgentValidation() : ", e);
                }
                statusHash.put("OSD_AGENT_COPY_STATUS", copySuccess);
                statusHash.put("OSD_AGENT_COPY_CODE", agentCopied);
                statusHash.put("OSD_AGENT_COPY_REMARKS", statusRemarks);
                statusHash.put("OSD_AGENT_TYPE", copyType);
                return statusHash;
        }

        /**
         * Uses the same 1 to 6 address mapping and WMI-then-PAEXEC retry as
         * initiateAgentValidation. agentInstall selects install or uninstall on the remote side
         * and in the log and event names.
         */
        private Hashtable<String, Object> initiateAgentInstallationOrUnInstallation(boolean agentInstall, int installType) throws Exception {
                boolean installSuccess = true;
                String statusRemarks = null;
                Hashtable<String, Object> statusHash = new Hashtable<>();
                int agentInstalled = -1;
                boolean isADDomain = Boolean.parseBoolean(domainDetails.get(domainName).get("isADDomain").toString());
                String installBy = null;
                String serverName = serviceProvider.serverDetailsHash.get("SERVER_MAC_NAME").toString();
                String serverFQDN = serviceProvider.serverDetailsHash.get("SERVER_FQDN").toString();
                String ipAddress = serviceProvider.serverDetailsHash.get("SERVER_MAC_IPADDR").toString();
                int serverPort = Integer.parseInt(serviceProvider.serverDetailsHash.get("SERVER_PORT").toString());
                int httpsPort = Integer.parseInt(serviceProvider.serverDetailsHash.get("HTTPS_PORT").toString());
                String protocol = "http";
                // Like validation, this resolves the resource with the current customer ID.
                Long resourceID = OSDUtil.getInstance().getOSDResourceID(resourceName, domainName, CustomerInfoUtil.getInstance().getCustomerId());
                if (installType == 1) {
                        if (resolvedByFQDN) {
                                installBy = resourceDns;
                                osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By FQDN");
                        } else {
                                installBy = resourceName;
                                osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By Name");
                        }
                }
                 else if(installType == 2){
                    installBy = resourceName + "." + fullyQualifiedDomainName;
                    osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By Name & FQDN");
                }
                 else if(installType == 3){
                    installBy = primaryIPAddress;
                    osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By Primary IP");
                }
                 else if(installType == 4){
                    installBy = primaryIPAddress + "." + fullyQualifiedDomainName;
                    osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By Primary IP & FQDN");
                }
                 else if(installType == 5){
                    installBy = secondaryIPAddress;
                    osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By Secondary IP");
                }
                 else if(installType == 6){
                    installBy = secondaryIPAddress + "." + fullyQualifiedDomainName;
                    osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By Secondary IP & FQDN");
                }
                String systemDirectory = null;
                String installMethod = "WMI";
                boolean isPaexecTried = false;
                try {
                        // A SyMException from this lookup skips the STARTED log and goes to the
                        // retry with the WMI label.
                        systemDirectory = getWindowsDirectory(installBy, isADDomain);
                        if (systemDirectory == null) {
                                osdLogger.log(Level.INFO, "Windows Directory fetch using WMI failed for : {0}", new Object[]{installBy});
                                installMethod = "PAEXEC";
				isPaexecTried = true;
                        }
                        OSDLogUtil.getInstance().logInstallOrUninstallAgent(agentInstall, resourceID, resourceName, domainName, domainCredentialUserName, installBy, System.currentTimeMillis(), installMethod + " - " + "STARTED", null);
                        // Only the server IP and port are passed here. The server name, FQDN,
                        // protocol and HTTPS port read above are not.
                        agentInstalled = OSDWinAccessProvider.getInstance().InstallOrUninstallOSDAgent(isADDomain, agentInstall, installBy, domainCredentialUserName, credentialDomainName, domainCredentialPassword, systemDirectory, ipAddress, serverPort);
                        osdLogger.log(Level.INFO, "Return code from Install/UnInstall Agent Native : " + agentInstalled);
                        // The same success remark is used for both install and uninstall.
                        statusRemarks = I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS");

                } catch (SyMException ex) {
                        osdLogger.log(java.util.logging.Level.WARNING, "SyMException occurred during agent installation " + installBy, ex);
                        installSuccess = false;
                        statusRemarks = ex.getMessage();
                        agentInstalled = ex.getErrorCode();
                        osdLogger.log(java.util.logging.Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{agentInstalled, statusRemarks});
                        OSDLogUtil.getInstance().logInstallOrUninstallAgent(agentInstall, resourceID, resourceName, domainName, domainCredentialUserName, installBy, System.currentTimeMillis(), installMethod + " - " + "FAILED", statusRemarks);
                        // The event name tells installs and uninstalls apart, and the error code
                        // of the first attempt is reported.
                        if (agentInstall) {
                                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", agentInstalled, serviceProvider.remoteOfficeID, agentInstallType);
                        } else {
                                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("UNINSTALLATION_FAILED", agentInstalled, serviceProvider.remoteOfficeID, agentInstallType);
                        }
			// Retries once with a null directory unless the first attempt already had none.
			if(!isPaexecTried) {
				try {
					OSDLogUtil.getInstance().logInstallOrUninstallAgent(agentInstall, resourceID, resourceName, domainName, domainCredentialUserName, installBy, System.currentTimeMillis(), "PAEXEC - STARTED", null);
					agentInstalled = OSDWinAccessProvider.getInstance().InstallOrUninstallOSDAgent(isADDomain, agentInstall, installBy, domainCredentialUserName, credentialDomainName, domainCredentialPassword, null, ipAddress, serverPort);
					osdLogger.log(java.util.logging.Level.INFO, "Return code from Install/UnInstall Agent Native without System Directory : " + agentInstalled);
					// On retry success, the code comes from the retry and the remarks are reset to
					// success.
					installSuccess = true;
					statusRemarks = I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS");
				} catch (SyMException e) {
					osdLogger.log(java.util.logging.Level.WARNING, "SyMException occurred during agent installation without System Directory " + installBy, ex);
					installSuccess = false;
					osdLogger.log(java.util.logging.Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{ex.getErrorCode(), ex.getMessage()});
					// If the retry fails, the first exception's message is logged, and the result
					// keeps the first code and remarks.
					OSDLogUtil.getInstance().logInstallOrUninstallAgent(agentInstall, resourceID, resourceName, domainName, domainCredentialUserName, installBy, System.currentTimeMillis(), "PAEXEC - FAILED", ex.getMessage());
					if (agentInstall) {
						OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", ex.getErrorCode(), serviceProvider.remoteOfficeID, agentInstallType);
					} else {
						OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("UNINSTALLATION_FAILED", ex.getErrorCode(), serviceProvider.remoteOfficeID, agentInstallType);
					}
				}
			}
                } catch (Exception e) {
                        installSuccess = false;
                        osdLogger.log(java.util.logging.Level.WARNING, "Caught exception in initiateAgentInstallation() : ", e);
                }
                // Unlike validation and copy, no OSD_AGENT_TYPE entry is added.
                statusHash.put("OSD_AGENT_INSTALL_STATUS", installSuccess);
                statusHash.put("OSD_AGENT_INSTALL_CODE", agentInstalled);
                statusHash.put("OSD_AGENT_INSTALL_REMARKS", statusRemarks);
                return statusHash;
        }

        /**
         * Reads WindowsDirectory over WMI for the given name or IP. Any exception is logged and
         * rethrown, so callers see a SyMException and take their retry path.
         */
        private String getWindowsDirectory(String resourceNameOrIP, boolean isADDomain) throws Exception {
                try {
                        Hashtable directoryHash = OSDWMIAccessProvider.getInstance().getWindowsDirectory(isADDomain, resourceNameOrIP, credentialDomainName, domainCredentialUserName, domainCredentialPassword);
                        return directoryHash.get("WindowsDirectory").toString();

                } catch (Exception e) {
                        osdLogger.log(java.util.logging.Level.WARNING, "Caught exception in getWindowsDirectory() : ", e);
                        throw e;
                }

        }

        /**
         * Picks a localized remark for the first invalid field, checked in this order:
         * credentials, resource name, domain name, agent version. Null, or for most fields
         * whitespace-only, counts as invalid. A blank password is not rejected. Returns null when
         * every check passes.
         */
        private String logAgentInstallErrorCase() throws Exception {
                if (domainCredentialUserName == null || domainCredentialPassword == null || (domainCredentialUserName.trim().length() == 0)) {
                        osdLogger.log(Level.INFO, "!!!!!!!!!!!!!! Cannot proceed with Agent Install due to invalid Credentials !!!!!!!!!!!!!!");
                        return I18N.getMsg("osd.agent.install.AGENT_INSTALL_CREDENTIALS_FAILURE");
                } else if (resourceName == null || (resourceName.trim().length() == 0)) {
                        osdLogger.log(Level.INFO, "!!!!!!!!!!!!!! Cannot proceed with Agent Install due to invalid Resource Name !!!!!!!!!!!!!!");
                        return I18N.getMsg("osd.agent.install.AGENT_INSTALL_RESOURCE_NAME_FAILURE");
                } else if (domainName == null || (domainName.trim().length() == 0)) {
                        osdLogger.log(Level.INFO, "!!!!!!!!!!!!!! Cannot proceed with Agent Install due to invalid Domain Name !!!!!!!!!!!!!!");
                        return I18N.getMsg("osd.agent.install.AGENT_INSTALL_DOMAIN_NAME_FAILURE");
                } else if (agentVersion == null || (agentVersion.trim().length() == 0)) {
                        osdLogger.log(Level.INFO, "!!!!!!!!!!!!!! Cannot proceed with Agent Install due to invalid Agent Version !!!!!!!!!!!!!!");
                        return I18N.getMsg("osd.agent.install.AGENT_INSTALL_AGENT_VERSION_FAILURE");
                } else {
                        return null;
                }
        }
        /**
         * Starts a combined validate-and-install on the target by name and reports it as in
         * progress. It also falls back once to a directory-less attempt after a SyMException.
         */
        @Override
        public Hashtable<String, Object> validateAndInstallAgent(long remoteOfficeID, Long resourceID) {
                
                Hashtable<String, Object> agentInstallHash = new Hashtable<>();
		// Stays -1 unless a SyMException supplies a code. A successful retry keeps the first
		// failure's code.
		int agentInstalled = -1;
                String statusRemarks = null;
                boolean agentInstallStatus = true;
                String systemDirectory = null;
                boolean isPaexecTried = false;
                // These lookups run before the try, so a missing or non-numeric server detail
                // throws out of this method instead of returning a failed status.
                String serverName = serviceProvider.serverDetailsHash.get("SERVER_MAC_NAME").toString();
                int serverPort = Integer.parseInt(serviceProvider.serverDetailsHash.get("SERVER_PORT").toString());
                int httpsPort = Integer.parseInt(serviceProvider.serverDetailsHash.get("HTTPS_PORT").toString());
                String protocol = "http";
                try {
                        setAttributesFromServiceProvider();
                        // Must come after setAttributesFromServiceProvider, because the domain
                        // cache is keyed by the freshly copied domainName.
                        getDomainProperties();
                        boolean isADDomain = Boolean.parseBoolean(domainDetails.get(domainName).get("isADDomain").toString());
                        // This method always targets resourceName. It never uses resourceDns or
                        // the 1 to 6 fallback.
                        systemDirectory = getWindowsDirectory(resourceName, isADDomain);
                        if(systemDirectory == null){
                            osdLogger.log(java.util.logging.Level.INFO, "Windows Directory fetch using WMI failed for : {0}", new Object[]{resourceName});
                        	isPaexecTried = true;
                        }
                        OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resourceID, resourceName, domainName, domainCredentialUserName, resourceName, System.currentTimeMillis(), "ONLINE - STARTED", statusRemarks);
			// Both the primary IP and the FQDN are handed to the native call, and no return value
			// is read. Success only means the call did not throw.
			OSDWinAccessProvider.getInstance().validateAndInstallAgent(isADDomain, resourceName, domainCredentialUserName, domainName, domainCredentialPassword, fullyQualifiedDomainName, primaryIPAddress, serverPort, serverName, protocol, httpsPort,remoteOfficeID, systemDirectory, agentVersion);
                        // The success remark says installation is in progress, not that it has
                        // finished.
                        statusRemarks = I18N.getMsg("osd.zero.touch.COMPONENT_INSTALLATION_IN_PROGRESS");
                        OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resourceID, resourceName, domainName, domainCredentialUserName, resourceName, System.currentTimeMillis(), "ONLINE - COMPLETED", statusRemarks);
                } catch (SyMException symEx) {
                    agentInstallStatus = false;
                    statusRemarks = symEx.getMessage();
                    agentInstalled = symEx.getErrorCode();
                    OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resourceID, resourceName, domainName, domainCredentialUserName, resourceName, System.currentTimeMillis(), "ONLINE - FAILED", statusRemarks);
                    osdLogger.log(Level.WARNING, "Exception in validateAndInstallAgent() for resource {0} : ex {1} ",new Object[]{resourceName,symEx});
                    if(!isPaexecTried){
                    	try {
				// isADDomain is read again because the local from the try block is out of scope
				// here.
				boolean isADDomain = Boolean.parseBoolean(domainDetails.get(domainName).get("isADDomain").toString());
				OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resourceID, resourceName, domainName, domainCredentialUserName, resourceName, System.currentTimeMillis(), "ONLINE - PAEXEC-STARTED", statusRemarks);
				// The same call as before, with a null directory.
				OSDWinAccessProvider.getInstance().validateAndInstallAgent(isADDomain, resourceName, domainCredentialUserName, domainName, domainCredentialPassword, fullyQualifiedDomainName, primaryIPAddress, serverPort, serverName, protocol, httpsPort,remoteOfficeID, null, agentVersion);
				// On retry success, the status and remarks are reset, but the code keeps the first
				// failure's value.
				agentInstallStatus = true;
				statusRemarks = I18N.getMsg("osd.zero.touch.COMPONENT_INSTALLATION_IN_PROGRESS");
			} catch (SyMException e) {
				osdLogger.log(Level.WARNING, "Exception in validateAndInstallAgent() without System Directory for resource {0} : ex {1} ",new Object[]{resourceName,e});
		    		agentInstallStatus = false;
				osdLogger.log(java.util.logging.Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{e.getErrorCode(), e.getMessage()});
		    		OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resourceID, resourceName, domainName, domainCredentialUserName, resourceName, System.currentTimeMillis(), "ONLINE - PAEXEC-FAILED", e.getMessage());
	        	}catch (Exception e) {
                        osdLogger.log(Level.WARNING, "Exception in validateAndInstallAgent() for resource {0} : , ex {1}",new Object[]{resourceName,e});
                    }
                    }
                }catch (Exception ex) {
                        agentInstallStatus = false;
                        osdLogger.log(Level.WARNING, "Exception in validateAndInstallAgent() for resource {0} : , ex {1}",new Object[]{resourceName,ex});
                }
                
                // Unlike the other entry points, this hash is always fully populated, except when
                // an exception escapes from the lookups before the try.
                agentInstallHash.put("OSD_AGENT_INSTALL_STATUS", agentInstallStatus);
                agentInstallHash.put("OSD_AGENT_INSTALL_CODE", agentInstalled);
                agentInstallHash.put("OSD_AGENT_INSTALL_REMARKS", statusRemarks);
                
                return agentInstallHash;
        }
}
