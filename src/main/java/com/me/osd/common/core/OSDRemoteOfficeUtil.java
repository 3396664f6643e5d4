/*
 * Builds and runs persistence queries that read remote office rows from BranchOfficeDetails
 * together with OSD status, OSDDSDetails, replication policy, share repository, image replication,
 * PE media and HTTP repository tables. Callers reach one shared instance through getInstance. Five
 * join methods take the caller's Criteria unchanged and select every column. They differ in root
 * table and in inner versus left joins, which decides whether an office lacking related rows is
 * kept. Those five log a DataAccessException and return null, while the ID-based lookups log and
 * rethrow it. getRemoteOfficeList and getRemoteOfficeName are built on top of these lookups.
 */
package com.me.osd.common.core;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public class OSDRemoteOfficeUtil {

	/**
	 * Shared by every method for warning output; as an instance field it lives with the single
	 * instance.
	 */
	Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Filled lazily by getInstance; with the constructor private, getInstance is the only way for
	 * outside code to obtain an instance.
	 */
	private static OSDRemoteOfficeUtil remoteOfficeUtil = null;
	
	private OSDRemoteOfficeUtil(){

	}

	public static OSDRemoteOfficeUtil getInstance(){

		// The first call creates and stores the instance, and later calls return the stored one.
		remoteOfficeUtil = remoteOfficeUtil == null ? new OSDRemoteOfficeUtil() : remoteOfficeUtil;

		return remoteOfficeUtil;
	}

	/**
	 * Rooted at BranchOfficeDetails with left joins, so a matching office appears even without
	 * status or OSDDSDetails rows. Returns null when the query fails, so callers must check the
	 * result.
	 */
	public DataObject getRemoteOfficeDO(Criteria criteria){
		DataObject remoteOfficeDO = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			query.addJoin(new Join("BranchOfficeDetails", "BranchOfficeStatusForOSD",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));
			query.addJoin(new Join("BranchOfficeDetails", "OSDDSDetails",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));
			query.setCriteria(criteria);
			// The "*" column with no table name selects the columns of every joined table.
			query.addSelectColumn(new Column(null, "*"));
			remoteOfficeDO = SyMUtil.getPersistence().get(query);
		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office DO", e);
		}
		return remoteOfficeDO;
	}

	/**
	 * Inner joins keep only offices that have an OSDDSDetails row, a BranchOfficeDetails row, an
	 * OSD status row and a policy link to an existing ReplicationPolicyDetails row. The share
	 * repository joins are left joins, so an office with no linked repository is still returned.
	 */
	public DataObject getCompleteRemoteOfficeDO(Criteria criteria){
		DataObject remoteOfficeDO = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			query.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("BranchOfficeDetails", "BranchOfficeStatusForOSD",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("OSDDSDetails", "OSDPolicyToBranchOfficeRel",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("OSDPolicyToBranchOfficeRel", "ReplicationPolicyDetails",
					new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));
			query.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository",
					new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" },
					Join.LEFT_JOIN));
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			remoteOfficeDO = SyMUtil.getPersistence().get(query);
		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office DO", e);
		}
		return remoteOfficeDO;
	}

	/**
	 * Every join is a left join hanging off BranchOfficeDetails, so each office matching the
	 * criteria is returned with whatever DisServerDetails, Resource, OSD, policy, repository, PE
	 * media and HTTP repository rows exist for it.
	 */
	public DataObject getCompleteDCRemoteOfficeDO(Criteria criteria){
		DataObject remoteOfficeDO = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			query.addJoin(new Join("BranchOfficeDetails", "BranchOfficeStatusForOSD",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));

			query.addJoin(new Join("BranchOfficeDetails", "DisServerDetails",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));

			// Resource is reached through DisServerDetails.RESOURCE_ID, so it only contributes
			// rows where a DisServerDetails row exists.
			query.addJoin(new Join("DisServerDetails", "Resource",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.LEFT_JOIN));

			query.addJoin(new Join("BranchOfficeDetails", "OSDDSDetails",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));

			query.addJoin(new Join("OSDDSDetails", "OSDPolicyToBranchOfficeRel",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));

			query.addJoin(new Join("OSDPolicyToBranchOfficeRel", "ReplicationPolicyDetails",
					new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" },
					Join.LEFT_JOIN));

			query.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));

			query.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository",
					new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" },
					Join.LEFT_JOIN));

			query.addJoin(new Join("OSDDSDetails", "PeMediaToBranchOfficeRel",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));

			query.addJoin(new Join("PeMediaToBranchOfficeRel", "PEMediaDetails",
					new String[] { "PE_MEDIA_ID" }, new String[] { "PE_MEDIA_ID" },
					Join.LEFT_JOIN));

			query.addJoin(new Join("OSDDSDetails", "OSDHTTPRepositoryDetails",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			remoteOfficeDO = SyMUtil.getPersistence().get(query);
		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office DO", e);
		}
		return remoteOfficeDO;
	}

	/**
	 * Inner joins require an OSDDSDetails row, a BranchOfficeDetails row and a linked share
	 * repository; image replication rows are matched by repository ID and are optional.
	 */
	public DataObject getRemoteOfficeReplicationsDO(Criteria criteria){
		DataObject remoteOfficeDO = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			query.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("ShareRepoToBranchOfficeRel", "ImageReplicationDetails",
					new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" },
					Join.LEFT_JOIN));
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			remoteOfficeDO = SyMUtil.getPersistence().get(query);
		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office replications DO", e);
		}
		return remoteOfficeDO;
	}

	/**
	 * Both joins are inner, so only offices with an OSDDSDetails row and at least one linked
	 * ShareRepository row are returned.
	 */
	public DataObject getRemoteOfficeRepositoryDO(Criteria criteria){
		DataObject remoteOfficeDO = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			query.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository",
					new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" },
					Join.INNER_JOIN));
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			remoteOfficeDO = SyMUtil.getPersistence().get(query);
		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office repository DO", e);
		}
		return remoteOfficeDO;
	}

	public DataObject getRemoteOfficeDetailsDO(Long roID) throws Exception {

		// Wraps the single ID in a one-element list so both overloads share one query; for example
		// ID 7 becomes [7] and then an IN (7) criterion.
		List roIDList = new ArrayList<Long>(Collections.singletonList(roID));

		return getRemoteOfficeDetailsDO(roIDList);
	}

	public DataObject getRemoteOfficeDetailsDO(List roIDList) throws Exception {
		try{

			// Reads only BranchOfficeDetails, matching rows whose BRANCH_OFFICE_ID is in the given
			// list.
			return SyMUtil.getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails",
					"BRANCH_OFFICE_ID"), roIDList.toArray(), QueryConstants.IN));

		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception while getting Branch Office DO..."+e);
			// Unlike the join methods, a failure reaches the caller after being logged.
			throw e;
		}
	}


	public String getRemoteOfficeName(long remoteOfficeId) throws Exception{

		String remoteOfficeName = null;

		DataObject remoteOfficeDo = getRemoteOfficeDetailsDO(remoteOfficeId);

		// Takes BRANCH_OFFICE_NAME from the first BranchOfficeDetails row of the single-ID lookup
		// and converts it with toString.
		remoteOfficeName = remoteOfficeDo.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();

		return remoteOfficeName;
	}

	/**
	 * The left join to OSDDSErrorCode keeps a DS row that has no error code, while the inner join
	 * drops DS rows whose BranchOfficeDetails row is absent.
	 */
	public DataObject getDSDo(Long roID) throws Exception {

		try{
			SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));

			dsQuery.addJoin(new Join("OSDDSDetails", "OSDDSErrorCode",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));

			dsQuery.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.INNER_JOIN));

			// A null ID leaves the query without criteria, so DS rows for all offices are read.
			if(roID != null){
				dsQuery.setCriteria(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"),
						roID, QueryConstants.EQUAL));
			}

			dsQuery.addSelectColumn(Column.getColumn(null,"*"));

			return SyMUtil.getPersistence().get(dsQuery);
		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception caught while getting OSD DS DO..."+e);
			throw e;
		}
	}

	public ArrayList<Long> getRemoteOfficeList() {
		ArrayList<Long> remoteOfficeList = new ArrayList<Long>();
		try {
			DataObject remoteOfficeDO = getRemoteOfficeDO(null);
			// IDs come from the OSDDSDetails rows of the result, not from BranchOfficeDetails. If
			// getRemoteOfficeDO returned null after a failed query, this call throws
			// NullPointerException, which the catch below converts.
			Iterator<Row> remoteOfficeItr = remoteOfficeDO.getRows("OSDDSDetails");
			while (remoteOfficeItr.hasNext()) {
				Row osdRORow = remoteOfficeItr.next();
				// Parses the ID through its string form, so any numeric column value yields a
				// Long.
				Long remoteOfficeID = Long.parseLong(osdRORow.get("BRANCH_OFFICE_ID").toString());
				remoteOfficeList.add(remoteOfficeID) ;
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Remote Office list from db", e);
			// Any failure, including a null result above, surfaces as a JAX-RS
			// WebApplicationException, which by default maps to HTTP status 500.
			throw new WebApplicationException();
		}
		return remoteOfficeList ;
	}
}
