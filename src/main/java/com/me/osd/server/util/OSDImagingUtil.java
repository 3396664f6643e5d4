package com.me.osd.server.util;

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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.imaging.core.ImagingUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.winaccess.DriverRepositoryHandler;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDImagingUtil
{
    private static OSDImagingUtil osdImagingUtil = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * The instance is created lazily under the class lock, so concurrent first calls share one
     * instance.
     */
    public synchronized static OSDImagingUtil getInstance()
    {
        if (osdImagingUtil == null)
        {
            osdImagingUtil = new OSDImagingUtil();
        }
        return osdImagingUtil;
    }

    /**
     * This process the Image details passed from GUI and passes to OSDAgentUtil to send it to Agent
     *
     * @param  jsonAsString    The JSON content in String format
     * @param  resourceID      The resourceID for which JSON needs to be send to Imaging Agent
     * @param  clientID        The ClientID of the Imaging Agent
     * @param  clientType      The Client Type of the Imaging Agent
     * @exception Exception
     */
    public void processImageDetails(String jsonAsString, Long resourceID, Long clientID, String clientType) throws Exception
    {
        try
        {
            // For creating image: each resource will have its own folder with unique resourceID
            // Folder path: <OSD client data dir>\<RESOURCE-ID>\
            // In this path the request JSON is written as imageRequest.json
            Object json = JSONCreator.getInstance().getJson(jsonAsString);
            String osdClientDataDir = getOSDClientDataDir();
            osdLogger.log(Level.INFO, "osdClientDataDir : " + osdClientDataDir);
            // The request file is written before the agent is notified; if the write fails,
            // nothing is sent.
            updateImageRequestJSONForResource(osdClientDataDir, resourceID, json.toString());
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, jsonAsString, clientType, true);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception in processImageDetails() : ", e);
            throw e;
        }
    }

    /**
     * This gives the ClientData Directory for OS Deployer.
     *
     * @return string representing the file path of the OS Deployer directory in the ClientData Directory.
     * @exception Exception
     */
    public String getOSDClientDataDir() throws Exception
    {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        String osdDirectory = OSDUtil.getInstance().getClientDataDir(customerID) + File.separator + "osDeployer";

        // The osDeployer folder is created on first use, so callers can write into it straight
        // away.
        if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(osdDirectory))
        {
            ApiFactoryProvider.getFileAccessAPI().createDirectory(osdDirectory);
        }
        return new File(osdDirectory).getAbsolutePath();
    }

    /**
     * This gives the ClientData Directory for OS Deployer.
     *
     * @return string representing the file path of the OS Deployer directory in the ClientData Directory.
     * @exception Exception
     */
    public String getOSDClientDataDir(Long customerID) throws Exception
    {
        try
        {
            // A null customerID is only logged; the lookup below still runs with null.
            if (customerID == null)
            {
                throw new NullPointerException();
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.SEVERE, "There are no customers to create client folder", e);

        }
        String osdDirectory = DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "osDeployer";

        if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(osdDirectory))
        {
            ApiFactoryProvider.getFileAccessAPI().createDirectory(osdDirectory);
        }
        return new File(osdDirectory).getAbsolutePath();
    }

    /**
     * This method invokes an API which writes the JSON content to the file.
     *
     * @param  osdClientDataDir    The OS Deployer client data directory
     * @param  resourceID      The resourceID for which JSON needs to be send to Imaging Agent
     * @param  jsonAsString    The JSON content in String format
     * @exception Exception
     */
    private void updateImageRequestJSONForResource(String osdClientDataDir, Long resourceID, String jsonAsString) throws Exception
    {
        try
        {
            // Each resource has its own subfolder, <client data
            // dir>\osDeployer\<resourceID>\imageRequest.json, and a second request replaces the
            // file.
            OSDUtil.getInstance().writeJSONToFile(osdClientDataDir + File.separator + resourceID, "imageRequest.json", jsonAsString);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception in updateImageRequestJSONForResource() : ", e);
            throw e;
        }
    }

    /**
     * This method is used to return the ImageDetails DO based on the criteria given.
     *
     * @param  criteria    The criteria for which the ImageDetails entry needs
     * @return The ImageDetails DO for the criteria given
     * @exception Exception
     */
    public DataObject getImageDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            // In these joins, type 2 is used for repository and resource links that must exist,
            // and type 1 for optional data such as client IDs, error codes and shrink details, so
            // an image is still returned without that data.
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[]
                    {
                        "IMAGE_LOCATION_ID"
                    }, new String[]
                    {
                        "SHARE_REPOSITORY_ID"
                    }, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]
                    {
                        "SHARE_REPOSITORY_ID"
                    }, new String[]
                    {
                        "SHARE_REPOSITORY_ID"
                    }, Join.INNER_JOIN));            
            query.addJoin(new Join("ImageDetails", "ImagingClientID", new String[]
                    {
                        "IMAGE_ID"
                    }, new String[]
                    {
                        "IMAGE_ID"
                    }, Join.LEFT_JOIN));            
            query.addSelectColumn(new Column(null, "*"));
            // A null criteria returns every image together with its joined rows.
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image DO : ", e);
            throw e;
        }

    }

    /**
     * This method is used to return the ImageDetails DO based on the imageID given.
     *
     * @param  imageID    The image ID for which the ImageDetails entry needs
     * @return The ImageDetails DO for the imageID given
     * @exception Exception
     */
    public DataObject getImageDO(Long imageID) throws Exception
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID,
                    QueryConstants.EQUAL);
            return getImageDO(imageCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image DO : ", e);
            throw e;
        }
    }

    /**
     * This method is used to return the Complete ImageDetails joined DO based on the criteria given.
     *
     * @param criteria The criteria for which the Complete ImageDetails entry needs
     * @return The Complete ImageDetails DO for the criteria given
     * @exception Exception The Exception thrown while retrieving the DO.
     */
    public DataObject getCompleteImageDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "ImagePartitions", new String[]
                    {
                        "IMAGE_ID"
                    }, new String[]
                    {
                        "IMAGE_ID"
                    }, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[]
                    {
                        "IMAGE_LOCATION_ID"
                    }, new String[]
                    {
                        "SHARE_REPOSITORY_ID"
                    }, Join.INNER_JOIN));
            // The branch office row is joined directly on IMAGE_LOCATION_ID here, not through
            // ShareRepository as in the other queries.
            query.addJoin(new Join("ImageDetails", "ShareRepoToBranchOfficeRel", new String[]
                    {
                        "IMAGE_LOCATION_ID"
                    }, new String[]
                    {
                        "SHARE_REPOSITORY_ID"
                    }, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "OSImagingAttributes", new String[]
                    {
                        "IMAGE_ID"
                    }, new String[]
                    {
                        "IMAGE_ID"
                    }, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[]
                    {
                        "OSD_RESOURCE_ID"
                    }, new String[]
                    {
                        "OSD_RESOURCE_ID"
                    }, Join.INNER_JOIN));
            query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[]
                    {
                        "OSD_RESOURCE_ID"
                    }, new String[]
                    {
                        "OSD_RESOURCE_ID"
                    }, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[]
                    {
                        "MANUFACTURER_ID"
                    }, new String[]
                    {
                        "MANUFACTURER_ID"
                    }, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[]
                    {
                        "MODEL_ID"
                    }, new String[]
                    {
                        "MODEL_ID"
                    }, Join.LEFT_JOIN));
            query.addJoin(new Join("ImageDetails", "ImageErrorCode", new String[]
                    {
                        "IMAGE_ID"
                    }, new String[]
                    {
                        "IMAGE_ID"
                    }, Join.LEFT_JOIN));
            query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[]
                    {
                        "PARTITION_ID"
                    }, new String[]
                    {
                        "PARTITION_ID"
                    }, Join.LEFT_JOIN));
            query.addJoin(new Join("ShrinkPartitionDetails", "ShrinkPartitionErrorCode", new String[]
                    {
                        "PARTITION_ID"
                    }, new String[]
                    {
                        "PARTITION_ID"
                    }, Join.LEFT_JOIN));            
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Complete Image DO : ", e);
            throw e;
        }
    }

    /**
     * This method is used to return the Image Detail joined with Resource DO based on the criteria given.
     *
     * @param  criteria    The criteria for which the Image Resource joined entry needs
     * @return The Image Detail joined with Resource DO for the criteria given
     * @exception Exception
     */
    public DataObject getImageResourceDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[]
                    {
                        "OSD_RESOURCE_ID"
                    }, new String[]
                    {
                        "OSD_RESOURCE_ID"
                    }, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image Resource DO : ", e);
            throw e;
        }
    }
    
    /**
     * This method is used to return the Image Details joined with Share Repository DO based on the criteria given.
     *
     * @param criteria The criteria for which the Image Resource joined entry needs
     * @exception Exception - The Exception thrown while retrieving the DO.
     * @return DataObject - The Image Details joined with Share Repository DO for the criteria given
     */
    public DataObject getImageStorageDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[]
                    {
                        "IMAGE_LOCATION_ID"
                    }, new String[]
                    {
                        "SHARE_REPOSITORY_ID"
                    }, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]
                    {
                        "SHARE_REPOSITORY_ID"
                    }, new String[]
                    {
                        "SHARE_REPOSITORY_ID"
                    }, Join.INNER_JOIN));            
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image Storage DO : ", e);
            throw e;
        }
    }

    /**
     * This method is used to return the Image Detail joined with Resource and Share Repository DO based on the criteria given.
     *
     * @param criteria The criteria for which the Image Resource joined Share Repository entry needs
     * @exception Exception - The Exception thrown while retrieving the DO.
     * @return DataObject - The Image Details joined with Share Repository DO for the criteria given
     */
    public DataObject getImageResourceStorageDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[]
                    {
                        "OSD_RESOURCE_ID"
                    }, new String[]
                    {
                        "OSD_RESOURCE_ID"
                    }, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[]
                    {
                        "IMAGE_LOCATION_ID"
                    }, new String[]
                    {
                        "SHARE_REPOSITORY_ID"
                    }, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]
                    {
                        "SHARE_REPOSITORY_ID"
                    }, new String[]
                    {
                        "SHARE_REPOSITORY_ID"
                    }, Join.INNER_JOIN));            
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image Storage DO : ", e);
            throw e;
        }
    }
    
    /**
     * This method is used to return the ImageDetails in Hashtable format based on the imageID given.
     *
     * @param  imageID    The image ID for which the ImageDetails entry needs
     * @return Hashtable The ImageDetails in Hashtable format for the imageID given
     * @exception Exception
     */
    public Hashtable<String, Object> getImageDetailsHash(Long imageID) throws Exception
    {
        Hashtable<String, Object> imageHash = new Hashtable<String, Object>();
        try
        {
            DataObject imageDO = getImageResourceStorageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            
            // An unknown imageID gives an empty Hashtable, not an exception.
            if (!imageDO.isEmpty())
            {
                Row imageRow = imageDO.getFirstRow("ImageDetails");
                Row resourceRow = imageDO.getFirstRow("OSDResource");
                Row roRepoRow = imageDO.getFirstRow("ShareRepoToBranchOfficeRel");
                
                // OS_TYPE maps to "SERVER" or "WORKSTATION" only for the two known constants; the
                // numeric value is always stored under "osType".
                int osType = Integer.parseInt(resourceRow.get("OS_TYPE").toString());
                if (osType == OSDConstants.SERVER_OS_STATUS)
                {
                    imageHash.put("OS_TYPE", "SERVER"); //No I18N
                }
                else if (osType == OSDConstants.DESKTOP_OS_STATUS)
                {
                    imageHash.put("OS_TYPE", "WORKSTATION"); //No I18N
                }
                imageHash.put("osType", osType); //No I18N
                imageHash.put("OS_ARCHITECTURE", resourceRow.get("OS_ARCHITECTURE") + "-bit"); //No I18N
                imageHash.put("OS_NAME", resourceRow.get("OS_NAME")); //No I18N
                imageHash.put("IMAGE_LOCATION_ID", imageRow.get("IMAGE_LOCATION_ID")); //No I18N
                imageHash.put("BIOS_MODE", imageRow.get("BIOS_MODE")); //No I18N
                imageHash.put("SECURE_BOOT", imageRow.get("SECURE_BOOT")); //No I18N
                imageHash.put("HARD_DISK_SIZE", imageRow.get("HARD_DISK_SIZE")); //No I18N
                // DISK_DRIVE_TYPE is stored as a display name looked up from the DiskDriveType
                // table, not as the numeric code.
                imageHash.put("DISK_DRIVE_TYPE", OSDUtil.getInstance().getDiskDriveType(Integer.valueOf(imageRow.get("DISK_DRIVE_TYPE").toString())).getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString()); //No I18N
                imageHash.put("BRANCH_OFFICE_ID", roRepoRow.get("BRANCH_OFFICE_ID")); //No I18N
            }
            
                return imageHash;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught in getting Image details Hash  : ", e);
            throw e;
        }
    }    
    /**
     * This method is used to return the Image Partition DO for a particular image.
     *
     * @param criteria The criteria for which the Partition details of the corresponding Image needs to be fetched from DB
     * @exception Exception The Exception thrown while retrieving the DO.
     * @return DataObject  Returns the DO.
     */
    public DataObject getImagePartitionDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ImagePartitions"));
            selectQuery.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[]
                    {
                        "PARTITION_ID"
                    }, new String[]
                    {
                        "PARTITION_ID"
                    }, Join.LEFT_JOIN));	
            selectQuery.addSelectColumn(new Column(null, "*"));
            // No null check is made here, unlike the other DO getters.
            selectQuery.setCriteria(criteria);
            return SyMUtil.getPersistence().get(selectQuery);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.SEVERE, "Caught exception while getting Image Partition DO  : ", e);
            throw e;
        }
    }
    
    /**
     * This method resets the ImageDetails and ImageInProgress entries of an image so that it can be recreated,
     * and returns the updated DO.
     *
     * @param  imageID    The image ID for which the recreate ImageDetails entry is needed
     * @return The recreate ImageDetails DO for the imageID given
     * @exception Exception
     */
    public DataObject getReCreateImageDO(Long imageID) throws Exception
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID,
                    QueryConstants.EQUAL);
            DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(imageCriteria);
            // The ImageInProgress join is added to the DO before its rows are read, so that those
            // rows can be reset and saved in the same update.
            imageDO.addJoin(new Join("ImageDetails", "ImageInProgress", new String[] {"IMAGE_ID"}, new String[] {"IMAGE_ID"}, Join.LEFT_JOIN));
            Row imageDetailsRow = imageDO.getRow("ImageDetails");
            // Sizes, times and status are set to -1 to mark the image as not yet created; the
            // in-progress rows below go back to zero.
            imageDetailsRow.set("IMAGE_SIZE", -1);
            imageDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            imageDetailsRow.set("IMAGE_CREATED_TIME", -1);
            imageDetailsRow.set("IMAGE_STATUS", -1);
            imageDetailsRow.set("REMARKS", "");
            imageDetailsRow.set("REMARKS_EN", "");
            imageDetailsRow.set("AVERAGE_SPEED", -1);
            imageDO.updateRow(imageDetailsRow);
            
            Row inProgressRow = null;
            Iterator inProgressRows = imageDO.getRows("ImageInProgress");
            while (inProgressRows.hasNext())
            {
                inProgressRow = (Row) inProgressRows.next();
                inProgressRow.set("COMPLETED_SIZE", 0);
                inProgressRow.set("COMPLETED_PERCENT", (float)0);
                inProgressRow.set("ESTIMATED_TIME", 0);
                inProgressRow.set("SPEED", 0);
                imageDO.updateRow(inProgressRow);
            }
            // The DO returned is the updated one that getRequestJSON passes to
            // getImageReCreationJSON.
            return SyMUtil.getPersistence().update(imageDO);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.SEVERE, "Caught exception while getting ReCreateImage DO  : ", e);
            throw e;
        }
    }
        
    /**
     * This method is used to return the recreation json from the given image DO
     * 
     * @param imageDO
     * @return JSONObject             The JSONObject of the recreate image
     * @throws Exception               The Exception
     */
    public JSONObject getImageReCreationJSON(DataObject imageDO) throws Exception
    {
        try
        {
            Row imageDetailsRow = imageDO.getRow("ImageDetails");
            JSONObject selectedItems = new JSONObject();
            selectedItems.put("IMAGE_ID", imageDetailsRow.get("IMAGE_ID")); //No I18N
            JSONObject physicalDiskObj = new JSONObject();
            JSONArray partitionsArray = new JSONArray();
            Row shrinkPartitionRow = null;
            Iterator partitionsIterator = imageDO.getRows("ImagePartitions");
            while (partitionsIterator.hasNext())
            {
                Row partitionRow = (Row)partitionsIterator.next();
                JSONObject partitionObj = new JSONObject();
                partitionObj.put("PARTITION_ID", partitionRow.get("PARTITION_ID")); //No I18N
                partitionObj.put("DRIVE_NAME", partitionRow.get("PARTITION_NAME")); //No I18N
                partitionObj.put("DRIVE_LETTER", partitionRow.get("PARTITION_LETTER")); //No I18N
                partitionObj.put("IMAGE_PART_START_OFFSET", partitionRow.get("PARTITION_START_OFFSET")); //No I18N
                partitionObj.put("IMAGE_PART_END_OFFSET", partitionRow.get("PARTITION_END_OFFSET")); //No I18N
                
                Criteria shrinkCriteria = new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionRow.get("PARTITION_ID"), QueryConstants.EQUAL);
                // Only a shrink entry with SHRINK_STATUS 1 makes the partition report that
                // shrinking is available.
                shrinkCriteria = shrinkCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails", "SHRINK_STATUS"), Integer.valueOf("1"), QueryConstants.EQUAL));
                shrinkPartitionRow = imageDO.getRow("ShrinkPartitionDetails", shrinkCriteria);
                if (shrinkPartitionRow != null)
                {
                    partitionObj.put("IS_SHRINK_AVAILABLE", 1); //No I18N
                    partitionObj.put("MAX_SHRINK_SIZE", shrinkPartitionRow.get("MAX_SHRINK_SIZE")); //No I18N
                    partitionObj.put("SIZE_AFTER_SHRINK", shrinkPartitionRow.get("SIZE_AFTER_SHRINK")); //No I18N
                }
                else
                {
                    partitionObj.put("IS_SHRINK_AVAILABLE", 0); //No I18N
                }
                partitionsArray.put(partitionObj);
            }
            // All partitions are listed under the one DISK_NUMBER of the image, as {"<disk>":
            // [partitions]} wrapped in a one-element array.
            physicalDiskObj.put(imageDetailsRow.get("DISK_NUMBER").toString(), partitionsArray);
            selectedItems.put("DISK_INFO", new JSONArray().put(physicalDiskObj)); //No I18N
              
            String saveLocation = null;
            // storageType is fixed at 1, so the credential block below always runs.
            int storageType = 1;
            // This reads the repository fresh from persistence rather than from imageDO, using
            // IMAGE_LOCATION_ID. The toString calls throw if IP_ADDRESS, FQDN or LAST_ACCESS is
            // null.
            Row shareRepositoryRow = SyMUtil.getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageDetailsRow.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL)).getRow("ShareRepository");
            saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
            Long shareRepoID= (Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID");
            String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
            String fqdn = shareRepositoryRow.get("FQDN").toString();
            int lastAccess = Integer.parseInt(shareRepositoryRow.get("LAST_ACCESS").toString());
            Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
            JSONObject storageDetails = new JSONObject();
            storageDetails.put("SHARE_REPOSITORY_ID", shareRepoID); //No I18N
            storageDetails.put("STORAGE_TYPE", storageType); //No I18N
            storageDetails.put("SAVE_LOCATION", saveLocation); //No I18N
            storageDetails.put("IP_ADDRESS", ipAddress); //No I18N
            storageDetails.put("FQDN", fqdn); //No I18N
            storageDetails.put("LAST_ACCESS", lastAccess); //No I18N
            storageDetails.put("FILE_NAME", imageDetailsRow.get("IMAGE_NAME") + ".osdi"); //No I18N
            if (storageType == 1)
            {
                String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
                DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                String computerName = "";
                // The host name is taken from a UNC path. For "\\srv\share" the search from index
                // 2 finds the backslash at 5, giving "srv"; for "\\srv" there is no further
                // backslash, so the rest of the string after "\\" is used.
                if (saveLocation.indexOf("\\", 2) == -1) //NO I18N
                {
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
                }
                else
                {
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2)); //NO I18N
                }
                storageDetails.put("ID", credentialID); //No I18N
                storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString()); //No I18N
                storageDetails.put("COMPUTER_NAME", computerName); //No I18N
                storageDetails.put("NAME", credentialDetails[0]); //No I18N
                storageDetails.put("DESCRIPTION", credentialDetails[1]); //No I18N
                storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2])); //No I18N
            }
            selectedItems.put("STORAGE_DETAILS", storageDetails); //No I18N
            Row imagingAttributesRow = imageDO.getRow("OSImagingAttributes");
            selectedItems.put("COMPRESSION_LEVEL", imagingAttributesRow.get("COMPRESSION_TYPE")); //No I18N
            selectedItems.put("MEMORY_USAGE_LEVEL", imagingAttributesRow.get("MEMORY_USAGE_LEVEL")); //No I18N
            selectedItems.put("COMPRESSION_LIBRARY", 0); //No I18N
            // Any value other than "false" (in any case) turns driver collection on.
            selectedItems.put("AUTOMATIC_DRIVER_COLLECTION", (!OSDUtil.getInstance().getAutomaticDriverCollection().equalsIgnoreCase("false"))); //No I18N
            return selectedItems;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.SEVERE, "Caught exception while getting ReCreateImage JSON  : ", e);
            throw e;
        }
    }
    
    /**
     * This method updates the image status to recreate failed if the OS DP fails to pass the image creation status..
     *
     * @param  imageID    The image ID for which status needs to be updated
     * @exception Exception
     */
    public void updateImageReCreationFailed(Long imageID) throws Exception 
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(imageCriteria);
            Row imageRow = imageDO.getFirstRow("ImageDetails");
            imageRow.set("IMAGE_STATUS", 0);
            imageRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
            imageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            imageRow.set("REMARKS", I18N.getMsg("osd.common.WS_NOT_CONNECTED")); //No I18N
            imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.WS_NOT_CONNECTED"), null)); //No I18N
            imageDO.updateRow(imageRow);
            SyMUtil.getPersistence().update(imageDO);
            // Error code 61001 is recorded for the image after the failure status is saved.
            OSDAgentUtil.getInstance().updateImageErrorCode(Long.valueOf(imageRow.get("IMAGE_ID").toString()), 61001, 0, -1, -1, -1, -1, -1);
         }
        catch (Exception e)
        {
            osdLogger.log(Level.SEVERE, "Caught exception while updating Image ReCreation Failed : ", e);
            throw e;
        }
    }
           
    /**
     * This method validates that the successfully created images of the local office share repositories are available in the share
     * with the size stored in DB, and updates the IS_IMAGE_AVAILABLE column of each image accordingly.
     * Images in status 0 that were last updated more than 4 hours ago are deleted from the share and marked as not available.
     * @param shareReposNotToValidate the shareRepo for which image should not be validated.
     * @exception Exception
     */
    public void validateAllImages(List shareReposNotToValidate) throws Exception
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, QueryConstants.EQUAL); //No I18N
            imageCriteria = imageCriteria.and(new Criteria(new Column("ImageDetails", "IMAGE_STATUS"), 1, QueryConstants.EQUAL)); //No I18N
            // Images on repositories in this list are skipped. An empty list gives an empty NOT_IN
            // array.
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareReposNotToValidate.toArray(), QueryConstants.NOT_IN));
            // Only local-office repositories are checked here; remote offices are reached through
            // file operation requests.
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
            DataObject imageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageCriteria);
            Iterator<Row> imageRows = imageDO.getRows("ImageDetails");
            Row imageRow = null;
            Row shareRepositoryRow = null;
            while (imageRows.hasNext())
            {
                imageRow = imageRows.next();
                Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageRow.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL); //No I18N
                shareRepositoryRow = imageDO.getRow("ShareRepository", shareRepositoryCriteria); //No I18N
                Long imageID = Long.valueOf(imageRow.get("IMAGE_ID").toString());
                String imageName = imageRow.get("IMAGE_NAME").toString(); //No I18N
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                // A trailing backslash is appended when missing, so "\\host\share" becomes
                // "\\host\share\" before the file name is joined.
                if (sharePath.lastIndexOf('\\') != sharePath.length() - 1)
                {
                    sharePath += '\\';
                }
                String imageFilePath = sharePath + imageName + ".osdi"; //No I18N
                osdLogger.log(Level.INFO, "Image File Path : " + imageFilePath);
                Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString()); //No I18N
                Long imageFileSizeInShare = getImageFileSizeFromShare(credentialID, sharePath, imageFilePath);
                Long imageSize = Long.valueOf(imageRow.get("IMAGE_SIZE").toString());
                osdLogger.log(Level.INFO, "Image File Size DB : {0} - Share : {1}", new Object[] {imageSize.toString(), imageFileSizeInShare.toString()});
                String returnValue = OSDShareRepository.getInstance().validateShare(imageFilePath, credentialID, true, false);
                // An image counts as available only when the share validates and the size on the
                // share equals IMAGE_SIZE in the DB. If the size read fails, -1 is returned and
                // never matches, so the image is marked unavailable.
                if (returnValue.equalsIgnoreCase("true") && imageSize.equals(imageFileSizeInShare)) //No I18N
                {
                    int imageStatus = Integer.parseInt(imageRow.get("IMAGE_STATUS").toString());
                    long lastUpdatedTime = Long.parseLong(imageRow.get("LAST_UPDATED_TIME").toString());
                    // The 4-hour age test is 4 * 3600000 ms = 14,400,000 ms. The query only
                    // selects IMAGE_STATUS 1, so imageStatus is 1 here and this branch is reached
                    // only if that filter changes.
                    if (imageStatus == 0 && (System.currentTimeMillis() - lastUpdatedTime) > (4 * 3600000))
                    {
                        getInstance().deleteImageFromShare(imageID);
                        imageRow.set("IS_IMAGE_AVAILABLE", false); //No I18N
                    }
                    else
                    {
                        imageRow.set("IS_IMAGE_AVAILABLE", true); //No I18N
                    }                    
                }
                else
                {
                    imageRow.set("IS_IMAGE_AVAILABLE", false); //No I18N
                }
                imageDO.updateRow(imageRow);
            }
            // All row changes are written in one update after the loop. Any exception is logged
            // and not rethrown, so callers cannot tell that validation failed.
            SyMUtil.getPersistence().update(imageDO);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception caught while validating all Share Repository : ", e);
        }
    }

    /**
     * This method is used to delete the Image from the Share based on the credential.
     *
     * @param imageID    The image ID which needs to be deleted
     * @return int - The result of delete operation
     */
    public int deleteImageFromShare(Long imageID)
    {
        int deleteShareResult = -1;
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL); //No I18N
            DataObject imageDO = getInstance().getImageStorageDO(imageCriteria);
            if (!imageDO.isEmpty())
            {
                Row imageRow = imageDO.getFirstRow("ImageDetails"); //No I18N
                Row shareRepositoryRow = imageDO.getFirstRow("ShareRepository"); //No I18N
                // Local-office images are deleted directly over the network with decrypted
                // credentials; remote-office images are sent as a REQUEST_TYPE 2 file operation to
                // that branch office.
                if (getInstance().isLocalOfficeImage(imageID))
                {
                    String imageName = imageRow.get("IMAGE_NAME").toString();
                    String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                    if (sharePath.lastIndexOf('\\') != sharePath.length() - 1)
                    {
                        sharePath += '\\';
                    }
                    String imageFilePath = sharePath + imageName + ".osdi"; // nosemgrep // No I18N
                    Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString()); //No I18N
                    String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);

                    Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL); //No I18N
                    DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                    String computerName = "";
                    if (sharePath.indexOf("\\", 2) == -1) //NO I18N
                    {
                        computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
                    }
                    else
                    {
                        computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\", 2)); //NO I18N
                    }
                    String domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString(); //No I18N
                    boolean isAD = Boolean.parseBoolean(domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN").toString()); //No I18N
                    // The result is the value returned by the remote delete. It stays -1 for the
                    // remote-office path, for an unknown image, or on any exception.
                    deleteShareResult = OSDWinAccessProvider.getInstance().DeleteFileFromRemote(isAD, computerName, credentialDetails[0], domainName, ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2])), imageFilePath);
                }
                else
                {
                    Row shareRepoBranchOfficeRow = imageDO.getFirstRow("ShareRepoToBranchOfficeRel"); //No I18N
                    JSONObject fileOperationJSON = new JSONObject();
                    fileOperationJSON.put("SHARE_REPOSITORY_ID", shareRepositoryRow.get("SHARE_REPOSITORY_ID")); //No I18N
                    fileOperationJSON.put("IMAGE_ID", imageID); //No I18N
                    fileOperationJSON.put("FILE_NAME", imageRow.get("IMAGE_NAME") + ".osdi"); //No I18N
                    fileOperationJSON.put("REQUEST_TYPE", 2); //No I18N
                    fileOperationJSON.put("IMAGE_SIZE", imageRow.get("IMAGE_SIZE")); //No I18N
                    OSDRemoteOfficeUtil.getInstance().sendFileOperationRequest(fileOperationJSON, 2, imageID, Long.parseLong(shareRepoBranchOfficeRow.get("BRANCH_OFFICE_ID").toString()), Long.parseLong(shareRepositoryRow.get("SHARE_REPOSITORY_ID").toString())); //No I18N
                }
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception caught while deleting Image File from Share : ", e);
        }
        return deleteShareResult;
    }
    
     /**
     * This validates if the imageName is already used by an active image.
     *
     * @param imageName For Which the imageName is to be validated
     * @param shareRepoID - For which Share the imageName is to be validated
     * @return true if the imageName is not used yet
     * @throws Exception The Exception thrown while retrieving the DO.
     */
    public boolean validateImageName(String imageName, Long shareRepoID) throws Exception
    {
        try
        {
            // The name is checked across all customers
            Criteria imageNameCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, QueryConstants.EQUAL, false);//No I18N
            imageNameCriteria = imageNameCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, QueryConstants.EQUAL));//No I18N
            // The customer filter is turned off so that the lookup sees images of every customer,
            // which makes names unique across customers. It is turned back on when the lookup
            // ends, whether or not the get throws.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            // The result is true when no active (STATUS 1) image has the name, so an empty result
            // means the name is free.
            boolean isImageAvaillable = SyMUtil.getPersistence().get("ImageDetails", imageNameCriteria).isEmpty();//No I18N
            return isImageAvaillable;
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception caught while validating Image name : ", e);
            throw e;
        }
        finally
        {
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
        }
    }
   
    /**
     * This marks the unprocessed images that were not updated for 15 minutes as failed.
     *
     * @param  imageIds    The image IDs that needs to be checked for failure status.
     * @return boolean      false if any unprocessed image is still being updated
     * @exception Exception
     */
    public boolean checkForUnprocessedImages(List<Long> imageIds) throws Exception
    {
        boolean isImageCreationTerminated = true;
        try
        {
            // These statuses count as unprocessed: -1 plus the in-progress set 2, 6, 7, 8, 9 and
            // status 3. A null or empty imageIds means every image is checked.
            int [] imageStatuses = 
            {
                -1, 2, 3, 6, 7, 8, 9
            };
            Criteria unprocessedImageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), imageStatuses, QueryConstants.IN);
            if (imageIds != null && !imageIds.isEmpty())
            {
                unprocessedImageCriteria = unprocessedImageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageIds.toArray(), QueryConstants.IN));
            }
            DataObject unprocessedImageDO = getImageResourceDO(unprocessedImageCriteria);
            Iterator<Row> unprocessedImageRows = unprocessedImageDO.getRows("ImageDetails");
            Row unprocessedRow = null;
            Row resourceRow = null;
            while (unprocessedImageRows.hasNext())
            {
                unprocessedRow = unprocessedImageRows.next();
                resourceRow = unprocessedImageDO.getRow("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), unprocessedRow.get("OSD_RESOURCE_ID"), QueryConstants.EQUAL)); //No I18N
                Long imageID = Long.parseLong(unprocessedRow.get("IMAGE_ID").toString()); //No I18N
                int imageStatus = Integer.parseInt(unprocessedRow.get("IMAGE_STATUS").toString());
                // An image idle for more than 15 * 60 * 1000 = 900,000 ms is marked failed (status
                // 0). An image updated more recently makes the method return false.
                if (Long.parseLong(unprocessedRow.get("LAST_UPDATED_TIME").toString()) < (System.currentTimeMillis() - (15 * 60 * 1000)))
                {
                    unprocessedRow.set("IMAGE_STATUS", 0); //No I18N
                    unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis()); //No I18N
                    unprocessedRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis()); //No I18N
                    // For status 3 the existing remarks are kept; for the other statuses they are
                    // replaced with a "not started" message naming the computer.
                    if (imageStatus != 3)
                    {
                        String resourceName = resourceRow.get("COMPUTER_NAME").toString();
                        unprocessedRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_NOT_STARTED_REMARKS_LONG", new Object[] {resourceName})); //No I18N
                        unprocessedRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_NOT_STARTED_REMARKS_LONG", new Object[] {resourceName}), null)); //No I18N
                    }
                    unprocessedImageDO.updateRow(unprocessedRow);
                    // The failure listener reads these values from the database, not from the
                    // pending row change. getImageDetailsHash leaves OS_TYPE unset for unknown OS
                    // types, and the toString here would then throw.
                    Hashtable<String, Object> imageHash = getInstance().getImageDetailsHash(imageID);
                    DataObject shrinkDetailsDO = getInstance().getShrinkPartitionsDOForImage(imageID);                    
                    boolean isShrunkImage =  !shrinkDetailsDO.isEmpty();                    
                    OSDMETrackUtil.getInstance().invokeImageCreationFailedMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), Long.parseLong(imageHash.get("IMAGE_LOCATION_ID").toString()), imageHash.get("OS_NAME").toString(), 80006, 0, imageHash.get("BIOS_MODE").toString(), imageHash.get("DISK_DRIVE_TYPE").toString(), imageHash.get("SECURE_BOOT").toString(), Long.valueOf(imageHash.get("HARD_DISK_SIZE").toString()), Long.parseLong(imageHash.get("BRANCH_OFFICE_ID").toString()), isShrunkImage);
                }
                else
                {
                    isImageCreationTerminated = false;
                }
            }
            // The status changes are saved only after every listener call has run. An exception
            // before this point skips the save but still returns the current flag.
            SyMUtil.getPersistence().update(unprocessedImageDO);
        }
        catch (Exception e)
        {
            // Errors are logged and swallowed, and isImageCreationTerminated keeps the value it
            // had when the error occurred.
            osdLogger.log(Level.WARNING, "Exception caught while checking for unprocessed images : ", e);
        }
        return isImageCreationTerminated;
    }
    /**
     * Checks if imaging is in progress for the given resource
     * @param resourceID
     * @return boolean value
     */
    public boolean isImagingProgressInResource(Long resourceID)
    {
        try
        {
            Criteria imageDetailsCriteria = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            imageDetailsCriteria = imageDetailsCriteria.and(getImagingProgressCriteria());
            DataObject imageDO = getImageDO(imageDetailsCriteria);
            return !imageDO.isEmpty();
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in isImagingProgressInResource : ", ex);
            return false;
        }
    }
    
    /**
     * Get Criteria for Image is in progress. Image Status Values are 2, 6, 7, 8, 9. User cannot perform other operations in this stage.
     * @return Criteria
     */
    public Criteria getImagingProgressCriteria()
    {
        int[] imageStatusList =
        {
            2,
            6,
            7,
            8,
            9
        };
        return new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), imageStatusList, QueryConstants.IN);
    }

    /**
     * Deletes imaging logs present in resource
     *
     * @param resourceID
     * @throws Exception
     */
    public void deleteImagingLogs(long resourceID) throws Exception {
        Iterator<Long> imageIDIterator =
                SyMUtil.getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL)).get("ImageDetails", "IMAGE_ID");
        ArrayList<Long> imageIDList = new ArrayList<>();
        while (imageIDIterator.hasNext()) {
            imageIDList.add(imageIDIterator.next());
        }
        String imagingLogsFolderPath =
                SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer"+File.separator+"imagingLogs"; //No I18N
        for (Long imageID : imageIDList) {
            String imagingIDLogsFolderPath =
                    imagingLogsFolderPath + File.separator + imageID; //No I18N
            // Only folders named by the image IDs, under the imagingLogs root, are deleted, and
            // only when they pass the path whitelist and exist.
            if ((OSDUtil.getInstance().whiteListPath(new File(imagingIDLogsFolderPath), imagingLogsFolderPath)) && (ApiFactoryProvider.getFileAccessAPI().isFileExists(imagingIDLogsFolderPath))) {
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(imagingIDLogsFolderPath);
            }
        }
    }
    /**
     * checks if any image exists in the given share repository
     * @param shareID
     * @return boolean value
     */
    public boolean isImageExisting(Long shareID)
    {
        try
        {
            DataObject imagesDO = SyMUtil.getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareID, QueryConstants.EQUAL));
            if (!imagesDO.isEmpty())
            {
                return true;
            }
            // Replicas count too, so a repository that holds only replicated images is still in
            // use.
            DataObject imageReplicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL));
            if (imageReplicationDO.isEmpty())
            {
                return false;
            }
            return true;
            
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in isImageExisting : ", ex);
            // A lookup error reports "no images", which lets the caller treat the repository as
            // empty.
            return false;
        }
    }
    /**
     * deletes all images from share
     * @param shareID 
     */
    public void deleteAllImagesFromShare(Long shareID)
    {
        try
        {
            DataObject imagesDO = SyMUtil.getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareID, QueryConstants.EQUAL));
            Iterator<Row> imageRows = imagesDO.getRows("ImageDetails");
            Row imageRow = null;
            while (imageRows.hasNext())
            {
                imageRow = imageRows.next();
                // Each image is deleted on its own, and any failure is logged inside
                // deleteImageFromShare, so the loop carries on.
                getInstance().deleteImageFromShare(Long.parseLong(imageRow.get("IMAGE_ID").toString()));
            }
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in deleteAllImagesFromShare : ", ex);
        }
    }
    /**
     * @return Number of Images successfully created.
     */
    public int getImageSuccessCount(){
        try {
            Criteria imagDetailsCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 1, QueryConstants.EQUAL);
            DataObject imageDetailsDO = OSDImagingUtil.getInstance().getImageDO(imagDetailsCriteria);
            if(imageDetailsDO.isEmpty()){
               return 0; 
            }
            // This counts successful images for the current customer filter and returns 0 on any
            // error.
            return imageDetailsDO.size("ImageDetails"); //No I18N
            
        }catch (Exception ex){
            osdLogger.log(Level.WARNING, "Exception getImageSuccessCount  : ", ex);
        }
        return 0;
    }
    
    public long getConsumedSizeForImageRepository(Long imageRepositoryID) throws Exception
    {
        java.sql.Connection conn = null;
        DataSet ds = null;
        long consumedSize = 0;
        try
        {
            DataObject shareRepoDO =  OSDShareRepository.getInstance().getShareRepositoryDO(imageRepositoryID);
            Long remoteOfficeId = (Long) shareRepoDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"); //NO I18N
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            Criteria createdImageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), imageRepositoryID, QueryConstants.EQUAL); //NO I18N
            createdImageCriteria = createdImageCriteria.and(ImagingUtil.getInstance().getImageActiveCriteria());
            createdImageCriteria = createdImageCriteria.and(ImagingUtil.getInstance().getImageSuccessCriteria());
            // On a local office or SAS, only images stored directly on this repository are summed.
            // Otherwise, successful replicas on it are summed as well.
            if (remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE) || CustomerInfoUtil.isSAS())
            {
                query.addSelectColumn(Column.getColumn("ImageDetails", "IMAGE_SIZE").summation()); //No I18N
                query.setCriteria(createdImageCriteria);
            }
            else
            {
                Criteria replicatedImageCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), imageRepositoryID, QueryConstants.EQUAL); //NO I18N
                replicatedImageCriteria = replicatedImageCriteria.and(ImagingUtil.getInstance().getReplicatedImageActiveCriteria());
                replicatedImageCriteria = replicatedImageCriteria.and(ImagingUtil.getInstance().getReplicatedImageSuccessCriteria());
                query.addJoin(new Join("ImageDetails", "ImageReplicationDetails", new String[]
                    {
                        "IMAGE_ID"
                    }, new String[]
                    {
                        "IMAGE_ID"
                    }, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn("ImageDetails", "IMAGE_SIZE").summation()); //No I18N
                // The sum uses the ImageDetails size for both stored and replicated images. It
                // counts one summed row per join match.
                query.setCriteria(createdImageCriteria.or(replicatedImageCriteria));
            }
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            // SUM gives null when no rows match, and consumedSize then stays 0.
            if (ds != null && ds.next())
            {
                Object consumedSizeObj = ds.getValue(1);
                if (consumedSizeObj != null) 
                    {
                consumedSize = Long.parseLong(consumedSizeObj.toString());
            }
            } 
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in getConsumedSizeForImageRepository  : ", e);
            throw e;
        } 
        finally
        {
            // The connection is closed before the DataSet, and both are released even when the
            // query throws.
            if (conn != null)
            {
                conn.close();
            }
            if (ds != null)
            {
                ds.close();
            }
        }
        return consumedSize;
    }
    
    /**
     * This method is used to get Control Set DO for an image if available or else returns an empty DO.
     *
     * @param imageID The image ID for which the Control Set is to be fetched
     * @exception DataAccessException
     * @return The Control Set DO for the corresponding image
     */
    public DataObject getControlSetDOForImage(Long imageID) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SATAControlSetValues")); //No I18N
            query.addJoin(new Join("SATAControlSetValues", "ImageControlSetMapping", new String[]
                    {
                        "SATA_CONTROL_SET_ID"
                    }, new String[]
                    {
                        "SATA_CONTROL_SET_ID"
                    }, Join.INNER_JOIN)); //No I18N
            query.addSelectColumn(new Column(null, "*"));
            if (imageID != null)
            {
                query.setCriteria(new Criteria(Column.getColumn("ImageControlSetMapping", "IMAGE_ID"), imageID, QueryConstants.EQUAL)); //No I18N
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception in getControlSetDOForImage  : ", e);
            throw e;
        }
    }
    
    /**
     * This method is used to process and add Control Set values to the DB for a particular Image if available in the patcher status json.
     *
     * @param patcherStatusHash The Hash from Device Status json containing all the details of patchers
     * @param deploymentDO      The Deployment details in DB corresponding to a resource
     *
     * @exception Exception
     */
    public void processSATAControlSetValues(Hashtable<String, Object> patcherStatusHash, DataObject deploymentDO) throws Exception
    {
        try
        {
            if (!deploymentDO.isEmpty())
            {
                // This expects HDD_REGISTRY_INFO to be present; if it is missing, the
                // NullPointerException is logged by the catch below.
                Hashtable<String, Object> controlSetHash = (Hashtable<String, Object>) patcherStatusHash.get("HDD_REGISTRY_INFO");//No I18N
                Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID((Long) deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID")); //No I18N
                setSATAControlSetValues(imageID, (ArrayList) controlSetHash.get("SATA_CONTROL_SET_VALUES")); //No I18N
                // SATA_REGISTRY_MODE is saved on the deployment only after the control sets have
                // been handled.
                deploymentDO.set("DeploymentDetails", "SATA_REGISTRY_MODE", controlSetHash.get("SATA_REGISTRY_MODE")); //No I18N
                SyMUtil.getPersistence().update(deploymentDO);
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in processSATAControlSetValues : ", e);
        }
    }
    
    /**
     * This method is used to set Control Set values to an image if available.
     *
     * @param imageID         The image ID for which the Control Set is to be fetched
     * @param controlSetValues The ArrayList containing the control sets to be added
     *
     * @exception Exception
     */
    public void setSATAControlSetValues(Long imageID, ArrayList<Hashtable<String, Object>> controlSetValues) throws Exception
    {
        try
        {
            DataObject controlSetDO = getControlSetDOForImage(imageID);
            // Control sets are added only when the image has none yet. Later reports for the same
            // image are ignored and never merged.
            if (controlSetDO.isEmpty())
            {
                osdLogger.log(Level.INFO, "Adding new ControlSet values for the image with ImageID : " + imageID); //No I18N
                Row controlSetRow = null, controlSetMappingRow = null;
                Set<String> columns = null;
                for (Hashtable<String, Object> controlSetValue : controlSetValues)
                {
                    controlSetRow = new Row("SATAControlSetValues"); //No I18N
                    columns = controlSetValue.keySet();
                    for (String column : columns)
                    {
                        controlSetRow.set(column, controlSetValue.get(column));
                    }
                    controlSetDO.addRow(controlSetRow);
                    controlSetMappingRow = new Row("ImageControlSetMapping"); //No I18N
                    controlSetMappingRow.set("IMAGE_ID", imageID); //No I18N
                    // Each mapping row takes the SATA_CONTROL_SET_ID of the row it follows, so the
                    // two rows are added as a pair.
                    controlSetMappingRow.set("SATA_CONTROL_SET_ID", controlSetRow.get("SATA_CONTROL_SET_ID")); //No I18N
                    controlSetDO.addRow(controlSetMappingRow);
                }
                // All control sets and mappings are added in one call; a failure is logged and
                // swallowed.
                SyMUtil.getPersistence().add(controlSetDO);
                osdLogger.log(Level.INFO, "Added new ControlSet values for the image with ImageID : " + imageID); //No I18N
            }
            else
            {
                osdLogger.log(Level.INFO, "ControlSet values already available for the image with ImageID : " + imageID); //No I18N
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in setSATAControlSetValues : ", e);
        }
    }
  
    /**
     * This method is used to get the Deployment Template DO for a particular image.
     *
     * @param imageID The image ID corresponding to the Deployment Template DO
     * @exception Exception
     * @return DataObject  Returns the Deployment Template DO.
     */
    public DataObject getTemplateDOForImage(Long imageID) throws Exception
    {
        try {
        Criteria imageCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
        return getTemplateDOForImage(imageCriteria);
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getTemplateDOForImage : ", e);
            throw e;
        }
    }
    
    /**
     * This method is used to get the Deployment Template DO based on a particular criteria.
     *
     * @param imageCriteria The Criteria corresponding to the Deployment Template DO
     * @exception Exception
     * @return DataObject  Returns the Deployment Template DO.
     */
    public DataObject getTemplateDOForImage(Criteria imageCriteria) throws Exception
    {
        try {
        Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
        if(imageCriteria!=null) {
            templateCriteria = templateCriteria.and(imageCriteria);
        }
        return SyMUtil.getPersistence().get("DeploymentTemplate",templateCriteria);
        }
        catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getTemplateDOForImage : ", e);
            throw e;
        }
    }
    public String getImageName(Long imageId) throws Exception {
         try {
            DataObject imageDetailsDO = OSDImagingUtil.getInstance().getImageDO(imageId);
            if(imageDetailsDO.isEmpty()){
                // Null is returned both for an unknown image and on an error.
                return null;
            } 
            return imageDetailsDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageName()  : ", ex);
        }
         return null;
    }
    /**
     * This method is used to get the image replicated remote Office count, passing success/failed option.
     *
     * @param imageId
     * @param countOnlySuccessReplications 
     * @return Long
     * @throws java.lang.Exception
     */
    public Long getImageReplicatedRoCount(Long imageId, boolean countOnlySuccessReplications) throws Exception{
        Connection connection = null;
        Long imageCount=0L;
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageId, QueryConstants.EQUAL);
            if(countOnlySuccessReplications){
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL));
            }
            // Rows with REPLICATION_STATUS -2 are always left out, whether or not only successes
            // are counted.
            criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), -2, QueryConstants.NOT_EQUAL));
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]
            {
                "SHARE_REPOSITORY_ID"
            }, new String[]
            {
                "SHARE_REPOSITORY_ID"
            }, Join.INNER_JOIN));
            
            // Distinct branch offices are counted, so two repositories in one office count as one.
            replicationQuery.addSelectColumn(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").distinct().count()); 
            replicationQuery.setCriteria(criteria);
            
            connection = relationalAPI.getConnection();
            DataSet ds = relationalAPI.executeQuery(replicationQuery, connection);
            while (ds.next()){
                Object value = ds.getValue(1);               
                if (value != null)
                {
                    // The count is read as an Integer; a driver that returns another numeric type
                    // raises a ClassCastException, which is logged and gives 0.
                    imageCount = ((Integer) value).longValue();
                }
            }
            // The DataSet is closed only on the success path; the connection is closed in finally.
            ds.close();
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in getting image replication's remote office count", ex);
        }
        finally
        {
            if (connection != null)
            {
                connection.close();
            }
        }
        return imageCount;
    }

    /**
     * This method is used to fetch the Shrink Partition entries for a particular Image if available.
     *
     * @param imageID The image ID corresponding to the Shrink partition details
     * @exception DataAccessException
     * @return The Shrink Partition JOINed DO.
     */
    public DataObject getShrinkPartitionsDOForImage(Long imageID) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImagePartitions")); //No I18N
            query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[]
                    {
                        "PARTITION_ID"
                    }, new String[]
                    {
                        "PARTITION_ID"
                    }, Join.INNER_JOIN)); //No I18N
            query.addJoin(new Join("ShrinkPartitionDetails", "ShrinkPartitionErrorCode", new String[]
                    {
                        "PARTITION_ID"
                    }, new String[]
                    {
                        "PARTITION_ID"
                    }, Join.LEFT_JOIN)); //No I18N
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL)); //No I18N
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Shrink partition DO for Image : ", e);
            throw e;
        }
    }
    
    /**
     * This returns the active images of resources in the given domain for a customer.
     *
     * @param domainName For the DomainName of the image resources
     * @param customerID For the CustomerID
     * @return DataObject DataObject of the image and image resources
     * @throws Exception The Exception thrown while retrieving the DO.
     */
    public DataObject getImageDomainDO(String domainName, Long customerID) throws Exception
    {
        try
        {
            Criteria imageDomainCriteria = new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, QueryConstants.EQUAL); //No I18N
            // The domain name is matched without regard to case.
            imageDomainCriteria = imageDomainCriteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)); //No I18N            
            imageDomainCriteria = imageDomainCriteria.and(new Criteria(Column.getColumn("OSDResource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)); //No I18N
            return getImageResourceDO(imageDomainCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting ImageDomainDO...", e);
            throw e;
        }
    }
    
    /**
     * Checks if the image is stored in Local Office
     * 
     * @param imageID
     * @return boolean value
     * @throws Exception
     */
    public boolean isLocalOfficeImage(Long imageID) throws Exception
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL); //No I18N            
            DataObject imageDO = getImageStorageDO(imageCriteria);
            if (imageDO.isEmpty())
            {
                // An image with no storage row counts as local.
                return true;
            }
            Long remoteOfficeID = (Long) imageDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"); //NO I18N
            return (remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE));
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Caught Exception in isLocalOfficeImage...", ex);
            throw ex;
        }
    }
    
    /**
     * Gets Share Repository list for images
     * 
     * @param imageList
     * @return List of share repository id's
     */
    public List getShareRepoListForImages(List imageList)
    {
        List shareRepoList = new ArrayList();
        try
        {
            DataObject shareRepoDO = getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageList.toArray(), QueryConstants.IN));
            if (!shareRepoDO.isEmpty())
            {
                // The IDs are taken from the ImageDetails rows, so a repository is listed once for
                // each image stored on it.
                shareRepoList = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ImageDetails"), "IMAGE_LOCATION_ID"); //NO I18N
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred in getShareRepoListForImages", e);
        }
        return shareRepoList;
    }   
    
    /**
     * Processes Remote Office JSON
     * 
     * @param shareDetails
     * @param imageID
     * @param shareRepositoryID
     * @throws java.lang.Exception 
     *
     */
    public void processRemoteOfficeImageAvailableStatusJSON(JSONObject shareDetails, Long imageID, Long shareRepositoryID) throws Exception
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL); //No I18N
            DataObject imageStorageDO = getImageStorageDO(imageCriteria);
            if (!imageStorageDO.isEmpty())
            {
                Row imageRow = imageStorageDO.getFirstRow("ImageDetails"); //NO I18N
                // STATUS must be an Integer in the JSON; any value other than 1 is treated as a
                // failure.
                if (((Integer) shareDetails.get("STATUS")).intValue() == 1)
                {
                    imageRow.set("IMAGE_LOCATION_ID", shareRepositoryID); //NO I18N
                    imageRow.set("IS_IMAGE_AVAILABLE", true); //NO I18N
                    imageStorageDO.updateRow(imageRow);
                    SyMUtil.getPersistence().update(imageStorageDO);
                }
                else
                {
                    String errorMessage;
                    Long internalErrorCode = Long.valueOf(shareDetails.get("INTERNAL_ERROR_CODE").toString());                    
                    // Error 156 (file mismatch) and 153 (invalid path) get localized messages; any
                    // other code uses the agent's OSD_ERROR_MSG.
                    if (internalErrorCode.longValue() == 156L)
                    {
                        errorMessage = I18N.getMsg("osd.repository.share.IMAGE_VALIDATE_FILE_MISMATCH", new Object[] {imageRow.get("IMAGE_NAME").toString()});
                    }
                    else if (internalErrorCode.longValue() == 153L)
                    {
                        errorMessage = I18N.getMsg("osd.common.INVALID_PATH");
                    }
                    else
                    {
                        errorMessage = shareDetails.get("OSD_ERROR_MSG").toString();
                    }
                    String imageName = imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString() + ".osdi";
                    // The key is built from file name and repository, e.g.
                    // "SHARE_VALIDATE_RESPONSE_img.osdi_5", so a later validation response for
                    // that pair can find the error.
                    String cacheName = "SHARE_VALIDATE_RESPONSE_"+imageName+"_"+shareRepositoryID;
                    ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, errorMessage, 2);  
                }
            }
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in processing remote office image available status JSON...", ex);
            throw ex;
        }
    }
    
    /**
     * send request to remote office for moving image
     * @param imageID
     * @param shareRepositoryID
     * @param remoteOfficeID
     * @param imageName
     * @param imageSize
     * @throws java.lang.Exception
     */
    public void sendMoveImageRequest(Long imageID, Long shareRepositoryID, Long remoteOfficeID, String imageName, Long imageSize) throws Exception
    {
        JSONObject fileOperationJSON = new JSONObject();
        fileOperationJSON.put("SHARE_REPOSITORY_ID", shareRepositoryID); //No I18N
        fileOperationJSON.put("IMAGE_ID", imageID); //No I18N
        fileOperationJSON.put("FILE_NAME", imageName + ".osdi"); //No I18N
        fileOperationJSON.put("REQUEST_TYPE", 1); //No I18N
        fileOperationJSON.put("IMAGE_SIZE", imageSize); //No I18N
        // REQUEST_TYPE 1 asks the remote office to move the image; the same value is passed as the
        // operation type.
        OSDRemoteOfficeUtil.getInstance().sendFileOperationRequest(fileOperationJSON, 1, imageID, remoteOfficeID, shareRepositoryID);
    }
    
    /**
     * Gets image file size from share repository
     * @param credentialID
     * @param sharePath
     * @param imageFilePath
     * @return Long ImageFileSizeInShare
     */
    public Long getImageFileSizeFromShare(Long credentialID, String sharePath, String imageFilePath)
    {
        Long imageFileSizeInShare = -1L;
        try
        {
            // A credential ID of -1 means no share credential, and -1 is returned without
            // contacting the share.
            if (credentialID.longValue() != -1L)
            {
                String userName = null;
                String password = null;
                String computerName = null;
                String domainName = null;
                boolean isADDomain = false;
                String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                // With no credential details, the share is reached with null user and password.
                if (credentialDetails != null)
                {
                    userName = credentialDetails[0];
                    password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
                }
                Hashtable<String, String> userDomainNameHash = OSDShareRepository.getInstance().getShareUserAndDomainName(credentialID, sharePath, userName, true);
                domainName = userDomainNameHash.get("DOMAIN_NAME");
                computerName = userDomainNameHash.get("COMPUTER_NAME");
                isADDomain = Boolean.parseBoolean(userDomainNameHash.get("IS_AD_DOMAIN"));
                imageFileSizeInShare = DriverRepositoryHandler.getInstance().getShareFileSize(imageFilePath, computerName, domainName, userName, password, isADDomain); 
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in getting Image File Size From Share...", e);
        }
        return imageFileSizeInShare;
    }

    public DataObject getImagingAgentInstalledDo(Criteria criteria) throws DataAccessException{ 
        
        try{ 
            SelectQuery query = new SelectQueryImpl(new Table("ImagingAgentInstalled")); 
            query.addJoin(new Join("ImagingAgentInstalled", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN)); 
            query.addSelectColumn(Column.getColumn(null, "*")); 
            query.setCriteria(criteria); 
            return SyMUtil.getPersistence().get(query); 
        
        } catch (DataAccessException e){
        
            osdLogger.log(Level.WARNING, "Exception while getting ImagingAgentInstalled DO : ", e); 
            throw e; 
        
        } 
    
    }
    
    /**
     *
     * @param imageID
     * @param requestType
     * @return String
     * @throws Exception
     */
    public String getRequestJSON(Long imageID, int requestType) throws Exception
    {
        try
        {    
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            // ACTIVE_APPLICATION 4 is sent with every request built here.
            innerObj.put("ACTIVE_APPLICATION", 4); //No I18N
            innerObj.put("REQUEST_TYPE", requestType); //No I18N
            
            // Only request type 17 (recreate) carries an ImageCreation payload. Building it resets
            // the stored image state first, so this call writes to the database.
            if (requestType == 17)
            {
                DataObject reCreateImageDO = getReCreateImageDO(imageID);
                innerObj.put("ImageCreation", getImageReCreationJSON(reCreateImageDO)); //No I18N
            }
            
            requestObj.put("OSDRequest", innerObj); //No I18N
            return requestObj.toString();
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in JSON Formation...", e);
            throw e;
        }
    }
}
