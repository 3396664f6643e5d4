package com.me.osd.imaging.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Query helpers for images and their replicas. Every getter returns null when the query fails, so
 * callers must check for null as well as for an empty result. A null criteria selects every row
 * the joins allow.
 */
public class ImagingUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	private static ImagingUtil imagingUtil = null;
	private ImagingUtil(){

	}

	/**
	 * The instance is created on first use and then reused by every later call.
	 */
	public static ImagingUtil getInstance(){
		imagingUtil = imagingUtil == null ? new ImagingUtil() : imagingUtil;
		return imagingUtil;
	}

	/**
	 * ImageDetails rows alone, with no join.
	 */
	public DataObject getImageDO(Criteria criteria) {
		DataObject imageDO = null;
		try {
			imageDO = SyMUtil.getPersistence().get("ImageDetails", criteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Image DO", e);
		}
		return imageDO;
	}

	/**
	 * Like getImageDO, but never returns deleted images. A null criteria falls back to the
	 * active-image filter alone.
	 */
	public DataObject getActiveImageDO(Criteria criteria) {
		DataObject imageDO = null;
		try {
			Criteria activeImageCriteria = getImageActiveCriteria();
			// The caller's filter is kept and the active filter is added to it, so this method
			// never returns deleted images. getImageActiveCriteria builds a new object on every
			// call.
			criteria = criteria != null ? criteria.and(activeImageCriteria) : activeImageCriteria;
			// getImageDO already returns null when its query fails. The catch below covers
			// failures while building the criteria, and both cases end in null.
			imageDO = getImageDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting active Image DO", e);
		}
		return imageDO;
	}

	/**
	 * Everything the image details view reads: the storage location with its office, partitions
	 * with their shrink details, imaging settings, and the imaged computer with its manufacturer,
	 * model, domain, credential and office. Location and computer are inner joins; the rest are
	 * optional.
	 */
	public DataObject getCompleteImageDO(Criteria criteria) {
		DataObject imageDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
			// These are inner joins. An image whose repository is missing, or has no office
			// mapping, is left out even when the criteria names it.
			addLocationJoins(query);
			query.addJoin(new Join("ImageDetails", "ImagePartitions", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.LEFT_JOIN));
			// This joins from ImagePartitions, so shrink rows appear only for partitions that
			// exist.
			query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ImageDetails", "OSImagingAttributes", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.LEFT_JOIN));
			// The resource details joins below start from OSDResource, so this join is added
			// before them. It is an inner join, so an image with no matching computer is left out.
			query.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
			addResourceDetailsJoins(query);
			// This selects every column of every joined table.
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(criteria);
			imageDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting complete Image DO : ", e);
		}
		return imageDO;
	}

	/**
	 * The image with its progress rows and error code, both optional.
	 */
	public DataObject getImageStatusDO(Criteria criteria) {
		DataObject imageDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
			query.addJoin(new Join("ImageDetails", "ImageInProgress", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ImageDetails", "ImageErrorCode", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(criteria);
			imageDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Image status DO", e);
		}
		return imageDO;
	}

	/**
	 * Partitions are inner-joined, so an image without partitions is left out; shrink details are
	 * optional.
	 */
	public DataObject getImagePartitionDO(Criteria criteria) {
		DataObject imageDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
			query.addJoin(new Join("ImageDetails", "ImagePartitions", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(criteria);
			imageDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Image partition DO", e);
		}
		return imageDO;
	}

	/**
	 * The image with the repository it is stored in, the repository's office mapping and the
	 * office, all inner joins.
	 */
	public DataObject getImageLocationDO(Criteria criteria) {
		DataObject imageDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
			addLocationJoins(query);
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(criteria);
			imageDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Image location DO", e);
		}
		return imageDO;
	}

	/**
	 * The image with the computer it was taken from. The computer's domain is matched by name
	 * against COMPUTER_DOMAIN_NAME and, like manufacturer, model, credential and office, is
	 * optional.
	 */
	public DataObject getImageDomainDO(Criteria criteria) {
		DataObject imageDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
			query.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
			addResourceDetailsJoins(query);
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(criteria);
			imageDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Image domain DO", e);
		}
		return imageDO;
	}

	/**
	 * What still uses an image: the templates built on it and its replicas, each replica with the
	 * office mapping of the repository it was copied to. All joins are optional, so unused images
	 * are returned too.
	 */
	public DataObject getImageUsageDO(Criteria criteria) {
		DataObject imageDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
			query.addJoin(new Join("ImageDetails", "DeploymentTemplate", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ImageDetails", "ImageReplicationDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.LEFT_JOIN));
			// The join runs by SHARE_REPOSITORY_ID straight from the replica row, without
			// ShareRepository. Only the office mapping of each replica's repository is read.
			query.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(criteria);
			imageDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Image usage DO", e);
		}
		return imageDO;
	}

	/**
	 * Replicas with their image, the repository they were copied to, that repository's office
	 * mapping and office (inner joins), plus the optional progress and error code rows.
	 */
	public DataObject getImageReplicationDO(Criteria criteria) {
		DataObject imageDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
			// Inner join: a replica whose image row no longer exists is left out.
			query.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
			// These joins start from ImageReplicationDetails, the base table here.
			addReplicaLocationJoins(query);
			query.addJoin(new Join("ImageReplicationDetails", "ImageReplicationProgress", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ImageReplicationDetails", "ImageReplicationErrorCode", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(criteria);
			imageDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Image replication DO", e);
		}
		return imageDO;
	}

	/**
	 * Images as held by remote offices: each image with its replicas and, for every replica, the
	 * repository, office mapping and office it lives in. All inner joins, so only replicated
	 * images are returned.
	 */
	public DataObject getROImageDO(Criteria criteria) {
		DataObject imageDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
			query.addJoin(new Join("ImageDetails", "ImageReplicationDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
			// This must follow the replica join above, because these joins start from
			// ImageReplicationDetails.
			addReplicaLocationJoins(query);
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(criteria);
			imageDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Remote Office Image DO", e);
		}
		return imageDO;
	}

	/**
	 * The image with the computer it was taken from (inner join) and the optional separate
	 * imaging client ID.
	 */
	public DataObject getImageResourceDO(Criteria criteria) {
		DataObject imageDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
			query.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("ImageDetails", "ImagingClientID", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(criteria);
			imageDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Image resource DO", e);
		}
		return imageDO;
	}

	/**
	 * Images created successfully: IMAGE_STATUS 1 (completed). A fresh object on each call.
	 */
	public Criteria getImageSuccessCriteria(){
		// IMAGE_STATUS tracks creation. Deletion is held in the separate STATUS column used by
		// getImageActiveCriteria.
		return new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
	}

	/**
	 * Images not deleted: STATUS 1 (deleting an image sets STATUS 2).
	 */
	public Criteria getImageActiveCriteria(){
		return new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
	}

	/**
	 * Replicas copied successfully: REPLICATION_STATUS 1. Only ImageReplicationDetails columns are
	 * used, so it also works on that table alone.
	 */
	public Criteria getReplicatedImageSuccessCriteria(){
		return new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
	}

	/**
	 * Replicas not deleted: REPLICATION_STATUS other than -2 (deleted replication) and IMAGE_STATUS
	 * other than -1 (image deleted at the office). Only ImageReplicationDetails columns are used.
	 */
	public Criteria getReplicatedImageActiveCriteria(){
		// This uses NOT_EQUAL rather than matching a success value, so replicas that are in
		// progress or failed still count as active.
		Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(-2), QueryConstants.NOT_EQUAL);
		return criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL));
	}

	/**
	 * The query must already contain ImageDetails. IMAGE_LOCATION_ID holds a SHARE_REPOSITORY_ID.
	 * All three joins are inner, so an image whose repository lacks an office mapping drops out.
	 */
	private void addLocationJoins(SelectQuery query) {
		query.addJoin(new Join("ImageDetails", "ShareRepository", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
	}

	/**
	 * This is the same chain as addLocationJoins, but starting from the replica's repository.
	 * ImageReplicationDetails must already be in the query.
	 */
	private void addReplicaLocationJoins(SelectQuery query) {
		query.addJoin(new Join("ImageReplicationDetails", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
	}

	/**
	 * Optional details of the imaged computer, as the resource details reader expects them.
	 */
	private void addResourceDetailsJoins(SelectQuery query) {
		// Every join here hangs off OSDResource, which the caller must have joined first.
		query.addJoin(new Join("OSDResource", "OSDResourceBranchOfficeRel", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("OSDResource", "ResourceCredentialMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
		// Manufacturer and model are reached only through OSDImageComputerMapping, so without that
		// row both are absent.
		query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
		// The match is by text. The computer's domain name must equal a Resource NAME exactly, and
		// every Resource row with that name is joined.
		query.addJoin(new Join("OSDResource", "Resource", new String[]{"COMPUTER_DOMAIN_NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));
		// ManagedDomain is reached only through the Resource matched by name.
		query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
	}
}
