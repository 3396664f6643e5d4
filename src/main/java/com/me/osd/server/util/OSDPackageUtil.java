/*
 * Tracks the replication of OSD packages from the server to remote offices, both in the database
 * and in a JSON work file kept for each office. Starting a replication marks older live rows for
 * the same package and office as deleted, inserts a PackageReplicationDetails row plus one
 * PackageFilesReplication row per source file, spreads the new package version, and then rewrites
 * the office's JSON file and sends that office an on-demand request. Status events from an office
 * enter through processROPackageStatusJSON, which dispatches on the task id to handlers that
 * update the rows and add, update or remove the office's JSON entry. A timeout sweep sets stale
 * rows that still carry an in-progress status to status 0. The only in-memory state is one lazily
 * created instance and its logger; all lasting state lives in the tables and the JSON files on
 * disk.
 */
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
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.customizedeployment.api.v1.service.ApplicationsService;
import com.me.osd.customizedeployment.core.ApplicationsUtil;
import com.me.osd.server.admin.OSDHttpRepository;
import com.me.osd.server.admin.OSDPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields besides the singleton and the logger, so concurrent callers share no mutable state
 * here. They do share the database rows and each office's JSON file, which are read, modified and
 * rewritten without locking.
 */
public class OSDPackageUtil
{
	/**
	 * Stays null until the first getInstance call creates the shared instance.
	 */
	private static OSDPackageUtil osdPackageUtil = null;
	
	/**
	 * Every method logs to this one named logger. Most failures are logged here instead of being
	 * thrown to the caller.
	 */
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	/**
	 * The method is synchronized, so two threads making the first call at the same time still end
	 * up with a single instance.
	 */
	public static synchronized OSDPackageUtil getInstance(){
		if(osdPackageUtil == null){
			osdPackageUtil = new OSDPackageUtil();
		}
		return osdPackageUtil;
	}
	
	/**
	 * Get the package replication details joined with the package, file replication and error code tables
	 *
	 * @param criteria the Criteria
	 * @return DataObject the DataObject
	 * @exception Exception if any
	 */
	public  DataObject getPackageReplicationDO(Criteria criteria) throws Exception
	{
		// Logs the failure and rethrows it unchanged, so callers see the persistence exception
		// themselves.
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageReplicationDetails"));
			// Both joins to OSDPackage and PackageFilesReplication are inner joins. A replication
			// with no package row or no file rows is therefore never returned.
			// processReplicationStatusJSON then treats such a replication as missing.
			selectQuery.addJoin(new Join("PackageReplicationDetails", "OSDPackage",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("PackageReplicationDetails","PackageFilesReplication",new String[] {"PACKAGE_REPLICATION_ID"},new String[] {"PACKAGE_REPLICATION_ID"},Join.INNER_JOIN));
			// The two error-code tables are left-joined, so rows without errors still come back.
			// The status handlers call getRow on these tables and get null when no error row
			// exists yet; that null decides whether they add a new error row or update the
			// existing one.
			selectQuery.addJoin(new Join("PackageReplicationDetails","PackageReplicationErrorCode",new String[] {"PACKAGE_REPLICATION_ID"},new String[] {"PACKAGE_REPLICATION_ID"},Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("PackageFilesReplication","PkgFileReplicationErrorCode",new String[] {"FILE_REPLICATION_ID"},new String[] {"FILE_REPLICATION_ID"},Join.LEFT_JOIN));
			
			// A Column with a null table and "*" selects every column of every joined table. The
			// returned DataObject can therefore serve rows from any of the five tables.
			selectQuery.addSelectColumn(new Column(null, "*"));
			// A null criteria leaves the query unfiltered, returning every replication that has a
			// package and at least one file row.
			if(criteria != null){
				selectQuery.setCriteria(criteria);
			}
			return SyMUtil.getPersistence().get(selectQuery);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception in getting packageReplication DO : ", e);
			throw e;
		}
	}
	

	
	/**
	 * Same base query without the file and error joins, so replications with no file rows are
	 * returned too. The criteria is applied as given without a null check. Only
	 * DataAccessException is caught to log it before rethrowing.
	 */
	public  DataObject getPackageReplicationDetails(Criteria criteria) throws Exception
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageReplicationDetails"));
			selectQuery.addJoin(new Join("PackageReplicationDetails", "OSDPackage",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},Join.INNER_JOIN));
			selectQuery.addSelectColumn(new Column(null, "*"));
			selectQuery.setCriteria(criteria);
			return SyMUtil.getPersistence().get(selectQuery);
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Exception in getting getPackageReplicationDetails DO : ", e);
			throw e;
		}
	}
	
	/**
	 * Adds an inner join to BranchOfficeDetails, so replications whose office has no row there are
	 * left out. initiateApplicationReplication uses this to load every live replication at once.
	 */
	public  DataObject getPackageReplicationRODetails(Criteria criteria) throws Exception
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageReplicationDetails"));
			selectQuery.addJoin(new Join("PackageReplicationDetails", "OSDPackage",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("PackageReplicationDetails", "BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
			selectQuery.addSelectColumn(new Column(null, "*"));
			selectQuery.setCriteria(criteria);
			return SyMUtil.getPersistence().get(selectQuery);
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Exception in getting getPackageReplicationDetails DO : ", e);
			throw e;
		}
	}
	
	/**
	 * <p>
	 * Method to check the packages that are added to the template are all replicated at the remote office or not
	 * @param templateID
	 * @param remoteOfficeId 
	 * @param packageType 
	 * @return true if the packages that are added to the template are all replicated at the remote office
	 * </p>
	 */
	public boolean isPackagesReplicated(long templateID, long remoteOfficeId, int packageType)
	{
		// Uses the template's package IDs as the set that must be replicated. Any package without
		// a qualifying row at this office makes the answer false.
		osdLogger.log(Level.INFO, "Entered into checking the package is replicated to the remote office {0}", remoteOfficeId);
		
		try
		{
			ArrayList<Long> packages = null;
			Criteria packageTypeCriteria = null;
			// packageTypeCriteria is left null for -1, so the type filter below is added only when
			// a specific type was requested.
			if(packageType == -1) { // All types
				packages = OSDDeploymentUtil.getInstance().getPackageIDsForTemplate(templateID);
			} else { // Specific type 
				packages = OSDDeploymentUtil.getInstance().getPackageIDsForTemplate(templateID, packageType);
				packageTypeCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"),packageType,QueryConstants.EQUAL);
			}
			
			if (packages != null && packages.size() > 0) // If any packages are added to the template
			{
				/* Check any of the packages are not replicated at the remote office. If any of the packages are not replicated then return false or else return true*/
				Criteria packageIDCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), packages.toArray(),QueryConstants.IN);
				Criteria statusCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL);
				Criteria deletedCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "IS_DELETED"), 0, QueryConstants.EQUAL);
				Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
				Criteria packageReplicationCriteria = packageIDCriteria;
				packageReplicationCriteria = packageReplicationCriteria.and(statusCriteria);
				packageReplicationCriteria = packageReplicationCriteria.and(deletedCriteria);
				packageReplicationCriteria = packageReplicationCriteria.and(remoteOfficeCriteria);
				packageReplicationCriteria = (packageTypeCriteria == null || packageType == -1)?packageReplicationCriteria:packageReplicationCriteria.and(packageTypeCriteria);
				DataObject packageReplicationDO = this.getPackageReplicationDO(packageReplicationCriteria);
				
				// An empty result means not one package qualifies, so false is returned without
				// the per-package loop.
				if(!packageReplicationDO.isEmpty())
				{
					// Some packages are replicated. Check whether all packages are replicated
					for(int i = 0; i < packages.size(); i++) {
						// Looks up each package's row in the fetched DataObject without a further
						// query. Example: packages [10, 11] with a qualifying row only for 10
						// makes the loop return false when it reaches 11.
						packageIDCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), packages.get(i),QueryConstants.EQUAL);
						Row packageRow = packageReplicationDO.getRow("PackageReplicationDetails", packageIDCriteria);
						if(packageRow == null || packageRow.getValues().isEmpty()) {
							// If single package is not replicated, it will return false
							return false;
						}
					}
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Packages are not added to the template
				return true;
			}
		}
		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception in checking package replication status for template : "+ templateID + " RO : "+ remoteOfficeId, ex);
			// Any exception is logged and answered with true, the same answer as when every
			// package is replicated.
			return true;
		}
	}
	
	/**
	 * <p>
	 * Method to initiate replication for each package added to the template which has no active or completed
	 * replication at the remote office.
	 * </p>
	 * @param templateID
	 * @param remoteOfficeID
	 */
	public void checkAndInitiatedPackagesReplication(long templateID, long remoteOfficeID)
	{
		// Starts a replication only for packages that have no non-deleted row at this office in
		// one of the listed statuses. Packages that already have such a row are only logged.
		try
		{
			// Integer division drops the milliseconds; for example 12,345,678 ms gives 12,345.
			// Every package started in this call shares this version value.
			long packageVersion = System.currentTimeMillis() / 1000;
			ArrayList<Long> packages = OSDDeploymentUtil.getInstance().getPackageIDsForTemplate(templateID);
			// Replication status values that count as an existing replication. A non-deleted row
			// in any of these statuses for the package at this office makes the package be
			// skipped.
			int[] inProgressStatusValues = {-1, 2, 6, 7, 5, 1, -3};
			for(int i = 0; i < packages.size(); i++)
			{
				Criteria packageIDCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"),packages.get(i),QueryConstants.EQUAL);
				Criteria statusCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS"), inProgressStatusValues,QueryConstants.IN);
				Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
				Criteria deletedCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "IS_DELETED"), 0, QueryConstants.EQUAL);
				Criteria packageReplicationCriteria = packageIDCriteria.and(statusCriteria.and(remoteOfficeCriteria.and(deletedCriteria)));
				
				DataObject packageReplicationDO = getPackageReplicationDO(packageReplicationCriteria);
				if (packageReplicationDO.isEmpty())
				{
					// Replication type 2 makes addPackageReplicationDetails replace the -1
					// transfer rate with the rate from the office's policy. Passing a null user
					// name makes it record the system user.
					addPackageReplicationDetails(packages.get(i), remoteOfficeID, 2, packageVersion, -1,I18N.getMsg("osd.ro.replication.YET_TO_REPLICATE"),null);
				}
				else
				{
					osdLogger.log(Level.INFO, "Replication is already initiated for package : " + packages.get(i));
				}
			}
		}
		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception in initiating package replication", ex);
		}
	}
	
	/**
	 * Collects PACKAGE_ID, PACKAGE_NAME, PACKAGE_PATH, PACKAGE_VERSION and a map under
	 * "OSDPackageSourceURL" from source ID to file URL. When the package row is missing the
	 * Hashtable is returned empty, and callers test isEmpty to skip the package.
	 */
	private Hashtable getPackageDetails(long packageID)
	{
		Hashtable packageDetails = new Hashtable();
		try
		{           
			Criteria packageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),packageID,QueryConstants.EQUAL);
			// The included files, the package row and the version are fetched through OSDPackage
			// before the package row is checked for emptiness.
			DataObject packageFilesDO = OSDPackage.getInstance().getIncludedFilesForPackage(packageID);
			DataObject packageDO = OSDPackage.getInstance().getOSDPackageDO(packageCriteria);
			long packageVersion = OSDPackage.getInstance().getOSDPackageVersion(packageID);
			
			if(!packageDO.isEmpty()) {
				packageDetails.put("PACKAGE_ID", packageID);
				packageDetails.put("PACKAGE_NAME", packageDO.getFirstValue("OSDPackage", "PACKAGE_NAME"));
				packageDetails.put("PACKAGE_PATH", packageDO.getFirstValue("OSDPackage", "PACKAGE_PATH"));
				packageDetails.put("PACKAGE_VERSION", packageVersion);

				Hashtable<Long,String> files = new Hashtable<Long,String>();
				// Each OSDPackageSourceURL row becomes one map entry keyed by its source ID, so
				// two rows with the same ID would leave only the last URL.
				Iterator rowIterator = packageFilesDO.getRows("OSDPackageSourceURL");


				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					String fileURL = row.get("URL").toString();
					files.put((Long) row.get("OSDPACKAGE_SOURCE_ID"),fileURL);
				}

				packageDetails.put("OSDPackageSourceURL", files);
			}
		}
		catch (Exception ex)
		{
			// Exceptions are logged, and whatever was put into the Hashtable before the failure is
			// returned.
			osdLogger.log(Level.WARNING, "Exception in getting package details for package : ",packageID);
		}
		return packageDetails;
	}

	/**
	 * This method is used to replicate the application to remote office.
	 * 
	 * @param remoteOfficeIDs
	 * @param applicationIDs
	 * @param isForceReplication
	 * @param userName
	 * @return true if the replication is initiated
	 */
	public boolean initiateApplicationReplication(List remoteOfficeIDs, List applicationIDs, Boolean isForceReplication,String userName) {
		osdLogger.log(Level.INFO, "Entered into the initiate Application Replication...");
		// Returns false only when an exception escapes. Pairs that are skipped and failures inside
		// addPackageReplicationDetails, which catches its own exceptions, still give true.
		try {
			Criteria packageReplicationNotDeletedCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "IS_DELETED"), 0, QueryConstants.EQUAL);
			// Loads every non-deleted replication joined with its office once. The loops below
			// filter this DataObject in memory instead of querying the database per pair.
			DataObject replicationDO = OSDPackageUtil.getInstance().getPackageReplicationRODetails(packageReplicationNotDeletedCriteria);

			// isForceReplication is unboxed here, so a null value throws and the method returns
			// false from the catch block.
			if (isForceReplication) {
				osdLogger.log(Level.INFO, "Deleting already replicated applications as force replication option is selected...");
				// In force mode the existing replications of the chosen applications are first
				// gathered per office, marked deleted and withdrawn from each office's JSON file.
				// New rows are created only after that.
				Criteria applicationsIDListCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), applicationIDs.toArray(), QueryConstants.IN);
				/*
				 * Get the replication IDs which are already replicated for perticular remote office
				 */
				Map<Long, List<Long>> remoteOfficeReplicationIDsMap = new HashMap<Long, List<Long>>();
				for (Object remoteOfficeID : remoteOfficeIDs) {
					Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"),remoteOfficeID, QueryConstants.EQUAL);
					// getDataObject filters the already loaded rows to this office and the chosen
					// applications.
					DataObject remoteOfficeReplicationIDsDO = replicationDO.getDataObject("PackageReplicationDetails", applicationsIDListCriteria.and(remoteOfficeCriteria));
					Object[] replicationIDsArray = DBUtil.getColumnValues(remoteOfficeReplicationIDsDO.getRows("PackageReplicationDetails"), "PACKAGE_REPLICATION_ID");
					// Copies into a Long array, which only works if every value is a Long.
					// Example: office 5 with replications 100 and 101 maps 5 to [100, 101]. An
					// office with no rows maps to an empty list, which the delete step skips.
					List<Long> replicationIDsList = Arrays.asList(Arrays.copyOf(replicationIDsArray, replicationIDsArray.length, Long[].class));
					// The key is parsed from toString, so office IDs passed as Integer, Long or
					// String all become Long keys.
					remoteOfficeReplicationIDsMap.put(Long.parseLong(remoteOfficeID.toString()), replicationIDsList);
				}

				deletePackageReplicationDetailsFromDBandRO(remoteOfficeReplicationIDsMap);
			}
			// One version in seconds is shared by every row created in this call.
			long packageVersion = System.currentTimeMillis() / 1000;
			for (Object remoteOfficeID : remoteOfficeIDs) {
				for (Object applicationID : applicationIDs) {
					// Without force, a pair is skipped when a non-deleted row with a status other
					// than 0 already exists. Example: application 7 at office 3 with status 2 is
					// skipped, while with status 0 it is started again. replicationDO was loaded
					// before any force deletion, but it is consulted only on this non-force path.
					if(!isForceReplication) {
						//if force replication disabled
						Criteria packageCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), applicationID, QueryConstants.EQUAL);
						packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS"), 0, QueryConstants.NOT_EQUAL));
						Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"),remoteOfficeID, QueryConstants.EQUAL);
						DataObject replicationDetailsDO = replicationDO.getDataObject("PackageReplicationDetails", packageCriteria.and(remoteOfficeCriteria));

						// check the repliation status table for each application and restrict duplicate replication if force replication is
						// disabled
						if (replicationDetailsDO != null && !replicationDetailsDO.isEmpty()) {
							osdLogger.log(Level.INFO,"Application id {0} is already replicated to remote office id {1} & force replication disabled. Skipped replication!", new Object[] { applicationID, remoteOfficeID });
							continue;
						}
					}
					// Each pair also marks older live rows deleted, rewrites the office's JSON
					// file and sends the office a request. N offices by M applications therefore
					// means N times M file writes and requests.
					addPackageReplicationDetails(Long.parseLong(applicationID.toString()), Long.parseLong(remoteOfficeID.toString()), 2,packageVersion, -1,I18N.getMsg("osd.ro.replication.YET_TO_REPLICATE"), userName);
				}
			}
			return true;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in initiate application replication",e);
			// This exit message is logged only on the failure path.
			osdLogger.log(Level.INFO, "Exited from the initiate Application Replication...");
			return false;
		}
	}
	
	/**
	 * Adding the package replication details to 'PackageReplicationDetails' table
	 * @param packageID
	 * @param remoteOfficeID
	 * @param replicationType
	 * @param packageVersion
	 * @param dataTransferRate
	 * @param packageReplicationRemarks
	 * @param userName - system user is used when null
	 */
	public void addPackageReplicationDetails(long packageID, long remoteOfficeID, int replicationType, long packageVersion, long dataTransferRate, String packageReplicationRemarks, String userName)
	{
		// Each step commits on its own, with no enclosing transaction. A failure part way through
		// is only logged, so it can leave older rows marked deleted with no new row, or a new row
		// with no file rows.
		try
		{
			osdLogger.log(Level.INFO, "Application ID - {0} details generating for replicating to remote office ID {1} ",new Object[]{packageID, remoteOfficeID});
			//Mark previous replications as deleted
			UpdateQuery markFailedReplicationsUpdateQuery = new UpdateQueryImpl("PackageReplicationDetails");
			markFailedReplicationsUpdateQuery.setUpdateColumn("IS_DELETED", 1);
			Criteria replicationCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), packageID,QueryConstants.EQUAL);
			replicationCriteria = replicationCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"),remoteOfficeID, QueryConstants.EQUAL));
			replicationCriteria = replicationCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "IS_DELETED"), 0, QueryConstants.EQUAL));
			markFailedReplicationsUpdateQuery.setCriteria(replicationCriteria);
			SyMUtil.getPersistence().update(markFailedReplicationsUpdateQuery);

			//Get package details for replication
			Hashtable packageDetails=getPackageDetails(packageID);
			// A null user name is replaced by the system user before the name is stored in
			// USER_NAME.
			userName= userName==null? ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName():userName;
			if(!packageDetails.isEmpty()){ 
				// For replication type 2 the rate comes from DATA_TRANSFER_RATE in the replication
				// policy linked to the office, and the argument is overwritten. Other types keep
				// the rate that was passed in.
				if (replicationType == 2) {
					//Get replication policy
					Long policyId = (Long) OSDRemoteOfficeUtil.getInstance().getPolicyDO(remoteOfficeID).getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID");
					Hashtable policyDetails = DCOSDUtil.getInstance().getReplicationPolicyDetails(policyId);
					dataTransferRate = (Long)policyDetails.get("DATA_TRANSFER_RATE");
				}
				Row packageReplicationDetailsRow = new Row("PackageReplicationDetails");
				packageReplicationDetailsRow.set("PACKAGE_ID", packageID);
				packageReplicationDetailsRow.set("PACKAGE_VERSION", packageVersion); 
				packageReplicationDetailsRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
				packageReplicationDetailsRow.set("DATA_TRANSFER_RATE",dataTransferRate);
				packageReplicationDetailsRow.set("REPLICATION_TYPE", replicationType);
				// New rows start at REPLICATION_STATUS -1. This value is in the in-progress sets
				// used by the initiation check, the timeout sweep and
				// isPackageReplicationStillInProgress.
				packageReplicationDetailsRow.set("REPLICATION_STATUS", -1);
				packageReplicationDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				packageReplicationDetailsRow.set("REMARKS", packageReplicationRemarks);
				packageReplicationDetailsRow.set("USER_NAME", userName);

				DataObject packageReplicationDO = new WritableDataObject();
				packageReplicationDO.addRow(packageReplicationDetailsRow);
				// The row is added on its own before the file rows. The file rows and the JSON
				// step read PACKAGE_REPLICATION_ID back from this same Row object afterwards.
				SyMUtil.getPersistence().add(packageReplicationDO);
				// Runs after the insert, so the version spread reaches other live replications of
				// the package and the linked deployment rows.
				updatePackageVersionForOtherReplicationsAndApplicationsAndStatuses(packageVersion, packageID, remoteOfficeID);

				Hashtable<Long,String> files = (Hashtable)packageDetails.get("OSDPackageSourceURL");
				Set<Long> keys = files.keySet();
				DataObject packageReplicationFilesDO = new WritableDataObject();
				// Creates one file row per source URL, all with status -1 and the same remarks.
				// They are stored in a single add call.
				for(Long key : keys) {
					Row packageFilesRow = new Row("PackageFilesReplication");
					packageFilesRow.set("PACKAGE_REPLICATION_ID", packageReplicationDetailsRow.get("PACKAGE_REPLICATION_ID"));
					packageFilesRow.set("REPLICATION_STATUS", -1);
					packageFilesRow.set("REMARKS", packageReplicationRemarks);
					packageFilesRow.set("OSDPACKAGE_SOURCE_ID", key);
					packageReplicationFilesDO.addRow(packageFilesRow);
				}
				SyMUtil.getPersistence().add(packageReplicationFilesDO);
				// Task 1 drops any existing entry for this replication ID from the office's JSON
				// and appends a fresh one built from the database with replicationTask 1. It then
				// notifies the office.
				modifyPackageReplicationInfoForRO(remoteOfficeID, (Long) packageReplicationDetailsRow.get("PACKAGE_REPLICATION_ID"), 1, 1);
			}
			else{
				osdLogger.log(Level.INFO, "Unable to get package details...");
			}
		}
		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception in updating package replication details...", ex);
		}
	}
	
	/**
	 * Update the version in other replication details which are not updated and ui table with updated version
	 * @param packageVersion - new Version
	 * @param packageID
	 * @param remoteOfficeID
	 */
	public void updatePackageVersionForOtherReplicationsAndApplicationsAndStatuses(long packageVersion, long packageID,long remoteOfficeID)
	{
		// The three updates run in this order, each committing on its own. A failure is logged,
		// and the updates that already ran stay in effect.
		try
		{
			// Sets the package's current version in OSDPackageVersion.
			UpdateQuery packageVersionUpdateQuery = new UpdateQueryImpl("OSDPackageVersion");
			packageVersionUpdateQuery.setUpdateColumn("PACKAGE_VERSION", packageVersion);
			packageVersionUpdateQuery.setCriteria(new Criteria(Column.getColumn("OSDPackageVersion", "PACKAGE_ID"),packageID, QueryConstants.EQUAL));
			SyMUtil.getPersistence().update(packageVersionUpdateQuery);
			
			UpdateQuery pdPackageManagementUpdateQuery = new UpdateQueryImpl("PDPackageManagement");
			pdPackageManagementUpdateQuery.setUpdateColumn("PACKAGE_VERSION", packageVersion);
			// The join matches deployment package rows to replications on both package ID and
			// PACKAGE_VERSION. Only rows whose version equals that of some live replication of the
			// package are rewritten. That comparison sees versions before the last update below
			// changes them.
			pdPackageManagementUpdateQuery.addJoin(new Join("PDPackageManagement", "PackageReplicationDetails", new String[]{"DEPLOYMENT_PACKAGE_ID","PACKAGE_VERSION"},new String[]{"PACKAGE_ID","PACKAGE_VERSION"}, Join.INNER_JOIN));
			pdPackageManagementUpdateQuery.addJoin(new Join("PDPackageManagement", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"},new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
			pdPackageManagementUpdateQuery.addJoin(new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[]{"DEPLOYMENT_ID"},new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
			Criteria pdPackageManagementUpdateQueryCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
			pdPackageManagementUpdateQueryCriteria = pdPackageManagementUpdateQueryCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "IS_DELETED"), 0, QueryConstants.EQUAL));
			// Limits the update to deployments linked to the given office through
			// DeploymentToBranchOfficeRel.
			pdPackageManagementUpdateQueryCriteria = pdPackageManagementUpdateQueryCriteria.and(new Criteria(Column.getColumn("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
			pdPackageManagementUpdateQuery.setCriteria(pdPackageManagementUpdateQueryCriteria);
			SyMUtil.getPersistence().update(pdPackageManagementUpdateQuery);

			// Rewrites the version on every non-deleted replication of the package at every
			// office, so all live rows end up with the same version.
			UpdateQuery packageReplicationDetailsUpdateQuery = new UpdateQueryImpl("PackageReplicationDetails");
			packageReplicationDetailsUpdateQuery.setUpdateColumn("PACKAGE_VERSION", packageVersion);
			Criteria packageReplicationUpdateQueryCriteria = new Criteria(
					Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), packageID,
					QueryConstants.EQUAL);
			packageReplicationUpdateQueryCriteria = packageReplicationUpdateQueryCriteria.and(new Criteria(
					Column.getColumn("PackageReplicationDetails", "IS_DELETED"), 0, QueryConstants.EQUAL));
			packageReplicationDetailsUpdateQuery.setCriteria(packageReplicationUpdateQueryCriteria);
			SyMUtil.getPersistence().update(packageReplicationDetailsUpdateQuery);
		}
		catch (Exception e)
		{
			// The exception is passed as a {0} parameter instead of a thrown object, and it is not
			// rethrown.
			osdLogger.log(Level.WARNING, "Exception in updating package version for other replications and application statuses...{0}", e);
		}
	}
	
	/**
	 * Wraps the package fields under the key "Packages". modifyPackageReplicationJSONArrayDetails
	 * reads this shape back, taking "Packages" and its REPLICATION_ID. If an exception occurs, the
	 * returned object may lack "Packages", and callers check for that key.
	 */
	public JSONObject getPackageReplicationJSONObject(String packageName, long timeStamp, long dataTransferRate, JSONArray files, long replicationTask, long packageId, long packageReplicationId, long packageContentLength, String packageDestinationPath)
	{
		JSONObject packageReplicationJSON=new JSONObject();
		try
		{
			JSONObject packageDetails=new JSONObject();

			packageDetails.put("PACKAGE_NAME", packageName);
			// The package size is computed through OSDPackage on every call instead of being
			// passed in.
			packageDetails.put("PACKAGE_SIZE", OSDPackage.getInstance().getPackageSize(packageId));
			packageDetails.put("TIMESTAMP", timeStamp);
			packageDetails.put("FILE_DETAILS", files);
			packageDetails.put("BASE_URL", OSDUtil.getInstance().getServerURL());
			packageDetails.put("REPLICATION_TASK", replicationTask);
			packageDetails.put("REPLICATION_ID", packageReplicationId);
			packageDetails.put("CONTENT_LENGTH", packageContentLength);
			packageDetails.put("DESTINATION_PATH",packageDestinationPath);
			packageDetails.put("DATA_TRANSFER_RATE", dataTransferRate);
			packageDetails.put("PACKAGE_ID", packageId);

			packageReplicationJSON.put("Packages", packageDetails);
		}
		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception in creating package replication json : ", ex);
		}
		return packageReplicationJSON;
	}
	
	/**
	 * Method to process the package replication status json from remote office
	 * @param statusHash - Status json of package replication
	 * @throws Exception
	 */
	public void processROPackageStatusJSON(Hashtable<String, Object> statusHash) throws Exception
	{
		// BRANCH_OFFICE_ID, OSD_TASK_ID and STATUS must be present and parse as numbers; otherwise
		// the exception is logged and rethrown. Only task IDs 12, 13 and 17 are handled, and any
		// other ID is ignored without logging.
		try
		{
			Long roID =  Long.parseLong(statusHash.get("BRANCH_OFFICE_ID").toString());
			int taskID =  Integer.parseInt(statusHash.get("OSD_TASK_ID").toString());
			int status =  Integer.parseInt(statusHash.get("STATUS").toString());
			switch(taskID)
			{
			case 12 :
				osdLogger.log(Level.INFO, "Received JSON for package replication status update...");
				// Only this branch passes the status on; the other two handlers work from
				// REPLICATION_ID alone.
				processReplicationStatusJSON(roID, status, statusHash);
				break;
			case 13 :
				osdLogger.log(Level.INFO, "Received JSON for Post package replication status update...");
				processPostPackageReplicationStatusJSON(roID, statusHash);
				break;
			case 17 :
				osdLogger.log(Level.INFO, "Received JSON for Post package replication deletion status update...");
				processDeletionPackageReplicationStatusJSON(roID, statusHash);
				break;		
			}
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING , "Exception caught while processing package replication status JSON..."+e);
			throw e;
		}
	}
	
	/**
	 * Method to process the post package replication status json from remote office
	 * @param roID - remote office ID
	 * @param postPackageReplicationHash - Status json of post package replication
	 */
	private void processPostPackageReplicationStatusJSON(Long roID, Hashtable<String, Object> postPackageReplicationHash)
	{
		// Task 3 removes this replication's entry from the office's JSON file and adds nothing, so
		// the -1 replication task is never written. Exceptions are logged and not rethrown.
		try
		{
			Long replicationID = Long.parseLong(postPackageReplicationHash.get("REPLICATION_ID").toString());
			modifyPackageReplicationInfoForRO(roID, replicationID, -1, 3);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING , "Exception caught while processing post package replication status JSON..."+e);
		}
	}
	
	/**
	 * Method to process the deletion package replication status json from remote office
	 * @param roID - remote office ID
	 * @param postPackageReplicationHash - Status json of deletion package replication
	 */
	private void processDeletionPackageReplicationStatusJSON(Long roID, Hashtable<String, Object> postPackageReplicationHash)
	{
		try
		{
			// Removes the entry from the office's JSON first, then sets IS_DELETED to 1 with the
			// deleted remarks for this single replication.
			Long replicationID = Long.parseLong(postPackageReplicationHash.get("REPLICATION_ID").toString());
			modifyPackageReplicationInfoForRO(roID, replicationID, -1, 3);
			updatePackageReplicationIsDeletedStatus(replicationID, 1);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING , "Exception caught while processing deletion package replication status JSON..."+e);
		}
	}
	
	/**
	 * Method to process the package replication status json from remote office
	 * @param remoteOfficeId - remote office ID
	 * @param status - replication status
	 * @param replicationHash - Status json of package replication
	 * @throws Exception
	 */
	public void processReplicationStatusJSON(Long remoteOfficeId, int status, Hashtable<String, Object> replicationHash) throws Exception
	{
		try
		{
			// REPLICATION_ID must be present. The lookup goes through getPackageReplicationDO, so
			// a replication with no file rows counts as missing and takes the else branch at the
			// end.
			Long replicationID = Long.parseLong(replicationHash.get("REPLICATION_ID").toString());			
			Criteria replicationCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL);
			DataObject replicationDO = getPackageReplicationDO(replicationCriteria);
			String replicationInitiatedUser;
			if(!replicationDO.isEmpty())
			{
				Row replicationRow = replicationDO.getRow("PackageReplicationDetails");
				// USER_NAME is read through toString, so a null user name throws here and the
				// exception is rethrown to the caller.
				replicationInitiatedUser = replicationRow.get("USER_NAME").toString();
				
				// REPLICATION_INITIATED_TIME is set only while it holds -1, so the first status
				// report for a replication fixes it and later reports keep it.
				if(((Long) replicationRow.get("REPLICATION_INITIATED_TIME")) == -1) { // Update replication initiated time. When status is received at first time
					replicationRow.set("REPLICATION_INITIATED_TIME", System.currentTimeMillis());
				}
				
				// Each status branch changes fields on replicationRow and may change the office's
				// JSON. The row and any new error row are written to the database only once, after
				// the branches. An exception inside a branch therefore leaves the database
				// unchanged, although a JSON change made earlier in that branch stays.
				if(status == 1)
				{
					replicationRow.set("REPLICATION_STATUS", 1);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.pacakgereplication.COMPLETED"));
					replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
					
					// Task 3 removes the entry from the office's JSON.
					modifyPackageReplicationInfoForRO(remoteOfficeId, replicationID, 8, 3);
					OSDMETrackUtil.getInstance().invokePackageReplicationSuccessMETrackListener(remoteOfficeId);
					
					Long packageID =  (Long) replicationRow.get("PACKAGE_ID");
					Criteria packageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),packageID,QueryConstants.EQUAL);
					String packageName = OSDPackage.getInstance().getOSDPackageDO(packageCriteria).getFirstValue("OSDPackage", "PACKAGE_NAME").toString();
					String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
					// The two i18n arguments are joined with "@@@"; for example package "AppA" at
					// office "RO1" gives "AppA@@@RO1".
					Object i18nArgs = packageName + "@@@" + remoteOfficeName;
					DCEventLogUtil.getInstance().addEvent(10057, replicationInitiatedUser, null,"osd.ro.packageereplication.STARTED_EVENT",i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
				}
				else if(status == 0)
				{
					// REMARKS takes the office's ERROR_MESSAGE as sent, and the error details go
					// into PackageReplicationErrorCode below.
					replicationRow.set("REPLICATION_STATUS", 0);
					replicationRow.set("REMARKS", replicationHash.get("ERROR_MESSAGE"));
					replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());

					// Through the left join this is null when no error row exists yet. A new row
					// is then added to the DataObject and written by the single update at the end;
					// otherwise the existing row is updated.
					Row replicationErrorRow=replicationDO.getRow("PackageReplicationErrorCode");
					if(replicationErrorRow==null){

						replicationErrorRow=new Row("PackageReplicationErrorCode");

						replicationErrorRow.set("PACKAGE_REPLICATION_ID", replicationID);
						replicationErrorRow.set("SYSTEM_ERROR_CODE", replicationHash.get("SYSTEM_ERROR_CODE"));
						replicationErrorRow.set("INTERNAL_ERROR_CODE", replicationHash.get("INTERNAL_ERROR_CODE"));
						replicationErrorRow.set("SYSTEM_MODULE", replicationHash.get("SYSTEM_MODULE"));
						replicationErrorRow.set("INTERNAL_MODULE", replicationHash.get("INTERNAL_MODULE"));
						replicationErrorRow.set("SYSTEM_LINE_NUMBER", replicationHash.get("SYSTEM_LINE_NUM"));                                                
						replicationErrorRow.set("INTERNAL_LINE_NUMBER", replicationHash.get("INTERNAL_LINE_NUM"));

						replicationDO.addRow(replicationErrorRow);
					}else{

						replicationErrorRow.set("SYSTEM_ERROR_CODE", replicationHash.get("SYSTEM_ERROR_CODE"));
						replicationErrorRow.set("INTERNAL_ERROR_CODE", replicationHash.get("INTERNAL_ERROR_CODE"));
						replicationErrorRow.set("SYSTEM_MODULE", replicationHash.get("SYSTEM_MODULE"));
						replicationErrorRow.set("INTERNAL_MODULE", replicationHash.get("INTERNAL_MODULE"));
						replicationErrorRow.set("SYSTEM_LINE_NUMBER", replicationHash.get("SYSTEM_LINE_NUM"));                                                
						replicationErrorRow.set("INTERNAL_LINE_NUMBER", replicationHash.get("INTERNAL_LINE_NUM"));

						replicationDO.updateRow(replicationErrorRow);
					}

					// Task 2 with replication task 8 rewrites the office's existing JSON entry in
					// place, or appends a new entry if the office has none for this ID.
					modifyPackageReplicationInfoForRO(remoteOfficeId, replicationID, 8, 2);
					// SYSTEM_ERROR_CODE and INTERNAL_ERROR_CODE must be present and numeric here;
					// otherwise the method throws before any database write.
					OSDMETrackUtil.getInstance().invokePackageReplicationFailedMETrackListener(remoteOfficeId, Integer.parseInt(replicationHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(replicationHash.get("INTERNAL_ERROR_CODE").toString()));
					
					Long packageID =  (Long) replicationRow.get("PACKAGE_ID");
					Criteria packageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),packageID,QueryConstants.EQUAL);
					String packageName = OSDPackage.getInstance().getOSDPackageDO(packageCriteria).getFirstValue("OSDPackage", "PACKAGE_NAME").toString();
					String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
					Object i18nArgs = packageName + "@@@" + remoteOfficeName;
					DCEventLogUtil.getInstance().addEvent(10059, replicationInitiatedUser, null,"osd.ro.packagereplication.FAILED_EVENT",i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());

				}
				else if (status == 2)
				{
					// The progress figures are copied from the hash onto the
					// PackageReplicationDetails row of this DataObject. A missing key sets that
					// column to null.
					replicationRow.set("REPLICATION_STATUS", 2);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.packagereplication.INPROGRESS"));

					Row replicationProgressRow=replicationDO.getRow("PackageReplicationDetails");
					if(replicationProgressRow==null){

						replicationProgressRow=new Row("PackageReplicationDetails");
						replicationProgressRow.set("PACKAGE_REPLICATION_ID", replicationID);
						replicationProgressRow.set("TOTAL_SIZE", replicationHash.get("TOTAL_SIZE"));
						replicationProgressRow.set("COMPLETED_SIZE", replicationHash.get("COMPLETED_SIZE"));
						replicationProgressRow.set("COMPLETED_PERCENT", replicationHash.get("COMPLETED_PERCENT"));
						replicationProgressRow.set("ESTIMATED_TIME", replicationHash.get("ESTIMATED_TIME"));
						replicationProgressRow.set("TOTAL_SPEED", replicationHash.get("TOTAL_SPEED"));
						replicationProgressRow.set("DOWNLOAD_SPEED", replicationHash.get("DOWNLOAD_SPEED"));
						replicationProgressRow.set("SHARE_WRITE_SPEED", replicationHash.get("SHARE_WRITE_SPEED"));

						replicationDO.addRow(replicationProgressRow);
					}else{

						replicationProgressRow.set("PACKAGE_REPLICATION_ID", replicationID);
						replicationProgressRow.set("TOTAL_SIZE", replicationHash.get("TOTAL_SIZE"));
						replicationProgressRow.set("COMPLETED_SIZE", replicationHash.get("COMPLETED_SIZE"));
						replicationProgressRow.set("COMPLETED_PERCENT", replicationHash.get("COMPLETED_PERCENT"));
						replicationProgressRow.set("ESTIMATED_TIME", replicationHash.get("ESTIMATED_TIME"));
						replicationProgressRow.set("TOTAL_SPEED", replicationHash.get("TOTAL_SPEED"));
						replicationProgressRow.set("DOWNLOAD_SPEED", replicationHash.get("DOWNLOAD_SPEED"));
						replicationProgressRow.set("SHARE_WRITE_SPEED", replicationHash.get("SHARE_WRITE_SPEED"));

						replicationDO.updateRow(replicationProgressRow);
					}
				}
				else if (status == 5)
				{
					// Resets COMPLETED_PERCENT to 0 and stores status 2, not 5.
					replicationRow.set("COMPLETED_PERCENT", 0);
					replicationRow.set("REPLICATION_STATUS", 2);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.packagereplication.INPROGRESS"));
					// Task 2 with replication task 5 updates the office's entry. After the event
					// is logged, invokeEventTimeoutScheduler is called with 6 for this one
					// replication ID.
					modifyPackageReplicationInfoForRO(remoteOfficeId, replicationID, 5, 2);
					Long packageID =  (Long) replicationRow.get("PACKAGE_ID");
					Criteria packageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),packageID,QueryConstants.EQUAL);
					String packageName = OSDPackage.getInstance().getOSDPackageDO(packageCriteria).getFirstValue("OSDPackage", "PACKAGE_NAME").toString();
					String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
					Object i18nArgs = packageName + "@@@" + remoteOfficeName;
					DCEventLogUtil.getInstance().addEvent(10057, replicationInitiatedUser, null,"osd.ro.packageereplication.STARTED_EVENT",i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
					List<Long> replicationIDs = new ArrayList<Long>();
					replicationIDs.add(replicationID);
					OSDUtil.getInstance().invokeEventTimeoutScheduler(replicationIDs, 6);
				}
				else if (status == 3)
				{
					// Records the stopped remarks and sets the office's JSON entry to replication
					// task 8.
					replicationRow.set("REPLICATION_STATUS", 3);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.packagereplication.STOPPED"));
					modifyPackageReplicationInfoForRO(remoteOfficeId, replicationID, 8, 2);
				} else if (status == 4) {
					replicationRow.set("REPLICATION_STATUS", 4);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.packagereplication.PAUSED"));
				}

				replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				replicationDO.updateRow(replicationRow);
				// A single persistence update writes the replication row together with any error
				// or progress row changed above.
				SyMUtil.getPersistence().update(replicationDO);

				//Update file level details
				if(status != 0 && replicationHash.containsKey("FILES")) {
					updateFileReplicationDetails(replicationID, (ArrayList)replicationHash.get("FILES"));
				}
			}
			else
			{
				// No replication details in the database. Remove the RO from replication flow.
				modifyPackageReplicationInfoForRO(remoteOfficeId, replicationID, 7, 3);
			}
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING , "Exception caught while processing package replication status JSON..."+e);
			throw e;
		}
	}

	
	/**
	 * Handles each file entry with its own select and update; for example, three files cost three
	 * queries and three writes. The first failing entry stops the loop, and the entries after it
	 * are left unprocessed.
	 */
	private void updateFileReplicationDetails(long replicationId, ArrayList files) {
		try
		{
			for(int i = 0; i < files.size(); i++) {
				Hashtable replicationHash = (Hashtable) files.get(i);
				int status =  Integer.parseInt(replicationHash.get("STATUS").toString());
				long fileReplicationId =  Long.parseLong(replicationHash.get("FILE_REPLICATION_ID").toString());
				
				
				// Matches on both the file replication ID and the parent replication ID, so a file
				// ID belonging to another replication finds nothing and is skipped.
				Criteria replicationCriteria = new Criteria(Column.getColumn("PackageFilesReplication", "FILE_REPLICATION_ID"), fileReplicationId, QueryConstants.EQUAL);
				replicationCriteria = replicationCriteria.and(new Criteria(Column.getColumn("PackageFilesReplication", "PACKAGE_REPLICATION_ID"), replicationId, QueryConstants.EQUAL));
				DataObject replicationDO = getPackageReplicationDO(replicationCriteria);
				if(!replicationDO.isEmpty())
				{
					// Takes the first PackageFilesReplication row of the result, which is the file
					// the criteria selected.
					Row replicationRow = replicationDO.getRow("PackageFilesReplication");
					// Uses the same status numbers as the package level but with osd.common remark
					// keys. Status 1 also copies the final size and speed figures.
					if(status == 1) {
						replicationRow.set("REPLICATION_STATUS", 1);
						replicationRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));
						replicationRow.set("TOTAL_SIZE", replicationHash.get("TOTAL_SIZE"));
						replicationRow.set("COMPLETED_SIZE", replicationHash.get("COMPLETED_SIZE"));
						replicationRow.set("COMPLETED_PERCENT", replicationHash.get("COMPLETED_PERCENT"));
						replicationRow.set("ESTIMATED_TIME", replicationHash.get("ESTIMATED_TIME"));
						replicationRow.set("TOTAL_SPEED", replicationHash.get("TOTAL_SPEED"));
						replicationRow.set("DOWNLOAD_SPEED", replicationHash.get("DOWNLOAD_SPEED"));
						replicationRow.set("SHARE_WRITE_SPEED", replicationHash.get("SHARE_WRITE_SPEED"));
					} else if(status == 0) {
						replicationRow.set("REPLICATION_STATUS", 0);
						replicationRow.set("REMARKS", replicationHash.get("ERROR_MESSAGE"));
						
						// Null through the left join when the file has no error row yet. In that
						// case a new row keyed by FILE_REPLICATION_ID is added; otherwise the
						// existing row is updated.
						Row replicationErrorRow=replicationDO.getRow("PkgFileReplicationErrorCode");
						if(replicationErrorRow==null){

							replicationErrorRow=new Row("PkgFileReplicationErrorCode");

							replicationErrorRow.set("FILE_REPLICATION_ID", fileReplicationId);
							replicationErrorRow.set("SYSTEM_ERROR_CODE", replicationHash.get("SYSTEM_ERROR_CODE"));
							replicationErrorRow.set("INTERNAL_ERROR_CODE", replicationHash.get("INTERNAL_ERROR_CODE"));
							replicationErrorRow.set("SYSTEM_MODULE", replicationHash.get("SYSTEM_MODULE"));
							replicationErrorRow.set("INTERNAL_MODULE", replicationHash.get("INTERNAL_MODULE"));
							replicationErrorRow.set("SYSTEM_LINE_NUMBER", replicationHash.get("SYSTEM_LINE_NUM"));                                                
							replicationErrorRow.set("INTERNAL_LINE_NUMBER", replicationHash.get("INTERNAL_LINE_NUM"));

							replicationDO.addRow(replicationErrorRow);
						}else{

							replicationErrorRow.set("SYSTEM_ERROR_CODE", replicationHash.get("SYSTEM_ERROR_CODE"));
							replicationErrorRow.set("INTERNAL_ERROR_CODE", replicationHash.get("INTERNAL_ERROR_CODE"));
							replicationErrorRow.set("SYSTEM_MODULE", replicationHash.get("SYSTEM_MODULE"));
							replicationErrorRow.set("INTERNAL_MODULE", replicationHash.get("INTERNAL_MODULE"));
							replicationErrorRow.set("SYSTEM_LINE_NUMBER", replicationHash.get("SYSTEM_LINE_NUM"));                                                
							replicationErrorRow.set("INTERNAL_LINE_NUMBER", replicationHash.get("INTERNAL_LINE_NUM"));

							replicationDO.updateRow(replicationErrorRow);
						}
					}
					else if(status == 2 ) {
						// The progress figures are copied from the hash onto replicationRow.
						replicationRow.set("REPLICATION_STATUS", 2);
						replicationRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS"));
						
						Row replicationProgressRow=replicationDO.getRow("PackageFilesReplication");
						if(replicationProgressRow==null){

							replicationProgressRow=new Row("PackageFilesReplication");
							replicationProgressRow.set("FILE_REPLICATION_ID", fileReplicationId);
							replicationRow.set("TOTAL_SIZE", replicationHash.get("TOTAL_SIZE"));
							replicationRow.set("COMPLETED_SIZE", replicationHash.get("COMPLETED_SIZE"));
							replicationRow.set("COMPLETED_PERCENT", replicationHash.get("COMPLETED_PERCENT"));
							replicationRow.set("ESTIMATED_TIME", replicationHash.get("ESTIMATED_TIME"));
							replicationRow.set("TOTAL_SPEED", replicationHash.get("TOTAL_SPEED"));
							replicationRow.set("DOWNLOAD_SPEED", replicationHash.get("DOWNLOAD_SPEED"));
							replicationRow.set("SHARE_WRITE_SPEED", replicationHash.get("SHARE_WRITE_SPEED"));                           

							replicationDO.addRow(replicationProgressRow);
						}else{

							replicationProgressRow.set("FILE_REPLICATION_ID", fileReplicationId);
							replicationRow.set("TOTAL_SIZE", replicationHash.get("TOTAL_SIZE"));
							replicationRow.set("COMPLETED_SIZE", replicationHash.get("COMPLETED_SIZE"));
							replicationRow.set("COMPLETED_PERCENT", replicationHash.get("COMPLETED_PERCENT"));
							replicationRow.set("ESTIMATED_TIME", replicationHash.get("ESTIMATED_TIME"));
							replicationRow.set("TOTAL_SPEED", replicationHash.get("TOTAL_SPEED"));
							replicationRow.set("DOWNLOAD_SPEED", replicationHash.get("DOWNLOAD_SPEED"));
							replicationRow.set("SHARE_WRITE_SPEED", replicationHash.get("SHARE_WRITE_SPEED"));

							replicationDO.updateRow(replicationProgressRow);
						}
					}
					else if(status == 5)
					{
						// As at the package level, status 5 is stored as 2 with in-progress
						// remarks.
						replicationRow.set("REPLICATION_STATUS", 2);
						replicationRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS"));
					}
					else if(status == 3)
					{
						replicationRow.set("REPLICATION_STATUS", 3);
						replicationRow.set("REMARKS", I18N.getMsg("osd.common.STOPPED"));
					} else if (status == 4) {
						replicationRow.set("REPLICATION_STATUS", 4);
						replicationRow.set("REMARKS", I18N.getMsg("osd.common.PAUSED"));
					}

					replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
					replicationDO.updateRow(replicationRow);
					// The row, plus any error row added above, is written in one update per file.
					SyMUtil.getPersistence().update(replicationDO);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, so the caller's package-level update has
			// already been committed.
			osdLogger.log(Level.WARNING , "Exception caught while processing package replication status JSON..."+e);
		}
	}
	
	/**
	 * Update the package replication info file of the remote office for a single replication
	 * @param remoteOfficeID
	 */
	public void modifyPackageReplicationInfoForRO(Long remoteOfficeID, Long replicationID, int replicationTask, int task)
	{
		// Wraps the single ID in a mutable list and delegates to the list version, so the office
		// file is written once.
		List<Long> replicationIDList = new ArrayList<Long>(Arrays.asList(replicationID));
		modifyPackageReplicationInfoForRO(remoteOfficeID, replicationIDList, replicationTask, task);
	}
	
	/**
	 * Update the package replication info file of the remote office and send on demand request to it
	 * @param remoteOfficeID
	 */
	public void modifyPackageReplicationInfoForRO(Long remoteOfficeID, List<Long> replicationIDList, int replicationTask, int task)
	{
		// Reads the office's JSON file, applies each replication ID in turn, and writes the whole
		// file back. It then stamps the office config and sends one on-demand request. All of this
		// is skipped, with the exception logged, if any step fails.
		try{
			// For office 42 the file is <client data
			// dir>/remoteOffice/42/OndemandPackageReplicationInfo.json.
			String remoteOfficeDirectory = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
			String replicationFileName = "OndemandPackageReplicationInfo.json";
			String paramKey = "OndemandPackageReplicationVersion";
			String replicationFilePath = remoteOfficeDirectory+File.separator+replicationFileName;
			JSONArray replicationJSONArrayFromFile = new JSONArray();
			JSONObject packageReplicationDetails=new JSONObject();
			// A missing file or a missing "OSDPackageReplication" array both start from an empty
			// array.
			if (ApiFactoryProvider.getFileAccessAPI().isFileExists(replicationFilePath)) {
				JSONObject jsonFromFile = OSDUtil.getInstance().getJSONFromFile(replicationFilePath);
				replicationJSONArrayFromFile =  jsonFromFile.optJSONArray("OSDPackageReplication") != null ? jsonFromFile.getJSONArray("OSDPackageReplication") : new JSONArray();
			}
			for (Long replicationID : replicationIDList) {
				// Each ID is applied to the array produced by the previous ID, so changes build up
				// within one call.
				replicationJSONArrayFromFile = modifyPackageReplicationJSONArrayDetails(replicationJSONArrayFromFile, replicationID, replicationTask, task);
			}
			packageReplicationDetails.put("OSDPackageReplication", replicationJSONArrayFromFile);

			// The file is overwritten with an object holding only the "OSDPackageReplication"
			// array.
			OSDUtil.getInstance().writeJSONToFile(remoteOfficeDirectory ,replicationFileName , packageReplicationDetails.toString());
			// Stores the current time in milliseconds under OndemandPackageReplicationVersion in
			// the office config before the request is sent.
			OSDRemoteOfficeUtil.getInstance().modifyROConfigJSON(remoteOfficeID , paramKey, System.currentTimeMillis());
			osdLogger.log(Level.INFO, "Sending package replication on demand request for remote Office  : {0}", remoteOfficeID);
			OSDRemoteOfficeUtil.getInstance().sendOnDemandRequestToRO(remoteOfficeID);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception in modifyPackageReplicationInfoForRO : ",e);
		}
	}

	/**
	 * Rebuilds the array. For task 2 the matching entry keeps its place with a new
	 * REPLICATION_TASK; for task 1 and every other task the matching entry is dropped. Task 1, and
	 * task 2 when no entry matched, then append a fresh entry built from the database.
	 */
	private JSONArray modifyPackageReplicationJSONArrayDetails(JSONArray replicationDetailsArray, Long replicationID, int replicationTask,  int task)
	{
		try
		{
			ArrayList newReplicationDetailsArrayList = new ArrayList();
			boolean isAdded = false;
			for (int i = 0; i < replicationDetailsArray.length(); i++)
			{
				JSONObject replicationDetails= replicationDetailsArray.getJSONObject(i);
				// Each entry must hold a "Packages" object with REPLICATION_ID; otherwise the
				// exception sends the method to its catch block.
				replicationDetails = replicationDetails.getJSONObject("Packages");
				Long replicationIDFromJSON = replicationDetails.getLong("REPLICATION_ID");
				JSONObject packageReplicationJSON=new JSONObject();
				// Entries for other replication IDs are copied unchanged, re-wrapped under
				// "Packages".
				if (replicationIDFromJSON.equals(replicationID))
				{
					if (task == 2)
					{
						replicationDetails.put("REPLICATION_TASK", replicationTask);
						packageReplicationJSON.put("Packages", replicationDetails);
						newReplicationDetailsArrayList.add(packageReplicationJSON);
						isAdded = true;
					}
				}
				else
				{
					packageReplicationJSON.put("Packages", replicationDetails);
					newReplicationDetailsArrayList.add(packageReplicationJSON);
				}
			}
			// Example with entries [100, 101]: task 1 for 100 gives [101, new 100]; task 2 for 100
			// gives [100 with the new task, 101]; task 3 for 100 gives [101]; task 2 for 102 gives
			// [100, 101, new 102].
			if (task == 1 || (task == 2 && !isAdded) )
			{

				JSONObject packageJSONObject = getPackagesDataForMetadataJSON(replicationID, replicationTask);
				// The fresh entry is added only when the replication and its package were found,
				// because in every other case the builder returns an object without "Packages".
				if (packageJSONObject != null && packageJSONObject.has("Packages")) {
					newReplicationDetailsArrayList.add(packageJSONObject);
				}
			}
			return new JSONArray(newReplicationDetailsArrayList);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception in modifying package replication JSON : ", e);
			// On any exception an empty array is returned, and the caller writes that array to the
			// office's file.
			return new JSONArray();
		}
	}
	
	/**
	 * <p>
	 * This event data will get from DS, packages/applications repository size related details
	 * </p>
	 * @param repositoryDetailsHash
	 * @throws Exception
	 */
	public void processDSAppRepoDetails(Hashtable<String, Object> repositoryDetailsHash) throws Exception
	{
		// Inserts or updates the office's size figures in OSDHTTPRepositoryDetails, then inserts
		// or updates the reported repository path in HTTPRepositoryHistory. Exceptions are logged,
		// not thrown, despite the throws clause.
		try
		{
			Long remoteOfficeID = Long.valueOf( repositoryDetailsHash.get("BRANCH_OFFICE_ID").toString());
			Criteria repositoryCriteria = new Criteria(Column.getColumn("OSDHTTPRepositoryDetails", 
					"BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
			DataObject repositoryDO = SyMUtil.getPersistence().get("OSDHTTPRepositoryDetails", repositoryCriteria);
			if(repositoryDO.isEmpty())
			{
				// A new row is linked to the current HTTP repository. An existing row keeps
				// whatever repository ID it already holds.
				Long repositoryID = OSDHttpRepository.getInstance().getCurrentHttpRepoId();
				
				Row repositoryDetails = new Row("OSDHTTPRepositoryDetails");
				repositoryDetails.set("BRANCH_OFFICE_ID", remoteOfficeID);
				repositoryDetails.set("HTTP_REPOSITORY_ID", repositoryID);
				repositoryDetails.set("FOLDER_SIZE", repositoryDetailsHash.get("FOLDER_SIZE"));
				repositoryDetails.set("FREE_SIZE", repositoryDetailsHash.get("REPOSITORY_FREE_SIZE"));
				repositoryDetails.set("IS_LOW_DISK_SPACE", repositoryDetailsHash.get("IS_LOW_DISK_SPACE"));
				
				repositoryDO.addRow(repositoryDetails);
				SyMUtil.getPersistence().add(repositoryDO);
			}
			else
			{
				// Only the first row found for the office is updated.
				Row repositoryDetails = repositoryDO.getFirstRow("OSDHTTPRepositoryDetails");
				repositoryDetails.set("FOLDER_SIZE", repositoryDetailsHash.get("FOLDER_SIZE"));
				repositoryDetails.set("FREE_SIZE", repositoryDetailsHash.get("REPOSITORY_FREE_SIZE"));
				repositoryDetails.set("IS_LOW_DISK_SPACE", repositoryDetailsHash.get("IS_LOW_DISK_SPACE"));
				
				repositoryDO.updateRow(repositoryDetails);
				SyMUtil.getPersistence().update(repositoryDO);
			}
			
			// REPOSITORY_PATH must be present; without it the toString call throws into the catch
			// block.
			String appRepoPath = repositoryDetailsHash.get("REPOSITORY_PATH").toString();
			repositoryCriteria = new Criteria(Column.getColumn("HTTPRepositoryHistory", "LOCATION"), 
					appRepoPath, QueryConstants.EQUAL, false);
			repositoryDO = SyMUtil.getPersistence().get("HTTPRepositoryHistory", repositoryCriteria);
			if(repositoryDO.isEmpty())
			{
				Row repositoryDetails = new Row("HTTPRepositoryHistory");
				// Paths reported by an office are stored with IS_CURRENT_REPO false. An existing
				// entry for the path is updated to false as well.
				repositoryDetails.set("IS_CURRENT_REPO", false);
				repositoryDetails.set("LOCATION", appRepoPath);
				repositoryDO.addRow(repositoryDetails);
				SyMUtil.getPersistence().add(repositoryDO);
			}
			else
			{
				Row repositoryDetails = repositoryDO.getFirstRow("HTTPRepositoryHistory");
				repositoryDetails.set("IS_CURRENT_REPO", false);
				repositoryDetails.set("LOCATION", appRepoPath);
				repositoryDO.updateRow(repositoryDetails);
				SyMUtil.getPersistence().update(repositoryDO);
			}
		}
		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception in processing DS App repository details...", ex);
		}
	}	
	
	/**
	 * Update isDeleted field of PackageReplicationDetails to the given deletion status
	 * @param replicationID replication ID to be updated
	 * @param deletionStatus
	 * @throws Exception
	 */
	public void updatePackageReplicationIsDeletedStatus(Long replicationID,int deletionStatus) throws Exception{
		// Wraps the single ID in a mutable list and delegates, so one update statement is issued.
		List<Long> replicationIDList = new ArrayList<Long>(Collections.singletonList(replicationID));
		updatePackageReplicationIsDeletedStatus(replicationIDList, deletionStatus);
	}

	/**
	 * Update isDeleted field of PackageReplicationDetails to the given deletion status
	 * @param replicationIDList replication IDs of the applications to be updated
	 * @param deletionStatus
	 * @throws Exception
	 */
	private void updatePackageReplicationIsDeletedStatus(List<Long> replicationIDList, int deletionStatus) throws Exception{
		// Marks all given replications in a single statement and always sets REMARKS to the
		// deleted message, whatever deletionStatus is. Only DataAccessException is logged and
		// swallowed; other exceptions reach the caller.
		try{
			UpdateQuery updateQuery = new UpdateQueryImpl("PackageReplicationDetails");
			updateQuery.setCriteria(new Criteria(Column.getColumn("PackageReplicationDetails","PACKAGE_REPLICATION_ID"), replicationIDList.toArray(), QueryConstants.IN));
			updateQuery.setUpdateColumn("REMARKS", I18N.getMsg("osd.ro.appreplication.DELETED"));
			updateQuery.setUpdateColumn("IS_DELETED", deletionStatus);
			updateQuery.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
			SyMUtil.getPersistence().update(updateQuery);
		}catch (DataAccessException e){
			osdLogger.log(Level.WARNING , "Exception caught while updating Image replication status..",e);
		}
	}

	
	public void removePackageReplicationFromJSON(Long packageID)
	{
		try
		{
			// Selects every replication of the package, deleted or not, that has file rows. Each
			// one gets its own JSON rewrite and office request.
			Criteria packageCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
			DataObject packageReplicationDO = getPackageReplicationDO(packageCriteria);
			Iterator packageReplicationItr = packageReplicationDO.getRows("PackageReplicationDetails");
			while(packageReplicationItr.hasNext())
			{
				Row replicationRow = (Row) packageReplicationItr.next();
				// Task 1 drops the existing entry and appends a fresh one with replication task 7.
				modifyPackageReplicationInfoForRO( ((Long) replicationRow.get("BRANCH_OFFICE_ID")), ((Long) replicationRow.get("PACKAGE_REPLICATION_ID")), 7, 1);
			}
		}
		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception in RemovePackageReplicationFromJSON...", ex);
		}
	}
	
	public boolean timeoutUnProcessedPackageReplications(List<Long> replicationIds)
	{
		// Starts as true, so an exception is reported the same way as "nothing left in progress".
		boolean isPackageReplicationTerminated = true;
		try
		{
			// Status values treated as still in progress by the timeout sweep; the same set is
			// used in isPackageReplicationStillInProgress.
			int[] inProgressReplicationStatus = {6, 7, 2, 5, -1};
			Criteria packageReplicationStatusCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS"),inProgressReplicationStatus,QueryConstants.IN);

			Criteria packageReplicationCriteria = packageReplicationStatusCriteria;
			Criteria packageIDCriteria = null;
			// A null or empty list applies the sweep to every replication. A non-empty list limits
			// it to those IDs.
			if(replicationIds != null && !(replicationIds.isEmpty())) {
				packageIDCriteria = new Criteria(Column.getColumn("PackageReplicationDetails","PACKAGE_REPLICATION_ID"),replicationIds.toArray(), QueryConstants.IN);
				packageReplicationCriteria = packageReplicationCriteria.and(packageIDCriteria);
			}
			// Replications not updated within the last 30 minutes
			packageReplicationCriteria = packageReplicationCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails","LAST_UPDATED_TIME"), System.currentTimeMillis() - (30L * 60 * 1000), QueryConstants.LESS_THAN));

			DataObject replicationDO = getPackageReplicationDO(packageReplicationCriteria);
			if(!replicationDO.isEmpty())
			{
				osdLogger.log(Level.INFO, "un-processed package replications found, to terminate");
				Iterator<Row> replications = replicationDO.getRows("PackageReplicationDetails");
				while (replications.hasNext())
				{
					Row replication = replications.next();
					// Each stale row is removed from its office's JSON with task 3 and replication
					// task 8, one file write and request per row, then set to status 0 with the
					// not-replicated remarks. LAST_UPDATED_TIME is left as it was.
					modifyPackageReplicationInfoForRO( ((Long) replication.get("BRANCH_OFFICE_ID")), ((Long) replication.get("PACKAGE_REPLICATION_ID")), 8, 3);
					replication.set("REPLICATION_STATUS", 0);
					replication.set("REMARKS", I18N.getMsg("osd.ro.packagereplication.NOT_REPLICATED_REMARKS_LONG"));
					replicationDO.updateRow(replication);
				}
				// All rows changed in the loop are written in one update.
				SyMUtil.getPersistence().update(replicationDO);
			}
			else
			{
				osdLogger.log(Level.INFO, "No Package replication is inprogress state to terminate");
			}
			// Re-queries without the time filter. Rows just set to 0 no longer match, so the
			// result is true only when no row in an in-progress status remains among the given
			// IDs, or among all replications when the list is null.
			if(replicationIds != null) {
				DataObject nextCycleReplicationDO = getPackageReplicationDO(packageReplicationStatusCriteria.and(packageIDCriteria));
				isPackageReplicationTerminated = nextCycleReplicationDO.isEmpty();
			} else {
				DataObject nextCycleReplicationDO = getPackageReplicationDO(packageReplicationStatusCriteria);
				isPackageReplicationTerminated = nextCycleReplicationDO.isEmpty();
			}
		}
		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception in timeout unprocessed package replications...", ex);
		}
		return isPackageReplicationTerminated;
	}

	/**
	 * Returns true as soon as any non-deleted row for the template's packages at this office is in
	 * one of the in-progress statuses. A template with no packages, or an exception, gives false.
	 */
	public boolean isPackageReplicationStillInProgress(Long remoteOfficeID, Long templateID,int packageType){
		osdLogger.log(Level.INFO, "Entered into checking the in-progress packages replication status for remote office {0}", remoteOfficeID);  
		try
		{
			ArrayList packages = null ;
			// -1 takes the template's packages of all types, any other value only packages of that
			// type. Unlike isPackagesReplicated, no type criteria is added to the replication
			// query.
			if(packageType == -1) { // for all types
				packages = OSDDeploymentUtil.getInstance().getPackageIDsForTemplate(templateID);        
			} else { // packages with specific type
				packages = OSDDeploymentUtil.getInstance().getPackageIDsForTemplate(templateID, packageType);
			}
			if(packages != null && packages.size() > 0){

				int[] inProgressReplicationStatus = {6, 7, 2, 5, -1};
				Criteria packageCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"),packages.toArray(),QueryConstants.IN);       
				packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS"), inProgressReplicationStatus, QueryConstants.IN));
				packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "IS_DELETED"), 0, QueryConstants.EQUAL));
				packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));

				DataObject replicationDO = getPackageReplicationDO(packageCriteria);

				if(replicationDO.isEmpty()){
					osdLogger.log(Level.INFO, "There is no package replication in progress for the remote office {0}", remoteOfficeID);
					return false;
				}
				else{
					osdLogger.log(Level.INFO, "Package replication is still in progress for the remote office {0}", remoteOfficeID);
					return true;
				}
			} 
			else {
				return false;
			}
		}
		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception in checking package replication status for template : "+ templateID + " RO : "+ remoteOfficeID, ex);
			return false;
		}
	}

	/**
	 * Collects the office of every live replication of the package and starts it again at each of
	 * them through force replication. This withdraws and deletes the old rows before new ones are
	 * added.
	 */
	public void initiateReplicationsForAlreadyReplicatedApplication(Long packageID, String userName) {
		try {
			Criteria packageCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
			packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "IS_DELETED"), 0, QueryConstants.EQUAL));
			DataObject packageReplicationDO = getPackageReplicationDetails(packageCriteria);
			Iterator packageReplicationItr = packageReplicationDO.getRows("PackageReplicationDetails");
			List<Long> branchOfficeIDList = new ArrayList<Long>();
			while (packageReplicationItr.hasNext())
			{
				Row replicationRow = (Row) packageReplicationItr.next();
				// An office appears once per live row, so two live rows at one office would list
				// it twice.
				branchOfficeIDList.add(Long.valueOf(replicationRow.get("BRANCH_OFFICE_ID").toString()));
			}
			//As this data will always added to force replication 
			initiateApplicationReplication(branchOfficeIDList, new ArrayList<Long>(Collections.singletonList(packageID)),true, userName);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in initiate Deletion Process For Already Replicated Applications...", e);
		}
	}
	
	/**
	 * Finds the package of the replication without the file join and builds its JSON entry with no
	 * file replication data and a transfer rate of -1. An empty JSONObject is returned when the
	 * replication is not found or an exception occurs.
	 */
	private JSONObject getPackagesDataForMetadataJSON(Long replicationID, int replicationTask){
		try{
			Criteria packageCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL);
			DataObject replicationDO = getPackageReplicationDetails(packageCriteria);
			if(replicationDO != null && !replicationDO.isEmpty())
			{
				Long packageID = Long.valueOf(replicationDO.getFirstValue("PackageReplicationDetails", "PACKAGE_ID").toString());
				return populatePackageReplicationJSONObject(packageID, replicationID, null,replicationTask, -1);
			}
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception in get packages Meta Data for JSON...", e);
		}
		return new JSONObject();
	}
	
	/**
	 * Builds one JSON entry for the package's files and total content length through
	 * getPackageReplicationJSONObject. An empty JSONObject is returned when the package details
	 * are empty or an exception occurs.
	 */
	private JSONObject populatePackageReplicationJSONObject(long packageID, long replicationID, DataObject packageFileReplicationDO, int task, long dataTransferRate){
		try{
			Hashtable packageDetails=getPackageDetails(packageID);
			if(!packageDetails.isEmpty()){
				Hashtable<Long,String> files = (Hashtable)packageDetails.get("OSDPackageSourceURL");
				Set<Long> keys = files.keySet();
				String packagePath = (String) packageDetails.get("PACKAGE_PATH");
				// Local folder of the package in the HTTP repository, used below to size each
				// file.
				String applicationsFolderName = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir() + File.separator  + packagePath;
				JSONArray packageFiles = new JSONArray();
				long packageContentLength = 0;
				ApplicationsService applicationsService = new ApplicationsService();
				// The destination path is the customer's relative upload directory for the package
				// name.
				String packageDestinationURL = applicationsService.getOSDUploadDirRelative(CustomerInfoUtil.getInstance().getCustomerId(), packageDetails.get("PACKAGE_NAME").toString());
				for(Long key : keys) {
					// Joins the server URL and the stored relative path, then turns backslashes
					// into slashes; for example, server S with "pkgs\a.exe" gives "S/pkgs/a.exe".
					String httpURL = OSDUtil.getInstance().getServerURL() + File.separator  + files.get(key);
					httpURL = httpURL.replaceAll("\\\\", "/");
					String fileURL = files.get(key);
					// Splits on the platform separator, escaping the backslash for the regex when
					// the separator is a backslash. The last segment is the file name; for
					// example, "pkgs\a\setup.exe" gives "setup.exe".
					String[] filePath = fileURL.split(File.separator.equals("\\") ? "\\\\" : "/");
					String fileName = filePath[filePath.length - 1];
					// Fetches each file's length through OSDHttpRepositoryUtil and adds it to
					// packageContentLength, which becomes the package's CONTENT_LENGTH.
					long fileContentLength = OSDHttpRepositoryUtil.getInstance().getContentLength(httpURL);
					JSONObject file=new JSONObject();
					// URL keeps the platform separator prefix and the stored separators, unlike
					// the slash-normalized address used for the length lookup.
					file.put("URL", File.separator+files.get(key));
					file.put("CONTENT_LENGTH", fileContentLength);
					// TOTAL_SIZE passes the local file path and the package's file names, which
					// getPackageFileNames reads from the database again for every file.
					file.put("TOTAL_SIZE", ApplicationsUtil.getInstance().getApplicationSizeInBytes(applicationsFolderName + File.separator + fileName, OSDPackageUtil.getInstance().getPackageFileNames(packageID)));
					file.put("FILE_NAME", fileName);
					// Stays -1 unless a file replication DataObject was given and holds a row for
					// this source ID. That is never the case when called from
					// getPackagesDataForMetadataJSON.
					Long packageFileReplicationID = -1L;
					if(packageFileReplicationDO != null && packageFileReplicationDO.containsTable("PackageFilesReplication")){
						Criteria packageFileReplicatonCriteria=new Criteria(Column.getColumn("PackageFilesReplication","OSDPACKAGE_SOURCE_ID"), key, QueryConstants.EQUAL);
						Row packageFileRepRow=packageFileReplicationDO.getRow("PackageFilesReplication", packageFileReplicatonCriteria);
						if(packageFileRepRow != null){
							packageFileReplicationID = Long.valueOf(packageFileRepRow.get("PACKAGE_REPLICATION_ID").toString());	
						}
					}
					file.put("FILE_REPLICATION_ID", packageFileReplicationID);
					packageFiles.put(file);
					packageContentLength += fileContentLength;
				}
				// TIMESTAMP is the current time in milliseconds at the moment the entry is built.
				JSONObject packageReplicationJSON = getPackageReplicationJSONObject(packageDetails.get("PACKAGE_NAME").toString(), System.currentTimeMillis(), dataTransferRate, packageFiles,task, packageID, replicationID, packageContentLength,packageDestinationURL);
				return packageReplicationJSON;
			}
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception in populate packages Meta Data for JSON...", e);
		}
		return new JSONObject();
	}

	/**
	 * Accepts a map from office ID to replication IDs, such as the one built by
	 * getApplicationIDsAndRemoteOfficeReplicationIDsMapping. It returns false only when an
	 * exception occurs, for example a null list in the map.
	 */
	public boolean deletePackageReplicationDetailsFromDBandRO(Map<Long, List<Long>> remoteOfficeReplicationIDsMap) {

		try {
			List<Long> replicationIDsList = new ArrayList<>();
			Set<Long> remoteOfficeIDsSet = remoteOfficeReplicationIDsMap.keySet();
			for (Long remoteOfficeID : remoteOfficeIDsSet) {
				/*
				 * For perticular remote office send delete request for all application replication IDs.
				 */
				List<Long> replicationIDsListForRO = remoteOfficeReplicationIDsMap.get(remoteOfficeID);
				// Offices with empty lists are skipped, so they get no file rewrite and no
				// request.
				if (!replicationIDsListForRO.isEmpty()) {
					// One JSON rewrite and request per office, with task 1 and replication task 7.
					// The database rows are still live at this point and are marked deleted only
					// afterwards.
					modifyPackageReplicationInfoForRO(remoteOfficeID, replicationIDsListForRO, 7, 1);
					replicationIDsList.addAll(replicationIDsListForRO);
				}
			}
			// A single statement marks the collected IDs from all offices deleted.
			updatePackageReplicationIsDeletedStatus(replicationIDsList,1);
			return true;

		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in delete package replication details from DB...", e);
		}
		return false;
	}

	/**
	 * Fills the two collections passed in by the caller instead of returning them. Example: rows
	 * (app 7, rep 100, office 3), (app 7, rep 101, office 4) and (app 8, rep 102, office 3) give
	 * applications [7, 8] and map {3: [100, 102], 4: [101]}. After an exception the collections
	 * may be partly filled.
	 */
	public boolean getApplicationIDsAndRemoteOfficeReplicationIDsMapping( DataObject packageReplicationDO, List<Long> applicationIDs, Map<Long, List<Long>> remoteOfficeReplicationIDsMap) {
		try {
			Iterator packageReplicationDetailsRowIterator = packageReplicationDO.getRows("PackageReplicationDetails");
			while (packageReplicationDetailsRowIterator.hasNext()) {
				Row packageReplicationDetailsRow = (Row) packageReplicationDetailsRowIterator.next();
				Long applicationID = Long.parseLong(packageReplicationDetailsRow.get("PACKAGE_ID").toString());
				Long applicationReplicationID = Long.parseLong(packageReplicationDetailsRow.get("PACKAGE_REPLICATION_ID").toString());
				Long branchOfficeID = Long.parseLong(packageReplicationDetailsRow.get("BRANCH_OFFICE_ID").toString());
				if (!remoteOfficeReplicationIDsMap.containsKey(branchOfficeID)) {
					remoteOfficeReplicationIDsMap.put(branchOfficeID, new ArrayList<Long>());
				}
				remoteOfficeReplicationIDsMap.get(branchOfficeID).add(applicationReplicationID);
				// Applications are added only once, using a linear contains check on the list.
				if (!applicationIDs.contains(applicationID)) {
					applicationIDs.add(applicationID);
				}

			}
			return true;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getting applicationIDs and remoteOfficeReplicationIDs map", e);
		}
		return false;
	}
	
	/**
	 * Returns the last path segment of each of the package's source URLs, using the same separator
	 * rule as populatePackageReplicationJSONObject. The list is empty when there are no rows or an
	 * exception occurs.
	 */
	public List<String> getPackageFileNames(long packageID) {

		List<String> packageFileNames =  new ArrayList<String>();

		try {
			SelectQuery packageFilesSelectQuery = new SelectQueryImpl(Table.getTable("OSDPackageSourceURL"));
			packageFilesSelectQuery.setCriteria(new Criteria(Column.getColumn("OSDPackageSourceURL","PACKAGE_ID"), packageID,QueryConstants.EQUAL));
			packageFilesSelectQuery.addSelectColumn(new Column(null, "*"));

			DataObject packageFilesDO = SyMUtil.getPersistence().get(packageFilesSelectQuery);
			Iterator packageFilesRows = packageFilesDO.getRows("OSDPackageSourceURL");
			while (packageFilesRows.hasNext()) {
				Row packageFileRow = (Row)packageFilesRows.next();
				String[] fileName = packageFileRow.get("URL").toString().split(File.separator.equals("\\") ? "\\\\" : "/");
				packageFileNames.add(fileName[fileName.length - 1]);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in getting file names for a package",e);
		}
		return packageFileNames;
	}

	/**
	 * Queries from OSDPackage inner-joined to every replication of each package, with no filter
	 * when criteria is null. Unlike the other getters it returns null on an exception instead of
	 * rethrowing.
	 */
	public DataObject getPackageReplicationStatusDO(Criteria criteria){
		DataObject applicationReplicationDO = null;
		try
		{
			SelectQuery applicationReplicationQuery = new SelectQueryImpl(new Table("OSDPackage"));
			applicationReplicationQuery.addJoin(new Join("OSDPackage","PackageReplicationDetails", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
			applicationReplicationQuery.addSelectColumn(new Column(null, "*"));
			
			if(criteria != null){
				applicationReplicationQuery.setCriteria(criteria);
			}
			applicationReplicationDO  =  SyMUtil.getPersistence().get(applicationReplicationQuery);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception in getting packageReplication Status DO : ", e);
		}
		return applicationReplicationDO;
	}
}
