/*
 * Reads imaging records (images, partitions, replications, imaging logs) and turns them into plain
 * maps and lists, and drives image-creation, deletion, move and replication actions. Reads follow
 * one pattern: build a Criteria, fetch a DataObject through an ImagingUtil lookup, then join rows
 * in memory by matching IDs along image location → ShareRepository → ShareRepoToBranchOfficeRel →
 * BranchOfficeDetails. Actions first load the record and check its current status, then check the
 * agent or target, send the request, write the new status and remarks, persist the DataObject and
 * log an event. Internal helpers throw APIException. Many public entry points turn an APIException
 * into a WebApplicationException built from APIResponse.errorResponse, and log any other failure
 * before throwing a bare WebApplicationException.
 */
package com.me.osd.imaging.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.common.api.v1.service.RepositoryService;
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;
import com.me.osd.common.api.v1.service.ResourceService;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.imaging.core.ImagingUtil;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the four fields below, no state is kept between calls. Methods that need records
 * fetch them again on each call through ImagingUtil or SyMUtil.getPersistence(), so a result
 * always reflects the database at the time of the call.
 */
public class ImagingService
{
    /**
     * Every warning, info and severe message in this class goes to the shared logger named
     * "OSDLogger".
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Used only by getNextImageName, to produce the next default image name.
     */
    OSDCommonService commonService = new OSDCommonService();
    /**
     * Used by validateImageFilePath and moveImageToRepository to check share paths, and by
     * initiateImageReplication to check the remote-office repositories.
     */
    RepositoryService repositoryService = new RepositoryService();
    /**
     * Supplies the resource part of the imaged-computer details merged in
     * getImagedComputerDetails(DataObject).
     */
    ResourceService resourceService = new ResourceService();

    /**
     * Confirms that every requested partition belongs to the given image and reports which kinds
     * are among them. Null or non-positive IDs and a null or empty list are rejected with
     * GENERIC0003, naming the bad parameter.
     */
    public Map validateSuccessfulImageWithPartitions(final Long imageID, final List partitionIDs) throws APIException {
        if (imageID == null || imageID <= 0) {
            throw new APIException("GENERIC0003", null, new String[] { "imageID" });
        }
        if (partitionIDs == null || partitionIDs.isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[] { "partitionIDs" });
        }
        // One query joins the image with only the requested partitions. An empty result means the
        // image itself was not found, so OSDIMAGE0001 is thrown before the count check.
        Criteria imagePartitionCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
        imagePartitionCriteria = imagePartitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_ID"), partitionIDs.toArray(), QueryConstants.IN));
        final DataObject imageDO = ImagingUtil.getInstance().getImagePartitionDO(imagePartitionCriteria);
        if (imageDO.isEmpty()) {
            throw new APIException("OSDIMAGE0001");
        }
        // The number of matched partition rows must equal the size of the list. For example, IDs
        // [5, 9], where 9 is not on the image, give one row and raise OSDIMAGE0002. A duplicated
        // list [5, 5] also gives one row against a size of two and fails the same way.
        if (partitionIDs.size() != imageDO.size("ImagePartitions")) {
            throw new APIException("OSDIMAGE0002");
        }
        try {
            // getPartitionTypes labels partition type 1 with the OS_PARTITION message. The two
            // flags report whether any selected partition has type 1, and whether one has type 1
            // and IS_ENCRYPTED true. "isImagePartitions" is always true by the time this point is
            // reached.
            final Criteria osPartitionCriteria = new Criteria(Column.getColumn("ImagePartitions", "PARTITION_TYPE"), 1, QueryConstants.EQUAL);
            final Criteria encryptedOSPartitionCriteria = osPartitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "IS_ENCRYPTED"), true, QueryConstants.EQUAL));
            final Map responseMap = new HashMap();
            responseMap.put("isImagePartitions", true);
            responseMap.put("isOSPartition", imageDO.getRow("ImagePartitions", osPartitionCriteria) != null);
            responseMap.put("isEncryptedOSPartition", imageDO.getRow("ImagePartitions", encryptedOSPartitionCriteria) != null);
            return responseMap;
        }
        catch (final DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while validating images with partitions..", (Throwable)e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Entry point for template callers that already hold a joined DataObject. ImageDetails and
     * ShareRepository must both be present, otherwise OSDTEMPLATE0002 is thrown. Missing optional
     * tables are tolerated.
     */
    public Map getImageDetailsForTemplate(final DataObject templateDO) throws APIException {
        try {
            if (templateDO == null || !templateDO.containsTable("ImageDetails") || !templateDO.containsTable("ShareRepository")) {
                throw new APIException("OSDTEMPLATE0002");
            }
            final Row imageRow = templateDO.getRow("ImageDetails");
            final Row repoRow = templateDO.getRow("ShareRepository");
            final Row roRow = templateDO.getRow("BranchOfficeDetails");
            Row replicationRow = null;
            // When the DataObject comes from a remote-office lookup it carries the replication
            // row. Passing that row makes availability come from the replica instead of the
            // original image.
            if (templateDO.containsTable("ImageReplicationDetails")) {
                replicationRow = templateDO.getRow("ImageReplicationDetails");
            }
            final Map imageMap = this.getImageDetailsForTemplate(imageRow, repoRow, roRow, replicationRow);
            return imageMap;
        }
        catch (final APIException e) {
            throw e;
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting image details for template..", e2);
            throw new APIException("GENERIC0005", e2.getMessage(), new String[0]);
        }
    }

    /**
     * Builds the response map shared by template, list and detail callers. With replicationRow
     * null, it describes the original image and lists its replicated remote offices. With a
     * replicationRow, it describes that one replica and adds no replicated list.
     */
    private Map getImageDetailsForTemplate(final Row imageRow, final Row repoRow, final Row roRow, final Row replicationRow) throws DataAccessException {
        final Map imageMap = new HashMap();
        final String imageName = imageRow.get("IMAGE_NAME").toString();
        final String sharePath = repoRow.get("STORAGE_LOCATION").toString();
        // Adds a backslash only when the share path does not already end with one. For example,
        // "\\srv\share" with image "Win10" becomes "\\srv\share\Win10.osdi", and "\\srv\share\"
        // gives the same result without a doubled separator.
        final String imagePath = (sharePath.lastIndexOf("\\") == sharePath.length() - 1) ? (sharePath + imageName + ".osdi") : (sharePath + "\\" + imageName + ".osdi");
        Boolean isImageAvailable = Boolean.parseBoolean(imageRow.get("IS_IMAGE_AVAILABLE").toString());
        // A replica counts as available only when its replication IMAGE_STATUS is exactly 1.
        // Otherwise the flag comes from the image's own IS_IMAGE_AVAILABLE column.
        if (replicationRow != null) {
            isImageAvailable = (Integer.parseInt(replicationRow.get("IMAGE_STATUS").toString()) == 1);
        }
        else {
            // A second query collects the remote offices whose replication of this image has
            // REPLICATION_STATUS 1. Each office's repository path is found through the relation
            // table, because BranchOfficeDetails does not hold the repository ID.
            final List replicatedROList = new ArrayList();
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageRow.get("IMAGE_ID"), QueryConstants.EQUAL);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL));
            final DataObject imageDO = ImagingUtil.getInstance().getROImageDO(imageCriteria);
            final Iterator replicatedRORows = imageDO.getRows("BranchOfficeDetails");
            while (replicatedRORows.hasNext()) {
                final Row replicatedRORow = (Row)replicatedRORows.next();
                // Rows are matched by BRANCH_OFFICE_ID and then SHARE_REPOSITORY_ID inside the
                // second DataObject only, so each branch office row needs its relation and
                // repository rows loaded by getROImageDO.
                final Row replicatedRORepoMappingRow = imageDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), replicatedRORow.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
                final Row replicatedRORepoRow = imageDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), replicatedRORepoMappingRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
                final Map replicatedROMap = new HashMap();
                replicatedROMap.put("remoteOfficeID", replicatedRORow.get("BRANCH_OFFICE_ID"));
                replicatedROMap.put("remoteOfficeName", replicatedRORow.get("BRANCH_OFFICE_NAME"));
                replicatedROMap.put("repositoryPath", replicatedRORepoRow.get("STORAGE_LOCATION"));
                replicatedROList.add(replicatedROMap);
            }
            imageMap.put("imageReplicatedDetails", replicatedROList);
        }
        imageMap.put("imageID", imageRow.get("IMAGE_ID"));
        imageMap.put("imageName", imageName);
        imageMap.put("osName", imageRow.get("CAPTURED_OS"));
        imageMap.put("imageSize", imageRow.get("IMAGE_SIZE"));
        imageMap.put("isImageAvailable", isImageAvailable);
        // IMAGE_TYPE 2 is the value that getImageCreationStatus filters on for "offline". Any
        // other type yields false.
        imageMap.put("isOfflineImage", Integer.parseInt(imageRow.get("IMAGE_TYPE").toString()) == 2);
        imageMap.put("repositoryID", repoRow.get("SHARE_REPOSITORY_ID"));
        imageMap.put("repositoryName", repoRow.get("SHARE_REPOSITORY_NAME"));
        imageMap.put("repositoryPath", sharePath);
        imageMap.put("imagePath", imagePath);
        imageMap.put("imageCreatedBy", imageRow.get("IMAGE_CREATED_BY"));
        imageMap.put("remoteOfficeID", roRow.get("BRANCH_OFFICE_ID"));
        imageMap.put("remoteOfficeName", roRow.get("BRANCH_OFFICE_NAME"));
        // Runs a separate query for each image. If that image has no domain data,
        // getImagedComputerDetails(Long) throws a WebApplicationException, not an APIException.
        imageMap.put("imagedComputerDetails", this.getImagedComputerDetails(Long.valueOf(Long.parseLong(imageRow.get("IMAGE_ID").toString()))));
        return imageMap;
    }
    
    /**
     * Lists every active image that meets ImagingUtil's success criteria, without status details.
     */
    public List getAllSuccessFullImages() {
        return this.getImages(ImagingUtil.getInstance().getImageSuccessCriteria(), false);
    }

    /**
     * The active-image criteria are ANDed on only when a criteria is supplied. Each image row is
     * joined to its repository, relation and branch office rows in memory before being mapped.
     * With includeStatus, the status and progress keys from getImageStatusDetails are merged into
     * each image map, which costs one extra status query per image.
     */
    public List getImages(Criteria criteria, final Boolean includeStatus) {
        final List imagesList = new ArrayList<>();
        try {
            // The active-image filter is added here and is not repeated in the callers.
            criteria = criteria != null ? criteria.and(ImagingUtil.getInstance().getImageActiveCriteria()) : criteria;
            final DataObject imageDO = ImagingUtil.getInstance().getImageLocationDO(criteria);
            for (Iterator imageIte = imageDO.getRows("ImageDetails"); imageIte.hasNext();) {
                final Row imageRow = (Row)imageIte.next();
                final Row repoRow = imageDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageRow.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL));
                final Row repoRORow = imageDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), repoRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
                final Row roRow = imageDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), repoRORow.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
                final Map imageMap = this.getImageDetailsForTemplate(imageRow, repoRow, roRow, null);
                if (includeStatus){
                    imageMap.putAll(getImageStatusDetails(Long.parseLong(imageRow.get("IMAGE_ID").toString())));
                }
                imagesList.add(imageMap);
            }
        }
        catch (final DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while fetching successfully created images...", (Throwable)e);
        }
        return imagesList;
    }

    /**
     * Filters images by the branch office their repository belongs to and, when imageStatus is
     * given, by that exact IMAGE_STATUS. Results always include the status details.
     */
    public List getRemoteOfficeImages(final Long remoteOfficeID, final Integer imageStatus) {
        Criteria roImageCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
        if (imageStatus != null) {
            roImageCriteria = roImageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), imageStatus, QueryConstants.EQUAL));
        }
        return this.getImages(roImageCriteria, true);
    }
    
    /**
     * Reports whether any active image exists and, if so, whether at least one meets the success
     * criteria. An imageType of "online" restricts the check to IMAGE_TYPE 1 and "offline" to
     * IMAGE_TYPE 2. Null or any other string leaves the criteria null, so all active images are
     * considered.
     */
    public Map getImageCreationStatus(final String imageType) {
        final Map imageMap = new HashMap();
        Boolean isImageCreationTried = false;
        try {
            Criteria criteria = null;
            if (imageType != null) {
                switch (imageType) {
                    case "online": {
                        criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_TYPE"), 1, QueryConstants.EQUAL);
                        break;
                    }
                    case "offline": {
                        criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_TYPE"), 2, QueryConstants.EQUAL);
                        break;
                    }
                }
            }
            final DataObject imageDO = ImagingUtil.getInstance().getActiveImageDO(criteria);
            // "isImageCreatedSuccessfully" is present only when at least one active image was
            // found. "isImageCreationTried" is always present and stays false when nothing matched
            // or the lookup failed.
            if (imageDO != null && !imageDO.isEmpty()) {
                isImageCreationTried = true;
                final Row imageRow = imageDO.getRow("ImageDetails", ImagingUtil.getInstance().getImageSuccessCriteria());
                final Boolean isImageCreationSuccess = imageRow != null;
                imageMap.put("isImageCreatedSuccessfully", isImageCreationSuccess);
            }
        }
        catch (final DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while fetching Image creation status", (Throwable)e);
        }
        imageMap.put("isImageCreationTried", isImageCreationTried);
        return imageMap;
    }

    /**
     * Looks the image up first through its own location joined with the given branch office. If
     * that finds nothing, it falls back to the remote-office replication join, which brings an
     * ImageReplicationDetails row with it.
     */
    public Map getROImageDetailsForTemplate(final Long imageID, final Long roID) throws APIException {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            DataObject imageDO = ImagingUtil.getInstance().getImageLocationDO(imageCriteria);
            // Either DataObject is passed to getImageDetailsForTemplate(DataObject). When the
            // fallback is also empty, that method raises OSDTEMPLATE0002 because the ImageDetails
            // table is absent.
            imageDO = ((imageDO != null && !imageDO.isEmpty()) ? imageDO : ImagingUtil.getInstance().getROImageDO(imageCriteria));
            return this.getImageDetailsForTemplate(imageDO);
        }
        catch (final APIException e) {
            throw e;
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting RO image details for template..", e2);
            throw new APIException("GENERIC0005", e2.getMessage(), new String[0]);
        }
    }

    /**
     * Loads the image with its domain data and formats the disk, boot and resource details. A
     * missing image becomes an OSDIMAGE0001 error response wrapped in a WebApplicationException.
     */
    public Map getImagedComputerDetails(final Long imageID) {
        try {
            final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            final DataObject imageDO = ImagingUtil.getInstance().getImageDomainDO(imageCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            return this.getImagedComputerDetails(imageDO);
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting Imaged Computer details...", e2);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Disk and boot fields are filled only when the ImageDetails table is present. The resource
     * details from ResourceService are merged in every case, and on duplicate keys they overwrite
     * the disk fields.
     */
    public Map getImagedComputerDetails(final DataObject imageDO) throws Exception {
        final Map imagedComputerMap = new HashMap();
        if (imageDO.containsTable("ImageDetails")) {
            final Long diskSize = Long.parseLong(imageDO.getFirstValue("ImageDetails", "HARD_DISK_SIZE").toString());
            // A negative HARD_DISK_SIZE is shown as "--". Otherwise the size is formatted from
            // bytes into GB or MB by SYMClientUtil.
            final String diskSizeStr = (diskSize >= 0L) ? SYMClientUtil.convertBytesToGBorMB((long)diskSize) : "--";
            imagedComputerMap.put("diskSize", diskSizeStr);
            final Integer diskDriveType = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "DISK_DRIVE_TYPE").toString());
            imagedComputerMap.put("diskDriveType", OSDUtil.getInstance().getDiskDriveTypeName(diskDriveType));
            imagedComputerMap.put("diskStyle", imageDO.getFirstValue("ImageDetails", "DISK_STYLE").toString());
            imagedComputerMap.put("biosMode", imageDO.getFirstValue("ImageDetails", "BIOS_MODE").toString());
            final Integer secureBootMode = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "SECURE_BOOT").toString());
            // SECURE_BOOT 0 maps to the localized OFF text, 1 to ON, and any other value to "--".
            final String secureBootModeStr = (secureBootMode == 0) ? I18N.getMsg("osd.common.OFF", new Object[0]) : ((secureBootMode == 1) ? I18N.getMsg("osd.common.ON", new Object[0]) : "--");
            imagedComputerMap.put("secureBootMode", secureBootModeStr);
        }
        imagedComputerMap.putAll(this.resourceService.getResourceDetails(imageDO));
        return imagedComputerMap;
    }
    
    /**
     * Maps every ImagePartitions row into a partition map and adds shrink and deployment details
     * when the DataObject carries those tables. A DataObject without ImagePartitions is treated as
     * an error (GENERIC0005), not as an empty list.
     */
    public List getPartitionsList(final DataObject partitionDO) throws APIException {
        try {
            if (!partitionDO.containsTable("ImagePartitions")) {
                this.osdLogger.log(Level.WARNING, "No partitions to fetch...");
                throw new APIException("GENERIC0005");
            }
            final List partitionsList = new ArrayList();
            for (Iterator partitionsIte = partitionDO.getRows("ImagePartitions"); partitionsIte.hasNext();) {
                final Row partitionRow = (Row)partitionsIte.next();
                final Map partitionMap = new HashMap();
                partitionMap.put("partitionID", partitionRow.get("PARTITION_ID"));
                partitionMap.put("partitionName", partitionRow.get("PARTITION_NAME"));
                partitionMap.put("partitionLetter", partitionRow.get("PARTITION_LETTER"));
                partitionMap.put("fileSystem", partitionRow.get("PARTITION_FILE_TYPE"));
                partitionMap.put("partitionType", partitionRow.get("PARTITION_TYPE"));
                partitionMap.put("isEncrypted", partitionRow.get("IS_ENCRYPTED"));
                partitionMap.put("totalSpace", partitionRow.get("PARTITION_CAPACITY"));
                partitionMap.put("usedSpace", partitionRow.get("PARTITION_USED_SPACE"));
                Boolean isPartitionShrunk = false;
                // A partition counts as shrunk only when it has a ShrinkPartitionDetails row whose
                // SHRINK_STATUS is 1, 2 or -2. "sizeAfterShrunk" appears only in that case. Any
                // other status, or no row, gives false.
                final Criteria shrinkPartitionCriteria = new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionRow.get("PARTITION_ID"), QueryConstants.EQUAL);
                final Row shrinkPartitionRow = partitionDO.getRow("ShrinkPartitionDetails", shrinkPartitionCriteria);
                if (shrinkPartitionRow != null) {
                    final int shrinkStatus = Integer.parseInt(shrinkPartitionRow.get("SHRINK_STATUS").toString());
                    if (IntStream.of(1, 2, -2).anyMatch(x -> x == shrinkStatus)) {
                        isPartitionShrunk = true;
                        partitionMap.put("sizeAfterShrunk", shrinkPartitionRow.get("SIZE_AFTER_SHRINK"));
                    }
                }
                partitionMap.put("isPartitionShrunk", isPartitionShrunk);
                // Deployment fields are added only for DataObjects loaded with deployment
                // partitions. Each partition is then expected to have a DeploymentPartitions row,
                // which links it to its PartitionSettings.
                if (partitionDO.containsTable("DeploymentPartitions")) {
                    final Criteria deploymentPartitionCriteria = new Criteria(Column.getColumn("DeploymentPartitions", "PARTITION_ID"), partitionRow.get("PARTITION_ID"), QueryConstants.EQUAL);
                    final Row deploymentPartitionRow = partitionDO.getRow("DeploymentPartitions", deploymentPartitionCriteria);
                    final Criteria partitionSettingsCriteria = new Criteria(Column.getColumn("PartitionSettings", "DEPLOYMENT_PARTITION_ID"), deploymentPartitionRow.get("DEPLOYMENT_PARTITION_ID"), QueryConstants.EQUAL);
                    final Row partitionSettingsRow = partitionDO.getRow("PartitionSettings", partitionSettingsCriteria);
                    Boolean isPartitionOverwrite = false;
                    int partitionNumber = -1;
                    if (partitionSettingsRow != null) {
                        isPartitionOverwrite = (Integer.parseInt(partitionSettingsRow.get("PARTITION_TYPE").toString()) == 1);
                        partitionNumber = Integer.parseInt(partitionSettingsRow.get("TARGET_PARTITION_NUMBER").toString());
                    }
                    partitionMap.put("isPartitionOverwrite", isPartitionOverwrite);
                    // "partitionNumber" is reported only when the settings row has PARTITION_TYPE
                    // 1. With no settings row, overwrite is false and the -1 default is not
                    // exposed.
                    if (isPartitionOverwrite) {
                        partitionMap.put("partitionNumber", partitionNumber);
                    }
                }
                partitionsList.add(partitionMap);
            }
            return partitionsList;
        }
        catch (final DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting partition details..", (Throwable)e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Fetches the image's partitions and returns them through getPartitionsList. Both a missing
     * image and a missing ImagePartitions table become error responses wrapped in
     * WebApplicationException.
     */
    public List getPartitionsForImage(final Long imageID) {
        try {
            final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            final DataObject imageDO = ImagingUtil.getInstance().getImagePartitionDO(imageCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            return this.getPartitionsList(imageDO);
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Builds one entry per value in ImagingServiceConstants.PARTITION_TYPES, in that order. Types
     * 0, 1 and 2 get localized labels, and any other value keeps an empty label.
     */
    public List getPartitionTypes() {
        try {
            final List<Hashtable> partitionTypesList = new ArrayList<>();
            for (final Integer partitionType : ImagingServiceConstants.PARTITION_TYPES) {
                final Hashtable partitionTypeHash = new Hashtable();
                String partitionTypeLabel = "";
                switch (partitionType) {
                    case 0: {
                        partitionTypeLabel = I18N.getMsg("osd.common.NORMAL_PARTITION", new Object[0]);
                        break;
                    }
                    case 1: {
                        partitionTypeLabel = I18N.getMsg("osd.common.OS_PARTITION", new Object[0]);
                        break;
                    }
                    case 2: {
                        partitionTypeLabel = I18N.getMsg("osd.common.INTERNAL_PARTITION", new Object[0]);
                        break;
                    }
                }
                partitionTypeHash.put("partitionType", partitionType);
                partitionTypeHash.put("partitionTypeLabel", partitionTypeLabel);
                partitionTypesList.add(partitionTypeHash);
            }
            return partitionTypesList;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception while getting available Post deployment SID actions...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Counts the active successful images stored directly in the repository. For a repository
     * outside OSDConstants.LOCAL_OFFICE, it adds the active successful replications held there.
     * For example, 3 images plus 2 replicas return 5.
     */
    public Integer getImagesInRepository(final Long repositoryID, final Long remoteOfficeID) throws APIException {
        Integer imageCount = 0;
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), repositoryID, QueryConstants.EQUAL);
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageActiveCriteria());
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageSuccessCriteria());
            final DataObject imagesDO = ImagingUtil.getInstance().getImageDO(imageCriteria);
            if (!imagesDO.isEmpty()) {
                imageCount += imagesDO.size("ImageDetails");
            }
            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                Criteria replicatedImageCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
                replicatedImageCriteria = replicatedImageCriteria.and(ImagingUtil.getInstance().getReplicatedImageSuccessCriteria());
                replicatedImageCriteria = replicatedImageCriteria.and(ImagingUtil.getInstance().getReplicatedImageActiveCriteria());
                final DataObject imageReplicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails", replicatedImageCriteria);
                if (!imageReplicationDO.isEmpty()) {
                    imageCount += imageReplicationDO.size("ImageReplicationDetails");
                }
            }
        }
        catch (final DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting images count in repository...", (Throwable)e);
        }
        return imageCount;
    }

    /**
     * True when any image stored in the repository has an IMAGE_STATUS within
     * ImagingServiceConstants.IMAGE_CREATION_SUCCESS_INPROGRESS.
     */
    public Boolean isImageCreationProgressInRepository(final Long repositoryID) throws APIException {
        Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), repositoryID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), ImagingServiceConstants.IMAGE_CREATION_SUCCESS_INPROGRESS, QueryConstants.IN));
        final DataObject imagesDO = ImagingUtil.getInstance().getImageDO(criteria);
        return imagesDO != null && !imagesDO.isEmpty();
    }
    
    /**
     * Only images in IMAGE_STATUS 2 or 4 can be stopped, and the imaging client's agent must be
     * reachable. The stop request is sent first. Only after sendDataToAgent returns is the status
     * set to 7 with the localized remark, persisted, the image file removed from the share, and
     * the event logged.
     */
    public Map stopImageCreation(final Long imageID, final User user) {
        try {
            final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            final DataObject imageDO = ImagingUtil.getInstance().getImageResourceDO(imageCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            final int imageStatus = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString());
            if (imageStatus != 2 && imageStatus != 4) {
                throw new APIException("OSDIMAGE0025");
            }
            final Map imageMap = new HashMap();
            // getClientDetailsForImage chooses which client ID and resource type receive the
            // request, based on IMAGE_TYPE.
            final Hashtable clientHash = this.getClientDetailsForImage(imageDO);
            final Long clientID = Long.parseLong(clientHash.get("CLIENT_ID").toString());
            final String clientType = clientHash.get("OSD").toString();
            if (!OSDAgentUtil.getInstance().isAgentReachable(clientID, clientType, true)) {
                throw new APIException("OSDRESOURCE0004");
            }
            final String requestJSON = OSDImagingUtil.getInstance().getRequestJSON(imageID, 2);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON, clientType, true);
            // These writes happen after the send, so a failed send leaves the stored status
            // unchanged. The failure reaches the generic catch and is returned as a bare
            // WebApplicationException.
            imageDO.set("ImageDetails", "IMAGE_STATUS", 7);
            imageDO.set("ImageDetails", "REMARKS", I18N.getMsg("osd.imgLib.imaging.STOPPING_IMAGE", new Object[0]));
            SyMUtil.getPersistence().update(imageDO);
            OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
            imageMap.put("isImageStopRequestSent", true);
            this.logImageCreationStoppedEvent(imageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString(), user);
            return imageMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Caught exception while getting stopping Image creation...", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * Pausing requires IMAGE_STATUS 2 and a reachable agent. Request code 3 is sent, then the
     * status becomes 6 with a localized remark. No event is logged for a pause.
     */
    public Map pauseImageCreation(final Long imageID) {
        try {
            final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            final DataObject imageDO = ImagingUtil.getInstance().getImageResourceDO(imageCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            final int imageStatus = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString());
            if (imageStatus != 2) {
                throw new APIException("OSDIMAGE0003");
            }
            final Map imageMap = new HashMap();
            final Hashtable clientHash = this.getClientDetailsForImage(imageDO);
            final Long clientID = Long.parseLong(clientHash.get("CLIENT_ID").toString());
            final String clientType = clientHash.get("OSD").toString();
            if (!OSDAgentUtil.getInstance().isAgentReachable(clientID, clientType, true)) {
                throw new APIException("OSDRESOURCE0004");
            }
            final String requestJSON = OSDImagingUtil.getInstance().getRequestJSON(imageID, 3);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON, clientType, true);
            imageDO.set("ImageDetails", "IMAGE_STATUS", 6);
            imageDO.set("ImageDetails", "REMARKS", I18N.getMsg("osd.imgLib.imaging.PAUSING_IMAGE", new Object[0]));
            SyMUtil.getPersistence().update(imageDO);
            imageMap.put("isImagePauseRequestSent", true);
            return imageMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Caught exception while getting pausing Image creation...", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * Resuming requires IMAGE_STATUS 4. Request code 4 is sent, the status is set to 8, and the
     * event-timeout scheduler is started again for this single image.
     */
    public Map resumeImageCreation(final Long imageID) {
        try {
            final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            final DataObject imageDO = ImagingUtil.getInstance().getImageResourceDO(imageCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            final int imageStatus = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString());
            if (imageStatus != 4) {
                throw new APIException("OSDIMAGE0004");
            }
            final Map imageMap = new HashMap();
            final Hashtable clientHash = this.getClientDetailsForImage(imageDO);
            final Long clientID = Long.parseLong(clientHash.get("CLIENT_ID").toString());
            final String clientType = clientHash.get("OSD").toString();
            if (!OSDAgentUtil.getInstance().isAgentReachable(clientID, clientType, true)) {
                throw new APIException("OSDRESOURCE0004");
            }
            final String requestJSON = OSDImagingUtil.getInstance().getRequestJSON(imageID, 4);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON, clientType, true);
            imageDO.set("ImageDetails", "IMAGE_STATUS", 8);
            imageDO.set("ImageDetails", "REMARKS", I18N.getMsg("osd.imgLib.imaging.RESUMING_IMAGE", new Object[0]));
            SyMUtil.getPersistence().update(imageDO);
            final List<Long> imageIDs = new ArrayList<>();
            imageIDs.add(imageID);
            OSDUtil.getInstance().invokeEventTimeoutScheduler(imageIDs, 1);
            imageMap.put("isImageResumeRequestSent", true);
            return imageMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Caught exception while getting resuming Image creation...", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * A retry is allowed only from IMAGE_STATUS 0. Unlike stop, pause and resume, the request JSON
     * (code 17) goes through OSDImagingUtil.processImageDetails instead of sendDataToAgent.
     */
    public Map retryImageCreation(final Long imageID, final User user) {
        try {
            final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            final DataObject imageDO = ImagingUtil.getInstance().getImageResourceDO(imageCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            final int imageStatus = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString());
            if (imageStatus != 0) {
                throw new APIException("OSDIMAGE0005");
            }
            final Map imageMap = new HashMap();
            final Long osdResourceID = Long.parseLong(imageDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID").toString());
            final Hashtable clientHash = this.getClientDetailsForImage(imageDO);
            final Long clientID = Long.parseLong(clientHash.get("CLIENT_ID").toString());
            final String clientType = clientHash.get("OSD").toString();
            if (!OSDAgentUtil.getInstance().isAgentReachable(clientID, clientType, true)) {
                throw new APIException("OSDRESOURCE0004");
            }
            final String requestJSON = OSDImagingUtil.getInstance().getRequestJSON(imageID, 17);
            Boolean isRetryRequestSent;
            // The inner try keeps a failed retry from becoming an error response. On failure the
            // image is marked through updateImageReCreationFailed, and the response says false
            // instead.
            try {
                OSDImagingUtil.getInstance().processImageDetails(requestJSON, osdResourceID, clientID, clientType);
                imageDO.set("ImageDetails", "IMAGE_STATUS", 9);
                imageDO.set("ImageDetails", "REMARKS", I18N.getMsg("osd.imgLib.imaging.RETRYING_IMAGE", new Object[0]));
                SyMUtil.getPersistence().update(imageDO);
                isRetryRequestSent = true;
            }
            catch (final Exception e) {
                OSDImagingUtil.getInstance().updateImageReCreationFailed(imageID);
                isRetryRequestSent = false;
            }
            imageMap.put("isImageRetryRequestSent", isRetryRequestSent);
            // The timeout scheduler is started and the retry event is logged whether or not the
            // retry request succeeded.
            final List<Long> imageIDs = new ArrayList<>();
            imageIDs.add(imageID);
            OSDUtil.getInstance().invokeEventTimeoutScheduler(imageIDs, 1);
            this.logImageCreationRetryEvent(imageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString(), user);
            return imageMap;
        }
        catch (final APIException e2) {
            throw new WebApplicationException(APIResponse.errorResponse(e2));
        }
        catch (final Exception e3) {
            this.osdLogger.log(Level.WARNING, "Caught exception while getting retrying Image creation...", e3);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Chooses the agent endpoint for an image. IMAGE_TYPE 1 uses the OSD_RESOURCE_ID with type
     * "OSD". Any other type uses the ImagingClientID CLIENT_ID when that table is loaded, else the
     * image's TIMESTAMP column, both with type "OSDA". The type is stored under the key "OSD",
     * which is the key every caller here reads.
     */
    public Hashtable getClientDetailsForImage(final DataObject imageDO) throws APIException {
        try {
            final Hashtable clientHash = new Hashtable();
            Long clientID = null;
            String resourceType = null;
            final int imageType = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_TYPE").toString());
            if (imageType == 1) {
                clientID = (Long) imageDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID");
                resourceType = "OSD";
            }
            else if (imageDO.containsTable("ImagingClientID")) {
                clientID = (Long) imageDO.getFirstValue("ImagingClientID", "CLIENT_ID");
                resourceType = "OSDA";
            }
            else {
                clientID = (Long) imageDO.getFirstValue("ImageDetails", "TIMESTAMP");
                resourceType = "OSDA";
            }
            clientHash.put("CLIENT_ID", clientID);
            clientHash.put("OSD", resourceType);
            return clientHash;
        }
        catch (final DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting client ID for Image..", (Throwable)e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Single-ID form: wraps the ID in a list and delegates to the shared list form.
     */
    public Map deleteImage(final Long imageID, final User user) {
        try {
            final List imageIDList = new ArrayList();
            imageIDList.add(imageID);
            return deleteImage(imageIDList, user);
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Request-body form. "imageIDs" is required (GENERIC0003 otherwise) and is cast to ArrayList,
     * so the body must hold a list of IDs under that key.
     */
    public Map deleteImage(final Map imageMap, final User user) {
        try {
            if (!imageMap.containsKey("imageIDs")) {
                throw new APIException("GENERIC0003", null, new String[] { "imageIDs" });
            }
            final List imageIDList = (ArrayList) imageMap.get("imageIDs");
            return deleteImage(imageIDList, user);
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Deletes a batch of active images as one unit. Any found image that is used by a
     * DeploymentTemplate with STATUS 1, or that has a replication in
     * ImagingServiceConstants.NON_TERMINATED_REPLICATIONS, blocks the whole batch. IDs that match
     * no active image are left out of the query and do not cause an error on their own.
     */
    private Map deleteImage(final List imageList, final User user) throws APIException {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageList.toArray(), QueryConstants.IN);
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageActiveCriteria());
            final DataObject imageDO = ImagingUtil.getInstance().getImageUsageDO(imageCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            final Row templateRow = imageDO.getRow("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL));
            if (templateRow != null) {
                throw new APIException("OSDIMAGE0006");
            }
            final Row replicationRow = imageDO.getRow("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), ImagingServiceConstants.NON_TERMINATED_REPLICATIONS, QueryConstants.IN));
            if (replicationRow != null) {
                throw new APIException("OSDIMAGE0007");
            }
            final Map imageMap = new HashMap();
            // Names are collected before any change so that the deletion event lists every image
            // in the batch, comma-separated.
            final List imageNamesToDelete = DBUtil.getColumnValuesAsList(imageDO.getRows("ImageDetails"), "IMAGE_NAME");
            // Marks the replication rows in this same DataObject. Those changes are written by the
            // single update further down, together with the image STATUS change.
            this.deleteReplicatedImages(imageDO);
            final Iterator<Row> imageIte = imageDO.getRows("ImageDetails");
            while (imageIte.hasNext()) {
                final Long imageID = Long.parseLong(imageIte.next().get("IMAGE_ID").toString());
                // The share file and imaging log folder are removed for each image before the
                // database update. A failure in log removal is only logged and does not stop the
                // deletion.
                OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
                this.deleteImagingLogs(imageID);
            }
            // Deletion is a status change on the rows (STATUS 2), not a row removal. Because these
            // rows no longer match the active criteria, later lookups skip them.
            imageDO.set("ImageDetails", "STATUS", 2);
            SyMUtil.getPersistence().update(imageDO);
            imageMap.put("isImageDeleted", true);
            this.logImageDeletedEvent(imageNamesToDelete, user);
            return imageMap;
        }
        catch (final APIException e) {
            throw e;
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while deleting image..", e2);
            throw new APIException("GENERIC0005", e2.getMessage(), new String[0]);
        }
    }

    /**
     * Sends the deletion to each remote office holding a replica, then stamps the replication rows
     * with REPLICATION_STATUS -2, the localized DELETED remark and the current time. The rows are
     * only changed in memory, so the caller must persist the DataObject.
     */
    public Boolean deleteReplicatedImages(final DataObject imageDO) throws APIException {
        try {
            for (Iterator replicationIte = imageDO.getRows("ImageReplicationDetails"); replicationIte.hasNext();) {
                final Row replicationRow = (Row)replicationIte.next();
                final Row imageRow = imageDO.getRow("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), QueryConstants.EQUAL));
                final Row roRow = imageDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), replicationRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
                // Each replication needs its image row and branch-office relation inside the same
                // DataObject. Any failure, this check included, is logged and surfaces as
                // GENERIC0005 carrying the original message.
                if (replicationRow == null || imageRow == null || roRow == null) {
                    throw new APIException("OSDIMAGE0001");
                }
                OSDRemoteOfficeUtil.getInstance().handleJSONForDeletedImageReplications(replicationRow, imageRow, roRow);
            }
            if (imageDO.containsTable("ImageReplicationDetails")) {
                imageDO.set("ImageReplicationDetails", "REPLICATION_STATUS", -2);
                imageDO.set("ImageReplicationDetails", "REMARKS", I18N.getMsg("osd.ro.imagereplication.DELETED", new Object[0]));
                imageDO.set("ImageReplicationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
            }
            return true;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while deleting Replicated images..", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Removes the image's log folder and records how much space it held. The size is measured
     * before deletion because afterwards the folder is gone. Every exception is caught and logged,
     * so a caller's deletion flow never fails here.
     */
    private void deleteImagingLogs(final Long imageID) {
        try {
            final String imagingLogFolderPath = this.getImagingLogsFolder(imageID);
            final FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            if (fileAccessAPI.isFileExists(imagingLogFolderPath)) {
                final Long logFolderSize = OSDUtil.getInstance().getFolderSize(imagingLogFolderPath, null);
                fileAccessAPI.deleteDirectory(imagingLogFolderPath);
                // The existence re-check only adds an INFO line. The deletion entry is still
                // recorded with the size measured earlier.
                if (fileAccessAPI.isFileExists(imagingLogFolderPath)) {
                    this.osdLogger.log(Level.INFO, "Imaging log deletion failed for Image ID {0}", imageID);
                }
                OSDLogUtil.getInstance().addLogDeletionEntry(1, imageID, 0L, 0L, logFolderSize);
                this.osdLogger.log(Level.INFO, "Imaging log deleted successfully for Image ID {0}", imageID);
            }
        }
        catch (final Exception exception) {
            this.osdLogger.log(Level.WARNING, "Exception in deleting imaging logs...", exception);
        }
    }

    /**
     * Resolves to <installation dir>/logs/osDeployer/imagingLogs/<imageID>, using the platform
     * file separator.
     */
    private String getImagingLogsFolder(final Long imageID) throws Exception {
        return SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs" + File.separator + imageID;
    }

    /**
     * Starts replication of one image to the remote offices listed in the body. Both
     * "remoteOfficeDetails" and "isOnDemandReplication" are required, and the first missing one is
     * named in the error. The repositories are checked first, then the image itself, before any
     * replication record is written.
     */
    public Map initiateImageReplication(final Long imageID, final Map imageReplicationMap, final User user) {
        try {
            final String missingParam = !imageReplicationMap.containsKey("remoteOfficeDetails") ? "remoteOfficeDetails" : (!imageReplicationMap.containsKey("isOnDemandReplication") ? "isOnDemandReplication" : null);
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[] { missingParam });
            }
            final List remoteOfficeList = (List) imageReplicationMap.get("remoteOfficeDetails");
            this.repositoryService.validateRemoteOfficeRepositories(remoteOfficeList);
            final Boolean isOnDemandReplication = Boolean.parseBoolean(imageReplicationMap.get("isOnDemandReplication").toString());
            // The rate stays -1 for scheduled replication. It is required only when
            // isOnDemandReplication is true, otherwise GENERIC0003 names "dataTransferRate".
            Long dataTransferRate = -1L;
            if (isOnDemandReplication) {
                if (!imageReplicationMap.containsKey("dataTransferRate")) {
                    throw new APIException("GENERIC0003", null, new String[] { "dataTransferRate" });
                }
                dataTransferRate = Long.parseLong(imageReplicationMap.get("dataTransferRate").toString());
            }
            final List imageList = new ArrayList();
            imageList.add(imageID);
            this.validateImagesForReplication(imageList);
            this.constructAndInitiateImageReplication(remoteOfficeList, imageList, isOnDemandReplication, dataTransferRate, user);
            final Map responseMap = new HashMap();
            responseMap.put("isImageReplicationInitiated", true);
            return responseMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Caught exception while initiating Image replication...", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * Builds one JSON object per remote office, each holding the full list of image/repository
     * pairs, so 2 offices and 3 images give 2 objects of 3 entries each. The whole array is handed
     * to OSDRemoteOfficeUtil under the requesting user's ID. Each office map must carry
     * "remoteOfficeID" and "repositoryID".
     */
    public void constructAndInitiateImageReplication(final List remoteOfficeList, final List imageList, final Boolean isOnDemandReplication, final Long dataTransferRate, final User user) throws APIException {
        try {
            final JSONArray roImageReplicationJSONArray = new JSONArray();
            for (final Object remoteOfficeRepoObj : remoteOfficeList) {
                final Map remoteOfficeRepoMap = (Map)remoteOfficeRepoObj;
                final Long remoteOfficeToReplicate = Long.parseLong(remoteOfficeRepoMap.get("remoteOfficeID").toString());
                final Long repositoryToReplicate = Long.parseLong(remoteOfficeRepoMap.get("repositoryID").toString());
                final JSONObject roImageReplicationJSONObject = new JSONObject();
                final JSONArray imageReplicationJSONArray = new JSONArray();
                for (final Object imageID : imageList) {
                    final JSONObject imageReplicationJSONObject = new JSONObject();
                    imageReplicationJSONObject.put("IMAGE_ID", (Object)Long.parseLong(imageID.toString()));
                    imageReplicationJSONObject.put("SHARE_REPOSITORY_ID", repositoryToReplicate);
                    imageReplicationJSONArray.put(imageReplicationJSONObject);
                }
                roImageReplicationJSONObject.put("ImageReplicationDetails", imageReplicationJSONArray);
                roImageReplicationJSONObject.put("BRANCH_OFFICE_ID", remoteOfficeToReplicate);
                roImageReplicationJSONObject.put("IS_ON_DEMAND", isOnDemandReplication);
                roImageReplicationJSONObject.put("DATA_TRANSFER_RATE", dataTransferRate);
                roImageReplicationJSONArray.put(roImageReplicationJSONObject);
            }
            OSDRemoteOfficeUtil.getInstance().addImageReplicationDetails(roImageReplicationJSONArray, user.getUserID());
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while initiating Image replication...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Only an active, successful image stored in the local office can be validated (OSDIMAGE0017
     * otherwise). The .osdi file must then be reachable on its share using the repository's
     * credential, otherwise OSDIMAGE0009 is thrown.
     */
    public Map validateImage(final Long imageID) {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageActiveCriteria()).and(ImagingUtil.getInstance().getImageSuccessCriteria());
            final DataObject imageDO = ImagingUtil.getInstance().getImageLocationDO(imageCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            final Long remoteOfficeID = Long.parseLong(imageDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                throw new APIException("OSDIMAGE0017");
            }
            final Map responseMap = new HashMap();
            String imagePath = imageDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
            // Uses the same separator rule as the template path, for example "\\srv\share" plus
            // "Win10" gives "\\srv\share\Win10.osdi".
            imagePath = ((imagePath.lastIndexOf("\\") == imagePath.length() - 1) ? imagePath : (imagePath + "\\")) + imageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString() + ".osdi";
            final Long credentialID = Long.parseLong(imageDO.getFirstValue("ShareRepository", "SHARE_CREDENTIAL_ID").toString());
            final Boolean isImageAvailable = this.validateImageFilePath(imagePath, credentialID);
            if (!isImageAvailable) {
                throw new APIException("OSDIMAGE0009");
            }
            // Any "$" anywhere in the path sets the hidden-share flag.
            final Boolean isImageInHiddenShare = imagePath.contains("$");
            responseMap.put("isImageInHiddenShare", isImageInHiddenShare);
            responseMap.put("isImageFileAvailable", true);
            return responseMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final DataAccessException e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while validating Image...", (Throwable)e2);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Succeeds silently for an active, successful image and throws OSDIMAGE0001 otherwise. The
     * result is not returned.
     */
    public void validateExistingImage(final Long imageID) throws APIException {
        Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
        imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageSuccessCriteria()).and(ImagingUtil.getInstance().getImageActiveCriteria());
        final DataObject imageDO = ImagingUtil.getInstance().getImageDO(imageCriteria);
        if (imageDO == null || imageDO.isEmpty()) {
            throw new APIException("OSDIMAGE0001");
        }
    }

    /**
     * Every ID must resolve to an active, successful image (compared by count), and the images
     * must sit in the local office. Then each image file is probed on its share. The problems
     * found are reported with fixed precedence: unavailable files first, then hidden shares, then
     * disallowed repository names. Each error carries the affected names joined by commas.
     */
    public void validateImagesForReplication(final List imageIDs) throws APIException {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageIDs.toArray(), QueryConstants.IN);
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageSuccessCriteria()).and(ImagingUtil.getInstance().getImageActiveCriteria());
            final DataObject imageDO = ImagingUtil.getInstance().getImageLocationDO(imageCriteria);
            if (imageIDs.size() != imageDO.size("ImageDetails")) {
                throw new APIException("OSDIMAGE0001");
            }
            // The branch office is read with getFirstValue, so this check uses the first relation
            // row in the DataObject.
            final Long remoteOfficeID = Long.parseLong(imageDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                throw new APIException("OSDIMAGE0008");
            }
            final StringJoiner unAvailableImages = new StringJoiner(",");
            final StringJoiner imagesInHiddenShare = new StringJoiner(",");
            final StringJoiner imagesInDisallowedRepo = new StringJoiner(",");
            final Iterator<Row> imageIte = imageDO.getRows("ImageDetails");
            while (imageIte.hasNext()) {
                final Row imageRow = imageIte.next();
                final Row repoRow = imageDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageRow.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL));
                final String imageName = imageRow.get("IMAGE_NAME").toString();
                String imagePath = repoRow.get("STORAGE_LOCATION").toString();
                final String repoName = repoRow.get("SHARE_REPOSITORY_NAME").toString();
                imagePath = ((imagePath.lastIndexOf("\\") == imagePath.length() - 1) ? imagePath : (imagePath + "\\")) + imageName + ".osdi";
                final Long credentialID = Long.parseLong(repoRow.get("SHARE_CREDENTIAL_ID").toString());
                final Boolean isImageAvailable = this.validateImageFilePath(imagePath, credentialID);
                if (!isImageAvailable) {
                    unAvailableImages.add(imageName);
                }
                final Boolean isImageInHiddenShare = imagePath.contains("$");
                if (isImageInHiddenShare) {
                    imagesInHiddenShare.add(imageName);
                }
                // Repository names are lower-cased before being matched against
                // RepositoryServiceConstants.DISALLOWED_SHARE_NAMES.
                if (Arrays.asList(RepositoryServiceConstants.DISALLOWED_SHARE_NAMES).contains(repoName.toLowerCase())) {
                    imagesInDisallowedRepo.add(imageName);
                }
            }
            if (unAvailableImages.length() > 0) {
                if (unAvailableImages.length() == 1) {
                    throw new APIException("OSDIMAGE0009");
                }
                throw new APIException("OSDIMAGE0009", "osd.imgLib.imaging.IMAGES_NOT_AVAILABLE", new String[] { unAvailableImages.toString() });
            }
            else if (imagesInHiddenShare.length() > 0) {
                if (imagesInHiddenShare.length() == 1) {
                    throw new APIException("OSDIMAGE0010");
                }
                throw new APIException("OSDIMAGE0010", "osd.imgLib.imaging.IMAGES_IN_HIDDEN_REPO", new String[] { imagesInHiddenShare.toString() });
            }
            else if (imagesInDisallowedRepo.length() > 0) {
                if (imagesInDisallowedRepo.length() == 1) {
                    throw new APIException("OSDIMAGE0026");
                }
                throw new APIException("OSDIMAGE0026", "osd.imgLib.imaging.IMAGES_IN_DISALLOWED_REPO", new String[] { imagesInDisallowedRepo.toString() });
            }
        }
        catch (final APIException e) {
            throw e;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while validating images for replication...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Delegates to RepositoryService.validateSharePath in file mode with the given credential.
     * Only the "isRepositoryReachable" flag of its response is returned.
     */
    public Boolean validateImageFilePath(final String imagePath, final Long credentialID) throws APIException {
        final Map repositoryMap = new HashMap();
        repositoryMap.put("repositoryPath", imagePath);
        repositoryMap.put("isFilePath", true);
        repositoryMap.put("credentialID", credentialID);
        return Boolean.parseBoolean(this.repositoryService.validateSharePath(repositoryMap, false).get("isRepositoryReachable").toString());
    }

    /**
     * Records one event for a whole deletion batch, with the image names joined by commas as the
     * single message argument. Logging failures are swallowed, so the deletion result is
     * unaffected.
     */
    private void logImageDeletedEvent(final List imageNameList, final User user) {
        try {
            final StringJoiner imageNames = new StringJoiner(",");
            for (final Object imageName : imageNameList) {
                imageNames.add(imageName.toString());
            }
            final String i18nKey = "osd.imgLib.imaging.IMAGE_DELETED_EVENT";
            final Object i18nArgs = imageNames.toString();
            DCEventLogUtil.getInstance().addEvent(10005, user.getName(), null, i18nKey, i18nArgs, false);
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while logging Image deleted event...", e);
        }
    }

    /**
     * Failures here are only logged, so an image that has already been stopped is still reported
     * as stopped.
     */
    private void logImageCreationStoppedEvent(final String imageName, final User user) {
        try {
            final String i18nKey = "osd.imgLib.imaging.IMAGE_STOP_EVENT";
            final Object i18nArgs = imageName;
            DCEventLogUtil.getInstance().addEvent(10003, user.getName(), null, i18nKey, i18nArgs, false);
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while logging Image creation stopped event...", e);
        }
    }

    /**
     * Like the stop event, errors are swallowed so that the retry response is returned regardless.
     */
    private void logImageCreationRetryEvent(final String imageName, final User user) {
        try {
            final String i18nKey = "osd.imgLib.imaging.IMAGE_RETRY_EVENT";
            final Object i18nArgs = imageName;
            DCEventLogUtil.getInstance().addEvent(10004, user.getName(), null, i18nKey, i18nArgs, false);
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while logging Image creation retry event...", e);
        }
    }

    /**
     * Loads the complete image record, builds the base map with the replicated-office list, then
     * replaces the imaged-computer details with ones taken from this same DataObject. It adds
     * partitions and settings, which both require their tables and otherwise fail with
     * GENERIC0005.
     */
    public Map getImageDetails(final Long imageID) {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageActiveCriteria());
            final DataObject imageDO = ImagingUtil.getInstance().getCompleteImageDO(imageCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            final Row imageRow = imageDO.getRow("ImageDetails");
            final Row repoRow = imageDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageRow.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL));
            final Row repoRORow = imageDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), repoRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
            final Row roRow = imageDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), repoRORow.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
            final Map imageMap = this.getImageDetailsForTemplate(imageRow, repoRow, roRow, null);
            imageMap.put("imagedComputerDetails", this.getImagedComputerDetails(imageDO));
            imageMap.put("partitions", this.getPartitionsList(imageDO));
            imageMap.put("imageSettings", this.getImageSettings(imageDO));
            return imageMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while fetching image details...", e2);
            throw new WebApplicationException();
        }
    }

    private Map getImageSettings(final DataObject imageDO) throws APIException {
        try {
            if (!imageDO.containsTable("OSImagingAttributes")) {
                this.osdLogger.log(Level.WARNING, "No Image settings...");
                throw new APIException("GENERIC0005");
            }
            final Map imageSettingsMap = new HashMap();
            imageSettingsMap.put("compressionLevel", imageDO.getFirstValue("OSImagingAttributes", "COMPRESSION_TYPE"));
            imageSettingsMap.put("memoryUsage", imageDO.getFirstValue("OSImagingAttributes", "MEMORY_USAGE_LEVEL"));
            return imageSettingsMap;
        }
        catch (final DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting image settings..", (Throwable)e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Returns the status, remark, localized start and end times, duration, error-code details and
     * progress for an active image. showRetry stays false unless an error code row exists.
     */
    public Map getImageStatusDetails(final Long imageID) {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageActiveCriteria());
            final DataObject imageDO = ImagingUtil.getInstance().getImageStatusDO(imageCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            final Map imageStatusMap = new HashMap();
            final int imageStatus = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString());
            Boolean showRetry = false;
            imageStatusMap.put("imageStatus", imageStatus);
            imageStatusMap.put("imageRemarks", imageDO.getFirstValue("ImageDetails", "REMARKS"));
            final Long lastUpdatedTime = Long.parseLong(imageDO.getFirstValue("ImageDetails", "LAST_UPDATED_TIME").toString());
            final Long imageStartTime = Long.parseLong(imageDO.getFirstValue("ImageDetails", "IMAGE_INITIATED_TIME").toString());
            final Long imageCompletedTime = Long.parseLong(imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_TIME").toString());
            // A negative IMAGE_CREATED_TIME means the run is still going, so the duration runs up
            // to now. For example, start 1,000 and end 61,000 give 60,000 ms.
            final Long duration = (imageCompletedTime >= 0L) ? (imageCompletedTime - imageStartTime) : (System.currentTimeMillis() - imageStartTime);
            imageStatusMap.put("imageStartTime", OSDUtil.getInstance().getDateString(imageStartTime));
            imageStatusMap.put("imageCompletedTime", OSDUtil.getInstance().getDateString(imageCompletedTime));
            imageStatusMap.put("imageDuration", OSDUtil.getInstance().getDurationString(duration));
            if (imageDO.containsTable("ImageErrorCode")) {
                final int errorCode = Integer.parseInt(imageDO.getFirstValue("ImageErrorCode", "SYSTEM_ERROR_CODE").toString());
                final String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "IMAGE CREATION");
                imageStatusMap.put("imageReadKBurl", readKBURL);
                // The error code is checked against the credential and network code lists
                // separately, so a code can set both flags, one or neither.
                final Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? true : false;
                final Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? true : false;
                imageStatusMap.put("isCredentialError", isCredentialError);
                imageStatusMap.put("isNetworkError", isNetworkError);
                // Retry is offered only for status 0, when the last update is under 14,400,000 ms
                // (four hours) old, and when the error code is not in
                // RETRY_NOT_ALLOWED_ERROR_CODES.
                showRetry = (imageStatus == 0 && System.currentTimeMillis() - lastUpdatedTime < 14400000L && !Arrays.asList(OSDAgentConstants.RETRY_NOT_ALLOWED_ERROR_CODES).contains(errorCode));
            }
            imageStatusMap.put("showRetry", showRetry);
            this.addImageProgressDetails(imageStatusMap, imageDO);
            return imageStatusMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while fetching image status details...", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * Splits the progress rows. The row with PARTITION_ID -1 becomes "overallProgress", and the
     * others form "partitionsProgress". The partition key is added only when at least one
     * partition row exists, and if several -1 rows appear the last one read wins.
     */
    private void addImageProgressDetails(final Map imageStatusMap, final DataObject imageDO) throws DataAccessException {
        final List partitionProgressList = new ArrayList();
        final Long averageSpeed = Long.parseLong(imageDO.getFirstValue("ImageDetails", "AVERAGE_SPEED").toString());
        final Iterator imageProgressIte = imageDO.getRows("ImageInProgress");
        while (imageProgressIte.hasNext()) {
            final Row imageProgressRow = (Row)imageProgressIte.next();
            final Long partitionID = Long.parseLong(imageProgressRow.get("PARTITION_ID").toString());
            final Long totalSize = Long.parseLong(imageProgressRow.get("IMAGE_SIZE").toString());
            final Long completedSize = Long.parseLong(imageProgressRow.get("COMPLETED_SIZE").toString());
            final Long speed = Long.parseLong(imageProgressRow.get("SPEED").toString());
            // ESTIMATED_TIME is multiplied by 1000, for example 90 becomes 90,000, so that
            // getDurationString gets the same unit as the millisecond durations above.
            final Long estimatedTime = Long.parseLong(imageProgressRow.get("ESTIMATED_TIME").toString()) * 1000L;
            final Map imageProgressMap = new HashMap();
            imageProgressMap.put("totalSize", totalSize);
            imageProgressMap.put("completedSize", completedSize);
            imageProgressMap.put("completedPercent", imageProgressRow.get("COMPLETED_PERCENT"));
            imageProgressMap.put("speed", SYMClientUtil.convertBytesToGBorMB((long)speed) + "/sec");
            imageProgressMap.put("estimatedTime", OSDUtil.getInstance().getDurationString(estimatedTime));
            if (partitionID == -1L) {
                // A negative AVERAGE_SPEED leaves "averageSpeed" out of the overall entry.
                if (averageSpeed >= 0L) {
                    imageProgressMap.put("averageSpeed", SYMClientUtil.convertBytesToGBorMB((long)averageSpeed) + "/sec");
                }
                imageStatusMap.put("overallProgress", imageProgressMap);
            }
            else {
                imageProgressMap.put("partitionID", partitionID);
                partitionProgressList.add(imageProgressMap);
            }
        }
        if (!partitionProgressList.isEmpty()) {
            imageStatusMap.put("partitionsProgress", partitionProgressList);
        }
    }
    
    /**
     * Lists an image's replications, always excluding REPLICATION_STATUS -2. A status filter of -1
     * or -4 matches both -1 and -4. For example, asking for -4 uses {-4, -1}, and asking for -2
     * matches nothing.
     */
    public List getImageReplicationDetails(final Long imageID, final Integer replicationStatus) {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), -2, QueryConstants.NOT_EQUAL));
            if (replicationStatus != null) {
                final HashSet<Integer> replicationStatusSet = new HashSet<>();
                replicationStatusSet.add(replicationStatus);
                if (replicationStatus == -1 || replicationStatus == -4) {
                    replicationStatusSet.add(-1);
                    replicationStatusSet.add(-4);
                }
                imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), replicationStatusSet.toArray(), QueryConstants.IN));
            }
            return this.getImageReplicationDetails(imageCriteria);
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Same status rules as the image form, scoped to the repositories of one branch office. The
     * APIException is passed to the caller here instead of being wrapped.
     */
    public List getRemoteOfficeImageReplicationDetails(final Long remoteOfficeID, final Integer replicationStatus) throws APIException {
        Criteria imageCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
        imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), -2, QueryConstants.NOT_EQUAL));
        if (replicationStatus != null) {
            final HashSet<Integer> replicationStatusSet = new HashSet<>();
            replicationStatusSet.add(replicationStatus);
            if (replicationStatus == -1 || replicationStatus == -4) {
                replicationStatusSet.add(-1);
                replicationStatusSet.add(-4);
            }
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), replicationStatusSet.toArray(), QueryConstants.IN));
        }
        return this.getImageReplicationDetails(imageCriteria);
    }

    /**
     * Builds one map per replication row, joining image, progress, repository, relation and branch
     * office rows from one DataObject. Progress and error details are added only when those rows
     * exist.
     */
    public List getImageReplicationDetails(final Criteria criteria) throws APIException {
        try {
            final List imageReplicationList = new ArrayList();
            final DataObject imageDO = ImagingUtil.getInstance().getImageReplicationDO(criteria);
            for (final Iterator<Row> imageIte = imageDO.getRows("ImageReplicationDetails"); imageIte.hasNext();) {
                final Map imageReplicationMap = new HashMap();
                final Row imageReplicationRow = imageIte.next();
                final Row imageRow = imageDO.getRow("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageReplicationRow.get("IMAGE_ID"), QueryConstants.EQUAL));
                // The progress row is optional, and the progress keys are missing for replications
                // that have none.
                final Row replicationProgressRow = imageDO.getRow("ImageReplicationProgress", new Criteria(Column.getColumn("ImageReplicationProgress", "IMAGE_REPLICATION_ID"), imageReplicationRow.get("IMAGE_REPLICATION_ID"), QueryConstants.EQUAL));
                final Row repoRow = imageDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageReplicationRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
                final Row repoRORow = imageDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), imageReplicationRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
                final Row roRow = imageDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), repoRORow.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
                imageReplicationMap.put("imageID", imageRow.get("IMAGE_ID"));
                imageReplicationMap.put("imageName", imageRow.get("IMAGE_NAME"));
                imageReplicationMap.put("operatingSystem", imageRow.get("CAPTURED_OS"));
                imageReplicationMap.put("imageSize", imageRow.get("IMAGE_SIZE"));
                imageReplicationMap.put("repositoryPath", repoRow.get("STORAGE_LOCATION"));
                imageReplicationMap.put("remoteOfficeID", roRow.get("BRANCH_OFFICE_ID"));
                imageReplicationMap.put("remoteOfficeName", roRow.get("BRANCH_OFFICE_NAME"));
                this.includeReplicationDetails(imageReplicationRow, imageReplicationMap);
                if (replicationProgressRow != null) {
                    this.includeReplicationProgress(replicationProgressRow, imageReplicationMap);
                }
                final Row replicationErrorRow = imageDO.getRow("ImageReplicationErrorCode", new Criteria(Column.getColumn("ImageReplicationErrorCode", "IMAGE_REPLICATION_ID"), imageReplicationRow.get("IMAGE_REPLICATION_ID"), QueryConstants.EQUAL));
                if (replicationErrorRow != null) {
                    final int errorCode = Integer.parseInt(replicationErrorRow.get("SYSTEM_ERROR_CODE").toString());
                    final String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "IMAGE REPLICATION");
                    imageReplicationMap.put("imageReadKBurl", readKBURL);
                    final Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? true : false;
                    final Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? true : false;
                    imageReplicationMap.put("isCredentialError", isCredentialError);
                    imageReplicationMap.put("isNetworkError", isNetworkError);
                }
                imageReplicationList.add(imageReplicationMap);
            }
            return imageReplicationList;
        }
        catch (final APIException e) {
            throw e;
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while fetching image replication details...", e2);
            throw new APIException("GENERIC0005", e2.getMessage(), new String[0]);
        }
    }

    /**
     * Copies replication identity, status, type and timing. isImageAvailable is true only for
     * IMAGE_STATUS 1, and the duration uses the same rule as image creation: a negative completion
     * time means the duration runs up to now.
     */
    private void includeReplicationDetails(final Row imageReplicationRow, final Map imageReplicationMap) throws Exception {
        imageReplicationMap.put("replicationID", imageReplicationRow.get("IMAGE_REPLICATION_ID"));
        imageReplicationMap.put("replicationStatus", imageReplicationRow.get("REPLICATION_STATUS"));
        imageReplicationMap.put("isImageAvailable", Integer.parseInt(imageReplicationRow.get("IMAGE_STATUS").toString()) == 1);
        // The stored rate is multiplied by 1024 before byte formatting, for example 512 becomes
        // 524,288 bytes, shown with "/sec".
        final Long dataTransferRate = Long.parseLong(imageReplicationRow.get("DATA_TRANSFER_RATE").toString()) * 1024L;
        imageReplicationMap.put("dataTransferRate", SYMClientUtil.convertBytesToGBorMB((long)dataTransferRate) + "/sec");
        imageReplicationMap.put("replicationRemarks", imageReplicationRow.get("REMARKS"));
        imageReplicationMap.put("replicationType", imageReplicationRow.get("REPLICATION_TYPE"));
        imageReplicationMap.put("isOnDemandReplication", imageReplicationRow.get("IS_ON_DEMAND"));
        final Long replicationStartTime = Long.parseLong(imageReplicationRow.get("REPLICATION_INITIATED_TIME").toString());
        final Long replicationCompletedTime = Long.parseLong(imageReplicationRow.get("REPLICATION_COMPLETED_TIME").toString());
        final Long duration = (replicationCompletedTime >= 0L) ? (replicationCompletedTime - replicationStartTime) : (System.currentTimeMillis() - replicationStartTime);
        imageReplicationMap.put("replicationStartTime", OSDUtil.getInstance().getDateString(replicationStartTime));
        imageReplicationMap.put("replicationCompletedTime", OSDUtil.getInstance().getDateString(replicationCompletedTime));
        imageReplicationMap.put("replicationDuration", OSDUtil.getInstance().getDurationString(duration));
    }

    /**
     * Adds size, percent, formatted speed and the remaining time, converted with the same
     * multiply-by-1000 rule as image progress.
     */
    private void includeReplicationProgress(final Row replicationProgressRow, final Map imageReplicationMap) {
        final Long totalSize = Long.parseLong(replicationProgressRow.get("TOTAL_SIZE").toString());
        final Long completedSize = Long.parseLong(replicationProgressRow.get("COMPLETED_SIZE").toString());
        final Long speed = Long.parseLong(replicationProgressRow.get("TOTAL_SPEED").toString());
        final Long estimatedTime = Long.parseLong(replicationProgressRow.get("ESTIMATED_TIME").toString()) * 1000L;
        imageReplicationMap.put("totalSize", totalSize);
        imageReplicationMap.put("completedSize", completedSize);
        imageReplicationMap.put("completedPercent", replicationProgressRow.get("COMPLETED_PERCENT"));
        imageReplicationMap.put("speed", new StringBuilder().append(SYMClientUtil.convertBytesToGBorMB((long)speed)).append("/sec").toString());
        imageReplicationMap.put("estimatedTime", OSDUtil.getInstance().getDurationString(estimatedTime));
    }

    /**
     * One entry per value in ImagingServiceConstants.AVAILABLE_COMPRESSION_LEVELS. Levels 0 to 3
     * get localized labels, and any other level keeps an empty label.
     */
    public List<Map> getAvailableCompressionLevels() {
        try {
            final List<Map> compressionLevelList = new ArrayList<>();
            for (final Integer compressionLevel : ImagingServiceConstants.AVAILABLE_COMPRESSION_LEVELS) {
                final Map compressionLevelMap = new HashMap();
                String compressionLevelLabel = "";
                switch (compressionLevel) {
                    case 0: {
                        compressionLevelLabel = I18N.getMsg("osd.imaging.online.NO_COMPRESSION", new Object[0]);
                        break;
                    }
                    case 1: {
                        compressionLevelLabel = I18N.getMsg("osd.common.LOW", new Object[0]);
                        break;
                    }
                    case 2: {
                        compressionLevelLabel = I18N.getMsg("osd.common.MEDIUM", new Object[0]);
                        break;
                    }
                    case 3: {
                        compressionLevelLabel = I18N.getMsg("osd.common.HIGH", new Object[0]);
                        break;
                    }
                }
                compressionLevelMap.put("compressionLevel", compressionLevel);
                compressionLevelMap.put("compressionLevelLabel", compressionLevelLabel);
                compressionLevelList.add(compressionLevelMap);
            }
            return compressionLevelList;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception while getting available compression levels...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * One entry per value in ImagingServiceConstants.AVAILABLE_MEMORY_USAGE. Levels 0 to 2 map to
     * LOW, MEDIUM and HIGH. Unknown levels keep an empty label.
     */
    public List<Map> getAvailableMemoryUsageLevels() {
        try {
            final List<Map> memoryUsageLevelList = new ArrayList<>();
            for (final Integer memoryUsageLevel : ImagingServiceConstants.AVAILABLE_MEMORY_USAGE) {
                final Map memoryUsageLevelMap = new HashMap();
                String memoryUsageLevelLabel = "";
                switch (memoryUsageLevel) {
                    case 0: {
                        memoryUsageLevelLabel = I18N.getMsg("osd.common.LOW", new Object[0]);
                        break;
                    }
                    case 1: {
                        memoryUsageLevelLabel = I18N.getMsg("osd.common.MEDIUM", new Object[0]);
                        break;
                    }
                    case 2: {
                        memoryUsageLevelLabel = I18N.getMsg("osd.common.HIGH", new Object[0]);
                        break;
                    }
                }
                memoryUsageLevelMap.put("memoryUsage", memoryUsageLevel);
                memoryUsageLevelMap.put("memoryUsageLabel", memoryUsageLevelLabel);
                memoryUsageLevelList.add(memoryUsageLevelMap);
            }
            return memoryUsageLevelList;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception while getting available memory usage levels...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Stops a replication by its ID. Status -4 takes its own route through
     * stopSGSSyncInProgressImageReplication and returns without logging an event. Otherwise only
     * status -1 or 2 can be stopped, through the branch office's stopImageReplication, and event 5
     * is logged.
     */
    public Map stopImageReplication(final Long replicationID, final User user) {
        try {
            final Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL);
            final DataObject replicationDO = ImagingUtil.getInstance().getROImageDO(replicationCriteria);
            if (replicationDO == null || replicationDO.isEmpty()) {
                throw new APIException("OSDIMAGE0011");
            }
            final int imageReplicationStatus = Integer.parseInt(replicationDO.getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS").toString());
            final Long imageID = Long.parseLong(replicationDO.getFirstValue("ImageReplicationDetails", "IMAGE_ID").toString());
            final Map replicationStatusMap = new HashMap();
            if (imageReplicationStatus == -4) {
                OSDRemoteOfficeUtil.getInstance().stopSGSSyncInProgressImageReplication(imageID, replicationID);
                replicationStatusMap.put("isImageReplicationStopped", true);
                return replicationStatusMap;
            }
            if (imageReplicationStatus != -1 && imageReplicationStatus != 2) {
                throw new APIException("OSDIMAGE0012");
            }
            final Long remoteOfficeID = Long.parseLong(replicationDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            OSDRemoteOfficeUtil.getInstance().stopImageReplication(remoteOfficeID, replicationID);
            replicationStatusMap.put("isImageReplicationStopped", true);
            this.logImageReplicationEvent(5, replicationDO, user);
            return replicationStatusMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while stopping image replication...", e2);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Pausing is allowed only from REPLICATION_STATUS 2. The branch office is taken from the
     * relation row loaded with the replication.
     */
    public Map pauseImageReplication(final Long replicationID, final User user) {
        try {
            final Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL);
            final DataObject replicationDO = ImagingUtil.getInstance().getROImageDO(replicationCriteria);
            if (replicationDO == null || replicationDO.isEmpty()) {
                throw new APIException("OSDIMAGE0011");
            }
            final int imageReplicationStatus = Integer.parseInt(replicationDO.getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS").toString());
            if (imageReplicationStatus != 2) {
                throw new APIException("OSDIMAGE0012");
            }
            final Map replicationStatusMap = new HashMap();
            final Long remoteOfficeID = Long.parseLong(replicationDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            OSDRemoteOfficeUtil.getInstance().pauseImageReplication(remoteOfficeID, replicationID);
            replicationStatusMap.put("isImageReplicationPaused", true);
            this.logImageReplicationEvent(6, replicationDO, user);
            return replicationStatusMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while pausing image replication...", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * Resuming is allowed only from REPLICATION_STATUS 4 and goes to the replication's branch
     * office.
     */
    public Map resumeImageReplication(final Long replicationID, final User user) {
        try {
            final Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL);
            final DataObject replicationDO = ImagingUtil.getInstance().getROImageDO(replicationCriteria);
            if (replicationDO == null || replicationDO.isEmpty()) {
                throw new APIException("OSDIMAGE0011");
            }
            final int imageReplicationStatus = Integer.parseInt(replicationDO.getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS").toString());
            if (imageReplicationStatus != 4) {
                throw new APIException("OSDIMAGE0013");
            }
            final Map replicationStatusMap = new HashMap();
            final Long remoteOfficeID = Long.parseLong(replicationDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            OSDRemoteOfficeUtil.getInstance().resumeImageReplication(remoteOfficeID, replicationID);
            replicationStatusMap.put("isImageReplicationResumed", true);
            this.logImageReplicationEvent(7, replicationDO, user);
            return replicationStatusMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while resuming image replication...", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * Only a replication that matches the replicated-image active criteria can be deleted, and not
     * while the remote office reports the replica in use for deployment (OSDIMAGE0014).
     */
    public Map deleteImageReplication(final Long replicationID, final User user) {
        try {
            Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL);
            replicationCriteria = replicationCriteria.and(ImagingUtil.getInstance().getReplicatedImageActiveCriteria());
            final DataObject replicationDO = ImagingUtil.getInstance().getROImageDO(replicationCriteria);
            if (replicationDO == null || replicationDO.isEmpty()) {
                throw new APIException("OSDIMAGE0011");
            }
            final Long remoteOfficeID = Long.parseLong(replicationDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            if (OSDRemoteOfficeUtil.getInstance().isReplicatedImageUsedForDeployment(remoteOfficeID, replicationID)) {
                throw new APIException("OSDIMAGE0014");
            }
            final Map replicationStatusMap = new HashMap();
            OSDRemoteOfficeUtil.getInstance().deleteImageReplication(remoteOfficeID, replicationID);
            replicationStatusMap.put("isImageReplicationDeleted", true);
            this.logImageReplicationEvent(-2, replicationDO, user);
            return replicationStatusMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while deleting image replication...", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * Triggers a replication immediately. An on-demand replication is accepted only at status -1.
     * A replication that is not on demand passes the check at any status.
     */
    public Map initiateImageReplicationNow(final Long replicationID) {
        try {
            final Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL);
            final DataObject replicationDO = ImagingUtil.getInstance().getROImageDO(replicationCriteria);
            if (replicationDO == null || replicationDO.isEmpty()) {
                throw new APIException("OSDIMAGE0011");
            }
            final int imageReplicationStatus = Integer.parseInt(replicationDO.getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS").toString());
            final Boolean isOnDemand = Boolean.parseBoolean(replicationDO.getFirstValue("ImageReplicationDetails", "IS_ON_DEMAND").toString());
            if (imageReplicationStatus != -1 && isOnDemand) {
                throw new APIException("OSDIMAGE0015");
            }
            final Map replicationStatusMap = new HashMap();
            final Long remoteOfficeID = Long.parseLong(replicationDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            OSDRemoteOfficeUtil.getInstance().invokeOnDemandImageReplication(remoteOfficeID, replicationID, true, true);
            replicationStatusMap.put("isImageReplicationInitiated", true);
            return replicationStatusMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while invoking on-demand image replication...", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * Maps the replication action code to an event code and message key: 5 stopped, 6 paused, 7
     * resumed, -2 deleted. The arguments are the image name and the branch office name joined by
     * "@@@". Any other code leaves the event code at -1 and the key null.
     */
    private void logImageReplicationEvent(final int replicationStatus, final DataObject imageReplicationDO, final User user) {
        try {
            int eventCode = -1;
            String i18nKey = null;
            switch (replicationStatus) {
                case 5: {
                    eventCode = 10043;
                    i18nKey = "osd.ro.imagereplication.STOPPED_EVENT";
                    break;
                }
                case 7: {
                    eventCode = 10046;
                    i18nKey = "osd.ro.imagereplication.RESUME_EVENT";
                    break;
                }
                case 6: {
                    eventCode = 10045;
                    i18nKey = "osd.ro.imagereplication.PAUSED_EVENT";
                    break;
                }
                case -2: {
                    eventCode = 10047;
                    i18nKey = "osd.ro.imagereplication.DELETED";
                    break;
                }
            }
            final String imageName = imageReplicationDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString();
            final String remoteOfficeName = imageReplicationDO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();
            final Object i18nArgs = imageName + "@@@" + remoteOfficeName;
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false);
        }
        catch (final DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while logging image replication event...", (Throwable)e);
        }
    }
    
    /**
     * The presence of imaging0.log in the image's log folder decides availability. The file count
     * from OSDLogUtil is added only when that first file exists.
     */
    public Map getImagingLogDetails(final Long imageID) {
        try {
            final Criteria imageIDCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            final DataObject imageDO = ImagingUtil.getInstance().getActiveImageDO(imageIDCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            final Map imagingLogDetailsMap = new HashMap();
            final String imagingLogsFolder = this.getImagingLogsFolder(imageID);
            final Boolean isimagingLogAvailable = ApiFactoryProvider.getFileAccessAPI().isFileExists(new StringBuilder().append(imagingLogsFolder).append(File.separator).append("imaging").append("0").append(".log").toString());
            imagingLogDetailsMap.put("isImageLogAvailable", isimagingLogAvailable);
            if (isimagingLogAvailable) {
                imagingLogDetailsMap.put("imagingLogFiles", OSDLogUtil.getInstance().getLogFilesCount(imagingLogsFolder));
            }
            return imagingLogDetailsMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting imaging log details..", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * logFile is 1-based and defaults to 1. For example, logFile 3 reads imaging2.log, and null
     * reads imaging0.log. A missing file raises OSDIMAGE0016.
     */
    public Map getImagingLogs(final Long imageID, Integer logFile) {
        try {
            final Criteria imageIDCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            final DataObject imageDO = ImagingUtil.getInstance().getActiveImageDO(imageIDCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            if (logFile == null) {
                logFile = 1;
            }
            final String path = this.getImagingLogsFolder(imageID) + File.separator + "imaging" + (logFile - 1) + ".log";
            final File file = new File(path);
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(path)) {
                throw new APIException("OSDIMAGE0016");
            }
            final Map deploymentLogContent = new HashMap();
            // The content is returned only when whiteListPath accepts the file against the
            // imagingLogs root. If it is rejected, the response is an empty map instead of an
            // error.
            if (OSDUtil.getInstance().whiteListPath(file, SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs")) {
                deploymentLogContent.put("imagingLogContent", ApiFactoryProvider.getFileAccessAPI().readFileIntoString(path));
            }
            return deploymentLogContent;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting imaging log content..", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * Delegates to OSDCommonService for the next default name, using the "Image" and
     * "image-suffix" arguments.
     */
    public Map getNextImageName() {
        final Map responseMap = new HashMap();
        responseMap.put("defaultImageName", this.commonService.getNextDefaultName("Image", "image-suffix"));
        return responseMap;
    }

    /**
     * The name is trimmed before validation, so surrounding spaces neither count toward the length
     * nor make it unique.
     */
    public Map checkImageNameAvailability(final String imageName) {
        try {
            this.validateImageName(imageName.trim());
            final Map responseMap = new HashMap();
            responseMap.put("isImageNameAvailable", true);
            return responseMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Checks run in this order: empty, already in use, longer than 100 characters, invalid
     * characters. A taken name is therefore reported before a length or pattern problem.
     */
    public void validateImageName(final String imageName) throws APIException {
        if (imageName == null || imageName.isEmpty()) {
            throw new APIException("GENERIC0003", (String)null, new String[] { "imageName" });
        }
        if (!this.isImageNameAvailable(imageName)) {
            throw new APIException("OSDIMAGE0020");
        }
        if (imageName.length() > 100) {
            throw new APIException("OSDIMAGE0021");
        }
        // The whole name must match. The first character may not be a dot or any of \ / : * ? " <
        // > |, and later characters may be a dot but none of the others. "img.v1" passes, while
        // ".img" and "a/b" fail.
        if (!imageName.matches("^[^.\\\\/:*?\"<>|][^\\\\/:*?\"<>|]*")) {
            throw new APIException("OSDIMAGE0022");
        }
    }

    /**
     * True when no active image already has this name. The criteria's trailing false argument is
     * passed to the query layer as given.
     */
    private Boolean isImageNameAvailable(final String imageName) {
        final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, QueryConstants.EQUAL, false);
        // The thread-local flag is set to "true" only around this lookup and reset to "false"
        // straight after it.
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        final DataObject imageDO = ImagingUtil.getInstance().getActiveImageDO(imageCriteria);
        CustomerInfoThreadLocal.setSkipCustomerFilter("false");
        return imageDO == null || imageDO.isEmpty();
    }

    /**
     * Moves an active, successful image to another repository in the same branch office. The
     * target must differ from the current repository (OSDREPO0012), must exist with a STATUS other
     * than -1 (OSDREPO0002), and must belong to the same branch office (OSDIMAGE0018).
     */
    public Map moveImageToRepository(final Long imageIDToMove, final Long repoIDToMove) {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageIDToMove, QueryConstants.EQUAL);
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageActiveCriteria()).and(ImagingUtil.getInstance().getImageSuccessCriteria());
            final DataObject imageDO = ImagingUtil.getInstance().getImageLocationDO(imageCriteria);
            if (imageDO == null || imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            final Long currentRepoID = Long.parseLong(imageDO.getFirstValue("ImageDetails", "IMAGE_LOCATION_ID").toString());
            final Long currentROID = Long.parseLong(imageDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            if (repoIDToMove.equals(currentRepoID)) {
                throw new APIException("OSDREPO0012");
            }
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repoIDToMove, QueryConstants.EQUAL));
            final DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            final Long roIDToMove = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            if (!roIDToMove.equals(currentROID)) {
                throw new APIException("OSDIMAGE0018");
            }
            final String imageName = imageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString();
            final String sharePath = repositoryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
            final String imagePath = ((sharePath.lastIndexOf("\\") == sharePath.length() - 1) ? sharePath : (sharePath + "\\")) + imageName + ".osdi";
            final Long imageSize = Long.parseLong(imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE").toString());
            Map responseMap = new HashMap();
            Boolean isImageMoved = false;
            Boolean isImageMoveRequestSent = false;
            // For the local office, the file must already be reachable at the target path and
            // match the stored IMAGE_SIZE exactly before the location is switched. If it is
            // unreachable, nothing changes and both flags are false. Other offices receive an
            // asynchronous move request instead.
            if (roIDToMove.equals(OSDConstants.LOCAL_OFFICE)) {
                final Long credentialID = Long.parseLong(repositoryDO.getFirstValue("ShareRepository", "SHARE_CREDENTIAL_ID").toString());
                final Map repositoryMap = new HashMap();
                repositoryMap.put("repositoryPath", imagePath);
                repositoryMap.put("isFilePath", true);
                repositoryMap.put("credentialID", credentialID);
                // The share-validation response itself becomes the response map, so its keys are
                // returned along with the two move flags.
                responseMap = this.repositoryService.validateSharePath(repositoryMap, Boolean.valueOf(false));
                isImageMoved = Boolean.parseBoolean(responseMap.get("isRepositoryReachable").toString());
                if (isImageMoved) {
                    final Long availableImageSize = OSDImagingUtil.getInstance().getImageFileSizeFromShare(credentialID, sharePath, imagePath);
                    if (!imageSize.equals(availableImageSize)) {
                        throw new APIException("OSDIMAGE0019", (String)null, new String[] { imageName });
                    }
                    imageDO.set("ImageDetails", "IMAGE_LOCATION_ID", repoIDToMove);
                    imageDO.set("ImageDetails", "IS_IMAGE_AVAILABLE", true);
                    SyMUtil.getPersistence().update(imageDO);
                }
            }
            else {
                OSDImagingUtil.getInstance().sendMoveImageRequest(imageIDToMove, repoIDToMove, roIDToMove, imageName, imageSize);
                isImageMoveRequestSent = true;
            }
            responseMap.put("isImageMoved", isImageMoved);
            responseMap.put("isImageMoveRequestSent", isImageMoveRequestSent);
            return responseMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while moving Image to another repository..", e2);
            throw new WebApplicationException();
        }
    }
    
    /**
     * If the image row already points at the repository, the move is complete. Otherwise a cached
     * share-validation remark is looked up by name, for example image "Win10" and repository 7
     * give "SHARE_VALIDATE_RESPONSE_Win10.osdi_7", and returned as "imageRemarks" when present.
     */
    public Map getImagedMovedStatus(final Long imageID, final Long repositoryID) {
        try {
            final Map responseMap = new HashMap();
            Boolean isImageFileMoved = false;
            final Criteria imageIDCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            final Criteria imageCriteria = imageIDCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), repositoryID, QueryConstants.EQUAL));
            DataObject imageDO = ImagingUtil.getInstance().getActiveImageDO(imageCriteria);
            if (imageDO != null && !imageDO.isEmpty()) {
                isImageFileMoved = true;
            }
            else {
                imageDO = ImagingUtil.getInstance().getActiveImageDO(imageIDCriteria);
                if (imageDO == null || imageDO.isEmpty()) {
                    throw new APIException("OSDIMAGE0001");
                }
                final String cacheName = new StringBuilder().append("SHARE_VALIDATE_RESPONSE_").append(imageDO.getFirstValue("ImageDetails", "IMAGE_NAME")).append(".osdi").append("_").append(repositoryID).toString();
                final Object imageValidationResponse = ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2);
                if (imageValidationResponse != null) {
                    responseMap.put("imageRemarks", imageValidationResponse);
                }
            }
            responseMap.put("isImageMoved", isImageFileMoved);
            return responseMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting Image moved status to another repository..", e2);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Returns the IMAGE_IDs of images whose replication to this branch office has a status within
     * ImagingServiceConstants.SUCCESS_INPROGRESS_REPLICATIONS.
     */
    public List getRemoteOfficeReplicatedImages(final Long remoteOfficeID) throws APIException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), ImagingServiceConstants.SUCCESS_INPROGRESS_REPLICATIONS, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            final DataObject imageReplicationDO = ImagingUtil.getInstance().getImageReplicationDO(criteria);
            return DBUtil.getColumnValuesAsList(imageReplicationDO.getRows("ImageDetails"), "IMAGE_ID");
        }
        catch (final DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting remote office replicated images...", (Throwable)e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }
    
    /**
     * True when any replication into this repository has a status within
     * SUCCESS_INPROGRESS_REPLICATIONS. Any failure is logged at SEVERE and read as false.
     */
    public Boolean isImageReplicationProgressInRepository(final Long repositoryID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), ImagingServiceConstants.SUCCESS_INPROGRESS_REPLICATIONS, QueryConstants.IN));
            final DataObject imageReplicationDO = ImagingUtil.getInstance().getImageReplicationDO(criteria);
            return imageReplicationDO != null && !imageReplicationDO.isEmpty();
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception occured while checking Image replication status for repository : ", e);
            return false;
        }
    }
}
