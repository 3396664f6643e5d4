/*
 * Reads OSD deployment-template data through the framework persistence layer and derives short
 * remote-office and device-type codes. Each query method builds a Criteria or SelectQuery, runs it
 * with SyMUtil.getPersistence().get, logs any caught exception and returns null instead of
 * throwing, so every caller must check for null as well as for an empty DataObject. Overloads that
 * take a Long ID only build a TEMPLATE_ID criteria and hand it to the Criteria overload.
 * checkAndPopulateRemoteOfficeMachinePattern shortens a remote office name, makes it unique
 * through checkDuplicateROCode and adds the row to the caller's DataObject without saving it. The
 * only shared state is the lazily created singleton.
 */
package com.me.osd.customizedeployment.core;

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
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no per-instance data, so the singleton returned by getInstance and the getInstance() calls
 * inside its own methods all behave the same as calling the methods directly.
 */
public class DeploymentTemplateUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Set on the first getInstance call and reused afterwards.
	 */
	private static DeploymentTemplateUtil deploymentTemplateUtil = null;

	private DeploymentTemplateUtil() {

	}

	public static DeploymentTemplateUtil getInstance() {
		// Builds the instance on the first call; later calls return the same object.
		deploymentTemplateUtil = (deploymentTemplateUtil == null) ? new DeploymentTemplateUtil() : deploymentTemplateUtil;
		return deploymentTemplateUtil;
	}

	/**
	 * Returns the DeploymentTemplate rows that match the given criteria, or null when the
	 * persistence layer raises DataAccessException. A query with no matches gives an empty
	 * DataObject, not null.
	 */
	public DataObject getDeploymentTemplatesDO(Criteria criteria) {
		DataObject templateDO = null;
		try {
			templateDO = SyMUtil.getPersistence().get("DeploymentTemplate", criteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Templates DO", e);
		}
		return templateDO;

	}

	public DataObject getActiveDeploymentTemplatesDO(Criteria criteria) {
		DataObject templateDO = null;
		try {
			// Only templates whose STATUS column equals 1 count as active here.
			Criteria activeTemplatesCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
			// With a null caller criteria the STATUS filter is used alone; otherwise both must
			// hold, e.g. a name filter AND STATUS = 1.
			criteria = criteria != null ? criteria.and(activeTemplatesCriteria) : activeTemplatesCriteria;
			templateDO = getDeploymentTemplatesDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Templates DO", e);
		}
		return templateDO;
	}

	/**
	 * Finds the version rows that share the template's UNIQUE_TEMPLATE_ID, keyed by the given
	 * TEMPLATE_ID. Because of the inner join, a template with no version row yields an empty
	 * result.
	 */
	public DataObject getTemplateVersionDO(Long templateID) {

		DataObject templateVersionDO = null;
		try {

			SelectQuery uniqueTemplateQuery = new SelectQueryImpl(
					Table.getTable("DeploymentTemplateVersion"));
			uniqueTemplateQuery.addJoin(new Join("DeploymentTemplateVersion",
					"DeploymentTemplate", new String[] { "UNIQUE_TEMPLATE_ID" },
					new String[] { "UNIQUE_TEMPLATE_ID" }, Join.INNER_JOIN));
			// Selecting "*" with no table brings back the columns of both joined tables, so the
			// result holds DeploymentTemplateVersion and DeploymentTemplate rows.
			uniqueTemplateQuery.addSelectColumn(new Column(null, "*"));

			uniqueTemplateQuery.setCriteria(new Criteria(
					Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID,
					QueryConstants.EQUAL));

			templateVersionDO = SyMUtil.getPersistence().get(uniqueTemplateQuery);

		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template version DO", e);
		}
		return templateVersionDO;
	}

	public DataObject getTemplateUsedTaskDO(Long templateID) {

		DataObject templateUsedTaskDO = null;
		try {			
			Criteria templateCriteria = new Criteria(
					Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID,
					QueryConstants.EQUAL);
			// The Criteria overload catches its own DataAccessException, so this catch only sees
			// failures while building the criteria.
			templateUsedTaskDO = getTemplateUsedTaskDO(templateCriteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template used Task DO", e);
		}

		return templateUsedTaskDO;
	}

	/**
	 * Returns the OSDDeploymentTaskInfo rows matching the criteria, or null on
	 * DataAccessException.
	 */
	public DataObject getTemplateUsedTaskDO(Criteria templateCriteria) {

		DataObject templateUsedTaskDO = null;
		try {			

			templateUsedTaskDO = SyMUtil.getPersistence().get("OSDDeploymentTaskInfo", templateCriteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template used Task DO", e);
		}
		return templateUsedTaskDO;
	}

	/**
	 * Returns the DeploymentDetails rows matching the criteria, or null on DataAccessException.
	 */
	public DataObject getTemplatesUsedDeploymentDO(Criteria templateCriteria) {

		DataObject templatesUsedDeploymentDO = null;
		try {
			templatesUsedDeploymentDO = SyMUtil.getPersistence().get("DeploymentDetails", templateCriteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template used Deployments DO",
					e);

		}
		return templatesUsedDeploymentDO;
	}

	/**
	 * Loads one template (or all templates when templateID is null) together with every related
	 * table in a single query. The first three joins are inner joins, so a template with no
	 * DeploymentPartitions, ImagePartitions or PostDeploymentActions row drops out of the result
	 * completely. Every later join is a left join, so a missing domain, credential, USMT backup,
	 * user, package, image or branch office leaves the template in place with those tables empty.
	 */
	public DataObject getCompleteDeploymentTemplateDO(Long templateID) {
		DataObject templateDO = null;
		try {

			SelectQuery templateQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));

			templateQuery.addJoin(new Join("DeploymentTemplate", "DeploymentPartitions",
					new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" },
					Join.INNER_JOIN));
			templateQuery.addJoin(
					new Join("DeploymentPartitions", "ImagePartitions",
							new String[] { "PARTITION_ID" }, new String[] { "PARTITION_ID" },
							Join.INNER_JOIN));
			templateQuery.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions",
					new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" },
					Join.INNER_JOIN));
			// Target-computer settings hang off the post-deployment actions; the domain is found
			// through SET_DOMAIN_ID against ManagedDomain.RESOURCE_ID and its Resource row, and
			// the credential through SET_CREDENTIAL_ID.
			templateQuery.addJoin(
					new Join("PostDeploymentActions", "TargetComputerDetails",
							new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" },
							Join.LEFT_JOIN));
			templateQuery.addJoin(
					new Join("TargetComputerDetails", "ManagedDomain",
							new String[] { "SET_DOMAIN_ID" }, new String[] { "RESOURCE_ID" },
							Join.LEFT_JOIN));
			templateQuery.addJoin(
					new Join("ManagedDomain", "Resource",
							new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
							Join.LEFT_JOIN));
			templateQuery.addJoin(
					new Join("TargetComputerDetails", "Credential",
							new String[] { "SET_CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" },
							Join.LEFT_JOIN));

			// USMT backup and user-profile tables are chained from PostDeploymentActions through
			// their relation tables, so each level can be absent without affecting the others.
			templateQuery.addJoin(new Join("PostDeploymentActions", "USMTBackupToTemplateRel",
					new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" },
					Join.LEFT_JOIN));
			templateQuery.addJoin(new Join("USMTBackupToTemplateRel", "USMTBackupDetails",
					new String[] { "USMT_BACKUP_ID" }, new String[] { "USMT_BACKUP_ID" },
					Join.LEFT_JOIN));

			templateQuery.addJoin(new Join("PostDeploymentActions",
					"UserProfileToTemplateRel", new String[] { "ACTIONS_ID" },
					new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));

			templateQuery.addJoin(new Join("UserProfileToTemplateRel",
					"TemplateUsmtUserPassword", new String[] { "USER_PROFILE_MAPPING_ID" },
					new String[] { "USER_PROFILE_MAPPING_ID" }, Join.LEFT_JOIN));

			templateQuery.addJoin(new Join("UserProfileToTemplateRel",
					"BackupUserProfileRel", new String[] { "USMT_BACKUP_USER_ID" },
					new String[] { "USMT_BACKUP_USER_ID" }, Join.LEFT_JOIN));

			templateQuery.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails",
					new String[] { "USER_PROFILE_ID" }, new String[] { "USER_PROFILE_ID" },
					Join.LEFT_JOIN));

			templateQuery.addJoin(new Join("PostDeploymentActions", "UsersToTemplateMapping",
					new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" },
					Join.LEFT_JOIN));
			templateQuery
					.addJoin(new Join("UsersToTemplateMapping", "DeploymentUsers",
							new String[] { "DEPLOYMENT_USER_ID" }, new String[] { "DEPLOYMENT_USER_ID" },
							Join.LEFT_JOIN));

			templateQuery.addJoin(
					new Join("PostDeploymentActions", "DomainUsersToTemplateMapping",
							new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" },
							Join.LEFT_JOIN));
			templateQuery.addJoin(new Join("DomainUsersToTemplateMapping",
					"DomainUserAccounts", new String[] { "DOMAIN_USER_ACCOUNT_ID" },
					new String[] { "DOMAIN_USER_ACCOUNT_ID" }, Join.LEFT_JOIN));

			templateQuery.addJoin(
					new Join("PostDeploymentActions", "DomainOUToTemplateMapping",
							new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" },
							Join.LEFT_JOIN));

			templateQuery.addJoin(new Join("DomainOUToTemplateMapping", "DomainOU",
					new String[] { "DOMAIN_OU_ID" }, new String[] { "DOMAIN_OU_ID" },
					Join.LEFT_JOIN));

			// Package mappings are joined to both the package itself and its install order through
			// PACKAGE_MAPPING_ID.
			templateQuery.addJoin(new Join("PostDeploymentActions", "PackageToTemplateMapping",
					new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" },
					Join.LEFT_JOIN));
			templateQuery.addJoin(new Join("PackageToTemplateMapping", "OSDPackage",
					new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN));

			templateQuery.addJoin(new Join("PackageToTemplateMapping",
					"PackageInstallOrder", new String[] { "PACKAGE_MAPPING_ID" },
					new String[] { "PACKAGE_MAPPING_ID" }, Join.LEFT_JOIN));
			// The image is reached from the template's IMAGE_ID, and its share repository is
			// matched by the image's IMAGE_LOCATION_ID, not by an ID of the same name.
			templateQuery.addJoin(new Join("DeploymentTemplate", "ImageDetails",
					new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.LEFT_JOIN));
			templateQuery
					.addJoin(new Join("ImageDetails", "ShareRepository",
							new String[] { "IMAGE_LOCATION_ID" }, new String[] { "SHARE_REPOSITORY_ID" },
							Join.LEFT_JOIN));

			templateQuery.addJoin(
					new Join("ImageDetails", "UserAccountsInImage",
							new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" },
							Join.LEFT_JOIN));

			templateQuery.addJoin(
					new Join("ShareRepository", "ShareRepoToBranchOfficeRel",
							new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" },
							Join.LEFT_JOIN));

			templateQuery
					.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails",
							new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
							Join.LEFT_JOIN));

			templateQuery.addJoin(
					new Join("ImagePartitions", "ShrinkPartitionDetails",
							new String[] { "PARTITION_ID" }, new String[] { "PARTITION_ID" },
							Join.LEFT_JOIN));

			templateQuery.addJoin(new Join("DeploymentPartitions", "PartitionSettings",
					new String[] { "DEPLOYMENT_PARTITION_ID" },
					new String[] { "DEPLOYMENT_PARTITION_ID" }, Join.LEFT_JOIN));

			templateQuery.addSelectColumn(new Column(null, "*"));

			// With no templateID no criteria is set, so the query returns every template with all
			// its related rows.
			if (templateID != null)
				templateQuery.setCriteria(new Criteria(
						Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID,
						QueryConstants.EQUAL));

			templateDO = SyMUtil.getPersistence().get(templateQuery);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Templates DO", e);
		}
		return templateDO;
	}

	/**
	 * Returns active templates (STATUS = 1) matching the caller's criteria, with their image,
	 * share repository and branch office rows joined optionally. A null templateCriteria makes the
	 * and call throw NullPointerException, which the catch logs, and the method returns null.
	 */
	public DataObject getTemplateImageDO(Criteria templateCriteria) {
		DataObject templateDO = null;
		try {
			templateCriteria = templateCriteria.and(new Criteria(
					Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL));

			SelectQuery templateQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));

			templateQuery.addJoin(new Join("DeploymentTemplate", "ImageDetails",
					new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.LEFT_JOIN));
			templateQuery
					.addJoin(new Join("ImageDetails", "ShareRepository",
							new String[] { "IMAGE_LOCATION_ID" }, new String[] { "SHARE_REPOSITORY_ID" },
							Join.LEFT_JOIN));
			templateQuery.addJoin(
					new Join("ShareRepository", "ShareRepoToBranchOfficeRel",
							new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" },
							Join.LEFT_JOIN));
			templateQuery.addJoin(
					new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails",
							new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
							Join.LEFT_JOIN));
			templateQuery.addSelectColumn(new Column(null, "*"));
			templateQuery.setCriteria(templateCriteria);
			templateDO = SyMUtil.getPersistence().get(templateQuery);

		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occured in getting image details DO for template...", e);
		}

		return templateDO;
	}

	public DataObject getTemplateUsedSDTaskDO(Long templateID) {

		DataObject templateUsedSDTaskDO = null;
		try {						
			Criteria templateCriteria = new Criteria(
					Column.getColumn("SDTaskDetails", "TEMPLATE_ID"), templateID,
					QueryConstants.EQUAL);
			// The Criteria overload catches its own DataAccessException, so this catch only covers
			// building the criteria.
			templateUsedSDTaskDO = getTemplateUsedSDTaskDO(templateCriteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,
					"Exception occurred while getting Deployment Template used Standalone Deployment Task DO", e);
		}
		return templateUsedSDTaskDO;
	}

	/**
	 * Returns the SDTaskDetails rows matching the criteria, or null on DataAccessException.
	 */
	public DataObject getTemplateUsedSDTaskDO(Criteria templateCriteria) {

		DataObject templateUsedSDTaskDO = null;
		try {
			templateUsedSDTaskDO = SyMUtil.getPersistence().get("SDTaskDetails", templateCriteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,
					"Exception occurred while getting Deployment Template used Standalone Deployment Task DO", e);
		}
		return templateUsedSDTaskDO;
	}

	/**
	 * Returns DeviceTypeMachinePattern rows for the criteria; getDeviceCode uses it to look up one
	 * device type by name.
	 */
	public DataObject getDeviceTypeMachinePatternDO(Criteria deviceTypeCriteria) {
		DataObject deviceTypeDO = null;
		try {

			deviceTypeDO = SyMUtil.getPersistence().get("DeviceTypeMachinePattern", deviceTypeCriteria);

		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Device Type Machine Patterns DO", e);
		}
		return deviceTypeDO;
	}

	/**
	 * Returns remote-office patterns only for branch offices whose OSD_ENABLED_STATUS is true.
	 * Both joins are inner joins, so a pattern whose branch office has no BranchOfficeStatusForOSD
	 * row is left out. roCriteria is optional and is ANDed on when given.
	 */
	public DataObject getROMachinePatternWithOSDEnabledDO(Criteria roCriteria) {

		DataObject roMachinePatternDO = null;
		try {
			SelectQuery remoteOfficePatternQuery = new SelectQueryImpl(
					Table.getTable("RemoteOfficeMachinePattern"));

			remoteOfficePatternQuery.addJoin(new Join("RemoteOfficeMachinePattern",
					"BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

			remoteOfficePatternQuery.addJoin(new Join("BranchOfficeDetails",
					"BranchOfficeStatusForOSD", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

			Criteria criteria = new Criteria(
					Column.getColumn("BranchOfficeStatusForOSD", "OSD_ENABLED_STATUS"), true,
					QueryConstants.EQUAL);

			remoteOfficePatternQuery.addSelectColumn(new Column(null, "*"));
			if (roCriteria != null) {
				criteria = criteria.and(roCriteria);
			}
			remoteOfficePatternQuery.setCriteria(criteria);
			roMachinePatternDO = SyMUtil.getPersistence().get(remoteOfficePatternQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Remote Office Machine Patterns DO", e);
		}
		return roMachinePatternDO;
	}

	/**
	 * Same lookup without the OSD-enabled filter; a null roCriteria returns every pattern whose
	 * branch office row exists.
	 */
	public DataObject getROMachinePatterns(Criteria roCriteria) {

		DataObject roMachinePatternDO = null;
		try {
			SelectQuery remoteOfficePatternQuery = new SelectQueryImpl(
					Table.getTable("RemoteOfficeMachinePattern"));

			remoteOfficePatternQuery.addJoin(new Join("RemoteOfficeMachinePattern",
					"BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

			remoteOfficePatternQuery.addSelectColumn(new Column(null, "*"));
			if (roCriteria != null) {
				remoteOfficePatternQuery.setCriteria(roCriteria);
			}
			roMachinePatternDO = SyMUtil.getPersistence().get(remoteOfficePatternQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Remote Office Machine Patterns DO", e);
		}
		return roMachinePatternDO;
	}

	/**
	 * Returns the RO_CODE of the row that getRow picks for that office. The result is an empty
	 * string when there is no pattern, when the lookup returns null, or when getRow raises
	 * DataAccessException.
	 */
	public String getROCodeForRemoteOffice(Long remoteOfficeID) {
		String code = "";
		try {

			DataObject roPatternDO = getInstance().getROMachinePatterns(
					new Criteria(Column.getColumn("RemoteOfficeMachinePattern", "BRANCH_OFFICE_ID"),
							remoteOfficeID, QueryConstants.EQUAL));
			if (roPatternDO != null && !roPatternDO.isEmpty()) {
				Row roMachinePattern = roPatternDO.getRow("RemoteOfficeMachinePattern");
				if (roMachinePattern != null) {
					code = roMachinePattern.get("RO_CODE").toString();
				}
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Remote Office Machine Pattern for Remote Office ID", e);
		}

		return code;

	}

	/**
	 * Maps the numeric machine type to a device name and looks up its code, e.g. 2 looks up
	 * "Laptop". Any value outside 1 to 4 returns an empty string without a query.
	 */
	public String getDeviceTypeCode(int machineType) {
		String deviceCode = "";
		if (machineType == 1) {
			return getDeviceCode("Desktop");
		} else if (machineType == 2) {
			return getDeviceCode("Laptop");
		} else if (machineType == 3) {
			return getDeviceCode("Surface");
		} else if (machineType == 4) {
			return getDeviceCode("Virtual Machine");
		}
		return deviceCode;
	}

	/**
	 * Returns the DEVICE_CODE of the row matching the device name, or an empty string when no row
	 * exists or the lookup fails.
	 */
	private String getDeviceCode(String machineType) {
		String deviceCode = "";
		try {
			Criteria deviceTypeCriteria = new Criteria(
					Column.getColumn("DeviceTypeMachinePattern", "DEVICE_NAME"), machineType,
					QueryConstants.EQUAL, false);
			DataObject deviceTypePatternsDO = getInstance().getDeviceTypeMachinePatternDO(deviceTypeCriteria);
			if (deviceTypePatternsDO != null && !deviceTypePatternsDO.isEmpty()) {
				Row deviceTypeDetailsRow = deviceTypePatternsDO.getRow("DeviceTypeMachinePattern");
				if (deviceTypeDetailsRow != null) {
					deviceCode = deviceTypeDetailsRow.get("DEVICE_CODE").toString();
				}
			} else {
				osdLogger.log(Level.INFO, "Device Type machine patterns code details are empty");
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting device type machine patterns..", e);
		}
		return deviceCode;
	}

	/**
	 * Adds a RemoteOfficeMachinePattern row to osdRODO only when the office has no pattern yet, so
	 * calling it again for an office that already has one stored does nothing. The row is only
	 * added to the caller's DataObject; saving it is up to the caller. A non-numeric customer
	 * parameter makes parseInt throw, which the catch logs, and osdRODO is left unchanged.
	 */
	public void checkAndPopulateRemoteOfficeMachinePattern(DataObject osdRODO, Long remoteOfficeID) {
		try {
			DataObject roPatternsDO = getInstance()
					.getROMachinePatterns(new Criteria(
							Column.getColumn("RemoteOfficeMachinePattern",
									"BRANCH_OFFICE_ID"),
							remoteOfficeID, QueryConstants.EQUAL));
			if (roPatternsDO == null || roPatternsDO.isEmpty()) {
				int roCodePatternLength = Integer
						.parseInt(OSDUtil.getInstance().getOSDCustomerParameter("RO_CODE_PATTERN_LENGTH"));
				int roCodePatternSegment = Integer
						.parseInt(OSDUtil.getInstance().getOSDCustomerParameter("RO_CODE_PATTERN_SEGMENT"));
				String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID);
				// Removes every character that is not an ASCII letter or digit, e.g. "New York-01"
				// becomes "NewYork01".
				Pattern roCodeRegexPattern = Pattern.compile("[^a-zA-Z0-9]");
				Matcher roCodeMatcher = roCodeRegexPattern.matcher(remoteOfficeName);
				remoteOfficeName = roCodeMatcher.replaceAll("");
				osdLogger.log(Level.INFO, "Remote office name after removing chars: {0}", remoteOfficeName);
				String roCode = remoteOfficeName;
				// Caps the length at the name length so the substring calls below stay in range.
				if (remoteOfficeName.length() < roCodePatternLength) {
					roCodePatternLength = remoteOfficeName.length();
				}
				// Segment 2 takes the code from the end of the name, otherwise from the start
				if (roCodePatternSegment == 2) {
					// Example with "NewYork01" and length 4: lastIndex 9 and startingIndex 5 give
					// "RK01", while the other segment value gives "NEWY". When the name is not
					// longer than the length, roCode keeps the name as it is, with its original
					// case.
					int lastIndex = remoteOfficeName.length();
					int startingIndex = lastIndex - roCodePatternLength;
					if (remoteOfficeName.length() > roCodePatternLength) {
						roCode = remoteOfficeName.substring(startingIndex, lastIndex).toUpperCase();
					}
				} else {
					if (remoteOfficeName.length() > roCodePatternLength) {
						roCode = remoteOfficeName.substring(0, roCodePatternLength).toUpperCase();
					}
				}
				// A name that is empty after stripping becomes "RO", and a one-character code such
				// as "A" becomes "A1", so the duplicate check, which replaces trailing characters,
				// always keeps at least one original character.
				if (roCode.equalsIgnoreCase("")) {
					roCode = "RO";
				} else if (roCode.length() == 1) {
					roCode = roCode + "1";
				}
				Row roCodePattern = new Row("RemoteOfficeMachinePattern");
				roCodePattern.set("BRANCH_OFFICE_ID", remoteOfficeID);
				// The code passes through checkDuplicateROCode before it is stored, so it may end
				// in a counter instead of the name's letters.
				roCodePattern.set("RO_CODE", checkDuplicateROCode(roCode));
				osdRODO.addRow(roCodePattern);
				osdLogger.log(Level.INFO, "RO Code machine pattern data added for Remote Office {0} ", remoteOfficeID);

			}

		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while populating ROCode..", e);
		}

	}

	/**
	 * Compares the candidate, ignoring case, with every RO_CODE already stored for an existing
	 * branch office, and returns the first free variant. Codes that are only in an unsaved caller
	 * DataObject are not seen. When the query fails, the candidate is returned unchanged.
	 */
	private String checkDuplicateROCode(String roCode) {
		try {
			SelectQuery selectExistingRemoteCodePatterns = new SelectQueryImpl(
					Table.getTable("RemoteOfficeMachinePattern"));
			selectExistingRemoteCodePatterns.addJoin(new Join("RemoteOfficeMachinePattern",
					"BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
			// Only the pattern table's columns are needed; the inner join keeps out patterns whose
			// branch office row no longer exists.
			selectExistingRemoteCodePatterns
					.addSelectColumn(Column.getColumn("RemoteOfficeMachinePattern", "*"));
			DataObject roPatternsDO = SyMUtil.getPersistence().get(selectExistingRemoteCodePatterns);
			if (roPatternsDO != null && !roPatternsDO.isEmpty()) {
				// Collects the RO_CODE values into a list for the uniqueness loop.
				List<String> remoteOfficeCodes = (List<String>) DBUtil.getColumnValuesAsList(
						roPatternsDO.getRows("RemoteOfficeMachinePattern"), "RO_CODE");
				int index = 1;
				// Replace the trailing character(s) with a counter until the code is unique
				while (remoteOfficeCodes.stream().anyMatch(roCode::equalsIgnoreCase)) {
					osdLogger.log(Level.INFO, "Same RO Code is available. Changing the RO Code pattern");
					// For counters 1 to 9 the last character is replaced, so "NEWY" becomes
					// "NEW1", then "NEW2" and so on up to "NEW9". From 10 on, the last two
					// characters are replaced when the code is longer than 2, so "NEW9" becomes
					// "NE10", then "NE11". At 100 the code grows to "NE100".
					if (index > 9 && roCode.length() > 2) {
						roCode = roCode.substring(0, roCode.length() - 2) + "" + index;
					} else {
						roCode = roCode.substring(0, roCode.length() - 1) + "" + index;
					}
					index++;
				}
			}

		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while checking Duplicate ROCode..", e);
		}
		return roCode;
	}
}
