package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.APIRequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to handle Driver Library Operations
 *
 */
public class OSDDriverLibrary {

    private static OSDDriverLibrary osdDriverLibrary = null;
    private static Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    //singleton object of library
    public static synchronized OSDDriverLibrary getInstance() {
        if (osdDriverLibrary == null) {
            osdDriverLibrary = new OSDDriverLibrary();
        }
        return osdDriverLibrary;
    }

    /**
     * This method is to get the IDs of all driver libraries
     *
     * @return Library IDs
     * @throws Exception
     */
    public Object[] getLibraryIDs() throws Exception {
        // A null criteria fetches every DriverLibrary row, whether in use or not; an empty table
        // yields an empty array.
        DataObject libraryDO = SyMUtil.getPersistence().get("DriverLibrary", (Criteria) null);
        Iterator libraryIt = libraryDO.get("DriverLibrary", "LIBRARY_ID");
        ArrayList<Long> libraryIDs = new ArrayList<Long>();
        while (libraryIt.hasNext()) {
            libraryIDs.add((Long) libraryIt.next());
        }
        return libraryIDs.toArray();
    }

    /**
     * This method is to get the path of the library to the UI
     *
     * @return name and storage location of the library, or an error message if not configured
     * @throws Exception
     */
    public JSONObject getLibraryPath() throws Exception {
        JSONObject libraryPath = new JSONObject();
        long shareRepoID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryID();
        // -1 is the sentinel for no library in use; any other value is treated as a share
        // repository ID whose row must exist, since getFirstRow is used directly.
        if (shareRepoID != -1) {
            Row libraryRow = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepoID).getFirstRow("ShareRepository");
            libraryPath.put("SHARE_REPOSITORY_NAME", libraryRow.get("SHARE_REPOSITORY_NAME"));
            libraryPath.put("STORAGE_LOCATION", libraryRow.get("STORAGE_LOCATION"));
        } else {
            // The error message goes out under the key "Error" instead of the name and location
            // keys, so the UI must check for it.
            libraryPath.put("Error", I18N.getMsg("osd.home.message.DRIVER_LIBRARY_NOT_CONFIGURED", new Object[0]));
        }
        return libraryPath;
    }

    /**
     * to retrieve the share repository id which is currently used by the driver library.
     *
     * @return the id, or -1 if no library is in use
     * @throws Exception
     */
    public long getCurrentDriverLibraryID() throws Exception {
        long shareRepositoryID = -1;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DriverLibrary"));
            query.addSelectColumn(new Column("DriverLibrary", "LIBRARY_ID"));
            // Only rows whose LIBRARY_USE equals 1 count as the library in use; if several match,
            // getFirstValue picks one of them.
            query.setCriteria(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, QueryConstants.EQUAL));
            DataObject currentLibraryDO = SyMUtil.getPersistence().get(query);
            if (currentLibraryDO.isEmpty()) {
                shareRepositoryID = -1;
            } else {
                shareRepositoryID = Long.valueOf(currentLibraryDO.getFirstValue("DriverLibrary", "LIBRARY_ID").toString());
            }
        } catch (Exception ex) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while getting Current Driver Library ID.", ex);
            // The exception is logged and then rethrown, so callers such as isShareConfigured and
            // getLibraryPath fail rather than treat the library as unconfigured.
            throw ex;
        }
        return shareRepositoryID;
    }

    /**
     * to retrieve the share repository id which is currently used by the driver library for the specified RO.
     *
     * @return the id, or -1 if none is configured or the lookup fails
     */
    public Long getCurrentDriverLibraryIDForRO(Long remoteOfficeID) {
        Long shareRepositoryID = -1L;
        try {
            Criteria configuredRepoCriteria = new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, QueryConstants.EQUAL);
            // Both conditions must hold: the library is in use and its share repository is linked
            // to the given branch office.
            configuredRepoCriteria = configuredRepoCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            DataObject repoDO = RepositoryUtil.getInstance().getDriverLibraryDO(configuredRepoCriteria);
            if (repoDO != null && !repoDO.isEmpty()) {
                shareRepositoryID = Long.valueOf(repoDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_ID").toString());
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while getting Current Driver Library ID For RO.", e);
        }
        return shareRepositoryID;
    }

    /**
     * Checks whether the share repository is the source of a driver migration with status -1 or 0.
     *
     * @return true if such a migration exists
     */
    public Boolean isDriverRepoInMigration(Long shareRepoID) {
        Boolean isUsedInMigration = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DriverMigrationStatus"));
            query.addSelectColumn(new Column(null, "*"));
            Criteria driverMigrationCriteria = new Criteria(Column.getColumn("DriverMigrationStatus", "SOURCE_SHARE_REPOSITORY_ID"), shareRepoID, QueryConstants.EQUAL);
            // Operator 8 with the array matches STATUS being any of -1 or 0, so migrations in any
            // other state do not block the repository.
            driverMigrationCriteria = driverMigrationCriteria.and(new Criteria(Column.getColumn("DriverMigrationStatus", "STATUS"), new int[]{-1, 0}, QueryConstants.IN));
            query.setCriteria(driverMigrationCriteria);
            DataObject driverMigrationDO = SyMUtil.getPersistence().get(query);
            if (!driverMigrationDO.isEmpty()) {
                isUsedInMigration = true;
            }
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while getting status of share repository in driver migration", e);
        }
        return isUsedInMigration;
    }

    /**
     * This method is to check whether Driver Library is configured or not
     *
     * @return true - if configured
     * @throws Exception
     */
    public boolean isShareConfigured() throws Exception {
        boolean isShareConfigured = true;
        long shareRepoID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryID();
        if (shareRepoID == -1) {
            isShareConfigured = false;
        }
        return isShareConfigured;
    }

    /**
     * This method is to check whether Driver Library is configured or not for the given RO
     *
     * @return true - if configured
     */
    public boolean isDriverLibraryConfiguredForRO(Long remoteOfficeID) {
        boolean isDriverLibraryAvailable = true;
        Long shareRepoID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryIDForRO(remoteOfficeID);
        osdDriverLogger.log(Level.INFO,"Configured Driver Library for roId : {0} shareID : {1}", new Object[]{remoteOfficeID,shareRepoID});
        // shareRepoID is a Long set to -1L at minimum, so it is never null and unboxing in this
        // comparison is safe from the method shown.
        if (shareRepoID == -1) {
            isDriverLibraryAvailable = false;
        }
        return isDriverLibraryAvailable;
    }

    /**
     * This method is to get DC Agent Installed Machines and initiate collect
     * drivers task
     *
     * @throws Exception
     */
    public void collectDriversByDCAgent() throws Exception {
        try {
            APIRequestMapper.createRequestMapper();
            RequestMapper.Entity.Request invrequest = APIRequestMapper.getRequestForUri("inventory", "invdriversbymodel", "invdriversbymodel");

            APIRequest apiRequest = new APIRequest();
            HashMap parametersList = new HashMap();
            parametersList.put("isservicenow", true);
            parametersList.put("requestFromOSD", true);
            apiRequest.setParameterList(parametersList);
            apiRequest.setRequest(invrequest);
            apiRequest.setHttpServletRequest(null);
            apiRequest.setHttpServletResponse(null);

            APIUtil apiUtil = new APIUtil();
            apiUtil.handleMethodInvocation(apiRequest);

            // The inventory API writes its result into apiUtil's output; it is parsed as a JSON
            // array with one object per machine, keyed by lower-case column names.
            JSONArray jsonArray = new JSONArray(apiUtil.getOutput().toString());
            List remoteOfficeList = new ArrayList();
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(index);
                // Each row must carry resource_id, branch_office_id and service_pack; a missing
                // key or a non-numeric ID throws and aborts the remaining rows.
                Long resourceID = Long.parseLong(jsonObject.get("RESOURCE_ID".toLowerCase()).toString());
                Long remoteOfficeID = Long.parseLong(jsonObject.get("branch_office_id").toString());
                String servicePack = jsonObject.get("service_pack").toString();
                boolean isDriverCollected = OSDDriverLibraryUtil.getInstance().isDriverCollected(resourceID);
                // Drivers are collected only for agents not yet collected and whose service pack
                // text does not contain "Windows XP"; such machines are skipped silently.
                if (!isDriverCollected && !servicePack.contains("Windows XP")) {
                    // The remote-office setup info is generated once per branch office per run,
                    // tracked in remoteOfficeList, so many machines in the same office trigger one
                    // generateMSTInfoJSON call; the local office is left out.
                    if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE) && !remoteOfficeList.contains(remoteOfficeID)) {
                        OSDRemoteOfficeUtil.getInstance().generateMSTInfoJSON(remoteOfficeID, "remoteOffice", CustomerInfoUtil.getInstance().getCustomerId());
                        remoteOfficeList.add(remoteOfficeID);
                    }
                    OSDDriverLibraryUtil.getInstance().collectDriversThroughDCAgent(resourceID, remoteOfficeID);
                }
            }
        } catch (Exception e) {
            // Any failure, including a bad row in the inventory output, ends the whole loop and is
            // only logged at INFO, so machines after the failing one are not processed and the
            // caller never sees an exception despite the throws clause.
            osdDriverLogger.log(Level.INFO,"Caught exception while fetching DC agent installed machines to get drivers.",e);
        }
    }
}
