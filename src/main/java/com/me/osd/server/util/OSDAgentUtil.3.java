package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDAgentUtil
{

  private Logger osdLogger = Logger.getLogger("OSDLogger");

  public void sendDiskInfoRequestDataToAgent(Long clientID,
      Boolean checkLiveStatus) throws Exception
  {
    try {
      JSONObject requestObj = new JSONObject();
      JSONObject innerObj = new JSONObject();

      innerObj.put("ACTIVE_APPLICATION", 4);
      innerObj.put("REQUEST_TYPE", 5);
      requestObj.put("OSDRequest", innerObj);

      this.sendDataToAgent(clientID, requestObj.toString(), "OSD", checkLiveStatus);
    }
    catch (Exception e) {
      this.osdLogger
          .log(Level.WARNING, "Caught exception in sendDiskInfoRequestDataToAgent()", e);
      updateErrorRow(clientID, 3,
          I18N.getMsg("osd.common.COMMUNICATION_FAILED", new Object[0]), 61001);
    }
  }

  public void sendUSMTUserProfileInfoRequest(Long usmtBackupID, Boolean checkLiveStatus)
      throws Exception
  {
    Long osdResourceID = null;
    try {
      DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance()
          .getUSMTBackupDetailsDO(usmtBackupID);
      Row usmtBackupDetailsRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");

      osdResourceID = Long.parseLong(usmtBackupDetailsRow.get("OSD_RESOURCE_ID")
          .toString());
      Long shareRepositoryID = Long.parseLong(usmtBackupDetailsRow.get("USMT_LOCATION_ID")
          .toString());
      boolean isUSMTComponentExists = OSDUsmtBackupUtil.getInstance()
          .checkIfUSMTComponentsExists();
      if (!isUSMTComponentExists) {
        this.osdLogger
            .log(
            Level.INFO,
            "Waiting for Adk tool installation to initiate usmt backup in resource osdResourceID : {0} usmtBackupID : {1}",
            new Object[] { osdResourceID, usmtBackupID });
        usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", Integer.valueOf(10));
        usmtBackupDetailsRow.set("REMARKS",
            I18N.getMsg("osd.usmtLib.WAITING_FOR_ADK_INSTALL", new Object[0]));
        usmtBackupDetailsRow.set(
            "REMARKS_EN",
            I18NUtil.transformRemarksInEnglish(
            I18N.getMsg("osd.usmtLib.WAITING_FOR_ADK_INSTALL",
            new Object[0]), null));
      }
      else if (!OSDUsmtBackupUtil.getInstance().isImageRepositoryFreeForUsmtBackup(
          shareRepositoryID))
      {
        this.osdLogger
            .log(
            Level.WARNING,
            "Backup moved to waiting state as usmt backup inprogress count in Image repository reached max");
        usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", Integer.valueOf(11));
        usmtBackupDetailsRow.set("REMARKS", I18N.getMsg(
            "osd.usmtLib.WAITING_FOR_IMAGE_REPOSITORY", new Object[0]));
        usmtBackupDetailsRow.set(
            "REMARKS_EN",
            I18NUtil.transformRemarksInEnglish(
            I18N.getMsg("osd.usmtLib.WAITING_FOR_IMAGE_REPOSITORY", new Object[0]), null));
      }
      else
      {
        JSONObject requestObj = new JSONObject();
        JSONObject innerObj = new JSONObject();
        innerObj.put("PROFILE_REQ_TYPE", 0);
        innerObj.put("OSD_RESOURCE_ID", osdResourceID);
        innerObj.put("USMT_BACKUP_ID", usmtBackupID);
        innerObj.put("USMT_BACKUP_MODE", usmtBackupDetailsRow.get("USMT_BACKUP_MODE"));
        innerObj.put("USMT_USER_SETTINGS",
            usmtBackupDetailsRow.get("USMT_USER_SETTINGS"));

        requestObj.put("UserProfileReq", innerObj);
        this.sendDataToAgent(osdResourceID, requestObj.toString(), "OSD", checkLiveStatus);

        usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", Integer.valueOf(13));
        usmtBackupDetailsRow.set("REMARKS",
            I18N.getMsg("osd.usmtLib.FETCHING_USER_PROFILE_DETAILS", new Object[0]));
        usmtBackupDetailsRow
            .set(
            "REMARKS_EN",
            I18NUtil.transformRemarksInEnglish(
            I18N.getMsg("osd.usmtLib.FETCHING_USER_PROFILE_DETAILS",
            new Object[0]), null));
        this.osdLogger.log(Level.INFO, "Usmt Backup request sent to agent usmtBackupID {0}",
            new Object[] { usmtBackupID });
      }
      usmtBackupDetailsDO.updateRow(usmtBackupDetailsRow);
      SyMUtil.getPersistence().update(usmtBackupDetailsDO);
    }
    catch (Exception e) {
      this.osdLogger.log(Level.WARNING,
          "Caught exception in sendUSMTUserProfileInfoRequest()", e);
      updateErrorRow(osdResourceID, 7,
          I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]),
          61001);
      OSDUsmtBackupUtil.getInstance().updateUsmtBackupStatus(usmtBackupID,
          0,
          I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]));
    }
  }

  public void processUSMTUserProfileRequestdata(Long clientID,
      Hashtable<String, Object> parsedJsonContent) throws Exception
  {
    try {
      Integer usmtProfileReqType = Integer.parseInt(parsedJsonContent.get(
          "PROFILE_REQ_TYPE").toString());
      Integer usmtProfileState = 0;
      if (usmtProfileReqType.intValue() != 10) {
        usmtProfileState = Integer.parseInt(parsedJsonContent.get("PROFILE_STATE")
            .toString());
      }

      // Profile state 7 marks an error response from the agent
      if (usmtProfileState.intValue() == 7) {
        switch (usmtProfileReqType.intValue()) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
          OSDUsmtBackupUtil.getInstance().processUSMTBackupErrorResponseJSON(
              parsedJsonContent, usmtProfileReqType);
          break;
        case 6:
        case 7:
        case 8:
        case 9:
          OSDUsmtRestoreUtil.getInstance().processUSMTRestoreErrorResponseJSON(
              parsedJsonContent, usmtProfileReqType);
        }
      }
      else
        switch (usmtProfileReqType.intValue()) {
        case 0:
          this.osdLogger.log(Level.INFO,
              "Processing USMT User Profile Details from agent");
          if (Integer.parseInt(parsedJsonContent.get("USMT_BACKUP_MODE").toString()) == 1) {
            String jsonString = new JSONObject(parsedJsonContent).toString();
            OSDUsmtBackupUtil.getInstance().processUSMTUserProfileDetailsJSON(
                parsedJsonContent, jsonString);
          }
          else {
            OSDUsmtBackupUtil.getInstance().startUSMTBackup(parsedJsonContent);
          }

          break;
        case 1:
          this.osdLogger
              .log(
              Level.INFO,
              "Process for USMT User Profile Extended Details is not added Invalid code");
          break;
        case 2:
          OSDUsmtBackupUtil.getInstance().processUSMTBackupProgressResponseJSON(
              parsedJsonContent, usmtProfileState, clientID);
          break;
        case 3:
        case 4:
        case 5:
          OSDUsmtBackupUtil.getInstance().processUSMTBackupActionResponseJSON(
              parsedJsonContent, usmtProfileReqType);
          break;
        case 6:
          OSDUsmtRestoreUtil.getInstance().processUSMTRestoreProgressResponseJSON(
              parsedJsonContent, usmtProfileState);
          break;
        case 7:
        case 8:
        case 9:
          OSDUsmtRestoreUtil.getInstance().processUSMTRestoreActionResponseJSON(
              parsedJsonContent, usmtProfileReqType);
          break;
        case 10:
          OSDUsmtRestoreUtil.getInstance().sendUSMTMigrationDetailsToAgent(clientID,
              parsedJsonContent);
        }
    }
    catch (Exception e) {
      this.osdLogger.log(Level.WARNING,
          "Caught exception in processUSMTUserProfileRequestdata()", e);
    }
  }

  public void sendOSDResourceIDToAgent(Long clientID, Long resourceID)
      throws Exception
  {
    try {
      JSONObject header = new JSONObject();
      JSONObject params = new JSONObject();

      params.put("STATE", 1);
      params.put("OSD_RESOURCE_ID", resourceID);

      header.put("AgentResourceState", params);

      this.sendDataToAgent(clientID, header.toString(), "OSD", false);
    }
    catch (Exception e) {
      this.osdLogger
          .log(Level.WARNING, "Caught exception in sendOSDResourceIDToAgent()", e);
      updateErrorRow(resourceID, 1,
          I18N.getMsg("osd.common.COMMUNICATION_FAILED", new Object[0]), 61001);
    }
  }

  public void populateUserAccountsInImage(Hashtable<String, Object> parsedJsonContent)
  {
    try {
      Long imageID = Long.parseLong(parsedJsonContent.get("IMAGE_ID").toString());
      if (imageID.longValue() == -1L) {
        imageID = getOfflineImageID(parsedJsonContent);
      }

      ArrayList<Hashtable<String, Object>> userAccountsList = (ArrayList)parsedJsonContent.get("UserAccounts");

      if (userAccountsList.size() != 0) {
        DataObject userAccountDO = SyMUtil.getPersistence().constructDataObject();
        for (Hashtable<String, Object> userAccount : userAccountsList) {
          Hashtable<String, Object> userAccountDetails = (Hashtable)userAccount.get("UserAccount");
          Row userAccountRow = new Row("UserAccountsInImage");
          userAccountRow.set("USER_ACCOUNT_NAME",
              userAccountDetails.get("USER_NAME").toString());
          userAccountRow.set("USER_ACCOUNT_GROUP",
              userAccountDetails.get("GROUP_NAME").toString());
          userAccountRow.set("IMAGE_ID", imageID);
          userAccountRow.set("USER_SID",
              userAccountDetails.get("USER_SID").toString());
          userAccountRow.set("USER_TYPE",
              Integer.valueOf(Integer.parseInt(userAccountDetails.get("IS_DOMAIN_USER")
              .toString())));
          userAccountDO.addRow(userAccountRow);
        }
        SyMUtil.getPersistence().add(userAccountDO);
      }
    }
    catch (Exception ex) {
      this.osdLogger.log(Level.WARNING,
          "Caught exception in populateUserAccountsInImage()", ex);
    }
  }

  public void populateAgentAndComputerDetails(Hashtable<String, Object> parsedJsonContent)
      throws Exception
  {
    try
    {
      Long resourceID = getResourceIDFromJSON(parsedJsonContent);
      Long remoteOfficeID = Long.valueOf(parsedJsonContent.get("BRANCH_OFFICE_ID")
          .toString());
      OSDRemoteOfficeUtil.getInstance().removeComputerFromAgentInstallReqJSON(
          resourceID, remoteOfficeID, CustomerInfoUtil.getInstance()
          .getCustomerId());

      DataObject detailsDO = SyMUtil.getPersistence().get(
          "OSDResource",
          new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0));
      if (detailsDO.isEmpty()) {
        this.osdLogger.log(Level.INFO, "DO is empty for resourceID : " + resourceID);
        return;
      }

      int isOffline = 0;
      if (parsedJsonContent.containsKey("IS_OFFLINE_IMAGE")) {
        isOffline = Integer.parseInt(parsedJsonContent.get("IS_OFFLINE_IMAGE").toString());
      }

      // The agent still reports a temporary ID; tell it the real resource ID
      if ((parsedJsonContent.containsKey("TIMESTAMP")) &&
          (Long.parseLong(parsedJsonContent.get("TIMESTAMP").toString()) != resourceID.longValue()) && 
          (isOffline == 0)) {
        this.sendOSDResourceIDToAgent(
            Long.valueOf(parsedJsonContent.get("TIMESTAMP").toString()), resourceID);
      }

      Row detailsRow = detailsDO.getFirstRow("OSDResource");
      Set<String> columns = parsedJsonContent.keySet();

      if ((parsedJsonContent.get("MANUFACTURER_NAME") != null) &&
          (parsedJsonContent.get("MODEL_NAME") != null)) {
        Long resourceManufacturerID = OSDUtil.getInstance().getManufacturerID(
            parsedJsonContent.get("MANUFACTURER_NAME").toString());
        Long resourceModelID = OSDUtil.getInstance().getModelID(
            parsedJsonContent.get("MODEL_NAME").toString());
        addResourceComputerDetails(resourceID, resourceManufacturerID, resourceModelID);
      }

      int existingAgentType = ((Integer)detailsDO.getFirstValue("OSDResource",
          "AGENT_TYPE")).intValue();

      if (parsedJsonContent.containsKey("OSD_AGENT_INSTALLATION_STATUS"))
      {
        String agentInstallStatus = parsedJsonContent.get(
            "OSD_AGENT_INSTALLATION_STATUS").toString();
        int newAgentType = getInstance().getAgentTypeFromAgentInstallStatus(
            agentInstallStatus);
        int combinedAgentType = OSDUtil.getInstance().getCombinedAgentType(
            existingAgentType, newAgentType);
        detailsRow.set("AGENT_TYPE", Integer.valueOf(combinedAgentType));
        detailsRow.set("AGENT_INSTALL_TYPE", agentInstallStatus);
      }

      if (existingAgentType == 2) {
        detailsRow.set("AGENT_TYPE",
            Integer.valueOf(OSDUtil.getInstance().getCombinedAgentType(existingAgentType, 1)));
      }

      // Copy every non-empty JSON value whose key matches an OSDResource column
      List cols = detailsRow.getColumns();
      for (String column : columns) {
        if (cols.contains(column)) {
          Object columnValue = parsedJsonContent.get(column);
          if ((columnValue != null) && (!"".equals(columnValue))) {
            detailsRow.set(column, columnValue);
          }
        }
      }

      detailsRow.set("AGENT_INSTALLATION_STATUS", Integer.valueOf(1));
      detailsDO.updateRow(detailsRow);
      SyMUtil.getPersistence().update(detailsDO);

      String agentInstallationCacheName = new StringBuilder().append(
          resourceID).append("_").append("OSD_AGENT_INSTALLATION_CACHE")
          .toString();
      ApiFactoryProvider.getCacheAccessAPI().putCache(agentInstallationCacheName,
          Boolean.valueOf(true), 2);

      this.osdLogger.log(Level.INFO,
          "Agent Installation Cache updated true for resourceID : " + resourceID);
      populateDomainDetails(parsedJsonContent);
    }
    catch (Exception e) {
      this.osdLogger.log(Level.WARNING, "Caught exception in populateAgentAndComputerDetails()",
          e);
    }
  }

  public void populateDomainDetails(Hashtable<String, Object> parsedJsonContent) throws Exception
  {
    try {
      String domainName = parsedJsonContent.get("COMPUTER_DOMAIN_NAME").toString();

      if (!DomainHandler.getInstance().isDomainDetailsAvailableInDB(
          domainName, CustomerInfoUtil.getInstance().getDefaultCustomer())) {
        this.osdLogger.log(Level.INFO, "Domain details not available for domain : " + domainName);

        Properties prop = new Properties();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        prop.put("DOMAIN_NETBIOS_NAME", domainName);
        prop.put("CUSTOMER_ID", customerID);

        if ((parsedJsonContent.containsKey("AD_DOMAIN_NAME")) && 
            (parsedJsonContent.containsKey("DC_NAME")) && 
            (parsedJsonContent.containsKey("IS_DOMAIN")) && 
            (parsedJsonContent.containsKey("DOMAIN_GUID"))) {
          prop.put("AD_DOMAIN_NAME", parsedJsonContent.get("AD_DOMAIN_NAME"));
          prop.put("DC_NAME", parsedJsonContent.get("DC_NAME"));
          prop.put("IS_AD_DOMAIN", 
              Long.parseLong((String)parsedJsonContent.get("IS_DOMAIN")) == 1L ? "true" : "false");

          prop.put("GUID", parsedJsonContent.get("DOMAIN_GUID"));
        }

        Column dnameCol = Column.getColumn("Resource", "NAME");
        Criteria criteria = new Criteria(dnameCol, domainName, 0, false);

        Column typeCol = Column.getColumn("Resource", "RESOURCE_TYPE");
        criteria = criteria.and(new Criteria(typeCol, Integer.valueOf(5), 0));

        Criteria custCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), 
            customerID, 0);
        criteria = criteria.and(custCri);

        Properties domainProps = null;

        DataObject resultDO = DomainHandler.getInstance().getDomainsDO(criteria);
        if (!resultDO.isEmpty()) {
          Row resRow = resultDO.getRow("Resource");
          Row mdRow = resultDO.getRow("ManagedDomain");
          Row configRow = resultDO.getRow("ManagedDomainConfig");

          domainProps = SoMADUtil.getInstance().constructManagedDomainProps(resRow, mdRow, 
              configRow);
        }
        addManagedDomainInfo(prop, domainProps);
      } else {
        this.osdLogger.log(Level.INFO, "Domain details already available for domain : " + domainName);
      }
    } catch (Exception e) {
      this.osdLogger.log(Level.WARNING, "Exception in populateDomainDetails() : ", e);
    }
  }

  private Properties addManagedDomainInfo(Properties prop, Properties domainProps)
      throws Exception
  {
    try
    {
      String domainName = (String)prop.get("DOMAIN_NETBIOS_NAME");
      Long customerId = (Long)prop.get("CUSTOMER_ID");

      Long domainResourceID = null;
      Boolean isADDomain = null;
      Boolean hasManagedComputers = null;
      boolean update = false;

      if (domainProps != null) {
        domainResourceID = (Long)domainProps.get("RESOURCE_ID");
        isADDomain = (Boolean)domainProps.get("IS_AD_DOMAIN");
        hasManagedComputers = (Boolean)domainProps.get("HAS_MANAGED_COMPUTERS");
      }

      if ((domainResourceID == null) || (isADDomain == null)) {
        this.osdLogger.log(
            Level.INFO,
            "Domain data is not available in DB, going to update domain details of domain :" + 
            domainName);

        if (domainResourceID == null) {
          this.osdLogger
              .log(
              Level.INFO,
              "Resource and ManagedDomain rows are not available in DB. Going to update both the tables");
        }

        if ((domainResourceID != null) && (isADDomain == null)) {
          this.osdLogger
              .log(
              Level.INFO,
              "Resource row is available in DB. ManagedDomain row is not available in DB. Going to update ManagedDomain table.");
        }

        update = true;
      }

      if ((hasManagedComputers != null) && 
        (hasManagedComputers.booleanValue() == Boolean.FALSE.booleanValue())) {
        update = true;
      }

      if (update) {
        Properties props = new Properties();
        props.setProperty("DOMAIN_NETBIOS_NAME", domainName);
        props.put("CUSTOMER_ID", customerId);
        props.setProperty("HAS_MANAGED_COMPUTERS", "false");

        if ((prop.containsKey("AD_DOMAIN_NAME")) && 
          (prop.containsKey("DC_NAME")) && 
          (prop.containsKey("IS_AD_DOMAIN")) && 
          (prop.containsKey("GUID"))) {
          props.setProperty("GUID", (String)prop.get("GUID"));
          props.setProperty("DC_NAME", (String)prop.get("DC_NAME"));
          props.setProperty("IS_AD_DOMAIN", (String)prop.get("IS_AD_DOMAIN"));
          props.setProperty("AD_DOMAIN_NAME", (String)prop.get("AD_DOMAIN_NAME"));
        }
        DomainHandler.getInstance().addOrUpdateManagedDomain(props);

        this.osdLogger.log(Level.INFO, "Added/Updated domain info for the domain :" + 
            domainName + " in DB successfully!");
      }

      return domainProps;
    }
    catch (SyMException e) {
      this.osdLogger.log(Level.WARNING, "Exception in addManagedDomainInfo() : ", e);
      throw e;
    }
  }

  private void addResourceComputerDetails(Long resourceID, Long resourceManufacturerID,
      Long resourceModelID) throws Exception
  {
    try {
      this.osdLogger.log(Level.INFO, "Inside addResourceComputerDetails ");

      DataObject imageComputerDetailsDO = SyMUtil
          .getPersistence()
          .get("OSDImageComputerMapping",
          new Criteria(Column.getColumn("OSDImageComputerMapping", "OSD_RESOURCE_ID"), 
          resourceID, 0));

      if (imageComputerDetailsDO.isEmpty()) {
        imageComputerDetailsDO = SyMUtil.getPersistence().constructDataObject();
        Row imageComputerDetailsRow = new Row("OSDImageComputerMapping");
        imageComputerDetailsRow.set("OSD_RESOURCE_ID", resourceID);
        imageComputerDetailsRow.set("MANUFACTURER_ID", resourceManufacturerID);
        imageComputerDetailsRow.set("MODEL_ID", resourceModelID);

        imageComputerDetailsDO.addRow(imageComputerDetailsRow);
        SyMUtil.getPersistence().add(imageComputerDetailsDO);
      } else {
        Row imageComputerDetailsRow = imageComputerDetailsDO
            .getFirstRow("OSDImageComputerMapping");
        imageComputerDetailsRow.set("MANUFACTURER_ID", resourceManufacturerID);
        imageComputerDetailsRow.set("MODEL_ID", resourceModelID);
        imageComputerDetailsDO.updateRow(imageComputerDetailsRow);
        SyMUtil.getPersistence().update(imageComputerDetailsDO);
      }
    } catch (Exception ex) {
      this.osdLogger.log(Level.WARNING, "Exception in addResourceComputerDetails() : ", ex);
    }
  }
}
