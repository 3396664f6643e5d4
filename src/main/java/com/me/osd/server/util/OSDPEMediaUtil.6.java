package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.common.core.MediaUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDPEMediaUtil {

    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    MediaService mediaService = new MediaService();

    /**
     * Marks a PXE media publish as timed out, but only for the first replication row that matches.
     * Every failure is logged and swallowed, so the method always returns true whatever happened.
     */
    public boolean checkAndTimeoutPXEMediaPublish(List<Long> replicationIDs) {
        mediaLogger.log(Level.INFO, "Going to validate PXE media publish timeout for the Replication ID : {0}", replicationIDs);
        try {
            // Matches any of the given replication IDs, with replication status 1 and PE media
            // type 1. An empty or null list fails inside the try and is only logged.
            Criteria mediaReplicationCriteria = new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_ID"), replicationIDs.toArray(), 8);
            mediaReplicationCriteria = mediaReplicationCriteria.and(new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(1), 0));
            mediaReplicationCriteria = mediaReplicationCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), Integer.valueOf(1), 0));
            DataObject mediaReplicationDO = getPXEMediaReplicationDO(mediaReplicationCriteria);
            if (mediaReplicationDO != null && !mediaReplicationDO.isEmpty()) {
                // Only the first replication row and the first OSDDSDetails row are examined, even
                // when several replication IDs match.
                Row mediaReplicationRow = mediaReplicationDO.getFirstRow("MediaReplicationDetails");
                Row osdDSDetails = mediaReplicationDO.getFirstRow("OSDDSDetails");
                if (mediaReplicationRow != null && osdDSDetails != null) {
                    long mediaID = (long) mediaReplicationRow.get("PE_MEDIA_ID");
                    long branchOfficeID = (long) mediaReplicationRow.get("BRANCH_OFFICE_ID");
                    int publishStatus = (int) osdDSDetails.get("PXE_MEDIA_PUBLISH_STATUS");
                    // Only a publish status of 2 is reset. It becomes 0 with a localized timeout
                    // remark, and any other status is left unchanged.
                    if (publishStatus == 2) {
                        mediaLogger.log(Level.INFO, "PXE media publish timeout - Media ID : {0}, Remote Office ID : {1}", new Object[]{mediaID, branchOfficeID});
                        osdDSDetails.set("PXE_MEDIA_PUBLISH_STATUS", 0);
                        osdDSDetails.set("REMARKS", I18N.getMsg("osd.ro.pxemedia.PUBLISH_TIMEOUT", new Object[0]));
                        // The changed row is marked in the DataObject first, so the persistence
                        // update that follows writes it back.
                        mediaReplicationDO.updateRow(osdDSDetails);
                        SyMUtil.getPersistence().update(mediaReplicationDO);
                    }
                }
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while checking for PXE media publish timeout :{0}", new Object[]{e});
        }
        return true;
    }

    /**
     * Returns null if the query throws. Callers must handle both a null result and an empty
     * DataObject.
     */
    public DataObject getPXEMediaReplicationDO(Criteria criteria) {
        DataObject pxeHostedDO = null;
        try {
            SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("MediaReplicationDetails"));
            pxePEMediaQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Both joins go from MediaReplicationDetails, one to PEMediaDetails on the media ID
            // and one to OSDDSDetails on the branch office. This is why the caller can filter on
            // PE_MEDIA_TYPE and read the publish status from one DataObject.
            pxePEMediaQuery.addJoin(new Join("MediaReplicationDetails", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, 2));
            pxePEMediaQuery.addJoin(new Join("MediaReplicationDetails", "OSDDSDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2));
            pxePEMediaQuery.setCriteria(criteria);
            pxeHostedDO = SyMUtil.getPersistence().get(pxePEMediaQuery);
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception occurred getting PxePublishAndMediaReplicatedQuery...", ex);
        }
        return pxeHostedDO;
    }

    /**
     * Builds the creation request (type 3) with every selected driver of the media. Errors are
     * logged and then rethrown to the caller.
     */
    public JSONObject constructMediaCreationRequest(Row mediaRow, Integer bootEnvironment) throws Exception {
        try {
            mediaLogger.log(Level.INFO, "Constructing Media creation request...");
            // The row must hold PE_MEDIA_ID, CUSTOMER_ID and BRANCH_OFFICE_ID. A missing value
            // ends in an exception, which is rethrown.
            long mediaId = Long.parseLong(mediaRow.get("PE_MEDIA_ID").toString()), customerID = Long.parseLong(mediaRow.get("CUSTOMER_ID").toString()),
                    remoteOfficeId = Long.parseLong(mediaRow.get("BRANCH_OFFICE_ID").toString());
            JSONObject peMediaInfoJSON = new JSONObject();
            getPeMediaInfoJSON(peMediaInfoJSON, mediaRow, remoteOfficeId, DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId), customerID, bootEnvironment);
            JSONArray selectedDriversListJSON = new JSONArray();
            Hashtable<String, Long> infLocationMapping = new Hashtable<>();
            ArrayList driverIdList = new ArrayList(mediaService.getMediaSelectedDrivers(mediaId, null).keySet());
            mediaService.getDriverRepositoryDetails(driverIdList, selectedDriversListJSON, infLocationMapping, remoteOfficeId, mediaId);
            // peMediaInfoJSON must already contain PE_TOOL_INFO, filled in by getPeMediaInfoJSON.
            // Every other field is written into that inner object, which is then wrapped under
            // OSDRORequest.
            JSONObject roRequestJSON = new JSONObject(), innerJSON = peMediaInfoJSON.getJSONObject("PE_TOOL_INFO");
            innerJSON.put("AddDriverList", selectedDriversListJSON);
            innerJSON.put("LOCALE", mediaService.getLocaleForMedia(mediaId));
            innerJSON.put("REQUEST_TYPE", 3); //WinPE Media Creation
            // The CLIENT_DATA_DIR is added only when media creation is not done by the DS.
            OSDUtil.getInstance().checkAndGetSecureCommDetailsJSONPath(customerID);
            if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                innerJSON.put("CLIENT_DATA_DIR", OSDUtil.getInstance().getClientDataDir(customerID));
            }
            roRequestJSON.put("OSDRORequest", innerJSON);
            mediaLogger.log(Level.INFO, "Media creation request : {0}", new Object[]{roRequestJSON.toString()});
            return roRequestJSON;
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while constructing media creation request:{0}", new Object[]{e});
            throw e;
        }
    }

    /**
     * Builds the modification request (type 4). A null remoteOfficeId falls back to the row's
     * branch office.
     */
    public JSONObject constructMediaModificationRequest(Row mediaRow, boolean includeDrivers, Long remoteOfficeId, Integer boot_environment) throws Exception {
        try {
            mediaLogger.log(Level.INFO, "Constructing Media modification request...");
            long mediaId = Long.parseLong(mediaRow.get("PE_MEDIA_ID").toString()), customerID = Long.parseLong(mediaRow.get("CUSTOMER_ID").toString());
            remoteOfficeId = (remoteOfficeId == null) ? Long.parseLong(mediaRow.get("BRANCH_OFFICE_ID").toString()) : remoteOfficeId;
            JSONObject peMediaInfoJSON = new JSONObject();
            getPeMediaInfoJSON(peMediaInfoJSON, mediaRow, remoteOfficeId, DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId), customerID, boot_environment);
            JSONArray selectedDriversListJSON = new JSONArray();
            // With includeDrivers false, both driver lists are sent empty, so the agent changes no
            // drivers.
            Object[] deletedFileNames = new Object[]{};
            if (includeDrivers) {
                Hashtable<String, Long> infLocationMapping = new Hashtable<>();
                // Drivers with status -1 are sent to be added. Drivers with status 2 are sent for
                // removal, listed by their INF file names.
                Criteria driverStatusCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "STATUS"), Integer.valueOf(-1), 0);
                ArrayList<Long> newDriverList = new ArrayList(mediaService.getMediaSelectedDrivers(mediaId, driverStatusCriteria).keySet());
                driverStatusCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "STATUS"), Integer.valueOf(2), 0);
                ArrayList<Long> deletedDriverList = new ArrayList(mediaService.getMediaSelectedDrivers(mediaId, driverStatusCriteria).keySet());
                mediaService.getDriverRepositoryDetails(newDriverList, selectedDriversListJSON, infLocationMapping, remoteOfficeId, mediaId);
                deletedFileNames = mediaService.getINFFileNames(deletedDriverList).toArray();
            }
            JSONObject roRequestJSON = new JSONObject(), innerJSON = peMediaInfoJSON.getJSONObject("PE_TOOL_INFO");
            innerJSON.put("AddDriverList", selectedDriversListJSON);
            innerJSON.put("RemoveDriverList", deletedFileNames);
            innerJSON.put("LOCALE", mediaService.getLocaleForMedia(mediaId));
            innerJSON.put("REQUEST_TYPE", 4);      //WinPE Media Modification
            OSDUtil.getInstance().checkAndGetSecureCommDetailsJSONPath(customerID);
            if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
               innerJSON.put("CLIENT_DATA_DIR", OSDUtil.getInstance().getClientDataDir(customerID));
            }
            roRequestJSON.put("OSDRORequest", innerJSON);
            mediaLogger.log(Level.INFO, "Media modification request : {0}", new Object[]{roRequestJSON, toString()});
            return roRequestJSON;
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while constructing media modification request:{0}", new Object[]{e});
            throw e;
        }
    }

    /**
     * Times out ADK tool installs that are still in status 2, 3 or -1 and sets them to 4. A null
     * adkToolIds covers all tools. Returns true only when no such installs remain, and also
     * returns true if an exception occurs.
     */
    public boolean checkAndUpdateUnprocessedADKToolInstallations(List<Long> adkToolIds, boolean validateLastUpdateTime) {
        boolean isADKToolInstallationTerminated = true;
        try {
            Criteria inProgressInstallationToolsCriteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2, 3, -1}, 8);
            Criteria inProgressTools, inProgressToolCriteria = null;
            inProgressTools = inProgressInstallationToolsCriteria;

            if(adkToolIds!=null){
                inProgressToolCriteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"), adkToolIds.toArray(), 8);
                inProgressTools = inProgressTools.and(inProgressToolCriteria);
            }
            if(validateLastUpdateTime){
                // With validateLastUpdateTime set, only records not updated in the last 900000 ms
                // (15 minutes) are timed out.
                inProgressTools = inProgressTools.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "LAST_UPDATED_TIME"), System.currentTimeMillis() - 900000L, 6));
            }

            DataObject peToolTimeOutDO = MediaUtil.getInstance().getPeToolInstallationDO(inProgressTools);
            if (!peToolTimeOutDO.isEmpty()) {
                // The setup processes and download folders are handled only outside SAS, but the
                // status update below runs in both cases.
                if (!CustomerInfoUtil.isSAS()) {
                    OSDUtil.getInstance().killWindowsProcess("adksetup.exe");
                    OSDUtil.getInstance().killWindowsProcess("adkwinpesetup.exe");
                    Iterator peToolRowItr = peToolTimeOutDO.getRows("PEToolInstallationDetails");
                    while (peToolRowItr.hasNext()) {
                        Row peToolRow = (Row) peToolRowItr.next();
                        // A download folder is removed only when its PE_TOOL_DELETE flag is true.
                        if (Boolean.valueOf(peToolRow.get("PE_TOOL_DELETE").toString())) {
                            ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(peToolRow.get("PE_TOOL_DOWNLOAD_PATH").toString());
                        }
                    }
                }
                // These set calls change every row in the DataObject to the same status, remark
                // and time.
                peToolTimeOutDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 4);
                peToolTimeOutDO.set("PEToolInstallationDetails", "REMARKS", I18N.getMsg("osd.media.tool.ADK_TOOL_INSTALL_NOT_STARTED_REMARKS_LONG", new Object[0]));
                peToolTimeOutDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
                SyMUtil.getPersistence().update(peToolTimeOutDO);
            }
            //get remaining unprocessed tool records
            if(adkToolIds ==null){
                // The check for remaining records leaves out the time filter. Records that are
                // still too recent make the result false, so they are checked again in the next
                // cycle.
                DataObject nextCycleTimeOutDO = MediaUtil.getInstance().getPeToolInstallationDO(inProgressInstallationToolsCriteria);
                isADKToolInstallationTerminated = nextCycleTimeOutDO.isEmpty();
            }
            else{
                DataObject nextCycleTimeOutDO = MediaUtil.getInstance().getPeToolInstallationDO(inProgressInstallationToolsCriteria.and(inProgressToolCriteria));
                isADKToolInstallationTerminated= nextCycleTimeOutDO.isEmpty();
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while checking for unprocessed adk tool installation :{0}", new Object[]{e});
        }
        return isADKToolInstallationTerminated;
    }

    /**
     * Expects STATUS, BRANCH_OFFICE_ID and PE_TOOL_VERSION to be present. COMPLETED_PERCENT is
     * needed for statuses 2 and 3, and ERROR_MESSAGE for status 0. Unknown statuses, including 4,
     * are ignored, and parse failures are only logged.
     */
    public void processADKInstallStatusJSON(Hashtable<String, Object> toolInstallHash) {
        try {
            int status = Integer.parseInt(toolInstallHash.get("STATUS").toString());
            Long roID = Long.parseLong(toolInstallHash.get("BRANCH_OFFICE_ID").toString());
            int winPEVersion = Integer.parseInt(toolInstallHash.get("PE_TOOL_VERSION").toString());
            // The default of -1 stays in place for the error case. Success sets it to 100.
            int completedPercent= -1;
            String remarks = "";
            switch (status) {
                case 0://Some Error from Agent
                    remarks = toolInstallHash.get("ERROR_MESSAGE").toString();
                    updateToolInstallDO(winPEVersion, roID, completedPercent, false, true, false, remarks);
                    break;
                case 1: //Successful
                    completedPercent = 100;
                    updateToolInstallDO(winPEVersion, roID, completedPercent, false, false, false, remarks);
                    break;
                case 2: //In progress
                    completedPercent = Integer.parseInt(toolInstallHash.get("COMPLETED_PERCENT").toString());
                    updateToolInstallDO(winPEVersion, roID, completedPercent, true, false, false, remarks);
                    break;
                case 3://Stopped
                    completedPercent = Integer.parseInt(toolInstallHash.get("COMPLETED_PERCENT").toString());
                    updateToolInstallDO(winPEVersion, roID, completedPercent, false, true, true, remarks);
                    break;
                case 5://ADK Installation requested. Construct DO.
                    constructToolInstallDO(winPEVersion, roID);
                    break;
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while processing ADK install status JSON...{0}", new Object[]{e});
        }
    }
}
