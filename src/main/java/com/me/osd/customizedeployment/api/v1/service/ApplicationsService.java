/*
 * Manages OSD applications, which are packages of uploaded files with an install command, a
 * timeout and a type, stored as OSDPackage rows with OSDPackageSourceURL file rows, and handles
 * their replication to remote offices. Adding or modifying runs validation first: storage,
 * required keys, timeout range, type, name and command. It then builds a DataObject of package,
 * version and file rows, moves the uploaded files into the customer's osduploads folder under the
 * HTTP repository base, and only then persists the DataObject and logs an event. Deletion refuses
 * a batch containing a package whose template has STATUS 1, removes each package's files and
 * folder, and either deletes the row or marks it IS_DELETED. Public endpoints report failures as
 * WebApplicationException wrapping an APIException code, while the list-taking delete and the
 * validators throw APIException for their callers to wrap.
 */
package com.me.osd.customizedeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.common.api.v1.service.OSDRemoteOfficeService;
import com.me.osd.common.core.OSDRemoteOfficeUtil;
import com.me.osd.customizedeployment.core.ApplicationsUtil;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.OSDPackageUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

import org.json.JSONObject;

/**
 * The Class ApplicationsService.
 */
public class ApplicationsService {

    /** The osd logger. */
    Logger osdLogger = Logger.getLogger("OSDLogger");
    
    /**
     * Handles the framework file records: looking up name, path and details, deleting a file with
     * its record, and updating a stored path. Each call passes the module key from getModuleName.
     */
    private FileAccess fileAccess = new FileAccess();

    /** The common service. */
    OSDCommonService commonService = new OSDCommonService();
    
    /** The osd remote office service. */
    OSDRemoteOfficeService osdRemoteOfficeService = new OSDRemoteOfficeService();    

    /**
     * Checks if applications are added.
     *
     * @return the hashtable
     */
    public Hashtable isApplicationsAdded() {
        // Always returned with the single key isApplicationsAdded, even when the lookup fails.
        Hashtable hashtable = new Hashtable();
        Boolean isApplicationsAdded = false;
        try {
            // A null criteria asks for every active application, so any one active package makes
            // the answer true.
            DataObject applicationsDO = ApplicationsUtil.getInstance().getActiveApplicationsDO((Criteria) null);
            // A null DataObject, or an exception above, leaves the flag false, so callers see
            // "none added" rather than an error.
            isApplicationsAdded = (applicationsDO != null) ? !applicationsDO.isEmpty() : Boolean.FALSE;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Applications added status", e);
        }
        hashtable.put("isApplicationsAdded", isApplicationsAdded);
        return hashtable;
    }

    /**
     * Gets the next application name.
     *
     * @return the next application name
     */
    public Hashtable getNextApplicationName() {
        Hashtable hashtable = new Hashtable();
        // The suggested name comes entirely from the common service, using the prefix and suffix
        // key given here. This class does not check it against existing names.
        hashtable.put("defaultApplicationName", commonService.getNextDefaultName("Application", "application-suffix"));
        return hashtable;
    }

    /**
     * Module key passed to every FileAccess call in this class, so file lookups, deletes and path
     * updates are scoped to this module's records. checkStorageAvailable passes the same literal
     * to the storage API.
     */
    private String getModuleName()
    {
       return "OSD_Applications";
    }    

    /**
     * Check application name availability.
     *
     * @param customerID the customer ID
     * @param applicationName the application name
     * @return the hashtable
     */
    public Hashtable checkApplicationNameAvailability(Long customerID, String applicationName) {
        try {
            // A missing customer is rejected before the name, so a request missing both reports
            // only CUSTOMER0002.
            if (customerID == null) {
                throw new APIException("CUSTOMER0002");
            }
            // The emptiness test runs on the untrimmed name, so a name of only spaces passes here
            // and is then looked up as the empty string.
            if (applicationName == null || applicationName.isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[] { "applicationsName" });
            }
            Hashtable outputHash = new Hashtable();
            // The lookup matches on both name and the customer's upload path, so availability is
            // judged per customer folder.
            outputHash.put("isApplicationNameAvailable", isApplicationNameAvailable(customerID, applicationName.trim()));
            return outputHash;
        } catch (APIException e) {
            // Turns the APIException code into an HTTP error response for the REST layer.
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Gets the applications list.
     *
     * @return the applications list
     */
    public List<Hashtable> getApplicationsList() {
        List<Hashtable> applicationsList = new ArrayList<>();
        try {
            // A null criteria returns every active application. The rows are then ordered in
            // memory and not by the query.
            DataObject applicationsDO = ApplicationsUtil.getInstance().getActiveApplicationsDO((Criteria) null);
            SortColumn sortCol = new SortColumn("OSDPackage", "PACKAGE_NAME", true);
            // Sorting ascending on PACKAGE_NAME gives the list in alphabetical order of names.
            applicationsDO.sortRows("OSDPackage", new SortColumn[] { sortCol });
            Iterator<Row> applicationsItr = applicationsDO.getRows("OSDPackage");
            while (applicationsItr.hasNext()) {
                Row applicationsRow = applicationsItr.next();
                Hashtable applicationsHash = new Hashtable();
                // Each entry exposes only ID, name and type. Details come from
                // getApplicationDetails.
                applicationsHash.put("applicationsID", applicationsRow.get("PACKAGE_ID"));
                applicationsHash.put("applicationsName", applicationsRow.get("PACKAGE_NAME"));
                applicationsHash.put("applicationsType", applicationsRow.get("PACKAGE_TYPE"));
                applicationsList.add(applicationsHash);
            }
            return applicationsList;
        } catch (Exception e) {
            // Any failure, including a null DataObject, is logged and ends as a
            // WebApplicationException without an error code.
            osdLogger.log(Level.WARNING, "Caught exception while getting Applications list from db", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Gets the application details.
     *
     * @param applicationID the application ID
     * @return the application details
     */
    public Map getApplicationDetails(Long applicationID) {
        Map applicationsMap = new HashMap();
        try {
            // The complete DataObject also carries the package's source URL rows and any
            // DeploymentTemplate rows mapped to it.
            DataObject applicationsDO = ApplicationsUtil.getInstance().getActiveApplicationCompleteDO(applicationID);
            // An unknown or deleted ID gives OSDAPPLICATIONS0001, which the first catch turns into
            // an error response.
            if (applicationsDO == null || applicationsDO.isEmpty()) {
                throw new APIException("OSDAPPLICATIONS0001");
            }
            
            String packagePath = (String)applicationsDO.getFirstValue("OSDPackage", "PACKAGE_PATH");
            // PACKAGE_PATH is stored relative, for example "5/osduploads/App", and is joined to
            // the current HTTP base directory to reach the files on disk.
            String applicationsFolderName = getHTTPBaseDirectory() + File.separator + packagePath;
            applicationsMap.put("applicationsName", applicationsDO.getFirstValue("OSDPackage", "PACKAGE_NAME"));
            if (applicationsDO.getFirstValue("OSDPackage", "DESCRIPTION") != null) {
                applicationsMap.put("applicationsDescription",
                        applicationsDO.getFirstValue("OSDPackage", "DESCRIPTION"));
            }
            applicationsMap.put("applicationsType", applicationsDO.getFirstValue("OSDPackage", "PACKAGE_TYPE"));
            applicationsMap.put("applicationsCommand",
                    applicationsDO.getFirstValue("OSDPackage", "INSTALL_CMD"));
            applicationsMap.put("applicationsTimeOut",
                    applicationsDO.getFirstValue("OSDPackage", "TIMEOUT"));
            applicationsMap.put("applicationsModifiedTime", OSDUtil.getInstance().getDateString(
                    (Long) applicationsDO.getFirstValue("OSDPackage", "MODIFIED_TIME")));
            // The total size is computed from the folder and the file names the package utility
            // reports for this ID, not from the FILE_SIZE column.
            applicationsMap.put("applicationsSize", ApplicationsUtil.getInstance().getApplicationsSize(applicationsFolderName,
                    OSDPackageUtil.getInstance().getPackageFileNames(applicationID)));
            // True whenever the complete DataObject holds DeploymentTemplate rows, meaning at
            // least one template uses this package.
            applicationsMap.put("applicationsMapped",
                    applicationsDO.containsTable("DeploymentTemplate"));
            if (applicationsDO.getFirstValue("OSDPackage", "RETURN_CODE") != null) {
                applicationsMap.put("applicationsReturnCode",
                        applicationsDO.getFirstValue("OSDPackage", "RETURN_CODE"));
            }
            List applicationFiles = new ArrayList();
            Iterator<Row> applicationFilesIte = applicationsDO.getRows("OSDPackageSourceURL");
            while (applicationFilesIte.hasNext()) {
                Map applicationFileMap = new HashMap();
                Row applicationFileRow = applicationFilesIte.next();
                // The stored URL is split on the platform separator, escaped as a regex on
                // Windows. Only its last segment, the file name, is kept. For example,
                // "osdrepository\5\osduploads\App\setup.exe" yields "setup.exe".
                String[] fileName = applicationFileRow.get("URL").toString().split(File.separator.equals("\\") ? "\\\\" : "/");
                // The on-disk path is rebuilt from the package folder and the file name, not taken
                // from the URL, so a moved base directory is followed.
                String applicationFilePath = applicationsFolderName + File.separator + fileName[fileName.length - 1];
                Long fileID = Long.parseLong(applicationFileRow.get("FILE_ID").toString());
                applicationFileMap.put("fileID", fileID);
                applicationFileMap.put("fileName", fileName[fileName.length - 1]);
                applicationFileMap.put("fileSize",
                        OSDUtil.getInstance().getSizeString(ApiFactoryProvider.getFileAccessAPI().getFileSize(applicationFilePath), false));
                applicationFiles.add(applicationFileMap);
            }
            applicationsMap.put("applicationsFiles", applicationFiles);
            return applicationsMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            // Unexpected failures are logged, and the caller gets a plain WebApplicationException
            // without detail.
            osdLogger.log(Level.WARNING, "Exception occurred while getting Applications details.", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Delete applications.
     *
     * @param customerID the customer ID
     * @param applicationsID the applications ID
     * @param user the user
     * @return the object
     */
    public Map deleteApplications(Long customerID, Long applicationsID, User user) {
        try {
            // Wraps the single ID in a list so the batch delete below handles one package the same
            // way as many.
            List applicationsIDList = new ArrayList();
            applicationsIDList.add(applicationsID);
            return deleteApplications(customerID, applicationsIDList, user);
        } catch (APIException e) {
            // The batch delete throws APIException, and this wrapper turns it into an HTTP error
            // response.
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Delete applications.
     *
     * @param customerID the customer ID
     * @param applicationsMap the applications map
     * @param user the user
     * @return the object
     */
    public Map deleteApplications(Long customerID, Map applicationsMap, User user) {
        try {
            // The body must carry applicationsIDs, otherwise GENERIC0003 names that key as
            // missing.
            if (!applicationsMap.containsKey("applicationsIDs")) {
                throw new APIException("GENERIC0003", null, new String[] { "applicationsIDs" });
            }
            // The value must be a list of package IDs. It is passed to the batch delete unchanged.
            List applicationsIDList = (ArrayList) applicationsMap.get("applicationsIDs");
            return deleteApplications(customerID, applicationsIDList, user);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Delete applications.
     *
     * @param customerID the customer ID
     * @param applicationsIDList the applications ID list
     * @param user the user
     * @return the object
     */
    public Map deleteApplications(Long customerID, List applicationsIDList, User user) throws APIException {
        try {
            Map deleteResponseMap = new HashMap();
            // One lookup yields, for the given IDs, the package rows, their source URL rows, their
            // template mappings and the mapped templates, which the steps below all read.
            DataObject applicationToTemplateDO = ApplicationsUtil.getInstance().getApplicationsTemplatesMappingDO(applicationsIDList);
            // Any mapped template with STATUS 1 blocks the whole batch with OSDAPPLICATIONS0006
            // before anything is changed.
            if (applicationToTemplateDO.getRow("DeploymentTemplate",
                    new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL)) != null) {
                throw new APIException("OSDAPPLICATIONS0006");
            }

            // Names are captured before any row is deleted or changed, so the event log can still
            // list them after the update.
            List applicationNamesToDelete = DBUtil.getColumnValuesAsList(
                    applicationToTemplateDO.getRows("OSDPackage"), "PACKAGE_NAME");

            // Changes are staged on a clone while the original is iterated, so deleting or
            // updating rows does not disturb the iterators over the original.
            DataObject deleteApplicationDO = (DataObject) applicationToTemplateDO.clone();
            Iterator applicationIte = applicationToTemplateDO.getRows("OSDPackage");
            while (applicationIte.hasNext()) {
                Row applicationRow = (Row) applicationIte.next();
                long applicationID = (Long) applicationRow.get("PACKAGE_ID");
                
                //Remove the application's files from db and file location
                Criteria fileRowCriteria = new Criteria(Column.getColumn("OSDPackageSourceURL", "PACKAGE_ID"), Long.valueOf(applicationID), QueryConstants.EQUAL);
                // Only this package's file rows are selected from the shared DataObject.
                Iterator fileRows = applicationToTemplateDO.getRows("OSDPackageSourceURL", fileRowCriteria);
                while(fileRows.hasNext()){
                	Row fileRow = (Row) fileRows.next();
                	long fileID = (Long) fileRow.get("FILE_ID");
                	// A FILE_ID of -1 is skipped, so such rows have no framework file to delete.
                	if(fileID != -1){
                		try {
							fileAccess.deleteFileFromTableAndLocation(fileID, customerID,getModuleName());
						} catch (Exception e) {
							// A failed file delete is only logged. The loop goes on, and the
							// package rows are still removed.
							osdLogger.log(Level.WARNING,"Unable to delete file ID from FW table : {0}",new Object[] { Long.valueOf(fileID) });
						}
                	}
                }

                Criteria templateMappingCriteria = new Criteria(Column.getColumn("PackageToTemplateMapping",
                        "PACKAGE_ID"), Long.valueOf(applicationID), QueryConstants.EQUAL);
                // A remaining template mapping decides below between a hard delete and a soft
                // delete.
                Row templateMappingRow = applicationToTemplateDO.getRow("PackageToTemplateMapping", templateMappingCriteria);
                // The repository folder and the replication JSON entry are cleaned up before the
                // single database update, so an exception here stops the method before any row is
                // written.
                deleteApplicationsFromHTTPRepository(applicationRow);
                OSDPackageUtil.getInstance().removePackageReplicationFromJSON(applicationID);
                if (templateMappingRow == null) {
                    // A package that no template uses is removed outright.
                    deleteApplicationDO.deleteRow(applicationRow);
                } else {
                    // A package still mapped to a template is only flagged IS_DELETED = 1, so the
                    // template keeps a valid reference. The active-application lookups elsewhere
                    // then skip it.
                    applicationRow.set("IS_DELETED", 1);
                    deleteApplicationDO.updateRow(applicationRow);
                }
            }
            // One persistence update commits every staged delete and flag for the batch together.
            SyMUtil.getPersistence().update(deleteApplicationDO);
            deleteResponseMap.put("applicationsDeleteStatus", Boolean.TRUE);
            // The event lists all names joined by commas, and it is logged only after the update
            // succeeds.
            logApplicationDeletedEvent(applicationNamesToDelete, user);
            return deleteResponseMap;
        } catch (APIException e) {
            // Coded errors such as OSDAPPLICATIONS0006 are rethrown unchanged, so callers see the
            // specific code.
            throw e;
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting Applications...", e);
            // Any other failure is logged and reported as GENERIC0005, carrying the exception
            // message.
            throw new APIException("GENERIC0005",e.getMessage(), new String[0]);
        }
    }

    /**
     * Delete applications from HTTP repository.
     *
     * @param applicationsRow the applications row
     * @return the boolean
     */
    private Boolean deleteApplicationsFromHTTPRepository(Row applicationsRow) throws Exception {
        String applicationName = applicationsRow.get("PACKAGE_NAME").toString();
        // The customer comes from the current request context and not from the customerID given to
        // deleteApplications, so the folder path uses whichever customer that context holds.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        return deleteApplicationsFromHTTPRepository(customerID, applicationName);
    }

    /**
     * Delete applications from HTTP repository.
     *
     * @param customerID the customer ID
     * @param applicationName the application name
     * @return the boolean
     */
    private Boolean deleteApplicationsFromHTTPRepository(Long customerID, String applicationName) throws Exception {
        // Deletes the whole <base>/<customer>/osduploads/<name> folder, with every file of the
        // package.
        String applicationFileDir = getHTTPBaseDirectory() + File.separator + getOSDUploadDirRelative(customerID, applicationName);
        return ApiFactoryProvider.getFileAccessAPI().deleteDirectory(applicationFileDir);
    }

    /**
     * Gets the HTTP base directory.
     *
     * @return the HTTP base directory
     */
    public String getHTTPBaseDirectory() {
        // The method returns the empty string when the settings cannot be read. Callers then build
        // paths relative to the working directory.
        String baseDir = "";
        try {
            Properties webServerProps = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings();
            // Slashes are turned into the platform's separator. The returned value is the
            // configured location itself, not the "osdrepository" subfolder that gets created
            // here.
            baseDir = webServerProps.getProperty("osdrepository.loc").replace("/", File.separator);
            // The existence check and creation apply to the "osdrepository" child of the
            // configured location.
            String targetLocation = baseDir + File.separator + "osdrepository";
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(targetLocation)) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(targetLocation);
                // The OSD parameter is written only when the folder is first created, so later
                // calls leave it unchanged.
                OSDUtil.getInstance().updateOSDParameter("osdHttpRepo.loc", baseDir);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting HTTP base directory...", e);
        }
        return baseDir;
    }

    /**
     * Gets the OSD upload dir relative.
     *
     * @param customerID the customer ID
     * @param applicationName the application name
     * @return the OSD upload dir relative
     */
    public String getOSDUploadDirRelative(Long customerID, String applicationName) {
        // A customer ID of -1 is mapped to folder 1. For example, customer 5 and "Chrome" give
        // "5/osduploads/Chrome" with "/" as separator, while -1 gives "1/osduploads/Chrome". A
        // null customer ID throws NullPointerException here.
        String custIDPath = (customerID.longValue() != -1L ? customerID.longValue() : 1L)
                + File.separator;
        // With an empty name the result ends in the separator, for example "5/osduploads/".
        // copyFilesToApplicationsLocation uses this form as the root for its path checks.
        return custIDPath + "osduploads" + File.separator + applicationName;
    }

    /**
     * Checks if is application name available.
     *
     * @param customerID the customer ID
     * @param applicationName the application name
     * @return the boolean
     */
    public Boolean isApplicationNameAvailable(Long customerID, String applicationName) {
        // The name is only reported taken when both name and the customer-specific path match an
        // active package. A package of the same name under another customer folder does not block
        // it.
        Criteria applicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_NAME"), applicationName,
                QueryConstants.EQUAL, false);
        applicationsCriteria = applicationsCriteria.and(Column.getColumn("OSDPackage", "PACKAGE_PATH"),
                getOSDUploadDirRelative(customerID, applicationName), QueryConstants.EQUAL, false);
        DataObject applicationDO = ApplicationsUtil.getInstance().getActiveApplicationsDO(applicationsCriteria);
        // A null result and an empty result both count as available.
        return (applicationDO == null || applicationDO.isEmpty()) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Validate application ID list.
     *
     * @param applicationIDList the applications ID list
     * @return the boolean
     */
    public Boolean validateApplicationIDList(List applicationIDList) throws APIException {
        // All IDs are fetched in one IN query over active packages.
        Criteria applicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),
                applicationIDList.toArray(), QueryConstants.IN);
        DataObject applicationDO = ApplicationsUtil.getInstance().getActiveApplicationsDO(applicationsCriteria);
        // The number of rows found must equal the list size. Unknown, deleted or repeated IDs all
        // make them differ, so [3, 3] fails even when 3 exists. An empty list also fails, because
        // its DataObject is empty.
        if (applicationDO != null && !applicationDO.isEmpty() && applicationDO.size("OSDPackage") == applicationIDList.size()) {
            return Boolean.TRUE;
        }
        throw new APIException("OSDAPPLICATIONS0001");
    }

    /**
     * Each entry's ID, install index and type are parsed through toString, so numbers and numeric
     * strings are both accepted. A missing key throws NullPointerException, and a non-numeric
     * value throws NumberFormatException.
     */
    public Boolean validateApplicationOrderList(ArrayList<HashMap> applicationsMap) throws APIException 
    {

        List applicationsIDList = new ArrayList<>();
        Set<Integer> driverOrderList = new HashSet<>();
        Set<Integer> softwareOrderList = new HashSet<>();
        Boolean duplicateInstallOrder = false;
        for(int i = 0; i < applicationsMap.size(); i++){
            HashMap<String,Object> application = applicationsMap.get(i);
            Long applicationID = Long.parseLong(application.get("applicationsID").toString());
            Integer applicationOrder = Integer.parseInt(application.get("applicationsInstallIndex").toString());
            Integer applicationType = Integer.parseInt(application.get("applicationsType").toString());
            applicationsIDList.add(applicationID);
            // Install order must be unique among drivers (type 1) and among other applications
            if(applicationType.intValue() == 1){
                if(driverOrderList.contains(applicationOrder)){
                    // A duplicate only sets the flag. The loop still parses every entry, so a
                    // malformed later entry fails before the duplicate is reported.
                    duplicateInstallOrder = true;
                }
                else {driverOrderList.add(applicationOrder);}
            }
            else {
                if(softwareOrderList.contains(applicationOrder)){
                    duplicateInstallOrder = true;
                }
                else {softwareOrderList.add(applicationOrder);}
            }
        }
        // Duplicates are reported before the IDs are checked. For example, two drivers with index
        // 1 give OSDAPPLICATIONS0007, while a driver and a software entry both at index 1 pass.
        if(duplicateInstallOrder){
            throw new APIException("OSDAPPLICATIONS0007");
        }
        // The IDs are then checked against active packages. This throws OSDAPPLICATIONS0001 when
        // any ID is unknown or repeated.
        validateApplicationIDList(applicationsIDList);
        return Boolean.TRUE;
    }

    /**
     * Gets the available application types.
     *
     * @return the available application types
     */
    public List<Hashtable> getAvailableApplicationTypes() {
        try {
            List<Hashtable> applicationTypeList = new ArrayList<>();
            // The allowed type codes come from the shared constant that
            // validateApplicationParamsForAdditionOrModification also checks against, so both
            // lists stay in step.
            int[] availableTypes = ApplicationsServiceConstants.AVAILABLE_APPLICATION_TYPES;
            for (int i : availableTypes) {
                Integer availableApplicationType = i;
                Hashtable applicationType = new Hashtable();
                String applicationTypeLabelLabel = "";
                // Types 1 and 2 get localized driver and application labels. Any other configured
                // code is still listed, with an empty label.
                switch (availableApplicationType) {
                case 1:
                    applicationTypeLabelLabel = I18N.getMsg("osd.package.DRIVER_PACKAGE");
                    break;
                case 2:
                    applicationTypeLabelLabel = I18N.getMsg("osd.package.APPLICATION_PACKAGE");
                    break;
                default:
                    break;
                }
                applicationType.put("applicationsType", availableApplicationType);
                applicationType.put("applicationsTypeLabel", applicationTypeLabelLabel);
                applicationTypeList.add(applicationType);
            }
            return applicationTypeList;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting available Application Types...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Adds the or modify application.
     *
     * @param customerID the customer ID
     * @param applicationsMap the applications map
     * @param user the user
     * @param isModify the is modify
     * @return the object
     */
    public Map addOrModifyApplication(Long customerID, Map applicationsMap, User user, Boolean isModify) {
        try {
            Map applicationStatusMap = new HashMap();
            // The same response key reports success or failure, so callers read
            // applicationsModifiedStatus after a modify and applicationsAddedStatus after an add.
            String applicationStatus = isModify ? "applicationsModifiedStatus" : "applicationsAddedStatus";
            // Validation either throws an APIException or returns a boolean. A false result skips
            // every write below.
            if (validateApplicationsMap(customerID, applicationsMap, isModify)) {
                // The name is trimmed in the map itself, so the later steps that read
                // applicationsName see the trimmed value.
                commonService.trimValues(applicationsMap, new String[] { "applicationsName" });
                // This only builds the DataObject and records isFilesModified in the map. Nothing
                // is written to the database yet.
                DataObject applicationsDO = addOrModifyApplicationDetails(customerID, applicationsMap, user, isModify);
                // Files are moved into the package folder before the rows are saved. A move
                // failure therefore aborts before any row is added or updated.
                copyFilesToApplicationsLocation(customerID, applicationsMap, isModify);
                if (isModify) {
                    SyMUtil.getInstance();
					// On modify, the loaded DataObject with its changed package row, added file
					// rows and deleted file rows is written back in one update.
					SyMUtil.getPersistence().update(applicationsDO);
                    // isFilesModified was stored by autoboxing a boolean, which gives the cached
                    // Boolean.TRUE, so the identity comparison matches when files changed.
                    if (applicationsMap.containsKey("isFilesModified")
							&& applicationsMap.get("isFilesModified") == Boolean.TRUE) {
						osdLogger.log(
								Level.INFO, 
								"Files modified in application package. Going to replicate already replicated applications.");
                		Long applicationsID = Long.parseLong(applicationsMap.get("applicationsID").toString());
						// Only file changes re-push the package to offices that already hold a
						// replica. Edits to the command, timeout or description alone do not.
						OSDPackageUtil.getInstance().initiateReplicationsForAlreadyReplicatedApplication(applicationsID, user.getName());
					}
					else {
						osdLogger.log(
								Level.INFO, 
								"Files not modified in application package. Hence skipping replication to already replicated remote offices.");
					}
                } else {
                    // On add, the package, version and file rows are inserted together. This is
                    // where the package gets its persisted PACKAGE_ID.
                    SyMUtil.getPersistence().add(applicationsDO);
                }
                // The ID is read back from the DataObject after the add or update, so a new
                // package reports its generated ID.
                Long applicationID = Long.parseLong(applicationsDO.getFirstValue("OSDPackage", "PACKAGE_ID").toString());
                applicationStatusMap.put(applicationStatus, Boolean.TRUE);
                applicationStatusMap.put("applicationsID", applicationID);
                // The event re-reads the name from the database, and a failure there is only
                // logged.
                logApplicationAddedOrModifiedEvent(applicationID, isModify, user);
            } else {
                osdLogger.log(Level.WARNING, "Not a valid Application to create/modify");
                applicationStatusMap.put(applicationStatus, Boolean.FALSE);
            }
            return applicationStatusMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            // Any other exception becomes a WebApplicationException without an error code.
            throw new WebApplicationException();
        }
    }

    /**
     * Validate applications map.
     *
     * @param customerID the customer ID
     * @param applicationsMap the applications map
     * @param isModify the is modify
     * @return the boolean
     */
    private Boolean validateApplicationsMap(Long customerID, Map applicationsMap, Boolean isModify) throws APIException, DataAccessException {
        Long applicationID = null;
        if (isModify) {
            // The ID is needed only on modify. On add it stays null, so checkStorageAvailable does
            // not reset any stored size.
            applicationID = (Long) applicationsMap.get("applicationsID");
        }
        // This check runs first because it also stores "fileSize" into the map, and the
        // required-parameter check below expects that key.
        if (!checkStorageAvailable(applicationsMap, applicationID)) {
            throw new APIException("FILE0003");
        }
        // Throws for a missing key, a long description, a timeout out of range or an unknown type.
        // Otherwise it returns true.
        Boolean isValidApplication = validateApplicationParamsForAdditionOrModification(applicationsMap, isModify);
        List applicationIDList = new ArrayList();
        applicationIDList.add(applicationsMap.get("applicationsID"));
        // Read as (valid && isModify) ? check IDs : valid, so the existing-ID check runs only on
        // modify. The list built above is ignored on add.
        isValidApplication = isValidApplication && isModify ? validateApplicationIDList(applicationIDList) : isValidApplication;
        // Read as (valid && !isModify) ? check name : valid, so name checks run only when adding.
        // On modify the stored name is kept.
        isValidApplication = isValidApplication && !isModify ? validateApplicationName(customerID, applicationsMap.get("applicationsName")
                .toString().trim()) : isValidApplication;
        // The install command is checked for both add and modify. A missing command becomes "" and
        // is rejected as missing.
        isValidApplication = isValidApplication ? validateInstallationCommand(
                applicationsMap.getOrDefault("applicationsCommand", "").toString().trim()) : isValidApplication;
        return isValidApplication;
    }

    /**
     * Validate application name.
     *
     * @param customerID the customer ID
     * @param applicationName the application name
     * @return the boolean
     */
    public Boolean validateApplicationName(Long customerID, String applicationName) throws APIException {
        // The checks run in a fixed order, and the first failing one decides the error: missing,
        // then over 100 characters, then already taken, then unsafe as a file name.
        if (applicationName == null || applicationName.isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[] { "applicationsName" });
        } else if (applicationName.length() > 100) {
            throw new APIException("OSDAPPLICATIONS0002");
        } else if (!isApplicationNameAvailable(customerID, applicationName)) {
            throw new APIException("OSDAPPLICATIONS0003");
        } else if (FileUploadUtil.hasVulnerabilityInFileName(applicationName)){
	  		throw new APIException("GENERIC0005");
        }
        return Boolean.TRUE;
    }
    
    
    /**
     * A command may not begin with "/" or "\\". "setup.exe /S" passes, while "/tmp/setup.sh" gives
     * OSDAPPLICATIONS0010. Only the start is checked, so later slashes are allowed.
     */
    public boolean validateInstallationCommand(String installationCommand) throws APIException {
    	if (installationCommand == null || installationCommand.isEmpty()) {
    		throw new APIException("GENERIC0003", null, new String[] { "applicationsCommand" });
    	} else if (installationCommand.startsWith("/") || installationCommand.startsWith("\\")) {
    		throw new APIException("OSDAPPLICATIONS0010");
    	}
    	return true;
    }

    /**
     * Validate application params for addition or modification.
     *
     * @param applicationsMap the applications map
     * @param isModify the is modify
     * @return the boolean
     */
    private Boolean validateApplicationParamsForAdditionOrModification(Map applicationsMap, Boolean isModify) throws APIException {
        // An empty map gives the no-data error before any key is checked.
        if (applicationsMap.isEmpty()) {
            throw APIException.noDataAvailable();
        }
        // Only the first missing key, in this fixed order, is reported. applicationsID is required
        // only on modify, and "fileSize" is normally supplied by checkStorageAvailable and not by
        // the caller.
        String missingParam = (isModify && !applicationsMap.containsKey("applicationsID")) ? "applicationsID"
                : (!applicationsMap.containsKey("applicationsName")) ? "applicationsName"
                        : (!applicationsMap.containsKey("applicationsType")) ? "applicationsType"
                                : (!applicationsMap.containsKey("applicationsCommand")) ? "applicationsCommand"
                                        : (!applicationsMap.containsKey("applicationsFiles")) ? "applicationsFiles"
                                                : (!applicationsMap.containsKey("applicationsTimeOut")) ? "applicationsTimeOut"
                                                		:(!applicationsMap.containsKey("fileSize")) ? "fileSize"
                                                				: null;
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[] { missingParam });
        }
        // The description is optional but limited to 250 characters. Longer text gives IAM0023.
        if (applicationsMap.containsKey("applicationsDescription")) {
            String description = applicationsMap.get("applicationsDescription").toString();
            if (description.length() > 250) {
                throw new APIException("IAM0023");
            }
        }
        long applicationsTimeOut = Long.parseLong(applicationsMap.get("applicationsTimeOut").toString());
        // Timeouts from 2 to 120 inclusive are accepted. For example, 1 or 121 give
        // OSDAPPLICATIONS0009, and the type is checked only after the timeout passes.
        if (applicationsTimeOut <= 120L && applicationsTimeOut >= 2L) {
            int applicationsType = Integer.parseInt(applicationsMap.get("applicationsType").toString());
            // The type must be one of the codes listed for getAvailableApplicationTypes, otherwise
            // OSDAPPLICATIONS0004.
            if (IntStream.of(ApplicationsServiceConstants.AVAILABLE_APPLICATION_TYPES).noneMatch(x -> x == applicationsType)) {
                throw new APIException("OSDAPPLICATIONS0004");
            }
            return Boolean.TRUE;
        }
        throw new APIException("OSDAPPLICATIONS0009");
    }

    /**
     * Adds the or modify application details.
     *
     * @param customerID the customer ID
     * @param applicationsMap the applications map
     * @param user the user
     * @param isModify the is modify
     * @return the data object
     */
    private DataObject addOrModifyApplicationDetails(Long customerID, Map applicationsMap, User user, Boolean isModify) throws APIException {
        DataObject applicationDO = null;
        Row applicationRow = null;
        Row applicationVersionRow = null;

        try {
            String applicationName;
            if (isModify) {
                Long applicationsID = Long.parseLong(applicationsMap.get("applicationsID").toString());
                // On modify, the existing package and its file rows are loaded, so the new rows
                // can be compared against the ones already present.
                applicationDO = ApplicationsUtil.getInstance().getApplicationsFilesDO(applicationsID);
                applicationRow = applicationDO.getRow("OSDPackage");
                // The stored name is used on modify, so PACKAGE_PATH and file URLs keep pointing
                // at the existing folder.
                applicationName = applicationRow.get("PACKAGE_NAME").toString();
				// On modify the map must carry reOrderApps. When it is true, the order is changed
				// at once through ApplicationsUtil, outside this DataObject.
				if (Boolean.parseBoolean(applicationsMap.get("reOrderApps").toString())) {
                    ApplicationsUtil.getInstance().setNewApplicationsOrder(applicationsID, Integer.parseInt(applicationsMap.get("applicationsType").toString()));
				}
            } else {
                applicationDO = new WritableDataObject();
                applicationRow = new Row("OSDPackage");
                applicationName = applicationsMap.get("applicationsName").toString().trim();
                applicationRow.set("PACKAGE_NAME", applicationName);
                // CREATION_TIME is set only for new packages. Modifies change MODIFIED_TIME alone.
                applicationRow.set("CREATION_TIME", System.currentTimeMillis());
                // The size summed by checkStorageAvailable is stored only on add. On modify that
                // method has already written the column separately.
                applicationRow.set("FILE_SIZE",applicationsMap.get("fileSize"));

                applicationVersionRow = new Row("OSDPackageVersion");
                // The version row takes whatever PACKAGE_ID the new package row holds, which links
                // both rows inside the same DataObject before insertion.
                applicationVersionRow.set("PACKAGE_ID", applicationRow.get("PACKAGE_ID"));
                // The version is the current time in whole seconds.
                applicationVersionRow.set("PACKAGE_VERSION", (System.currentTimeMillis()/1000L));
                applicationDO.addRow(applicationVersionRow);
            }
            if (applicationsMap.containsKey("applicationsDescription")) {
                applicationRow.set("DESCRIPTION", applicationsMap.get("applicationsDescription"));
            } else {
                // A missing description or return code is written as null, so removing it from the
                // request clears the stored value on modify.
                applicationRow.set("DESCRIPTION", null);
            }
                                    
            applicationRow.set("MODIFIED_TIME", System.currentTimeMillis());
            applicationRow.set("IS_FOR_ALL_CUSTOMERS", Boolean.FALSE);
            // The path is always recomputed from the name and customer, for example
            // "5/osduploads/App".
            applicationRow.set("PACKAGE_PATH", getOSDUploadDirRelative(customerID, applicationName));
            // This may create a repository history row when none is current, and that row is
            // persisted at once.
            applicationRow.set("HTTP_REPOSITORY_ID", getCurrentHTTPRepositoryID());
            applicationRow.set("INSTALL_CMD", applicationsMap.get("applicationsCommand").toString().trim());
            int applicationType = Integer.parseInt(applicationsMap.get("applicationsType").toString());
            applicationRow.set("PACKAGE_TYPE", applicationType);
            applicationRow.set("TIMEOUT", applicationsMap.get("applicationsTimeOut"));
            if (applicationsMap.containsKey("applicationsReturnCode")) {
                applicationRow.set("RETURN_CODE", applicationsMap.get("applicationsReturnCode"));
            } else {
                applicationRow.set("RETURN_CODE", null);
            }
            boolean isFilesRemoved = false;
            if (isModify) {
                // The row was fetched from this DataObject, so it is marked updated there. The
                // final persist writes it.
                applicationDO.updateRow(applicationRow);
                if (applicationsMap.containsKey("removedFiles")) {
                    // Removed files are dropped before new files are added, so a file removed and
                    // re-added in one request is recorded again as a new row.
                    isFilesRemoved = deleteRemovedFiles(customerID, applicationsMap, applicationDO);
                }
            } else {
                applicationDO.addRow(applicationRow);
            }
            List applicationFiles = (ArrayList) applicationsMap.get("applicationsFiles");
            if (applicationFiles.isEmpty()) {
                // Every package needs at least one file entry. An empty list gives
                // OSDAPPLICATIONS0005.
                throw new APIException("OSDAPPLICATIONS0005");
            }
            boolean isFilesAdded = addFiles(isModify, customerID, applicationName, applicationFiles, applicationDO, applicationRow);
            // The flag is true when any file row was added or removed. addOrModifyApplication uses
            // it to decide on re-replication.
            applicationsMap.put("isFilesModified", isFilesAdded||isFilesRemoved);


        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Application Details..", e);
            // Unexpected errors are logged and reported as GENERIC0005 with the exception message.
            throw new APIException("GENERIC0005",e.getMessage(), new String[0]);
        }
        return applicationDO;
    }

    /**
     * Copy files to applications location.
     *
     * @param customerID the customer ID
     * @param applicationsMap the applications map
     * @param isModify the is modify
     */
    private void copyFilesToApplicationsLocation(Long customerID, Map applicationsMap, Boolean isModify) throws APIException {

        try {
            List applicationFiles = (ArrayList) applicationsMap.get("applicationsFiles");
            Iterator applicationFilesIte = applicationFiles.iterator();
            String httpBaseDir = getHTTPBaseDirectory();
            // The canonical form of <base>/<customer>/osduploads/ is the root that every
            // destination below must stay inside.
            String baseDirCanonicalPath = new File(httpBaseDir+File.separator+getOSDUploadDirRelative(customerID, "")).getCanonicalPath();
            // The destination is built from the trimmed name in the map. On modify, that name must
            // match the stored one for files to land in the package folder.
            String destFolder = httpBaseDir+File.separator+ getOSDUploadDirRelative(customerID, applicationsMap.get("applicationsName").toString().trim());
            // The destination folder must pass whiteListPath against the root, otherwise the copy
            // is aborted as GENERIC0005.
            if(!OSDUtil.getInstance().whiteListPath(new File(destFolder), baseDirCanonicalPath)) {
                throw new Exception("Exception in validating Application base directory...");
            }
            List existingFileIDs = new ArrayList();
            if (isModify) {
                Long applicationsID = Long.parseLong(applicationsMap.get("applicationsID").toString());
                DataObject applicationDO = ApplicationsUtil.getInstance().getApplicationsFilesDO(applicationsID);
                // On modify, files already attached to the package are skipped, so only newly
                // uploaded ones are moved.
                existingFileIDs = DBUtil.getColumnValuesAsList(applicationDO.getRows("OSDPackageSourceURL"), "FILE_ID");
            }
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            while (applicationFilesIte.hasNext()) {
            	Map applicationFile = (HashMap) applicationFilesIte.next();
            	Long fileID = Long.parseLong(applicationFile.get("fileID").toString());
				// Entries with an uploadID on a SaaS deployment have the upload cache read and
				// logged. This branch moves no files.
				if (applicationFile.containsKey("uploadID") && CustomerInfoUtil.isSAS) {
					String uploadId =  applicationFile.get("uploadID").toString();
					// The cache key is the upload ID with the suffix "_UPLOAD_CACHE".
					String uploadIdCache = ApiFactoryProvider.getCacheAccessAPI().getCache(uploadId+"_UPLOAD_CACHE",2)+"";
					if (uploadIdCache!=null && !uploadIdCache.equalsIgnoreCase("")) {
						JSONObject uploadCache = new JSONObject(uploadIdCache);
						osdLogger.log(Level.INFO,"Cache value for upload id {0} is {1}",new Object[] { uploadId,uploadCache });
						UploadedFile uploadFile = new UploadedFile(fileID,uploadCache.getString("sha256-sum"));
						osdLogger.log(Level.INFO,"uploaded file : {0} ",uploadFile);
					}
					else {
						osdLogger.log(Level.INFO,"File is not available in UD-Server");
					}					
				}
        		// New framework files are moved only when their ID is not -1 and not already
        		// attached.
        		if (fileID != -1 && !existingFileIDs.contains(fileID)) {
                    DataObject fileDO = fileAccess.getFileDetailsDO(fileID, customerID,getModuleName());
                    if (fileDO != null && !fileDO.isEmpty()) {
                        Row filesRow = fileDO.getRow("DCFiles");
                        String sourceFilePath = filesRow.get("FILE_SYSTEM_LOCATION").toString();
                        String filename = filesRow.get("FILE_NAME").toString();
                        String destFilePath = destFolder + File.separator + filename;
                        boolean isFileAvailable = false;
                        // A file is moved only when it is not already at its destination and its
                        // source still exists. REPLACE_EXISTING overwrites a same-named file in
                        // the package folder.
                        if (!destFilePath.equals(sourceFilePath) && fileAccessAPI.isFileExists(sourceFilePath)) {
                            // Each final file path is checked against the root as well, since the
                            // file name comes from the stored record.
                            if (!OSDUtil.getInstance().whiteListPath(new File(destFilePath), baseDirCanonicalPath)) {
                                throw new Exception("Exception in validating Application base directory...");
                            }
                            isFileAvailable = ApiFactoryProvider.getFileAccessAPI().moveFile(sourceFilePath, destFilePath, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
                        }
                        else if (fileAccessAPI.isFileExists(destFilePath)) {
                        	isFileAvailable = true;
                        }
                        if (isFileAvailable) {
                			// The framework record is pointed at the new location. Later lookups
                			// by file ID, such as checkStorageAvailable, then find the moved file.
                			fileAccess.updateFilePath(fileID,destFilePath);
                        }
                    }
                }
            }

        } catch (APIException e) {
            throw e;
        }catch (Exception e) {
        	osdLogger.log(Level.WARNING, "Exception occurred while copying application files..", e);
            throw new APIException("GENERIC0005",e.getMessage(), new String[0]);
        }
    }

    /**
     * Adds the files.
     *
     * @param isModify the is modify
     * @param customerID the customer ID
     * @param applicationName the application name
     * @param applicationFiles the applications files
     * @param applicationDO the application DO
     * @param applicationRow the application row
     */
    private boolean addFiles(Boolean isModify, Long customerID, String applicationName, List applicationFiles, DataObject applicationDO,
            Row applicationRow) throws APIException {
        boolean isFilesAdded = false;
        try {
        	// On modify, the current package is excluded so that its own files do not count as
        	// clashes. On add, the null criteria loads every package.
        	Criteria otherApplicationsCriteria = isModify ? new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),
	        			applicationRow.get("PACKAGE_ID"), QueryConstants.NOT_EQUAL) : null;
            DataObject otherApplicationsDO = ApplicationsUtil.getInstance().getApplicationsFilesDO(otherApplicationsCriteria);
            
            // The stored URL is relative to the repository parent and starts with "osdrepository",
            // for example "osdrepository/5/osduploads/App/setup.exe".
            String applicationBaseDir = "osdrepository" + File.separator + getOSDUploadDirRelative(customerID, applicationName);
            Iterator applicationFilesIte = applicationFiles.iterator();
            while (applicationFilesIte.hasNext()) {
                Map applicationFile = (HashMap) applicationFilesIte.next();
                Long fileID = Long.parseLong(applicationFile.get("fileID").toString());
                if (fileID != -1) {
                	// A file already attached to another package is rejected with
                	// OSDAPPLICATIONS0008, so each uploaded file belongs to one package at most.
                	if(otherApplicationsDO.getRow("OSDPackageSourceURL",new Criteria(Column.getColumn("OSDPackageSourceURL","FILE_ID"), fileID, QueryConstants.EQUAL)) != null) {
                		throw new APIException("OSDAPPLICATIONS0008");
                	}
                	String fileName = fileAccess.getFileName(fileID,customerID,getModuleName());
                    String filePath = applicationBaseDir + File.separator + fileName;
                    // A row is added only when no row with the same URL exists. For example,
                    // re-sending setup.exe on modify adds nothing and leaves isFilesAdded false.
                    if(applicationDO.getRow("OSDPackageSourceURL",new Criteria(Column.getColumn("OSDPackageSourceURL","URL"), filePath, QueryConstants.EQUAL, false)) == null) {
                        isFilesAdded = true;
                    	Row fileRow = new Row("OSDPackageSourceURL");
                        fileRow.set("PACKAGE_ID", applicationRow.get("PACKAGE_ID"));
                        fileRow.set("URL", filePath);
                        fileRow.set("FILE_ID", fileID);
                        applicationDO.addRow(fileRow);
                    }

                }
            }
        } catch (APIException e) {
            throw e;
        }catch (Exception e) {
        	osdLogger.log(Level.WARNING, "Exception occurred while adding application files..", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
        // This reports only whether new file rows were created. Removals are tracked separately by
        // deleteRemovedFiles.
        return isFilesAdded;
    }

    /**
     * Delete removed files.
     *
     * @param customerID the customer ID
     * @param applicationsMap the applications map
     * @param applicationDO the application DO
     * @throws Exception the exception
     */
    private boolean deleteRemovedFiles(Long customerID, Map applicationsMap, DataObject applicationDO) throws Exception {
    	boolean isFilesRemoved = false;
        // removedFiles holds plain file names, which are matched against the last segment of each
        // stored URL.
        List removedFiles = (ArrayList) applicationsMap.get("removedFiles");
        // The clone is iterated while rows are deleted from the original, so the iterator is not
        // affected by the deletions.
        DataObject applicationIteDO = (DataObject) applicationDO.clone();
        Iterator<Row> filesIte = applicationIteDO.getRows("OSDPackageSourceURL");
        while (filesIte.hasNext()) {
            Row fileRow = filesIte.next();
            String[] includedFile = fileRow.get("URL").toString().split(File.separator.equals("\\") ? "\\\\" : "/");
            if (removedFiles.contains(includedFile[includedFile.length - 1])) {
                long fileID = (Long) fileRow.get("FILE_ID");
                // Only framework-backed files, those with an ID other than -1, are deleted from
                // disk and table, and only they set the flag.
                if (fileID != -1) {
                    isFilesRemoved = true;
                    fileAccess.deleteFileFromTableAndLocation(fileID,customerID,getModuleName());
                }
                // The URL row is removed from the package even for a file with ID -1.
                applicationDO.deleteRow(fileRow);
            }
        }
        return isFilesRemoved;
    }

    /**
     * Gets the current HTTP repository ID.
     *
     * @return the current HTTP repository ID
     */
    public Long getCurrentHTTPRepositoryID() throws APIException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("HTTPRepositoryHistory", "IS_CURRENT_REPO"), Boolean.TRUE,
                    QueryConstants.EQUAL);
            // Looks for the repository history row flagged as current.
            DataObject httpRepoDO = ApplicationsUtil.getInstance().getHTTPRepositoryDO(criteria);
            if (httpRepoDO == null || httpRepoDO.isEmpty()) {
                // When no current repository exists, one is recorded with today's base directory,
                // so packages always get a repository ID.
                String httpRepoLocation = getHTTPBaseDirectory();
                httpRepoDO = addNewHTTPRepository(httpRepoLocation);
            }
            // The ID is read from the fetched or newly added DataObject.
            return Long.parseLong(httpRepoDO.getFirstValue("HTTPRepositoryHistory", "HTTP_REPOSITORY_ID").toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting current HTTP repository...", e);
            throw new APIException("GENERIC0005",e.getMessage(), new String[0]);
        }
    }

    /**
     * Adds the new HTTP repository.
     *
     * @param httpRepoLocation the HTTP repo location
     * @return the data object
     * @throws Exception the exception
     */
    private DataObject addNewHTTPRepository(String httpRepoLocation) throws Exception {
        DataObject httpRepoDO = new WritableDataObject();
        Row httpRepoRow = new Row("HTTPRepositoryHistory");
        // Only the location is set here. The row is persisted at once, independently of the
        // package DataObject being built.
        httpRepoRow.set("LOCATION", httpRepoLocation);
        httpRepoDO.addRow(httpRepoRow);
        SyMUtil.getPersistence().add(httpRepoDO);
        return httpRepoDO;
    }

    /**
     * Log application added or modified event.
     *
     * @param applicationID the application ID
     * @param isModify the is modify
     * @param user the user
     */
    private void logApplicationAddedOrModifiedEvent(Long applicationID, Boolean isModify, User user) {
        try {
            // The name is read back from the database, so the event shows the stored value.
            String applicationName = SyMUtil.getPersistence()
                    .get("OSDPackage", new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),
                            applicationID, QueryConstants.EQUAL))
                    .getFirstValue("OSDPackage", "PACKAGE_NAME").toString();
            String i18nKey = isModify ? "osd.package.MODIFY_PACKAGE_EVENT" : "osd.package.CREATE_PACKAGE_EVENT";
            Object i18nArgs = applicationName;
            // 10032 is used for modify and 10015 for create. The name is the only message
            // argument.
            int eventCode = isModify ? 10032 : 10015;
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (Exception e) {
            // A logging failure never fails the add or modify, because it is only written to the
            // log.
            osdLogger.log(Level.WARNING, "Exception occurred while logging Application added/modified event...", e);
        }
    }

    /**
     * Log application deleted event.
     *
     * @param applicationNameList the application name list
     * @param user the user
     */
    private void logApplicationDeletedEvent(List applicationNameList, User user) {
        try {
            // Names are joined with commas, for example "AppA,AppB", as the single argument of
            // event 10016.
            StringJoiner applicationNames = new StringJoiner(",");
            for (Object applicationName : applicationNameList) {
                applicationNames.add(applicationName.toString());
            }
            String i18nKey = "osd.package.DELETE_PACKAGE_EVENT";
            Object i18nArgs = applicationNames.toString();
            DCEventLogUtil.getInstance().addEvent(10016, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Application deleted event...", e);
        }
    }

    private void logApplicationReplicationInitiatedOrDeletedEvent(List applicationIDs, List remoteOfficeIDs, boolean isDeleteEvent, User user) {
        try {
            // Office IDs are resolved to branch office names for the message. IDs without a match
            // simply add no name.
            List remoteOfficeNameList = DBUtil.getColumnValuesAsList(OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetailsDO(remoteOfficeIDs).getRows("BranchOfficeDetails"), "BRANCH_OFFICE_NAME");
            Criteria applicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),
             applicationIDs.toArray(), QueryConstants.IN);
            // Package IDs are resolved to names with an IN query. The order follows the query
            // result, not the input list.
            List applicationNameList = DBUtil.getColumnValuesAsList(OSDPackage.getInstance().getOSDPackageDO(applicationsCriteria).getRows("OSDPackage"), "PACKAGE_NAME");
            StringJoiner applicationNames = new StringJoiner(",");
            for (Object applicationName : applicationNameList) {
                applicationNames.add(applicationName.toString());
            }
            StringJoiner remoteOfficeNames = new StringJoiner(",");
            for (Object remoteOfficeName : remoteOfficeNameList) {
                remoteOfficeNames.add(remoteOfficeName.toString());
            }
            String i18nKey = !isDeleteEvent ? "osd.ro.packageereplication.STARTED_EVENT" : "osd.ro.applicationReplication.DELETE_REPLICATION_EVENT";
            // Both lists go into one argument separated by "@@@", for example
            // "AppA,AppB@@@Office1".
            Object i18nArgs = applicationNames + "@@@" + remoteOfficeNames;
            int eventID = !isDeleteEvent ? 10057 : 10062;
            // A null user, for example from a system-started action, is logged under the system
            // user name.
            String userName = user == null ? ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName() : user.getName(); 
            DCEventLogUtil.getInstance().addEvent(eventID, userName, null, i18nKey, i18nArgs, false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Application replication initiated event...", e);
        }
    }

    /**
     * Gets the applications repository details.
     *
     * @param applicationRepoRow the applications repo row
     * @return the applications repository details
     */
    public Map getApplicationRepositoryDetails(Row applicationRepoRow) {
        Map applicationRepoMap = new HashMap();
        applicationRepoMap.put("isDiskSpaceLow", applicationRepoRow.get("IS_LOW_DISK_SPACE"));
        // The sizes are parsed through toString, so a null column throws NullPointerException.
        Long folderSize = Long.parseLong(applicationRepoRow.get("FOLDER_SIZE").toString());
        // A negative value is shown as "--". Otherwise the bytes are shown in GB or MB, for
        // example 2147483648 as a GB figure.
        String folderSizeStr = (folderSize >= 0) ? SYMClientUtil.convertBytesToGBorMB(folderSize) : "--";
        applicationRepoMap.put("totalSpace", folderSizeStr);
        Long freeSize = Long.parseLong(applicationRepoRow.get("FREE_SIZE").toString());
        String freeSizeStr = (freeSize >= 0) ? SYMClientUtil.convertBytesToGBorMB(freeSize) : "--";
        applicationRepoMap.put("repositoryFreeSpace", freeSizeStr);
        return applicationRepoMap;
    }

    /**
     * Gets the applications replication details.
     * Details for the specific application that is added to a specific remote office
     *
     * @param applicationID the applications id
     * @param remoteOfficeID the remote office id
     * @return the applications replication details
     */

    public Map getApplicationReplicationDetails(Long applicationID, Long remoteOfficeID) {
        Map applicationReplicationDetails = new HashMap();
        DataObject applicationReplicationDO = null;
        List applicationsIDList = new ArrayList();
        try {
            // The office and the package are validated first. Either failure surfaces as an error
            // response through the APIException catch.
            osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);
            applicationsIDList.add(applicationID);
            validateApplicationIDList(applicationsIDList);        
            
	        // Joins package, office and not-deleted conditions, so only the live replication
	        // record of this pair is read.
	        Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),applicationID,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"),remoteOfficeID,QueryConstants.EQUAL));        	
            criteria = criteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "IS_DELETED"),Integer.valueOf(0),QueryConstants.EQUAL));        	
	        applicationReplicationDO = OSDPackageUtil.getInstance().getPackageReplicationStatusDO(criteria);
	        // When no record exists, the map is returned empty rather than as an error.
	        if (applicationReplicationDO != null && !applicationReplicationDO.isEmpty()) {
	        	applicationReplicationDetails.put("applicationsReplicationStatus", applicationReplicationDO.getFirstValue("PackageReplicationDetails", "REPLICATION_STATUS"));
	        	applicationReplicationDetails.put("applicationReplicationID", applicationReplicationDO.getFirstValue("PackageReplicationDetails", "PACKAGE_REPLICATION_ID"));
	        } 
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            // Unexpected failures are only logged, and the caller receives whatever the map held
            // so far.
            osdLogger.log(Level.WARNING, "Exception occurred in Application replication get status...", e);
        }
                
        return applicationReplicationDetails;
    }

    /**
     * Replicate application.
     *
     * @param applicationReplicateDetails the applications replicate details
     * @param isForceReplicate the is force replicate
     * @param user the user
     * @return the response map
     */
    public Map replicateApplication(Map applicationReplicateDetails, Boolean isForceReplicate, User user) {
        HashMap responseMap = new HashMap();
        try {
            if (applicationReplicateDetails == null || applicationReplicateDetails.isEmpty()) {
                throw APIException.noDataAvailable();
            } else if(!applicationReplicateDetails.containsKey("applicationsIDs"))
            {
                throw new APIException("GENERIC0003",null, new String[] {"applicationsIDs"});
            }else if(!applicationReplicateDetails.containsKey("remoteOfficeIDs"))
            {
                throw new APIException("GENERIC0003",null, new String[] {"remoteOfficeIDs"});
            }            
            // Both values must be lists. They are read only after all three presence checks pass.
            List remoteOfficeIDs = (ArrayList) applicationReplicateDetails.get("remoteOfficeIDs");
            List applicationIDs = (ArrayList) applicationReplicateDetails.get("applicationsIDs");
            // An empty office list is reported as the missing key. An empty application list is
            // rejected by validateApplicationIDList instead.
            if (remoteOfficeIDs.size() < 1) {
                throw new APIException("GENERIC0003",null, new String[] {"remoteOfficeIDs"});
            }
            new OSDRemoteOfficeService().validateExistingRemoteOffice(remoteOfficeIDs);
            validateApplicationIDList(applicationIDs);
            // Replication is started for every combination handled by the package utility. The
            // force flag is passed through unchanged.
            boolean isReplicationInitiated = OSDPackageUtil.getInstance().initiateApplicationReplication(remoteOfficeIDs, applicationIDs, isForceReplicate,user.getName());
            // The event is logged after the call returns, whether or not it reported success.
            logApplicationReplicationInitiatedOrDeletedEvent(applicationIDs, remoteOfficeIDs, false, user);
            responseMap.put("isReplicationInitiated", isReplicationInitiated);
            return responseMap;
        } catch (APIException e) {
            responseMap.put("isReplicationInitiated", false);
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while replicating applications..", e);
            // Other failures are logged and rethrown with the original exception as cause.
            throw new WebApplicationException(e);
        }
    }

    /**
     * Delete application replications.
     *
     * @param applicationReplicationIDsDetail the application replication I ds detail
     * @param user the user
     * @return the status of the replication in the map
     */
    public Map deleteApplicationReplications(Map applicationReplicationIDsDetail, User user) {
        Map responseMap = new HashMap();
        boolean replicationDeletionStatus = false;
        try {
            if (applicationReplicationIDsDetail == null || applicationReplicationIDsDetail.isEmpty()) {
                throw APIException.noDataAvailable();
            } else if (!applicationReplicationIDsDetail.containsKey("applicationReplicationIDs")) {
                throw new APIException("GENERIC0003", null, new String[] { "applicationReplicationIDs" });
            }
            List applicationReplicationIDs = (ArrayList) applicationReplicationIDsDetail.get("applicationReplicationIDs");
            Criteria packageCriteria = new Criteria(
                    Column.getColumn("PackageReplicationDetails", "PACKAGE_REPLICATION_ID"),
                    applicationReplicationIDs.toArray(), QueryConstants.IN);
            // Fetches the replication records, with their office details, for the given
            // replication IDs.
            DataObject packageReplicationDetailsDO = OSDPackageUtil.getInstance().getPackageReplicationRODetails(packageCriteria);
            List<Long> applicationIDsList = new ArrayList<>();
            Map<Long, List<Long>> remoteOfficeReplicationIDsMap = new HashMap<>();
            // The utility fills both collections: the package IDs, and a map from remote office ID
            // to that office's replication IDs. It returns whether any records were processed.
            boolean isReplicationIDsProcessed = OSDPackageUtil.getInstance()
                    .getApplicationIDsAndRemoteOfficeReplicationIDsMapping(packageReplicationDetailsDO, applicationIDsList,
                            remoteOfficeReplicationIDsMap);
            if (isReplicationIDsProcessed) {
                // The event is logged before the deletion, using the map keys as office IDs, so it
                // is recorded even if the deletion then fails.
                logApplicationReplicationInitiatedOrDeletedEvent(applicationIDsList,
                        Arrays.asList(remoteOfficeReplicationIDsMap.keySet().toArray()), true, user);
                replicationDeletionStatus = OSDPackageUtil.getInstance().deletePackageReplicationDetailsFromDBandRO(remoteOfficeReplicationIDsMap);
            }
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting application replication..", e);
            throw new WebApplicationException(e);
        }
        // When nothing was processed, the response reports false without an error.
        responseMap.put("isReplicationDeleted", replicationDeletionStatus);
        return responseMap;

    }

	/**
	 * check the space available for the application Upload
	 * 
	 * @param map
	 * @param applicationID
	 * @throws DataAccessException
	 */
	public boolean checkStorageAvailable(Map map, Long applicationID) throws DataAccessException {
		Long fileSize = 0L;
		if (applicationID != null) {
			// On modify, the package's stored FILE_SIZE is set to 0 before the request's files are
			// measured.
			FileAccess.modifyDbUpdate( "OSDPackage", "FILE_SIZE","PACKAGE_ID", applicationID,0L);
		}
		try {
			// Each entry in applicationsFiles must be a LinkedHashMap, and any other type ends in
			// the generic catch.
			ArrayList<?> applicationsFiles = ((ArrayList<?>) map.get("applicationsFiles"));
			for (int i = 0; i < applicationsFiles.size(); i++) {
				LinkedHashMap<?, ?> file = ((LinkedHashMap<?, ?>) applicationsFiles.get(i));
				// String.valueOf turns a missing fileID into "null". Long.valueOf then throws, the
				// generic catch handles it, and "fileSize" is never stored.
				String fileID = String.valueOf(file.get("fileID"));
				if (fileID != null) {
					String filePath = FileAccess.getFilePath(Long.valueOf(fileID));
					if (filePath != null && !filePath.isEmpty()) {
						// Sizes of all files whose recorded path is known are summed. For example,
						// files of 10 MB and 5 MB give 15 MB in bytes.
						fileSize = fileSize+ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
					}
				}

			}
			// The total is stored only after all files are summed.
			// validateApplicationParamsForAdditionOrModification then requires this key, so an
			// earlier failure surfaces there as GENERIC0003 for fileSize.
			map.put("fileSize", fileSize);
		} catch (NullPointerException e) {
			// Errors are only logged. The check below then runs with the partial sum reached so
			// far.
			osdLogger.log(Level.SEVERE, "The file not found in the applciation that deployed",e);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Error while calculating the Storage on applications");
		}

		// The storage API decides whether the summed bytes fit the OSD applications quota. A false
		// result makes validateApplicationsMap throw FILE0003.
		return ApiFactoryProvider.getStorageAPI().isSpaceAvailable(fileSize, "OSD_Applications");

	}

}
