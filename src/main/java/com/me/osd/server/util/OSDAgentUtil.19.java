package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDAgentUtil  {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Method to trigger send the encryption details to imaging agent for encryption/decryption.
     *
     * @param imageID    image handle id.
     * @param clientID   image resource handle id.
     * @param clientType client type.
     * @param imageDO    image object.
     */
    public void sendOfflineImageDetailsJSON(Long imageID, Long clientID, String clientType, DataObject imageDO) {
        try {
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            innerObj.put("IMAGE_ID", imageID);
            innerObj.put("ENCRYPTION_DETAILS", getImageEncryptionDetails(imageDO));
            requestObj.put("OfflineImageDetails", innerObj);
            this.sendDataToAgent(clientID, requestObj.toString(), clientType, false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while sending Offline Image details JSON : ", e);
        }
    }

    public JSONObject getImageEncryptionDetails(DataObject imageDO) throws Exception {
        JSONObject imageEncryptionDetails = new JSONObject();
        if (imageDO != null) {
            final Row imagingAttributesRow = imageDO.getRow("OSImagingAttributes");
            if (Boolean.parseBoolean(String.valueOf(imagingAttributesRow.get("IS_ENCRYPTED")))) {
                imageEncryptionDetails.put("IS_ENCRYPTED", imagingAttributesRow.get("IS_ENCRYPTED"));
                imageEncryptionDetails.put("ENCRYPTION_LIB", imagingAttributesRow.get("ENCRYPTION_LIB"));
                imageEncryptionDetails.put("ENCRYPTION_KEY", ApiFactoryProvider.getCryptoAPI().
                        encrypt(imagingAttributesRow.get("ENCRYPTION_KEY").toString(), Integer.valueOf(9)).toString());
                imageEncryptionDetails.put("ENC_TYPE", 9);
                imageEncryptionDetails.put("IS_PROTECTED", imagingAttributesRow.get("IS_PROTECTED"));
            } else {
                imageEncryptionDetails.put("IS_ENCRYPTED", imagingAttributesRow.get("IS_ENCRYPTED"));
            }
        }
        return imageEncryptionDetails;
    }

    public void processServerURLRequest(Hashtable<String, Object> requestURLHash) throws Exception {
        try {
            Long clientID = Long.parseLong(requestURLHash.get("CLIENT_ID").toString());
            int requestType = Integer.parseInt(requestURLHash.get("REQUEST_TYPE").toString());
            String responseURL = "";
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            switch (requestType) {
                case 1:
                    Long osdResourceID = Long.parseLong(requestURLHash.get("OSD_RESOURCE_ID").toString());
                    responseURL = "/webclient#/uems/osd/images/create";
                    if (osdResourceID == -1L) {
                        String computerName = requestURLHash.get("COMPUTER_NAME").toString();
                        String computerDomainName = requestURLHash.get("COMPUTER_DOMAIN_NAME").toString();
                        osdResourceID = OSDUtil.getInstance().getOSDResourceID(computerName, computerDomainName, CustomerInfoUtil.getInstance().getCustomerId());
                    }
                    if (osdResourceID != -1L) {
                        responseURL += "?resID=" + osdResourceID;
                    }
                    if (CustomerInfoUtil.getInstance().isMSP()) {
                        responseURL += "&customerID=" + CustomerInfoUtil.getInstance().getCustomerId();
                    }
                    break;
                case 2:
                    int errorCode = Integer.parseInt(requestURLHash.get("INTERNAL_ERROR_CODE").toString());
                    errorCode = (errorCode == 200) ?
                            Integer.parseInt(requestURLHash.get("SYSTEM_ERROR_CODE").toString()) : errorCode;
                    responseURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, null);
                    break;
            }
            innerObj.put("URL", responseURL);
            requestObj.put("ServerURLResponse", innerObj);
            this.sendDataToAgent(clientID, requestObj.toString(), "OSD", false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while sending Image validation JSON : ", e);
            throw e;
        }
    }

    public JSONArray getShareRepositoryJSONArray(int storageType, Long roID) throws Exception {
        try {
            JSONArray shareRepositoryJSONArray = new JSONArray();
            DataObject shareRepositoryDO = OSDShareRepository.getInstance().getShareRepositoryCredentialDO(storageType, roID);
            Iterator<Row> shareRepositoryIte = shareRepositoryDO.getRows("ShareRepository");
            while (shareRepositoryIte.hasNext()) {
                Row shareRepositoryRow = shareRepositoryIte.next();
                String shareLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
                String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
                String fqdn = shareRepositoryRow.get("FQDN").toString();
                String lastAccess = shareRepositoryRow.get("LAST_ACCESS").toString();
                Row credentialRow = shareRepositoryDO.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, 0));
                Long shareRepositoryID = (Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID");
                String userName = credentialRow.get("CRD_USERNAME").toString();
                String password = credentialRow.get("CRD_PASSWORD").toString();
                int encType = Integer.parseInt(credentialRow.get("CRD_ENC_TYPE").toString());
                shareRepositoryJSONArray.put(getStorageDetailsJSON(shareRepositoryID, shareLocation, credentialID, userName, password, encType, ipAddress, fqdn, lastAccess));
            }
            return shareRepositoryJSONArray;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Storage Repository JSONArray : ", e);
            throw e;
        }
    }

    public JSONObject getStorageDetailsJSON(Long shareRepositoryID, String saveLocation, Long credentialID, String userName, String password, int encType, String ipAddress, String fqdn, String lastAccess) throws Exception {
        try {
            JSONObject storageDetails = new JSONObject();
            storageDetails.put("SHARE_REPOSITORY_ID", shareRepositoryID);
            storageDetails.put("SAVE_LOCATION", saveLocation);
            storageDetails.put("STORAGE_TYPE", 1);
            storageDetails.put("IP_ADDRESS", ipAddress);
            storageDetails.put("FQDN", fqdn);
            storageDetails.put("LAST_ACCESS", Integer.parseInt(lastAccess));
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, 0);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            String computerName = "";
            if (saveLocation.indexOf("\\", 2) == -1) {
                computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
            } else {
                computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
            }
            storageDetails.put("ID", credentialID);
            storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
            storageDetails.put("COMPUTER_NAME", computerName);
            storageDetails.put("NAME", userName);
            storageDetails.put("DESCRIPTION", password);
            storageDetails.put("ENC_TYPE", encType);
            return new JSONObject().put("STORAGE_DETAILS", storageDetails);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Storage details JSON : ", e);
            throw e;
        }
    }

    public void sendUninstallAgentRequest(Long clientID) {
        try {
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            innerObj.put("ACTIVE_APPLICATION", 1);
            innerObj.put("REQUEST_TYPE", 23);
            requestObj.put("OSDRequest", innerObj);
            this.sendDataToAgent(clientID, requestObj.toString(), "OSD", false);
            osdLogger.log(Level.INFO, "Agent with ResourceID : " + clientID + " uninstalled successfully");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while uninstalling agent : ", e);
        }
    }

    public void processShareValidationRequest(Hashtable<String, Object> parsedJsonContent) throws Exception {
        try {
            Long osdResourceID = Long.parseLong(parsedJsonContent.get("CLIENT_ID").toString());
            Long shareRepositoryID = Long.parseLong(parsedJsonContent.get("SHARE_REPOSITORY_ID").toString());
            Long repositoryFreeSize = Long.parseLong(parsedJsonContent.get("REPOSITORY_FREE_SIZE").toString());
            int status = Integer.parseInt(parsedJsonContent.get("STATUS").toString());
            int internalErrorCode = Integer.parseInt(parsedJsonContent.get("INTERNAL_ERROR_CODE").toString());
            int systemErrorCode = Integer.parseInt(parsedJsonContent.get("SYSTEM_ERROR_CODE").toString());
            String message = parsedJsonContent.get("OSD_STATUS_MSG").toString();
            DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID);
            if (!shareRepoDO.isEmpty()) {
                Row row = shareRepoDO.getFirstRow("ShareRepository");
                row.set("REPOSITORY_FREE_SIZE", repositoryFreeSize);
                row.set("LAST_UPDATE_TIME", System.currentTimeMillis());
                row.set("IS_SHARE_AVAILABLE", status == 1);
            }
            JSONObject shareValidationJSON = new JSONObject();
            shareValidationJSON.put("SHARE_REPOSITORY_ID", shareRepositoryID);
            shareValidationJSON.put("REPOSITORY_FREE_SIZE", repositoryFreeSize);
            shareValidationJSON.put("STATUS", status);
            shareValidationJSON.put("INTERNAL_ERROR_CODE", internalErrorCode);
            shareValidationJSON.put("SYSTEM_ERROR_CODE", systemErrorCode);
            shareValidationJSON.put("OSD_STATUS_MSG", message);
            String cacheName = "SHARE_VALIDATE_RESPONSE_" + osdResourceID;
            ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName, 2);
            ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, shareValidationJSON.toString(), 2);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in processing share validation response from agent : ", ex);
        }
    }

    public void processAgentStatus(Long osdResourceID, String remarks, int agentInstallStatus) throws Exception {
        try {
            DataObject resourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
            if (!resourceDO.isEmpty()) {
                Row resourceRow = resourceDO.getFirstRow("OSDResource");
                resourceRow.set("REMARKS", remarks);
                resourceRow.set("AGENT_INSTALLATION_STATUS", agentInstallStatus);
                resourceDO.updateRow(resourceRow);
                SyMUtil.getPersistence().update(resourceDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updating osd-resource details for resource - {0}, {1}", new Object[]{osdResourceID, e});
            throw e;
        }
    }

    public Hashtable getMSTProperties(HashMap<String, Object> serverHash, String osdAgentInstallationType, Long remoteOfficeID, Long customerID) {
        Hashtable mstHash = new Hashtable();
        try {
            Properties webSettingsProps = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings();
            OSDUtil.getInstance().updateDefaultCustomerIsLogoEnable(customerID);
            Properties customerInfoProps = CustomerInfoUtil.getInstance().getCustomerInfo(customerID);
            Properties dcServerInfoProps = SyMUtil.getDCServerInfo();
            mstHash.put("SERVERNAME", serverHash.get("SERVER_FQDN").toString());
            mstHash.put("SERVERIPADDRESS", serverHash.get("SERVER_MAC_IPADDR").toString());
            mstHash.put("SERVERSECIPADDRESS", serverHash.get("SERVER_SEC_IPADDR").toString());
            mstHash.put("SERVERPORT", serverHash.get("SERVER_PORT").toString());
            mstHash.put("SERVERFLATNAME", serverHash.get("SERVER_MAC_NAME").toString());
            mstHash.put("SERVERSECUREPORT", serverHash.get("HTTPS_PORT").toString());
            mstHash.put("Manufacturer", "AcmeSoft");
            mstHash.put("AGENTVERSION", serverHash.get("AGENT_VERSION").toString());
            mstHash.put("ProductVersion", serverHash.get("AGENT_VERSION").toString());
            mstHash.put("WSPORT", webSettingsProps.getProperty("ws.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort())));
            mstHash.put("WSSPORT", webSettingsProps.getProperty("wss.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getSSLPort())));
            mstHash.put("SERVERINSTALLTIME", dcServerInfoProps.get("SERVER_HASH_ID").toString());
            mstHash.put("ISWSCLIENTCONNECTED", "0");
            mstHash.put("WSPOLLTIME", "15000");
            mstHash.put("WSTIMEOUT", "18000000");
            if (OSDUtil.getInstance().getSecureCommunicationStatus()) {
                mstHash.put("SERVERPROTOCOL", "https");
            } else {
                mstHash.put("SERVERPROTOCOL", "http");
            }
            mstHash.put("ENABLEREMOTEOFFICEMGMT", "no");
            mstHash.put("REMOTEOFFICEID", remoteOfficeID.toString());
            mstHash.put("REMOTEOFFICENAME", DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID));
            Hashtable roProxyHash = DCOSDUtil.getInstance().getProxyDetailsForRO(remoteOfficeID);
            Boolean isProxyEnabled = Boolean.parseBoolean(roProxyHash.get("IsEnabled").toString());
            mstHash.put("ENABLEPROXY", (isProxyEnabled) ? "yes" : "no");
            if (isProxyEnabled) {
                mstHash.put("PROXYSERVERNAME", roProxyHash.get("ServerName"));
                mstHash.put("PROXYPORT", roProxyHash.get("Port").toString());
                mstHash.put("PROXYUSERNAME", roProxyHash.get("UserName"));
                mstHash.put("PROXYPASSWORD", roProxyHash.get("Password"));//No I18N
                mstHash.put("PROXYENCTYPE", String.valueOf(9));
            }
            mstHash.put("ALLUSERS", "1");
            mstHash.put("ENABLESILENT", "YES");
            mstHash.put("MSPNAME", customerInfoProps.get("MSP_NAME").toString());
            mstHash.put("CUSTOMERNAME", customerInfoProps.get("CUSTOMER_NAME").toString());
            mstHash.put("CUSTOMERID", customerID.toString());
            mstHash.put("MSIRESTARTMANAGERCONTROL", "Disable");
            mstHash.put("AGENTINSTALLSTATUS", osdAgentInstallationType);
            mstHash.put("CertLastModifiedTime", String.valueOf(OSDUtil.getInstance().getSecureCommDetailsJSONLastModTime(customerID)));//No I18N
            mstHash.put("IsThirdPartyCertEnabled", (OSDUtil.getInstance().getSCValue()) ? "1" : "0");

            Properties authProps = OSDApiFactoryProvider.getOSDAPI().getDSAuthProps(remoteOfficeID, customerID);
            if (authProps.isEmpty()) {
                authProps = OSDUtil.getInstance().getAuthProperties();
            }
            mstHash.put("VALUE1", authProps.get("VALUE1").toString());
            mstHash.put("VALUE2", authProps.get("VALUE2").toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting MST properties...", e);
        }
        return mstHash;
    }

    public void processPartitionStatus(String incomingJSON) throws Exception {
        try {
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
            JSONObject jsonObject;
            String jsonString;
            Enumeration<String> headers = parsedJson.keys();
            while (headers.hasMoreElements()) {
                String incomingJSONHeader = headers.nextElement();
                Hashtable<String, Object> parsedJsonContent = (Hashtable) parsedJson.get(incomingJSONHeader);
                switch (incomingJSONHeader) {
                    case "PartitionDetails":
                        osdLogger.log(Level.INFO, "Received JSON for Partition details...");
                        Long osdResourceID = Long.valueOf(parsedJsonContent.get("OSD_RESOURCE_ID").toString());
                        jsonObject = (JSONObject) json;
                        jsonString = jsonObject.getJSONObject(incomingJSONHeader).put("ClientID", osdResourceID).toString();
                        this.processPartitionDetailsJSON(osdResourceID, jsonString);
                        break;
                    case "PartitionShrink":
                        osdLogger.log(Level.INFO, "Received JSON for Partition shrink status...");
                        this.processPartitionShrinkStatusJSON(parsedJsonContent, incomingJSON);
                        break;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Remote Office Agent install status JSON..." + e);
            throw e;
        }
    }

    /**
     * Method to get the CustomerId from payload and API request param.
     *
     * @param payloadValidationParams Payload with that request, containing CustomerId params(if any).
     * @param incomingJSON            Incoming JSON string.
     * @return Long type customer id.
     * @throws Exception
     */
    public Long getCustomerIDFromQueryParamOrPayload(HashMap payloadValidationParams, String incomingJSON) throws Exception {
        Long customerID = null;
        try {
            if (payloadValidationParams.containsKey("CustomerId") && payloadValidationParams.get("CustomerId") != null && !payloadValidationParams.get("CustomerId").toString().trim().isEmpty()) {
                customerID = Long.parseLong(payloadValidationParams.get("CustomerId").toString());
                osdLogger.log(Level.INFO, "Getting CustomerId {0} from Params...", customerID);
            } else {
                customerID = getCustomerIDFromPayload(incomingJSON);
            }
            if (customerID == null) {
                if (CustomerInfoUtil.getInstance().isMSP()) {
                    osdLogger.log(Level.WARNING, "Exception caught while retrieving CustomerId from getCustomerIDFromQueryParamOrPayload...");
                    throw new Exception("Exception caught while retrieving CustomerId from getCustomerIDFromQueryParamOrPayload...");
                } else {
                    customerID = CustomerInfoUtil.getInstance().getCustomerId();
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while retrieving CustomerId from params and payload...{0}", e);
            throw e;
        }
        return customerID;
    }

    /**
     * Method to get the CustomerId from payload.
     *
     * @param incomingJSON Incoming JSON string, Which will be checked for the CustomerID explicitly.
     * @return Long type customer id.
     * @throws Exception
     */
    public Long getCustomerIDFromPayload(String incomingJSON) throws Exception {
        Long customerID = null;
        try {
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
            Enumeration<String> headers = parsedJson.keys();
            while (headers.hasMoreElements()) {
                String incomingJSONHeader = headers.nextElement();
                Hashtable<String, Object> parsedJsonContent = (Hashtable) parsedJson.get(incomingJSONHeader);
                String customerIDStr = null;
                customerIDStr = (parsedJsonContent.get("CUSTOMER_ID") != null) ? parsedJsonContent.get("CUSTOMER_ID").toString() : null;
                if (customerIDStr != null && !customerIDStr.trim().isEmpty()) {
                    customerID = Long.valueOf(customerIDStr);
                    osdLogger.log(Level.INFO, "Getting CustomerId {0} from Payload for {1}", new Object[]{customerID, incomingJSONHeader});
                    break;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while retrieving CustomerId from payload...{0}", e);
            throw e;
        }
        return customerID;
    }
}
