package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDriverLibraryUtil {

	private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");
	
	/**
	 * Returns the branch office id from the deployment's DeploymentToBranchOfficeRel row, or -1
	 * when no deployment is found or it has no such row. The same variable carries the -1 passed
	 * as the deployment id and the returned default.
	 */
	public Long getBranchOfficeId(Long machineId, Long timestamp) throws Exception {
		Long deploymentId = -1L;
		DataObject deploymentDo = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp,
				deploymentId);
		// Both checks are needed: an empty DataObject or one without the relation table leaves the
		// -1 default in place.
		if(!deploymentDo.isEmpty() && deploymentDo.containsTable("DeploymentToBranchOfficeRel")) {
			deploymentId = (Long)deploymentDo.getFirstRow("DeploymentToBranchOfficeRel").get("BRANCH_OFFICE_ID");
		}
		return deploymentId;
	}
	
	/**
	 * This method is used to get the device details joined with Driver tables.
	 * @param criteria
	 * @return the fetched DataObject, or null if the query fails
	 */
	public DataObject getDeviceDetailsWithDriversDO(Criteria criteria) {
		try {
			SelectQuery deviceDetailsQuery = new SelectQueryImpl(Table.getTable("PDDriverInstallation"));
			deviceDetailsQuery.addJoin(new Join("PDDriverInstallation", "DeploymentDriverDetails", new String[]{"DRIVER_ID"}, new String[]{"DRIVER_ID"}, 2));
			deviceDetailsQuery.addJoin(new Join("PDDriverInstallation", "Manufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 1));
			deviceDetailsQuery.addJoin(new Join("PDDriverInstallation", "DeviceInstancePath", new String[]{"DEVICE_INSTANCE_PATH_ID"}, new String[]{"DEVICE_INSTANCE_PATH_ID"}, 2));
			deviceDetailsQuery.addJoin(new Join("PDDriverInstallation", "DeviceHardwareMapping", new String[]{"DRIVER_INSTALLATION_ID"}, new String[]{"DRIVER_INSTALLATION_ID"}, 1));
			deviceDetailsQuery.addJoin(new Join("DeviceHardwareMapping", "HardwareIDList", new String[]{"HARDWARE_ID_LIST_ID"}, new String[]{"HARDWARE_ID_LIST_ID"}, 1));
			// Join to get inf details
			deviceDetailsQuery.addJoin(new Join("PDDriverInstallation", "DeploymentDriverINFDetails", new String[]{"DRIVER_INSTALLATION_ID"}, new String[]{"DRIVER_INSTALLATION_ID"}, 1));
			deviceDetailsQuery.addJoin(new Join("DeploymentDriverINFDetails", "DriverLibraryDetails" ,new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, 1));
			deviceDetailsQuery.addJoin(new Join("DeploymentDriverINFDetails", "DeploymentDriverINFErrorCode", new String[]{"DEPLOYMENT_INF_DETAILS_ID"}, new String[]{"DEPLOYMENT_INF_DETAILS_ID"}, 1));
			
			// A null table with "*" selects every column of every joined table, so the returned
			// DataObject holds rows for all eight tables.
			deviceDetailsQuery.addSelectColumn(new Column(null, "*"));
			// Set the criteria
			deviceDetailsQuery.setCriteria(criteria);
			
			return SyMUtil.getPersistence().get(deviceDetailsQuery);
		} catch (DataAccessException e) {
			osdDriverLogger.log(Level.WARNING, "Caught exception in getDeviceDetailsWithDriversDO...", e);
		}
		return null;
	}
	
	/**
	 * A null criteria fetches the whole PDDriverInProgress table. Any exception is logged and
	 * yields null, so null means failure, not "no rows".
	 */
	public DataObject getPDDriverInProgressDO(Criteria criteria) {
		DataObject pdDriverInProgressDO = null;
		try {		
			SelectQuery pdDriverInProgressSelectQuery = new SelectQueryImpl(Table.getTable("PDDriverInProgress"));
			if(criteria != null) {
				pdDriverInProgressSelectQuery.setCriteria(criteria);
			}
			pdDriverInProgressSelectQuery.addSelectColumn(new Column(null, "*"));
			pdDriverInProgressDO = SyMUtil.getPersistence().get(pdDriverInProgressSelectQuery);
		}catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Exception while getting pdDriverInProgress DO...",e);
		}
		return pdDriverInProgressDO;
	}
	
	/**
	 * The agent receives {"DriverSettings":{"Drivers":[...],"DriverInstallState":n}}. For example,
	 * two drivers with state 1 give {"DriverSettings":{"Drivers":[d1,d2],"DriverInstallState":1}}.
	 */
	public void sendDriverDataToAgent(Long clientID, JSONArray drivers, int driverInstallState){
		// Send failures are only logged; the caller gets no signal that the agent was not reached.
		try {
			//Two level JSON for the Agent.
			JSONObject replyToAgent = new JSONObject();
			JSONObject driverSettings = new JSONObject();
			
			driverSettings.put("Drivers", drivers);
			driverSettings.put("DriverInstallState", driverInstallState);
			
			replyToAgent.put("DriverSettings", driverSettings);
			// The full driver payload is logged at INFO, so large driver lists produce large log
			// lines.
			osdDriverLogger.log(Level.INFO, "Going to send driverSettings for client ID : {0} - {1}", new Object[]{clientID,driverSettings.toString()});
			//Sending data to Agent
			OSDAgentUtil.getInstance().sendDataToAgent(clientID, replyToAgent.toString(), "OSDA", false);
		}
		catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Exception in sending Driver data to Agent : ", drivers.toString());
		}
		
	}
	
	/*Method to get the Select Query to fetch Driver list*/
	public SelectQuery getDriversListSelectQuery() {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
			
			// HARDWARE_ID in HardwareTargetOSMapping is matched against HARDWARE_ID_LIST_ID, not
			// HARDWARE_ID, in HardwareIDList.
			query.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[] {"HARDWARE_ID"}, new String[] {"HARDWARE_ID_LIST_ID"}, 2));
			query.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[] {"TARGET_OS_ID"}, new String[] {"TARGET_OS_VERSION_ID"}, 2));
			query.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[] {"DRIVER_DETAILS_ID"}, new String[] {"DRIVER_DETAILS_ID"}, 2));
			query.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[] {"DRIVER_PATH"}, new String[] {"DRIVER_LIBRARY_PATH_ID"}, 2));
			// LIBRARY_ID refers to a ShareRepository row. The following join attaches that
			// repository's branch office, so a repository linked to several offices yields one row
			// per office.
			query.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] {"LIBRARY_ID"},new String[] {"SHARE_REPOSITORY_ID"}, 2));
			query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] {"SHARE_REPOSITORY_ID"},new String[] {"SHARE_REPOSITORY_ID"}, 2));
			
			query.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
			query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
			query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
			// The maximum of DRIVER_DATE_TIMESTAMP is selected next to the raw column. Because the
			// raw column is also grouped on, the maximum is taken within each group rather than
			// across driver versions.
			query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP").maximum());
			query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"));
			query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_VERSION"));
			query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_STATUS"));
			
			
			// Wildcard selections from TargetOSVersion, HardwareIDList and DriverLibraryPath must
			// stay matched by the group-by list below. Adding a column to any of these tables may
			// require a new group-by entry.
			query.addSelectColumn(Column.getColumn("TargetOSVersion", "*"));
			
			query.addSelectColumn(Column.getColumn("HardwareIDList", "*"));
			query.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"));
			query.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
			query.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
			query.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
			
			query.addSelectColumn(Column.getColumn("DriverLibraryPath", "*"));
			query.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
			
			query.addSelectColumn(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"));
			query.addSelectColumn(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"));
			
			// Every non-aggregated selected column must appear here, or the grouped query is
			// invalid. When adding a select column, add it to this list as well.
			List<Column> groupByList = new ArrayList<Column>();
			// DRIVER_PROVIDER is grouped on but not selected, so it only splits groups and does
			// not appear in the result.
			groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_PROVIDER"));
			groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
			groupByList.add(Column.getColumn("TargetOSVersion", "TARGET_OS_VERSION_ID"));
			groupByList.add(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"));
			groupByList.add(Column.getColumn("TargetOSVersion", "PRODUCT_TYPE"));
			groupByList.add(Column.getColumn("TargetOSVersion", "SUITE_MASK"));
			groupByList.add(Column.getColumn("TargetOSVersion", "LATEST_BUILD_NUMBER"));
			groupByList.add(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"));
			groupByList.add(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"));
			groupByList.add(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"));
			groupByList.add(Column.getColumn("TargetOSVersion", "MINOR_VERSION"));
			groupByList.add(Column.getColumn("TargetOSVersion", "BUILD_NUMBER"));
			
			groupByList.add(Column.getColumn("HardwareIDList", "HARDWARE_ID_LIST_ID"));
			groupByList.add(Column.getColumn("HardwareIDList", "HARDWARE_ID"));
			groupByList.add(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"));
			groupByList.add(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
			groupByList.add(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
			groupByList.add(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
			groupByList.add(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
			
			groupByList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
			groupByList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
			groupByList.add(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
			groupByList.add(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
			
			groupByList.add(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"));
			groupByList.add(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"));
			
			// These four columns repeat the selected DriverLibraryDetails fields. Removing one of
			// them breaks the grouping rule for the matching select column.
			groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
			groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_VERSION"));
			groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"));
			groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_STATUS"));
			
			GroupByClause groupByClause = new GroupByClause(groupByList);
			query.setGroupByClause(groupByClause);
			
			return query;
			
		} catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Caught exception while getting driver list select query...", e);
		}
		return null;
	}
}
