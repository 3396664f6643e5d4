/*
 * Builds the selectable values for named list filters in the OS deployment screens:
 * fetchValuesForFilter picks a private builder by filter name and wraps its values, with a
 * localized title, in a LiteFilter. Most builders walk a fixed Integer code array from a constants
 * class and pair each code with a localized label. The others read rows from the database through
 * joins, query utilities or a direct distinct query, and use a row's id as key and its name as
 * label. Builders run on their own and share only the logger. An unknown filter name, or any
 * exception a builder throws, gives back a LiteFilter holding only the name.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.common.api.v1.model.LiteFilterValue;
import com.me.ems.framework.common.api.v1.service.LiteFilterFetchValue;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.deployment.api.v1.service.DeploymentServiceConstants;
import com.me.osd.deployment.api.v1.service.DeploymentTaskServiceConstants;
import com.me.osd.imaging.api.v1.service.ImagingServiceConstants;
import com.me.osd.imaging.api.v1.service.USMTBackupServiceConstants;
import com.me.osd.license.api.v1.service.LicenseServiceConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class OSDLiteFilterFetchValueImpl implements LiteFilterFetchValue {

	/**
	 * Receives warnings from the dispatcher's catch block and from the operating-system query,
	 * which handles its own failures.
	 */
	Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Each case calls exactly one builder and passes filterName both as the filter's first and
	 * second constructor argument, followed by a title taken from I18N.getMsg. A builder
	 * exception, such as a NumberFormatException from a row id that is not numeric, leaves the
	 * switch and goes to the catch below. A null filterName makes the String switch throw
	 * NullPointerException, which is caught the same way. To add a filter, add a case here that
	 * returns, plus a builder.
	 */
	@Override
	public LiteFilter fetchValuesForFilter(String filterName, User user, MultivaluedMap paramMap) {
        try {
            switch (filterName){
                case "remoteOffice": {
                    List<LiteFilterValue> remoteOfficeFilterValue = fetchOSDEnabledRemoteOfficeValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.common.REMOTE_OFFICE"),remoteOfficeFilterValue);
                }case "driverRepositoryType": {
                    List<LiteFilterValue> driverRepositoryTypesFilterValue = fetchDriverRepositoryTypeValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.repository.driver.STORAGE_TYPE"),driverRepositoryTypesFilterValue);
                }case "driverLibraryType": {
                    List<LiteFilterValue> driverLibraryTypesFilterValue = fetchDriverLibraryTypeValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.repository.driver.STORAGE_TYPE"),driverLibraryTypesFilterValue);
                }case "driverManufacturer": {
                    List<LiteFilterValue> driverManufacturersFilterValue = fetchDriverManufacturerValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.common.MANUFACTURER_NAME"),driverManufacturersFilterValue);
                }case "driverModel": {
                    List<LiteFilterValue> driverModelsFilterValue = fetchDriverModelValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.common.MODEL_NAME"),driverModelsFilterValue);
				}case "driverStatus": {
					List<LiteFilterValue> driverStatusFilterValue = fetchDriverStatusValues();
					return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.drivers.driverLib.ALL_DRIVERS"),driverStatusFilterValue);
				}case "deploymentStatus": {
                    List<LiteFilterValue> deploymentStatusFilterValue = fetchDeploymentStatusValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.common.DEPLOYMENT_STATUS"),deploymentStatusFilterValue);
                }case "template": {
                    List<LiteFilterValue> templateFilterValue = fetchTemplateValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.common.TEMPLATE_NAME_FILTER"),templateFilterValue);
                }case "mediaStatus": {
                    List<LiteFilterValue> mediaStatusFilterValue = getMediaStatusValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.common.MEDIA_STATUS"),mediaStatusFilterValue);
                }case "mediaArchitecture": {
                    List<LiteFilterValue> mediaArchitectureFilterValue = getMediaArchitectureValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.common.DEPLOYED_TARGET_ARCHITECTURE"),mediaArchitectureFilterValue);
                }case "mediaType": {
                    List<LiteFilterValue> mediaTypeFilterValue = getMediaTypeValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.media.common.PE_MEDIA_TYPE"),mediaTypeFilterValue);
                }case "imageType": {
                    List<LiteFilterValue> imageTypeFilterValue = fetchImageTypeValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.imgLib.imaging.IMAGE_TYPE"), imageTypeFilterValue);
                }case "imageStatus": {
                    List<LiteFilterValue> imageStatusFilterValue = fetchImageStatusValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.imgLib.imaging.IMAGE_STATUS"), imageStatusFilterValue);
                }case "operatingSystem": {
                    List<LiteFilterValue> operatingSystemFilterValue = fetchImagedOperatingSystemValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.OPERATING_SYSTEM"), operatingSystemFilterValue);
                }case "backupStatus": {
                    List<LiteFilterValue> backupStatusFilterValue = fetchBackupStatusValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.usmtLib.USMT_BACKUP_STATUS"), backupStatusFilterValue);
                }case "osdEnabledStatus": {
                    List<LiteFilterValue> osdRoStatusFilterValue = fetchOSDEnabledStatusValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.ro.common.RO_OSD_FILTERS"), osdRoStatusFilterValue);
                }case "sdMedia": {
                    List<LiteFilterValue> mediaFilterValue = fetchSDMediaValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.MEDIA"), mediaFilterValue);
                }case "deploymentType": {
                    List<LiteFilterValue> deploymentTypeFilterValue = fetchDeploymentTypeValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.DEPLOYMENT_TYPE"), deploymentTypeFilterValue);
                }case "driverVendorID": {
                    List<LiteFilterValue> driverVendorFilterValue = fetchDriverVendorValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.common.VENDORS"), driverVendorFilterValue);
                }case "driverFileStatus": {
                    List<LiteFilterValue> driverVendorStatusValuesFilterValue = fetchDriverVendorStatusValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.common.STATUS"), driverVendorStatusValuesFilterValue);
				}case "deploymentDeviceInstallationStatus": {
					List<LiteFilterValue> deploymentDeviceStatusList = fetchDeploymentDeviceInstallationStatus();
					return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.audit.deployment.DEVICE_STATUS"), deploymentDeviceStatusList);
                }case "machineType":{
                    List<LiteFilterValue> machineTypes = fetchMachineTypeValues();
                    return new LiteFilter(filterName, filterName,  I18N.getMsg("osd.common.MACHINE_TYPE"), machineTypes);
                } case "licenseApplied":{
                    List<LiteFilterValue> licenseAppliedTypesFilterValue = fetchLicenseAppliedTypeValues();
                    LiteFilter filter = new LiteFilter(filterName, filterName,  I18N.getMsg("osd.common.LICENSE_APPLIED"), licenseAppliedTypesFilterValue);
                    return filter;
                }
                // An unmatched name leaves the switch without returning and reaches the name-only
                // result at the end.
                default: {
                    break;
                }
            }
        }
        catch (Exception e) {
            // The failure is logged, not rethrown, so the caller still gets a filter object and
            // never sees the exception.
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Filter values..", e);
        }
        // Reached on an unknown name or after a caught exception. The result carries only the
        // name, with no title and no values.
        return new LiteFilter(filterName);
    }

    /**
     * Turns each code in LICENSE_APPLIED_FILTER into a value: 1 gets the SOM label and 2 the OS
     * deployer label. Any other code is still added, but with an empty display name. The loop
     * variable is named machineType, but it holds license-applied codes.
     */
    private List<LiteFilterValue> fetchLicenseAppliedTypeValues() {
        List<LiteFilterValue> licenseTypeList = new ArrayList<>();
        for (Integer machineType : LicenseServiceConstants.LICENSE_APPLIED_FILTER) {
            String licenseTypeDisplayName = "";
            switch (machineType) {
                case 1: {
                    licenseTypeDisplayName = I18N.getMsg("osd.common.SOM");
                    break;
                }
                case 2: {
                    licenseTypeDisplayName = I18N.getMsg("osd.common.OS_DEPLOYER");
                    break;
                }
                default: {
                    break;
                }
            }
            LiteFilterValue liteFilterValue = new LiteFilterValue<>();
            // The Integer code becomes a Long by way of its string form, so 2 becomes "2" and then
            // 2L. This keeps the keys the same Long type used by the other code-based builders.
            liteFilterValue.setKey(Long.valueOf(machineType.toString()));
            liteFilterValue.setDisplayName(licenseTypeDisplayName);
            licenseTypeList.add(liteFilterValue);
        }
        return licenseTypeList;
    }
    /**
     * Same shape as the license builder, over MACHINE_TYPE_FILTERS: 1 is labelled server and 2
     * workstation. Other codes get an empty label but are kept, in array order.
     */
    private List<LiteFilterValue> fetchMachineTypeValues() {
        List<LiteFilterValue> machineTypeList = new ArrayList<>();
        for (Integer machineType : LicenseServiceConstants.MACHINE_TYPE_FILTERS) {
            String machineTypeDisplayName = "";
            switch (machineType) {
                case 1: {
                    machineTypeDisplayName = I18N.getMsg("osd.license.SERVER");
                    break;
                }
                case 2: {
                    machineTypeDisplayName = I18N.getMsg("osd.license.WORKSTATION");
                    break;
                }
                default: {
                    break;
                }
            }
            LiteFilterValue liteFilterValue = new LiteFilterValue<>();
            liteFilterValue.setKey(Long.valueOf(machineType.toString()));
            liteFilterValue.setDisplayName(machineTypeDisplayName);
            machineTypeList.add(liteFilterValue);
        }
        return machineTypeList;
    }

	/**
	 * Lists branch offices by id and name, then may append the local office as a last entry.
	 * Row-to-value conversion failures are not caught here; they propagate to
	 * fetchValuesForFilter, which returns the name-only filter.
	 */
	private List<LiteFilterValue> fetchOSDEnabledRemoteOfficeValues() throws Exception {
		List<LiteFilterValue> remoteOfficeList = new ArrayList<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
		// The inner join keeps only branch offices that have a matching OSDDSDetails row on
		// BRANCH_OFFICE_ID. Offices with no such row never appear.
		selectQuery.addJoin(new Join("BranchOfficeDetails", "OSDDSDetails",
				new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
		// Selecting "*" with no table name fetches the columns of both joined tables. The loop
		// below reads only the BranchOfficeDetails rows out of the result.
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject remoteOfficeDO = SyMUtil.getPersistence().get(selectQuery);
		Iterator remoteOfficeIte = remoteOfficeDO.getRows("BranchOfficeDetails");
		while (remoteOfficeIte.hasNext()) {
			Row remoteOfficeRow = (Row) remoteOfficeIte.next();
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.valueOf(remoteOfficeRow.get("BRANCH_OFFICE_ID").toString()));
			liteFilterValue.setDisplayName(remoteOfficeRow.get("BRANCH_OFFICE_NAME").toString());
			remoteOfficeList.add(liteFilterValue);
		}
		// The local office entry is added only when neither isSAS() nor isMSP() is true. In either
		// of those modes the list holds branch offices only.
		if(!(CustomerInfoUtil.isSAS() || CustomerInfoUtil.getInstance().isMSP())) {
			LiteFilterValue localOfficeLiteFilter = new LiteFilterValue<>();
			// The local office uses the OSDConstants.LOCAL_OFFICE constant as its key instead of a
			// table id. Its label comes from the same name lookup the remote offices use
			// elsewhere.
			localOfficeLiteFilter.setKey(OSDConstants.LOCAL_OFFICE);
			localOfficeLiteFilter.setDisplayName(DCOSDUtil.getInstance().getRemoteOfficeName(OSDConstants.LOCAL_OFFICE));
			remoteOfficeList.add(localOfficeLiteFilter);
		}
		return remoteOfficeList;
	}

	/**
	 * The single-driver-repository setting is read once before the loop, so every label in one
	 * call reflects the same reading. With the setting on, code 1 is labelled secondary and 2
	 * primary. With it off, 1 is manual and 2 automatic. Codes other than 1 and 2 get an empty
	 * label.
	 */
	private List<LiteFilterValue> fetchDriverRepositoryTypeValues() throws Exception {
		List<LiteFilterValue> driverRepoTypeList = new ArrayList<>();
		Boolean isSingleDriverRepoEnabled = OSDUtil.getInstance().isSingleDriverRepositoryEnabled();
		for (Integer driverRepoType : RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES) {
			String driverRepoDisplayName = "";
			switch (driverRepoType) {
				case 1: {
					driverRepoDisplayName = isSingleDriverRepoEnabled ? I18N.getMsg("osd.common.SECONDARY_DRIVER_COLLECTION") : I18N.getMsg("osd.common.MANUAL_DRIVER_COLLECTION");
					break;
				}
				case 2: {
					driverRepoDisplayName = isSingleDriverRepoEnabled ? I18N.getMsg("osd.common.PRIMARY_DRIVER_COLLECTION") : I18N.getMsg("osd.common.AUTOMATIC_DRIVER_COLLECTION");
					break;
				}
				default: {
					break;
				}
			}
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.valueOf(driverRepoType.toString()));
			liteFilterValue.setDisplayName(driverRepoDisplayName);
			driverRepoTypeList.add(liteFilterValue);
		}
		return driverRepoTypeList;
	}

	/**
	 * Same labels as the repository types, but with a different code mapping. Here 0 is primary or
	 * automatic and 1 is secondary or manual. In the repository types, primary or automatic is 2.
	 * Keys must stay matched to the codes each screen filters on.
	 */
	private List<LiteFilterValue> fetchDriverLibraryTypeValues() throws Exception {
		List<LiteFilterValue> driverLibTypeList = new ArrayList<>();
		Boolean isSingleDriverRepoEnabled = OSDUtil.getInstance().isSingleDriverRepositoryEnabled();
		for (Integer driverLibType : RepositoryServiceConstants.DRIVER_LIBRARY_TYPES) {
			String driverLibDisplayName = "";
			switch (driverLibType) {
				case 0: {
					driverLibDisplayName = isSingleDriverRepoEnabled ? I18N.getMsg("osd.common.PRIMARY_DRIVER_COLLECTION") : I18N.getMsg("osd.common.AUTOMATIC_DRIVER_COLLECTION");
					break;
				}
				case 1: {
					driverLibDisplayName = isSingleDriverRepoEnabled ? I18N.getMsg("osd.common.SECONDARY_DRIVER_COLLECTION") : I18N.getMsg("osd.common.MANUAL_DRIVER_COLLECTION");
					break;
				}
				default: {
					break;
				}
			}
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.valueOf(driverLibType.toString()));
			liteFilterValue.setDisplayName(driverLibDisplayName);
			driverLibTypeList.add(liteFilterValue);
		}
		return driverLibTypeList;
	}

	/**
	 * Joins HardwareIDModelMapping to Manufacturer on MANUFACTURER_ID, so only manufacturers
	 * referenced by at least one mapping row are listed. Values are read from the Manufacturer
	 * rows of the result, with MANUFACTURER_ID as key and MANUFACTURER_NAME as label.
	 */
	private List<LiteFilterValue> fetchDriverManufacturerValues() throws Exception {
		List<LiteFilterValue> manufacturersList = new ArrayList<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HardwareIDModelMapping"));
		selectQuery.addJoin(new Join("HardwareIDModelMapping", "Manufacturer",
				new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject manufacturerDo = SyMUtil.getPersistence().get(selectQuery);
		Iterator manufacturerDoRows = manufacturerDo.getRows("Manufacturer");
		while (manufacturerDoRows.hasNext()) {
			Row manufacturerRow = (Row) manufacturerDoRows.next();
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.valueOf(manufacturerRow.get("MANUFACTURER_ID").toString()));
			liteFilterValue.setDisplayName(manufacturerRow.get("MANUFACTURER_NAME").toString());
			manufacturersList.add(liteFilterValue);
		}
		return manufacturersList;
	}

	/**
	 * Mirrors the manufacturer builder for models. It joins on MODEL_ID, reads the Model rows, and
	 * uses MODEL_ID as key and MODEL_NAME as label. Models with no mapping row are left out by the
	 * inner join.
	 */
	private List<LiteFilterValue> fetchDriverModelValues() throws Exception {
		List<LiteFilterValue> modelsList = new ArrayList<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HardwareIDModelMapping"));
		selectQuery.addJoin(new Join("HardwareIDModelMapping", "Model", new String[] { "MODEL_ID" },
				new String[] { "MODEL_ID" }, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject modelDo = SyMUtil.getPersistence().get(selectQuery);
		Iterator modelRows = modelDo.getRows("Model");
		while (modelRows.hasNext()) {
			Row modelRow = (Row) modelRows.next();
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.valueOf(modelRow.get("MODEL_ID").toString()));
			liteFilterValue.setDisplayName(modelRow.get("MODEL_NAME").toString());
			modelsList.add(liteFilterValue);
		}
		return modelsList;
	}

	/**
	 * Maps DEPLOYMENT_STATUS_FILTER codes: 0 is failed, 1 completed and 2 in progress. Keys are
	 * the raw codes as Long, and output order follows the constants array.
	 */
	private List<LiteFilterValue> fetchDeploymentStatusValues() throws Exception {
		List<LiteFilterValue> deploymentStatusList = new ArrayList<>();
		for (Integer deploymentStatus : DeploymentServiceConstants.DEPLOYMENT_STATUS_FILTER) {
			String deploymentStatusDisplayName = "";
			switch (deploymentStatus) {
				case 0: {
					deploymentStatusDisplayName = I18N.getMsg("osd.common.FAILED");
					break;
				}
				case 1: {
					deploymentStatusDisplayName = I18N.getMsg("osd.common.COMPLETED");
					break;
				}
				case 2: {
					deploymentStatusDisplayName = I18N.getMsg("osd.common.INPROGRESS");
					break;
				}
				default: {
					break;
				}
			}
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.valueOf(deploymentStatus.toString()));
			liteFilterValue.setDisplayName(deploymentStatusDisplayName);
			deploymentStatusList.add(liteFilterValue);
		}
		return deploymentStatusList;
	}

	/**
	 * Maps MEDIA_TYPE_FILTERS codes: 1 is PXE, 2 USB and 3 ISO. The USB code 2 is the same value
	 * fetchSDMediaValues filters PE_MEDIA_TYPE on.
	 */
	private List<LiteFilterValue> getMediaTypeValues() throws Exception {
		List<LiteFilterValue> mediaTypeList = new ArrayList<>();
		for (Integer mediaType : MediaServiceConstants.MEDIA_TYPE_FILTERS) {
			String mediaTypeDisplayName = "";
			switch (mediaType) {
				case 1: {
					mediaTypeDisplayName = I18N.getMsg("osd.media.common.PXE");
					break;
				}
				case 2: {
					mediaTypeDisplayName = I18N.getMsg("osd.media.common.USB");
					break;
				}
				case 3: {
					mediaTypeDisplayName = I18N.getMsg("osd.media.common.ISO");
					break;
				}
				default: {
					break;
				}
			}
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.valueOf(mediaType.toString()));
			liteFilterValue.setDisplayName(mediaTypeDisplayName);
			mediaTypeList.add(liteFilterValue);
		}
		return mediaTypeList;
	}

	/**
	 * Maps MEDIA_ARCHITECTURE_TYPE_FILTERS codes: 1 is x86 and 2 AMD64. Unknown codes are kept
	 * with an empty label.
	 */
	private List<LiteFilterValue> getMediaArchitectureValues() throws Exception {
		List<LiteFilterValue> mediaArchitectureList = new ArrayList<>();
		for (Integer mediaArchitecture : MediaServiceConstants.MEDIA_ARCHITECTURE_TYPE_FILTERS) {
			String mediaArchitectureDisplayName = "";
			switch (mediaArchitecture) {
				case 1: {
					mediaArchitectureDisplayName = I18N.getMsg("osd.media.common.X_86");
					break;
				}
				case 2: {
					mediaArchitectureDisplayName = I18N.getMsg("osd.media.common.AMD_64");
					break;
				}
				default: {
					break;
				}
			}
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.valueOf(mediaArchitecture.toString()));
			liteFilterValue.setDisplayName(mediaArchitectureDisplayName);
			mediaArchitectureList.add(liteFilterValue);
		}
		return mediaArchitectureList;
	}

	/**
	 * Unlike the other builders, keys here are group keys from -11 to -14, not raw status codes.
	 * Raw -2, -1 and 8 map to -11 (need to update), 3 and 6 to -12 (failed), 1, 4, 7, 13 and 14 to
	 * -13 (in progress), and 2, 5 and 9 to -14 (success). For example, if the array is {1, 4, 2},
	 * the result has -13 and then -14, two values, because 4 repeats -13. This method is public,
	 * unlike the other builders.
	 */
	public List<LiteFilterValue> getMediaStatusValues() throws Exception {
		List<LiteFilterValue> mediaStatusList = new ArrayList<>();
		ArrayList<Long> addedStatus = new ArrayList<>();
		// Several raw media statuses are grouped into one filter value each; every group is added once
		for (Integer mediaStatus : MediaServiceConstants.MEDIA_STATUS_TYPE_FILTERS) {
			String mediaStatusDisplayName = "";
			// Zero marks a code no case matched. The group keys are all negative, so 0 never
			// collides with a real group.
			Long status = 0L;
			switch (mediaStatus) {
				case -2:
				case -1:
				case 8: {
					mediaStatusDisplayName = I18N.getMsg("osd.common.NEED_TO_UPDATE");
					status = -11L;
					break;
				}
				case 1:
				case 4:
				case 7:
				case 13:
				case 14: {
					mediaStatusDisplayName = I18N.getMsg("osd.common.IN_PROGRESS");
					status = -13L;
					break;
				}
				case 2:
				case 5:
				case 9: {
					mediaStatusDisplayName = I18N.getMsg("osd.common.SUCCESS");
					status = -14L;
					break;
				}
				case 3:
				case 6: {
					mediaStatusDisplayName = I18N.getMsg("osd.common.FAILED");
					status = -12L;
					break;
				}
				default: {
					break;
				}
			}
			// Unmatched codes (status still 0) are dropped rather than added with an empty label.
			// The contains check compares Long values by equals, so each group is added only at
			// its first raw code, and group order follows where each group first appears in the
			// array.
			if (status != 0 && !addedStatus.contains(status)) {

				LiteFilterValue liteFilterValue = new LiteFilterValue<>();
				liteFilterValue.setKey(status);
				liteFilterValue.setDisplayName(mediaStatusDisplayName);
				mediaStatusList.add(liteFilterValue);
				addedStatus.add(status);
			}
		}
		return mediaStatusList;
	}

	/**
	 * Maps IMAGE_TYPES codes: 1 is online and 2 offline. Keys are the codes as Long.
	 */
	private List<LiteFilterValue> fetchImageTypeValues() throws Exception {
		List<LiteFilterValue> imageTypeList = new ArrayList<>();
		for (Integer imageType : ImagingServiceConstants.IMAGE_TYPES) {
			String imageTypeDisplayName = "";
			switch (imageType) {
				case 1: {
					imageTypeDisplayName = I18N.getMsg("osd.common.ONLINE");
					break;
				}
				case 2: {
					imageTypeDisplayName = I18N.getMsg("osd.common.OFFLINE");
					break;
				}
				default: {
					break;
				}
			}
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.valueOf(imageType.toString()));
			liteFilterValue.setDisplayName(imageTypeDisplayName);
			imageTypeList.add(liteFilterValue);
		}
		return imageTypeList;
	}

	/**
	 * Maps IMAGE_STATUS_FILTER codes: -1 is not started, 0 failed, 1 completed and 2 in progress.
	 * The backup status builder below uses the same code-to-label mapping.
	 */
	private List<LiteFilterValue> fetchImageStatusValues() throws Exception {
		List<LiteFilterValue> imageStatusList = new ArrayList<>();
		for (Integer imageStatus : ImagingServiceConstants.IMAGE_STATUS_FILTER) {
			String imageStatusDisplayName = "";
			switch (imageStatus) {
				case -1: {
					imageStatusDisplayName = I18N.getMsg("osd.common.NOT_STARTED");
					break;
				}
				case 0: {
					imageStatusDisplayName = I18N.getMsg("osd.common.FAILED");
					break;
				}
				case 1: {
					imageStatusDisplayName = I18N.getMsg("osd.common.COMPLETED");
					break;
				}
				case 2: {
					imageStatusDisplayName = I18N.getMsg("osd.common.INPROGRESS");
					break;
				}
				default: {
					break;
				}
			}
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.valueOf(imageStatus.toString()));
			liteFilterValue.setDisplayName(imageStatusDisplayName);
			imageStatusList.add(liteFilterValue);
		}
		return imageStatusList;
	}


	/**
	 * Lists each distinct CAPTURED_OS value from ImageDetails, using the same string as both key
	 * and label, so keys here are Strings, not Longs. Unlike the other query builders, it opens
	 * its own connection through RelationalAPI and catches its own exceptions.
	 */
	private List<LiteFilterValue> fetchImagedOperatingSystemValues() throws Exception {
		List<LiteFilterValue> operatingSystemList = new ArrayList<>();
		Connection conn = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relApi = RelationalAPI.getInstance();
			conn = relApi.getConnection();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
			query.addSelectColumn(Column.getColumn("ImageDetails", "CAPTURED_OS"));
			// Distinct makes each captured operating system appear once, however many images share
			// it.
			query.setDistinct(true);
			dataSet = relApi.executeQuery(query, conn);
			while (dataSet.next()) {
				String osName = dataSet.getValue("CAPTURED_OS").toString();
				LiteFilterValue liteFilterValue = new LiteFilterValue<>();
				liteFilterValue.setKey(osName);
				liteFilterValue.setDisplayName(osName);
				operatingSystemList.add(liteFilterValue);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting os list ", e);
			// On a failure, whatever values were collected before the exception are returned,
			// possibly an empty list. The finally block still runs, so the connection and data set
			// are closed on this path too.
			return operatingSystemList;
		} finally {
			// Both resources start as null, and the checks cover a failure that happens before one
			// of them was assigned.
			if (conn != null) { conn.close();  }
			if (dataSet != null) {  dataSet.close(); }
		}
		return operatingSystemList;
	}

	/**
	 * Takes the DataObject from getActiveDeploymentTemplatesDO, called with a null argument, and
	 * turns each DeploymentTemplate row into TEMPLATE_ID as key and TEMPLATE_NAME as label. No
	 * null or empty check is made on the returned object.
	 */
	private List<LiteFilterValue> fetchTemplateValues() throws Exception {
		List<LiteFilterValue> templateList = new ArrayList<>();
		DataObject templatesDO = DeploymentTemplateUtil.getInstance().getActiveDeploymentTemplatesDO(null);
		Iterator templatesIte = templatesDO.getRows("DeploymentTemplate");
		while (templatesIte.hasNext()) {
			Row templateRow = (Row) templatesIte.next();
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.valueOf(templateRow.get("TEMPLATE_ID").toString()));
			liteFilterValue.setDisplayName(templateRow.get("TEMPLATE_NAME").toString());
			templateList.add(liteFilterValue);
		}
		return templateList;
	}

	/**
	 * Uses a fixed inline array instead of a constants class: 0 is not configured and 1
	 * configured. Long.parseLong gives a primitive long that is autoboxed when stored as the key.
	 */
	private List<LiteFilterValue> fetchOSDEnabledStatusValues() throws Exception {
		List<LiteFilterValue> osdEnabledFilterList = new ArrayList<>();
		for (Integer status : new Integer[] {0,1}) {
			String osdEnabledDisplayName = "";
			switch (status) {
				case 0: {
					osdEnabledDisplayName = I18N.getMsg("osd.common.NOT_CONFIGURED");
					break;
				}
				case 1: {
					osdEnabledDisplayName = I18N.getMsg("osd.common.CONFIGURED");
					break;
				}
				default: {
					break;
				}
			}
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.parseLong(status.toString()));
			liteFilterValue.setDisplayName(osdEnabledDisplayName);
			osdEnabledFilterList.add(liteFilterValue);
		}
		return osdEnabledFilterList;
	}

	/**
	 * Same mapping as image status, over BACKUP_STATUS_FILTER: -1 is not started, 0 failed, 1
	 * completed and 2 in progress. The list variable is named imageStatusList, but it holds backup
	 * statuses.
	 */
	private List<LiteFilterValue> fetchBackupStatusValues() throws Exception {
		List<LiteFilterValue> imageStatusList = new ArrayList<>();
		for (Integer backupStatus : USMTBackupServiceConstants.BACKUP_STATUS_FILTER) {
			String backupStatusDisplayName = "";
			switch (backupStatus) {
				case -1: {
					backupStatusDisplayName = I18N.getMsg("osd.common.NOT_STARTED");
					break;
				}
				case 0: {
					backupStatusDisplayName = I18N.getMsg("osd.common.FAILED");
					break;
				}
				case 1: {
					backupStatusDisplayName = I18N.getMsg("osd.common.COMPLETED");
					break;
				}
				case 2: {
					backupStatusDisplayName = I18N.getMsg("osd.common.INPROGRESS");
					break;
				}
				default: {
					break;
				}
			}
			LiteFilterValue liteFilterValue = new LiteFilterValue<>();
			liteFilterValue.setKey(Long.valueOf(backupStatus.toString()));
			liteFilterValue.setDisplayName(backupStatusDisplayName);
			imageStatusList.add(liteFilterValue);
		}
		return imageStatusList;
	}

	/**
	 * Returns exactly one value: key 2, labelled blocked drivers. This key is an Integer, while
	 * most other code-based builders store Long keys, so a caller comparing keys across filters
	 * sees different boxed types.
	 */
	private List<LiteFilterValue> fetchDriverStatusValues() throws Exception {
		List<LiteFilterValue> driverStatusTypeList = new ArrayList<>();
		String driverLibDisplayName = I18N.getMsg("osd.drivers.driverLib.BLOCKED_DRIVERS");
		LiteFilterValue<Integer,String> liteFilterValue = new LiteFilterValue<>();
		liteFilterValue.setKey(2);
		liteFilterValue.setDisplayName(driverLibDisplayName);
		driverStatusTypeList.add(liteFilterValue);
		return driverStatusTypeList;
	}

    /**
     * Lists USB media from PEMediaDetails by PE_MEDIA_ID and PE_MEDIA_NAME. A null or empty
     * DataObject from getMediaDO gives an empty list instead of an exception.
     */
    private List<LiteFilterValue> fetchSDMediaValues() throws Exception {
        List<LiteFilterValue> mediaList = new ArrayList<>();
        Integer[] mediaInProgressStatuses = {1,3};
        // USB media whose status is not one of the statuses above
        Criteria incompleteMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), mediaInProgressStatuses, QueryConstants.NOT_IN);
        Criteria usbMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
        // Combining the two criteria means a medium must match both the excluded statuses and the
        // USB type condition to be listed.
        Criteria mediaCriteria = incompleteMediaCriteria.and(usbMediaCriteria);
        DataObject mediaDO = MediaUtil.getInstance().getMediaDO(mediaCriteria);
        if(mediaDO != null && !mediaDO.isEmpty()){
            Iterator mediaRows = mediaDO.getRows("PEMediaDetails");
            while(mediaRows.hasNext()){
                Row mediaRow = (Row) mediaRows.next();
                LiteFilterValue liteFilterValue = new LiteFilterValue<>();
                liteFilterValue.setKey(Long.valueOf(mediaRow.get("PE_MEDIA_ID").toString()));
                liteFilterValue.setDisplayName(mediaRow.get("PE_MEDIA_NAME").toString());
                mediaList.add(liteFilterValue);
            }
        }
        return mediaList;
    }

    /**
     * Maps DEPLOYMENT_TYPES codes: 1 is scheduled, 2 manual, 3 standalone, 4 zero touch and 5 live
     * task. Codes outside 1 to 5 are kept with an empty label.
     */
    private List<LiteFilterValue> fetchDeploymentTypeValues() throws Exception {
        List<LiteFilterValue> deploymentTypeList = new ArrayList<>();
        for (Integer deploymentType : DeploymentTaskServiceConstants.DEPLOYMENT_TYPES) {
            String deploymentTypeDisplayName = "";
            switch (deploymentType) {
                case 1: {
                    deploymentTypeDisplayName = I18N.getMsg("osd.deployment.type.SCHEDULED_DEPLOYMENT");
                    break;
                }
                case 2: {
                    deploymentTypeDisplayName = I18N.getMsg("osd.deployment.type.MANUAL_DEPLOYMENT");
                    break;
                }
                case 3: {
                    deploymentTypeDisplayName = I18N.getMsg("osd.deployment.type.STANDALONE_DEPLOYMENT");
                    break;
                }
                case 4: {
                    deploymentTypeDisplayName = I18N.getMsg("osd.zero.touch.DEPLOYMENT");
                    break;
                }
                case 5: {
					deploymentTypeDisplayName = I18N.getMsg("osd.task.persistent.LIVE_TASK");
					break;
				}
                default: {
                    break;
                }
            }
            LiteFilterValue liteFilterValue = new LiteFilterValue<>();
            liteFilterValue.setKey(Long.valueOf(deploymentType.toString()));
            liteFilterValue.setDisplayName(deploymentTypeDisplayName);
            deploymentTypeList.add(liteFilterValue);
        }
        return deploymentTypeList;
    }

    /**
     * Reads DriverVendor rows from getDriverVendorDO, called with a null argument, and uses
     * DRIVER_VENDOR_ID as key and DRIVER_VENDOR_NAME as label. A null or empty DataObject gives an
     * empty list, and any null row returned by the iterator is skipped.
     */
    private List<LiteFilterValue> fetchDriverVendorValues() throws Exception {
        List<LiteFilterValue> driverVendorList = new ArrayList<>();
        DataObject driverVendorDO = DriverUtil.getInstance().getDriverVendorDO(null);
        if (driverVendorDO != null && !driverVendorDO.isEmpty()) {
            Iterator<Row> driverVendorIterator = driverVendorDO.getRows("DriverVendor");
            while (driverVendorIterator.hasNext()) {
                Row driverVendorRow = driverVendorIterator.next();
                if(driverVendorRow != null){
                    LiteFilterValue liteFilterValue = new LiteFilterValue<>();
                    liteFilterValue.setKey(Long.valueOf(driverVendorRow.get("DRIVER_VENDOR_ID").toString()));
                    liteFilterValue.setDisplayName(driverVendorRow.get("DRIVER_VENDOR_NAME").toString());
                    driverVendorList.add(liteFilterValue);
                }
            }
        }
        return driverVendorList;
    }

    /**
     * Maps DRIVER_VENDOR_STATUS_FILTER codes: 1 is yet to download, 2 in progress, 4 failed and 7
     * success. The order of the cases does not matter; output order follows the constants array.
     */
    private List<LiteFilterValue> fetchDriverVendorStatusValues() throws Exception {
        List<LiteFilterValue> driverVendorStatusList = new ArrayList<>();
        for (Integer driverVendorStatus : DriverServiceConstants.DRIVER_VENDOR_STATUS_FILTER) {
            String driverVendorStatusDisplayName = "";
            switch (driverVendorStatus) {
                case 1: {
                    driverVendorStatusDisplayName = I18N.getMsg("osd.common.YET_TO_DOWNLOAD");
                    break;
                }
                case 4: {
                    driverVendorStatusDisplayName = I18N.getMsg("osd.common.FAILED");
                    break;
                }
                case 7: {
                    driverVendorStatusDisplayName = I18N.getMsg("osd.common.SUCCESS");
                    break;
                }
                case 2: {
                    driverVendorStatusDisplayName = I18N.getMsg("osd.common.INPROGRESS");
                    break;
                }
                default: {
                    break;
                }
            }
            LiteFilterValue liteFilterValue = new LiteFilterValue<>();
            liteFilterValue.setKey(Long.valueOf(driverVendorStatus.toString()));
            liteFilterValue.setDisplayName(driverVendorStatusDisplayName);
            driverVendorStatusList.add(liteFilterValue);
        }
        return driverVendorStatusList;
    }

	/**
	 * Maps OSDConstants.DRIVER_INSTALLATION_STATUS_FILTER codes: -1 is not started, 0 missed
	 * driver, 1 success and 4 failed. The result is served under the
	 * deploymentDeviceInstallationStatus filter name.
	 */
	private List<LiteFilterValue> fetchDeploymentDeviceInstallationStatus() throws Exception {
        List<LiteFilterValue> deploymentDeviceStatusList = new ArrayList<>();
        for (Integer driverInstallationStatus : OSDConstants.DRIVER_INSTALLATION_STATUS_FILTER) {
            String driverInstallationStatusDisplayName = "";
            switch (driverInstallationStatus) {
            	case -1: {
                    driverInstallationStatusDisplayName = I18N.getMsg("osd.common.NOT_STARTED");
                    break;
                }
				case 0: {
                    driverInstallationStatusDisplayName = I18N.getMsg("osd.drivers.missed.MISSED_DRIVER");
                    break;
                }
                case 1: {
                    driverInstallationStatusDisplayName = I18N.getMsg("osd.common.SUCCESS");
                    break;
                }
                case 4: {
                    driverInstallationStatusDisplayName = I18N.getMsg("osd.common.FAILED");
                    break;
                }
                default: {
                    break;
                }
            }
            LiteFilterValue liteFilterValue = new LiteFilterValue<>();
            liteFilterValue.setKey(Long.valueOf(driverInstallationStatus.toString()));
            liteFilterValue.setDisplayName(driverInstallationStatusDisplayName);
            deploymentDeviceStatusList.add(liteFilterValue);
        }
        return deploymentDeviceStatusList;
    }
}
