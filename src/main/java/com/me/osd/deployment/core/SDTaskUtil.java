/*
 * Reads and writes standalone deployment task records in the SDTaskDetails table and its linked
 * machine, media, tool-download and credential tables, all through the shared persistence from
 * SyMUtil. Lookups build a SelectQuery, add joins, and apply an optional criteria. Single-value
 * getters read the first matching row and fall back to -1. Most methods log a DataAccessException
 * and return null, -1 or nothing. The machine-link and download-history writers instead rethrow
 * failures as APIException, and the credentials query lets the exception propagate. The class
 * holds no per-call state beyond one lazily created instance and two loggers.
 */
package com.me.osd.deployment.core;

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
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDTaskUtil
{
	/**
	 * Task queries and inserts log here; the two media-status updates log to mediaLogger instead.
	 */
	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	private static Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static SDTaskUtil sdTaskUtil = null;

	private SDTaskUtil()
	{

	}

	public static SDTaskUtil getInstance()
	{
		sdTaskUtil = (sdTaskUtil == null) ? new SDTaskUtil() : sdTaskUtil;

		return sdTaskUtil;
	}

	/**
	 * Returns every column of the SDTaskDetails rows that match criteria, or every row when
	 * criteria is null. On a DataAccessException it logs and returns null, so callers must check
	 * for both null and empty.
	 */
	public DataObject getSDTaskDO(Criteria criteria)
	{
		DataObject sdTaskDO = null;

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDTaskDetails"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			if(criteria != null) {
				selectQuery.setCriteria(criteria);
			}
			sdTaskDO = SyMUtil.getPersistence().get(selectQuery);
		} catch (DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while getting SD Tasks DO", e);
		}
		return sdTaskDO;
	}

	/**
	 * Returns -1 when no task matches or the query fails, so -1 never comes from a stored row. For
	 * example, an ID with no row gives -1.
	 */
	public Long getMediaIDAssociatedWithSDTask(Long sdTaskID)
	{
		Long mediaID = -1L;

		try {
			Criteria criteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
			DataObject sdTaskDO = getSDTaskDO(criteria);
			if(sdTaskDO != null && !sdTaskDO.isEmpty()) {
				// getRow yields the first SDTaskDetails row; the SD_TASK_ID equality is expected
				// to match at most one.
				Row sdTaskRow = sdTaskDO.getRow("SDTaskDetails");
				// The value is parsed from its string form, so the column must be non-null; only
				// DataAccessException is caught here.
				mediaID = Long.valueOf(sdTaskRow.get("PE_MEDIA_ID").toString());
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred IN getMediaIDAssociatedWithSDTask",e);
		}
		return mediaID;
	}

	/**
	 * Same lookup as getMediaIDAssociatedWithSDTask but reads TEMPLATE_ID, with -1 for no match or
	 * failure.
	 */
	public Long getTemplateIDAssociatedWithSDTask(Long sdTaskID)
	{
		Long templateID = -1L;

		try {
			Criteria criteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
			DataObject sdTaskDO = getSDTaskDO(criteria);
			if(sdTaskDO != null && !sdTaskDO.isEmpty()) {
				Row sdTaskRow = sdTaskDO.getRow("SDTaskDetails");
				templateID = Long.valueOf(sdTaskRow.get("TEMPLATE_ID").toString());
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred IN getTemplateIDAssociatedWithSDTask",e);
		}
		return templateID;
	}

	/**
	 * Links each list element to the task as one SDTaskToMacAddress row. Every element is stored
	 * through its toString value. Any exception is logged and rethrown as APIException code
	 * GENERIC0005 with the original message.
	 */
	public void addMachinesToSDTask(Long sdTaskId, ArrayList machineIdList) throws APIException
	{
		try {
			// Rows are collected in one empty DataObject and persisted with a single add call
			// after the loop; an empty list adds no rows.
			DataObject sdTaskToMacAddressDO = SyMUtil.getPersistence().constructDataObject();
			for(int index =0; index < machineIdList.size(); index++)
			{
				Row sdTaskToMacAddressRow = new Row("SDTaskToMacAddress");
				sdTaskToMacAddressRow.set("SD_TASK_ID",sdTaskId);
				sdTaskToMacAddressRow.set("MACHINE_ID",machineIdList.get(index).toString());
				sdTaskToMacAddressDO.addRow(sdTaskToMacAddressRow);
			}
			SyMUtil.getPersistence().add(sdTaskToMacAddressDO);
		} catch (Exception e){
			osdLogger.log(Level.WARNING, "Exception occurred while add Mac Address To SDTask", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
		}
	}

	/**
	 * Same contract as getSDTaskDO (null criteria means all rows, failure returns null), but
	 * joined out to machines, MAC addresses, service tags, computer settings and their domains.
	 */
	public DataObject getCompleteSDTaskDetails(Criteria criteria)
	{
		DataObject sdTaskDO = null;

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDTaskDetails"));
			// LEFT joins keep a task that has no linked machines, and keep machines lacking
			// settings, MAC, tag or domain rows, with the missing side left empty.
			selectQuery.addJoin(new Join("SDTaskDetails", "SDTaskToMacAddress", new String[] { "SD_TASK_ID" }, new String[] { "SD_TASK_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("SDTaskToMacAddress", "DeployedMachines", new String[] { "MACHINE_ID" }, new String[] { "MACHINE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("DeployedMachines", "MACToComputerSettings", new String[] { "MACHINE_ID" }, new String[] { "MACHINE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[] { "MAC_ADDRESS_ID" }, new String[] { "MAC_ADDRESS_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("DeployedMachines", "ServiceTag", new String[] { "SERIVCE_TAG_ID" }, new String[] { "SERIVCE_TAG_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("MACToComputerSettings", "MacSettingsDomains", new String[] { "MAC_SETTINGS_ID" }, new String[] { "MAC_SETTINGS_ID" }, Join.LEFT_JOIN));
			
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			if(criteria != null) {
				selectQuery.setCriteria(criteria);
			}
			sdTaskDO = SyMUtil.getPersistence().get(selectQuery);
		} catch (DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while getting Standalone Deployment Tasks DO", e);
		}
		return sdTaskDO;
	}

	/**
	 * Records one download and returns the stored SD_TOOL_ID. Tool type 1 also links the record to
	 * a task and type 2 to a media item. Any other type stores the history row alone.
	 */
	public Long addHistoryForToolDownload(int toolType, Long mappingID, String downloadedBy) throws APIException
	{
		try {
			DataObject sdToolDownloadDO = SyMUtil.getPersistence().constructDataObject();
			Row sdToolDownloadRow = new Row("SDToolDownloadHistory");

			sdToolDownloadRow.set("TOOL_TYPE", toolType);
			sdToolDownloadRow.set("DOWNLOADED_BY", downloadedBy);
			// The timestamp is epoch milliseconds at the moment the row is built.
			sdToolDownloadRow.set("DOWNLOADED_TIME", System.currentTimeMillis());

			sdToolDownloadDO.addRow(sdToolDownloadRow);

			// 1: standalone deployment task, 2: media
			if(toolType == 1){
				Row sdTaskMappingRow = new Row("ToolDownloadToSDTaskMapping");
				// The mapping row copies SD_TOOL_ID from the history row before it is saved, so
				// both rows go to persistence together in one add call.
				sdTaskMappingRow.set("SD_TOOL_ID", sdToolDownloadRow.get("SD_TOOL_ID"));
				sdTaskMappingRow.set("SD_TASK_ID", mappingID);
				sdToolDownloadDO.addRow(sdTaskMappingRow);
			}else if(toolType == 2){
				Row sdTaskMappingRow = new Row("ToolDownloadToMediaMapping");
				sdTaskMappingRow.set("SD_TOOL_ID", sdToolDownloadRow.get("SD_TOOL_ID"));
				sdTaskMappingRow.set("PE_MEDIA_ID", mappingID);
				sdToolDownloadDO.addRow(sdTaskMappingRow);
			}

			// The DataObject returned by add is kept because the returned ID is read from it, not
			// from the unsaved one.
			sdToolDownloadDO = SyMUtil.getPersistence().add(sdToolDownloadDO);

			return Long.valueOf(sdToolDownloadDO.getFirstValue("SDToolDownloadHistory", "SD_TOOL_ID").toString());
		} catch (DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred add History For Tool Download", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
		}
	}

	/**
	 * Sets MEDIA_STATUS and refreshes LAST_UPDATED_TIME on the task row with this ID; when no row
	 * matches, nothing is written and no error is raised.
	 */
	public void updateSDMediaStatus(Long sdTaskID, int mediaStatus)
	{
		try {
			Criteria mediaCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
			DataObject sdTaskDetails = SyMUtil.getPersistence().get("SDTaskDetails", mediaCriteria);
			if(sdTaskDetails != null && !sdTaskDetails.isEmpty()) {
				Row sdTaskDetail = sdTaskDetails.getRow("SDTaskDetails");
				sdTaskDetail.set("MEDIA_STATUS", mediaStatus);
				sdTaskDetail.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				// The changed row is marked in the DataObject first, so the following update call
				// persists it.
				sdTaskDetails.updateRow(sdTaskDetail);
				SyMUtil.getPersistence().update(sdTaskDetails);
			}
		} catch (DataAccessException e) {
			mediaLogger.log(Level.WARNING, "Exception occurred in updateSDMediaStatus", e);
		}
	}
	/**
	 * Selects tasks by PE_MEDIA_ID rather than task ID and sets MEDIA_STATUS only, leaving
	 * LAST_UPDATED_TIME unchanged. Failures share the log text of updateSDMediaStatus.
	 */
	public void updateSDMediaStatusByMedia(Long mediaID, int mediaStatus)
	{
		try {
			Criteria mediaCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
			DataObject sdTaskDetails = SyMUtil.getPersistence().get("SDTaskDetails", mediaCriteria);
			if(sdTaskDetails != null && !sdTaskDetails.isEmpty()) {
				sdTaskDetails.set("SDTaskDetails","MEDIA_STATUS", mediaStatus);
				
				SyMUtil.getPersistence().update(sdTaskDetails);
			}
		} catch (DataAccessException e) {
			mediaLogger.log(Level.WARNING, "Exception occurred in updateSDMediaStatus", e);
		}
	}
	/**
	 * Fetches one download-history entry with its task (type 1) or media (type 2) details. Failure
	 * returns null.
	 */
	public DataObject getSDToolDetails(Long sdToolID, int toolType)
	{
		DataObject sdToolDO = null;

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDToolDownloadHistory"));
			// INNER joins drop a history row that lacks the matching mapping or target row; for
			// other tool types no join is added and only the history table is queried.
			if(toolType == 1){
				selectQuery.addJoin(new Join("SDToolDownloadHistory", "ToolDownloadToSDTaskMapping", new String[] {
						"SD_TOOL_ID" }, new String[] { "SD_TOOL_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ToolDownloadToSDTaskMapping", "SDTaskDetails", new String[] {
						"SD_TASK_ID" }, new String[] { "SD_TASK_ID" }, Join.INNER_JOIN));
			}else if(toolType == 2){
				selectQuery.addJoin(new Join("SDToolDownloadHistory", "ToolDownloadToMediaMapping", new String[] {
						"SD_TOOL_ID" }, new String[] { "SD_TOOL_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ToolDownloadToMediaMapping", "PEMediaDetails", new String[] {
						"PE_MEDIA_ID" }, new String[] { "PE_MEDIA_ID" }, Join.INNER_JOIN));
			}

			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("SDToolDownloadHistory", "SD_TOOL_ID"), sdToolID, QueryConstants.EQUAL);
			// Filtering on TOOL_TYPE as well means an ID paired with the wrong type yields an
			// empty result.
			criteria = criteria.and(new Criteria(Column.getColumn("SDToolDownloadHistory", "TOOL_TYPE"),
					Integer.valueOf(toolType), QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			sdToolDO = SyMUtil.getPersistence().get(selectQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting SD Tool DO", e);
		}
		return sdToolDO;
	}

	/**
	 * Walks task, machine, settings and domain rows to their managed domain and stored credential.
	 * Unlike the other readers it throws DataAccessException to the caller.
	 */
	public DataObject getSDCredentialsDO(Long sdTaskID) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDTaskDetails"));
		query.addJoin(
				new Join("SDTaskDetails", "SDTaskToMacAddress", new String[] { "SD_TASK_ID" }, new String[] { "SD_TASK_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("SDTaskToMacAddress", "DeployedMachines", new String[] { "MACHINE_ID" },
				new String[] { "MACHINE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("DeployedMachines", "MACToComputerSettings", new String[] { "MACHINE_ID" },
				new String[] { "MACHINE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("MACToComputerSettings", "MacSettingsDomains", new String[] { "MAC_SETTINGS_ID" },
				new String[] { "MAC_SETTINGS_ID" }, Join.INNER_JOIN));
		// The domain is matched to Resource by its DOMAIN_NAME text against NAME, not by an ID
		// column.
		query.addJoin(new Join("MacSettingsDomains", "Resource", new String[] { "DOMAIN_NAME" }, new String[] { "NAME" },
				Join.INNER_JOIN));
		query.addJoin(new Join("Resource", "ManagedDomain", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 
				Join.INNER_JOIN));
		// Every join is INNER, so a task whose chain breaks at any link (no machine, settings,
		// domain, managed domain or credential) returns an empty DataObject.
		query.addJoin(new Join("MacSettingsDomains", "Credential",  new String[] { "SET_CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, 
				Join.INNER_JOIN));

		Criteria criteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"),
				 sdTaskID, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn(null, "*"));
		return SyMUtil.getPersistence().get(query);
	}

}
