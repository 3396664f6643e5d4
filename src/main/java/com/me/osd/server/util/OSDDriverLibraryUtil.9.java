package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDMETrackConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDriverLibraryUtil {
    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    /**
     * Only a customer parameter equal to "true", ignoring case, turns the skip on; a missing or
     * any other value means drivers are installed.
     */
    public Boolean isDriverInstallationSkippedInOSDA() {
        Boolean isDriverInstallationSkippedInOSDA = Boolean.FALSE;
        String skipDriverInstallationInOSDA = OSDUtil.getInstance().getOSDCustomerParameter("SKIP_DRIVER_INSTALLATION_IN_OSDA");
        if (skipDriverInstallationInOSDA != null && skipDriverInstallationInOSDA.equalsIgnoreCase(Boolean.TRUE.toString())) {
            isDriverInstallationSkippedInOSDA = Boolean.TRUE;
        }
        return isDriverInstallationSkippedInOSDA;
    }

    public Boolean isDriverInstallationSkippedInPatcher() {
        Boolean isDriverInstallationSkippedInPatcher = Boolean.FALSE;
        String skipDriverInstallationInPatcher = OSDUtil.getInstance().getOSDCustomerParameter("SKIP_DRIVER_INSTALLATION");
        if (skipDriverInstallationInPatcher != null && skipDriverInstallationInPatcher.equalsIgnoreCase(Boolean.TRUE.toString())) {
            isDriverInstallationSkippedInPatcher = Boolean.TRUE;
        }
        return isDriverInstallationSkippedInPatcher;
    }

    /**
     * Unlike the two methods above, this returns a primitive and parses with Boolean.parseBoolean,
     * which is also case-insensitive, so "TRUE" and "true" both skip.
     */
    public boolean isDriverReplicationSkipped() {
        String isDriverReplicationSkipped = OSDUtil.getInstance().getOSDCustomerParameter("SKIP_DRIVER_REPLICATION");
        return isDriverReplicationSkipped != null && Boolean.parseBoolean(isDriverReplicationSkipped);
    }

    /**
     * Builds three count maps for one deployment: device rows per status name, driver INF rows per
     * status name, and error rows per (system code, internal code) pair. On any exception the maps
     * keep whatever was counted so far and are still returned, so a caller may see partial counts
     * rather than an error.
     */
    public Map<String, Object> getDeviceStatusCountForDeployment(long deploymentID) {
        Map<String, Object> deviceDriverInstallationStatusCountMap = new HashMap<>();
        Map<String, Integer> deviceDetailsCountMap = new HashMap<>();
        Map<String, Integer> driverDetailsCountMap = new HashMap<>();
        Map<List<Object>, Integer> driverErrorCodeCountMap = new HashMap<>();
        try {
            //Form deploymentIDCriteria
            Criteria deploymentIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);

            //Fetch device details
            DataObject deviceDetailsWithDriversDO = OSDDriverLibraryUtil.getInstance().getDeviceDetailsWithDriversDO(deploymentIDCriteria);
            Iterator<Row> deviceDetailsIterator = deviceDetailsWithDriversDO.getRows("PDDriverInstallation");
            while (deviceDetailsIterator.hasNext()) {
                Row deviceDetailsRow = deviceDetailsIterator.next();
                // A status missing from DEVICE_STATUS_VALUE_MAP yields a null name, and merge then
                // counts it under a null key.
                int deviceStatusValue = Integer.parseInt(deviceDetailsRow.get("STATUS").toString());
                String deviceStatus = OSDMETrackConstants.DEVICE_STATUS_VALUE_MAP.get(deviceStatusValue);
                deviceDetailsCountMap.merge(deviceStatus, 1, Integer::sum);
            }

            //Fetch driver details
            Iterator<Row> driverDetailsIterator = deviceDetailsWithDriversDO.getRows("DeploymentDriverINFDetails");
            while (driverDetailsIterator.hasNext()) {
                Row driverDetailsRow = driverDetailsIterator.next();
                int driverStatusValue = Integer.parseInt(driverDetailsRow.get("STATUS").toString());
                String driverStatus = OSDMETrackConstants.DRIVER_STATUS_VALUE_MAP.get(driverStatusValue);
                driverDetailsCountMap.merge(driverStatus, 1, Integer::sum);
            }

            //Fetch driver error codes details
            Iterator<Row> driverDetailsErrorCodeIterator = deviceDetailsWithDriversDO.getRows("DeploymentDriverINFErrorCode");
            while (driverDetailsErrorCodeIterator.hasNext()) {
                Row driverDetailsErrorCodeRow = driverDetailsErrorCodeIterator.next();
                long systemErrorCode = Long.parseLong(driverDetailsErrorCodeRow.get("SYSTEM_ERROR_CODE").toString());
                int internalErrorCode = Integer.parseInt(driverDetailsErrorCodeRow.get("INTERNAL_ERROR_CODE").toString());

                // The list is the map key, so two rows with the same pair of codes, e.g. [5, 2]
                // and [5, 2], are counted together as 2; its element types (Long then Integer)
                // must stay fixed or equal pairs will not match.
                List<Object> errorCodeList = new ArrayList<>();
                errorCodeList.add(systemErrorCode);
                errorCodeList.add(internalErrorCode);

                driverErrorCodeCountMap.merge(errorCodeList, 1, Integer::sum);
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while getting device status count for deployment...", e);
        }
        deviceDriverInstallationStatusCountMap.put("INSTALLED_DEVICE_STATUS_COUNT", deviceDetailsCountMap);
        deviceDriverInstallationStatusCountMap.put("INSTALLED_DRIVER_STATUS_COUNT", driverDetailsCountMap);
        deviceDriverInstallationStatusCountMap.put("INSTALLED_DRIVER_ERROR_COUNT", driverErrorCodeCountMap);
        return deviceDriverInstallationStatusCountMap;
    }

    /**
     * Resets every driver repository of storage type 1 or 2 whose scan status is -1 or 2 to status
     * 0 with a timeout remark, stamping the current time as the last scan time. Repositories in
     * other states are left untouched.
     */
    public void markInProgressDriverScanStatusToFailed() {
        try {
            osdDriverLogger.log(Level.INFO, "Going to mark in-progress and yet to start scan status to failed");
            UpdateQuery driverRepositoryUpdateQuery = new UpdateQueryImpl("ShareRepository");
            driverRepositoryUpdateQuery.setUpdateColumn("LAST_SCANNED_TIME", System.currentTimeMillis());
            driverRepositoryUpdateQuery.setUpdateColumn("SCAN_STATUS", 0);
            driverRepositoryUpdateQuery.setUpdateColumn("REMARKS", I18N.getMsg("osd.repository.driver.DRIVER_REPO_SCAN_TIMEOUT", new Object[0]));

            Criteria driverRepositoryScanInProgressCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new int[]{1, 2}, QueryConstants.IN);
            driverRepositoryScanInProgressCriteria = driverRepositoryScanInProgressCriteria.and(new Criteria(Column.getColumn("ShareRepository", "SCAN_STATUS"), new int[]{-1, 2}, QueryConstants.IN));
            driverRepositoryUpdateQuery.setCriteria(driverRepositoryScanInProgressCriteria);
            SyMUtil.getPersistence().update(driverRepositoryUpdateQuery);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while marking driver repo scan to failed", e);
        }
    }

    /**
     * Wraps the single ID in a list so both overloads share one update path.
     */
    public void updateShareRepositoryScanStatusAndRemarks(long shareRepositoryID, Long lastUpdatedTime, Long lastScannedTime, int scanStatus, String remarks) {
        List<Long> shareRepositoryIDList = new ArrayList<>();
        shareRepositoryIDList.add(shareRepositoryID);
        updateShareRepositoryScanStatusAndRemarks(shareRepositoryIDList, lastUpdatedTime, lastScannedTime, scanStatus, remarks);
    }

    /**
     * The ID list is sent as an IN criteria. Null times leave those columns unchanged, whereas
     * remarks and status are always written, so a null remarks clears the column.
     */
    public void updateShareRepositoryScanStatusAndRemarks(List<Long> shareRepositoryIDList, Long lastUpdatedTime, Long lastScannedTime, int scanStatus, String remarks) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryIDList.toArray(), QueryConstants.IN));
            if (lastUpdatedTime != null) {
                updateQuery.setUpdateColumn("LAST_UPDATE_TIME", lastUpdatedTime);
            }
            if (lastScannedTime != null) {
                updateQuery.setUpdateColumn("LAST_SCANNED_TIME", lastScannedTime);
            }
            updateQuery.setUpdateColumn("REMARKS", remarks);
            updateQuery.setUpdateColumn("SCAN_STATUS", scanStatus);
            SyMUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while updating share repository scan status", e);
        }
    }

    /**
     * Writes the free size of one repository; a failure is only logged.
     */
    public void updateFreeSizeForShareRepository(Long shareRepositoryID, Long freeSize) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("REPOSITORY_FREE_SIZE", freeSize);
            SyMUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while updating share repository scan status", e);
        }
    }

    /**
     * Moves device rows of this deployment still at status -2 or -1 to -3 with a timed-out remark,
     * then driver INF rows still at -1. The two updates run separately, so if the second fails the
     * device rows stay changed.
     */
    public void markYetToStartDeviceDriverStatusAsFailed(Long deploymentID) {
        try {
            //Update the status for PDDriverInstallation table
            UpdateQuery pdDriverInstallationUpdateQuery = new UpdateQueryImpl("PDDriverInstallation");
            pdDriverInstallationUpdateQuery.setUpdateColumn("STATUS", -3);
            pdDriverInstallationUpdateQuery.setUpdateColumn("REMARKS", I18N.getMsg("osd.driver.installation.TIMED_OUT", new Object[0]));

            Criteria pdDriverInstallationCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            Criteria pdDriverInstallationStatusCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "STATUS"), new int[]{-2, -1}, QueryConstants.IN);

            pdDriverInstallationUpdateQuery.setCriteria(pdDriverInstallationCriteria.and(pdDriverInstallationStatusCriteria));
            SyMUtil.getPersistence().update(pdDriverInstallationUpdateQuery);

            //Update the status for DeploymentDriverINFDetails table
            UpdateQuery deploymentDriverINFDetailsUpdateQuery = new UpdateQueryImpl("DeploymentDriverINFDetails");
            // The join is needed because DEPLOYMENT_ID exists only on PDDriverInstallation; the
            // driver rows are selected through their installation ID.
            deploymentDriverINFDetailsUpdateQuery.addJoin(new Join("DeploymentDriverINFDetails", "PDDriverInstallation", new String[]{"DRIVER_INSTALLATION_ID"}, new String[]{"DRIVER_INSTALLATION_ID"}, Join.INNER_JOIN));
            deploymentDriverINFDetailsUpdateQuery.setUpdateColumn("STATUS", -3);
            deploymentDriverINFDetailsUpdateQuery.setUpdateColumn("REMARKS", I18N.getMsg("osd.driver.installation.TIMED_OUT", new Object[0]));

            Criteria deploymentDriverINFDetailsStatusCriteria = new Criteria(Column.getColumn("DeploymentDriverINFDetails", "STATUS"), Integer.valueOf(-1), QueryConstants.EQUAL);
            // Reuses the deployment criteria built for the first query, so it refers to the joined
            // PDDriverInstallation table.
            deploymentDriverINFDetailsUpdateQuery.setCriteria(pdDriverInstallationCriteria.and(deploymentDriverINFDetailsStatusCriteria));

            SyMUtil.getPersistence().update(deploymentDriverINFDetailsUpdateQuery);
            osdDriverLogger.log(Level.INFO, "Marked yet to start and yet to update devices and drivers to timed out for deployment ID {0}", deploymentID);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while marking yet to install device drivers to timed out", e);
        }
    }

    /**
     * Returns the ID of the row whose columnName equals value, inserting a new row with only that
     * column set when none matches. The match is case-insensitive (last Criteria argument false),
     * so "Intel" finds an existing "intel" row. Returns -1 when the lookup, insert or ID parse
     * throws.
     */
    public Long addOrGetID(String tableName, String idColumnName, String columnName, String value) {
        Long id = -1L;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, idColumnName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
            selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL, false));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject == null || dataObject.isEmpty()) {
                dataObject = SyMUtil.getPersistence().constructDataObject();
                Row row = new Row(tableName);
                row.set(columnName, value);

                dataObject.addRow(row);
                dataObject = SyMUtil.getPersistence().add(dataObject);
            }
            // After an insert the ID column is read from the DataObject returned by add, so it
            // must carry the generated ID; when several rows match, the first one wins.
            id = Long.parseLong(dataObject.getFirstRow(tableName).get(idColumnName).toString());
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception occured while getting ID", e);
        }
        return id;
    }
}
