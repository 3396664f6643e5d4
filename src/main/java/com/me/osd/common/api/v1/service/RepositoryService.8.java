package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public class RepositoryService {
	Logger osdLogger = Logger.getLogger("OSDLogger");
	DriverService driverService = new DriverService();
	
	
	public Map getModelList() {
		Map modelOptions = new HashMap();
		try {
			DataObject modelDO = RepositoryUtil.getInstance().getModelDOForFilter();
			if (modelDO != null && !modelDO.isEmpty()) {
				Iterator manufacturerRows = modelDO.getRows("Manufacturer");
				Map manufacturerModelMap = new HashMap();
				while (manufacturerRows.hasNext()) {
					Row manufacturerRow = (Row) manufacturerRows.next();
					if (manufacturerRow != null) {
						String manufacturerID = manufacturerRow.get("MANUFACTURER_ID").toString();
						Iterator driverModelRows = modelDO.getRows("HardwareIDModelMapping",
								new Criteria(Column.getColumn("Manufacturer", "MANUFACTURER_ID"), manufacturerID, 0));
						List<String> addedModelIDs = new ArrayList<>();
						List<Map<String, String>> modelDetailsList = new ArrayList<>();
						while (driverModelRows.hasNext()) {
							Row driverModelRow = (Row) driverModelRows.next();
							if (driverModelRow != null) {
								Map<String, String> modelDetails = new HashMap<>();
								String modelID = driverModelRow.get("MODEL_ID").toString();
								// A model can map to several hardware IDs under one manufacturer;
								// this keeps each model once per manufacturer list.
								if (!addedModelIDs.contains(modelID)) {
									Row modelRow = modelDO.getRow("Model",
											new Criteria(Column.getColumn("Model", "MODEL_ID"),
													modelID, 0));
									modelDetails.put("key", modelID);
									modelDetails.put("displayName", modelRow.get("MODEL_NAME").toString());
									addedModelIDs.add(modelID);
									modelDetailsList.add(modelDetails);
								}
							}
						}
						// A manufacturer with no model rows still gets an entry, with an empty
						// list.
						manufacturerModelMap.put(manufacturerID, modelDetailsList);
					}
				}
				modelOptions.put("driverModel", manufacturerModelMap);
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception getting Model List ", e);
		}
		return modelOptions;
	}

	public Map getDriversStatus(Map driversMap) {
		Map driversStatusMap = new HashMap();
		try {
			if (driversMap.isEmpty()) {
				throw APIException.noDataAvailable();
			}
			List driverInfIdList = null;
			if(!driversMap.containsKey("repositoryIDs")) {
				throw new APIException("GENERIC0003",null,new String[] {"repositoryIDs"});
			}
			driverInfIdList = (List) driversMap.get("repositoryIDs");
			if (driverInfIdList == null) {
				throw APIException.noDataAvailable();
			}
			DataObject driverINFDetailsDO = RepositoryUtil.getInstance().getDriverStorageDO(driverInfIdList, OSDConstants.LOCAL_OFFICE);
			List notReachableDrivers = new ArrayList();
			HashMap driversWithRemarks = new HashMap();
			// Defaults to false when the key is absent; any value other than "true"
			// (case-insensitive) also gives false.
			boolean isDriverCacheNeeded = driversMap.containsKey("isDriverCacheNeeded")
					? Boolean.parseBoolean(driversMap.get("isDriverCacheNeeded").toString())
					: Boolean.FALSE;
			if (!driverINFDetailsDO.isEmpty()) {
				Iterator<Row> infDetailsRows = driverINFDetailsDO.getRows("DriverLibraryDetails");
				while (infDetailsRows.hasNext()) {
					Row infRow = infDetailsRows.next();
					Long infID = Long.valueOf(infRow.get("DRIVER_DETAILS_ID").toString());
					Criteria infCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"),
							infID, 0);
					// Each INF row is expected to have its mapping, share and path rows in the
					// same DataObject; a missing one gives a NullPointerException, which the catch
					// below logs, returning whatever was put in the result so far.
					Row hwTargetMappingRow = driverINFDetailsDO.getRow("HardwareTargetOSMapping", infCriteria);
					Long shareID = Long.valueOf(hwTargetMappingRow.get("LIBRARY_ID").toString());
					Long pathID = Long.valueOf(hwTargetMappingRow.get("DRIVER_PATH").toString());
					String shareLocation = driverINFDetailsDO.getRow("ShareRepository",
							new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID,
									0))
							.get("STORAGE_LOCATION").toString();
					Long credentialID = Long.parseLong(driverINFDetailsDO.getRow("ShareRepository",
							new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID,
									0))
							.get("SHARE_CREDENTIAL_ID").toString());
					String pathLocation = driverINFDetailsDO.getRow("DriverLibraryPath",
							new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), pathID,
									0))
							.get("DRIVER_LIBRARY_PATH").toString();
					String infFileName = infRow.get("DRIVER_INF_FILE_NAME").toString();
					// Joins share root and relative path with exactly one separator: "\\srv\share"
					// + "drivers" gives "\\srv\share\drivers", and "\\srv\share\" + "\drivers"
					// drops one of the two separators.
					if (!shareLocation.endsWith(File.separator) && !pathLocation.startsWith(File.separator)) {
						shareLocation = shareLocation + File.separator + pathLocation;
					} else if (shareLocation.endsWith(File.separator) && pathLocation.startsWith(File.separator)) {
						// replaceFirst takes a regex, so on Windows the separator "\" is the
						// pattern being passed here.
						shareLocation = shareLocation + pathLocation.replaceFirst(File.separator, "");
					} else {
						shareLocation = shareLocation + pathLocation;
					}
					// Appends the INF file name with a single separator in the same way as the
					// path join above.
					if (!shareLocation.endsWith(File.separator)) {
						shareLocation = shareLocation + File.separator + infFileName;
					} else {
						shareLocation = shareLocation + infFileName;
					}
					// The result is a string: "true" means reachable, anything else is taken as
					// the remark text for that driver and also marks it unreachable.
					String validINF = OSDShareRepository.getInstance().validateShare(shareLocation, credentialID, true, false);
					if (!Boolean.parseBoolean(validINF)) {
						notReachableDrivers.add(infID);
						driversWithRemarks.put(infID,validINF);
					} else {
						driversWithRemarks.put(infID,I18N.getMsg("osd.media.driver.DRIVER_ACCESSIBLE"));
					}
				}
			}
			// The nanoTime value serves only as a key handed back to the caller to find this cache
			// entry; it is not a wall-clock time.
			if (isDriverCacheNeeded) {
				Long driverCacheTimestamp = System.nanoTime();
				driverService.addDriverCache(driversWithRemarks, driverCacheTimestamp);
				driversStatusMap.put("driverCacheTimestamp", driverCacheTimestamp);
			}
			// Lists only unreachable INF IDs; an empty list means all requested drivers were
			// reachable or none were found.
			driversStatusMap.put("driverStatus", notReachableDrivers);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in getting driver availability status...", ex);
		}
		return driversStatusMap;
	}
	
	public List getRemoteOfficeDriverRepo(List repositoryIDList) {
		List remoteOfficeDriverRepo = new ArrayList();
		try {
			if (repositoryIDList != null && !repositoryIDList.isEmpty()) {
				Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
						repositoryIDList.toArray(), 8);
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),
						RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, 8));
				// Operator 1 is not-equal, so repositories with STATUS -1 are left out, as are
				// those tied to the local office.
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1,
						1));
				repoCriteria = repoCriteria.and(new Criteria(
						Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"),
						OSDConstants.LOCAL_OFFICE, 1));
				DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(repoCriteria);
				if (shareRepoDO != null && !shareRepoDO.isEmpty()) {
					remoteOfficeDriverRepo = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepository"),
							"SHARE_REPOSITORY_ID");
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in getRemoteOfficeDriverRepo", e);
		}
		return remoteOfficeDriverRepo;
	}
	
	/**
	 * Rejects duplicate IDs before querying, so a list like [5,5] fails with OSDDRIVER0004 instead
	 * of being compared against a single matching row. Throws on a null list; an empty list
	 * reaches the query with an empty IN set.
	 */
	public boolean validateDriverRepository(List repositoryIDList) throws APIException {
		try {
			HashSet repoIDSet = new HashSet(repositoryIDList);
			List validRepositoryID = new ArrayList();
			
			if (repositoryIDList.size() != repoIDSet.size()) {
				throw new APIException("OSDDRIVER0004"); // No I18N
			}
			 
			Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository",
					"SHARE_REPOSITORY_ID"), repositoryIDList.toArray(), 8);
			repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),
					RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, 8));
			
			SelectQuery query = new SelectQueryImpl(new Table("ShareRepository"));
			query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" },
					new String[] { "SHARE_REPOSITORY_ID" }, 2));
			query.setCriteria(repoCriteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject shareRepoDO = SyMUtil.getPersistence().get(query);
			if (shareRepoDO != null && !shareRepoDO.isEmpty()) {
				validRepositoryID = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepository"),
						"SHARE_REPOSITORY_ID");
			}
			// Every requested ID must match a share repository of a driver repository type; if any
			// one is missing or of another type, the counts differ and the whole list fails with
			// OSDDRIVER0005.
			if (validRepositoryID.size() != repositoryIDList.size()) {
				throw new APIException("OSDDRIVER0005"); // No I18N
			}
		} catch (APIException e) {
			throw e;
		} catch (DataAccessException e) {
			osdLogger.log(Level.SEVERE, "Exception in validateDriverRepository : " + e); // No I18N
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
		return Boolean.TRUE;
	}
	
	public List removeScanInProgressDriverRepoList(List repositoryIDList) {
		List finalRepoIDList = new ArrayList();
		try {
			Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
					repositoryIDList.toArray(), 8);
			repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),
					RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, 8));
			// Operator 9 excludes repositories whose scan status is in the skip list; the result
			// keeps only IDs that pass all three conditions, and an exception returns an empty
			// list.
			repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "SCAN_STATUS"),
					OSDConstants.DRIVER_REPO_SKIP_SCAN_STATUS, 9));
			DataObject shareRepoDO = RepositoryUtil.getInstance().getShareRepositoryDO(repoCriteria);
			if (shareRepoDO != null && !shareRepoDO.isEmpty()) {
				finalRepoIDList = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepository"),
						"SHARE_REPOSITORY_ID");
			}
			osdLogger.log(Level.INFO, "Repository IDs after removing in progress repositories - {0}", finalRepoIDList);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in removeScanInProgressDriverRepoList...", e);
		}
		return finalRepoIDList;
	}
	
	/**
	 * Types 1 and 2 are treated as interchangeable: 2 gives [2,1], 1 gives [1,2], and any other
	 * type gives only itself. A null type throws.
	 */
	public List<Integer> getEquivalentRepositoryTypes(Integer repoType){
		List<Integer> repoTypes = new ArrayList<>();
		repoTypes.add(repoType);
		if(repoType.intValue() == 2
				|| repoType.intValue() == 1) {
			repoTypes.add(repoType.intValue() == 2 ? 1 : 2);
		}
		return repoTypes;
	}
	
	public Map isSingleDriverRepositoryEnabled() {
		Map driverRepoStatus = new HashMap();
		driverRepoStatus.put("isSingleDriverRepo", OSDUtil.getInstance().isSingleDriverRepositoryEnabled());
		return driverRepoStatus;
	}
	
	private void addDriverLibrary(Long repositoryID, String driverLibraryName) throws DataAccessException {
		try {
			// Adding To DriverLibrary
			DataObject shareRepositoryDO = SyMUtil.getPersistence().constructDataObject();
			Row driverLibraryRow = new Row("DriverLibrary");
			driverLibraryRow.set("DRIVER_LIBRARY_NAME", driverLibraryName);
			driverLibraryRow.set("LIBRARY_ID", repositoryID);
			// LIBRARY_USE 1 marks the primary library; checkAndConfigurePrimaryRepository queries
			// on this same value.
			driverLibraryRow.set("LIBRARY_USE", 1); // 1 - primary
			shareRepositoryDO.addRow(driverLibraryRow);
			SyMUtil.getPersistence().add(shareRepositoryDO);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occured in addDriverLibrary", e);
			throw e;
		}
	}

	
	public Map getDriverMigrationStatus(long driverMigrationID, User user) {
		try {
			Map responseMap = new HashMap();
			Criteria driverMigrationCriteria = new Criteria(Column.getColumn("DriverMigrationStatus",
					"DRIVER_MIGRATION_STATUS_ID"), Long.valueOf(driverMigrationID), 0);
			DataObject driverMigrationDO = SyMUtil.getPersistence().get("DriverMigrationStatus",
					driverMigrationCriteria);
			if (driverMigrationDO.isEmpty()) {
				throw new APIException("OSDDRIVER0006");
			}
			Row driverMigrationRow = driverMigrationDO.getRow("DriverMigrationStatus");
			Integer driverMigrationStatus = Integer.parseInt(driverMigrationRow.get("STATUS").toString());
			String driverMigrationRemarks = driverMigrationRow.get("REMARKS").toString();
			Integer driverMigrationSystemErrorCode = Integer
					.parseInt(driverMigrationRow.get("EXTERNAL_ERROR_CODE").toString());
			Long lastUpdatedTime = Long.parseLong(driverMigrationRow.get("LAST_UPDATED_TIME").toString());
			Boolean isRepostioryDeleted = Boolean.FALSE;
			// Status 1: if the source repository of type 2 still exists, it is deleted here, and
			// the target becomes the office's primary driver repository. The update must come
			// before the remote office JSON is regenerated, so that the JSON no longer lists the
			// deleted repository.
			if (driverMigrationStatus.intValue() == 1) {
				Long sourceRepoID = Long
						.parseLong(driverMigrationRow.get("SOURCE_SHARE_REPOSITORY_ID").toString());
				Long targetRepoID = Long
						.parseLong(driverMigrationRow.get("DESTINATION_SHARE_REPOSITORY_ID").toString());
				Criteria sourceCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
						sourceRepoID, 0);
				sourceCriteria = sourceCriteria
						.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),
								2, 0));
				DataObject sourceRepositoryDO = RepositoryUtil.getInstance().getDriverLibraryDO(sourceCriteria);
				if (!sourceRepositoryDO.isEmpty()) {
					isRepostioryDeleted = Boolean.TRUE;
					Row repositoryRow = sourceRepositoryDO.getRow("ShareRepository");
					Row branchOfficeRow = sourceRepositoryDO.getRow("ShareRepoToBranchOfficeRel");
					Long remoteOfficeID = Long.parseLong(branchOfficeRow.get("BRANCH_OFFICE_ID").toString());
					String repositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
					String repositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();
					sourceRepositoryDO.deleteRow(repositoryRow);
					SyMUtil.getPersistence().update(sourceRepositoryDO);
					if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
						OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
					}
					addDriverLibraryAndSetPrimaryRepo(remoteOfficeID, targetRepoID);
					logRepositoryDeletedEvent(repositoryName, repositoryPath, 2, user);
				}
			} else if (driverMigrationStatus.intValue() == 2) {
				String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(driverMigrationSystemErrorCode,
						"REPOSITORY");
				if (readKBURL != null) {
					responseMap.put("repositoryReadKBurl", readKBURL);
				}
			}
			responseMap.put("repositoryRemarks", driverMigrationRemarks);
			responseMap.put("isRepositoryDeleted", isRepostioryDeleted);
			responseMap.put("lastUpdatedTime", lastUpdatedTime);
			responseMap.put("status", driverMigrationStatus);
			return responseMap;
		} catch (APIException e) {
			// API errors keep their code in the response; any other failure, including a missing
			// column value during parsing, becomes a bare WebApplicationException.
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting driver migration status");
			throw new WebApplicationException();
		}
	}
	
	private void addDriverLibraryAndSetPrimaryRepo(Long remoteOfficeID, Long primaryDriverRepoID) {
		try {
			Criteria repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
					primaryDriverRepoID, 0);
			DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(repositoryCriteria);
			if (!repositoryDO.isEmpty()) {
				DataObject driverLibraryDO = RepositoryUtil.getInstance().getDriverLibraryDO(repositoryCriteria);
				// Adds a DriverLibrary row only when the repository has none, so repeated calls do
				// not add duplicate libraries before the primary is set.
				if (driverLibraryDO != null && driverLibraryDO.isEmpty()) {
					addDriverLibrary(primaryDriverRepoID,
							repositoryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME")
									.toString());
				}
				setPrimaryDriverRepository(remoteOfficeID, primaryDriverRepoID);
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occured in addDriverLibraryAndSetPrimaryRepo", e);
		}
	}

	/**
	 * Does nothing when the office already has a primary type 2 repository that is not at STATUS
	 * -1. Otherwise the first type 1 repository in sorted order is promoted.
	 */
	public void checkAndConfigurePrimaryRepository(Long remoteOfficeID) {
		try {
			Criteria primaryRepoCriteria = new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"),
					1, 0);
			primaryRepoCriteria = primaryRepoCriteria
					.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 2,
							0));
			primaryRepoCriteria = primaryRepoCriteria
					.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, 1));
			primaryRepoCriteria = primaryRepoCriteria.and(new Criteria(
					Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID,
					0));
			DataObject primaryRepoDO = RepositoryUtil.getInstance().getDriverLibraryDO(primaryRepoCriteria);
			if (primaryRepoDO.isEmpty()) {
				Criteria repositoryCriteria = new Criteria(
						Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"),
						remoteOfficeID, 0);
				repositoryCriteria = repositoryCriteria
						.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 1,
								0));
				repositoryCriteria = repositoryCriteria
						.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, 1));
				DataObject repositoryDO = RepositoryUtil.getInstance().getSortedShareRepositoryDO(repositoryCriteria);
				if (!repositoryDO.isEmpty()) {
					Row repositoryRow = repositoryDO.getFirstRow("ShareRepository");
					Long repositoryID = Long.parseLong(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
					addDriverLibraryAndSetPrimaryRepo(remoteOfficeID, repositoryID);
				}
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occured in checkAndConfigurePrimaryRepository", e);
		}
	}
	
	
	/**
	 * This method will convert share path with file path to share path without
	 * file path and return the same;
	 * 
	 * @param shareWithFileName - this path will contain file path which needs to be removed
	 * 
	 * @return share path without file path;
	 */
	public String getSharePathFromFilePath(Long repositoryID, String shareWithFileName) {
		osdLogger.log(Level.INFO, "Share Path : {0}", new Object[] { shareWithFileName });
		String sharePath = "";
		try {
			if (shareWithFileName != null) {
				sharePath = OSDShareRepository.getInstance().getStorageLocation(repositoryID);
				// Keeps the folder part after the host: for "\\host\share\dir", indexOf from
				// position 2 skips the leading "\\" and gives "\share\dir". That part is then
				// placed after the host of shareWithFileName. If no "\" is found, substring throws
				// and an empty or partly built path is returned.
				String folderPath = sharePath.substring(sharePath.indexOf("\\", 2));
				sharePath = shareWithFileName.substring(0, shareWithFileName.indexOf("\\", 2)) + folderPath;
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception occured while Splitting Share path from Share path with file name : {0}", new Object[] { e });
		}
		return sharePath;
	}
}
