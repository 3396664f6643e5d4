/*
 * Serves remote-office data for OS deployment: listing offices, reading one office's details,
 * checking that offices exist and have OSD enabled, and starting image replication, PXE media
 * publishing and repository scans. Most public methods first read rows through OSDRemoteOfficeUtil
 * DataObjects, then either build plain maps for the response or hand off to ImagingService,
 * RepositoryService, MediaService or OSDPEMediaUtil. Validation failures become APIException
 * codes, and the public entry points turn these into WebApplicationException error responses. The
 * list and detail methods share the private helpers that add replication-policy and repository
 * sections when the caller names them in a comma-separated fields string.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.OSDRemoteOfficeUtil;
import com.me.osd.customizedeployment.api.v1.service.ApplicationsService;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.imaging.api.v1.service.ImagingServiceConstants;
import com.me.osd.imaging.core.ImagingUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

public class OSDRemoteOfficeService
{

    /**
     * Shared by all methods to log data-access failures before they are rethrown or wrapped.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Builds one map per OSD-enabled remote office with ID, name and type. Optional fields add
     * policy and repository sections, and excludeReplicatedImages drops offices already holding
     * those images. APIExceptions become error responses; anything else is logged and thrown as a
     * bare WebApplicationException.
     */
    public List<Map> getRemoteOfficeList(String fieldsStr, String excludeReplicatedImagesStr)
    {
        List<Map> remoteOfficeList = new ArrayList<Map>();
        // Tokens are matched exactly as split, so surrounding spaces are kept. An empty string
        // yields [""], which is not an empty list, so passing "" still counts as a supplied value.
        List<String> fields = fieldsStr != null ? Arrays.asList(fieldsStr.split(",")) : null;
        List<String> excludeReplicatedImages = excludeReplicatedImagesStr != null ? Arrays.asList(excludeReplicatedImagesStr.split(",")) : null;
        try
        {
            // The local-office entry is added only when neither option is given, so it comes first
            // in the result. For example, fields="replicationPolicyDetails" or fieldsStr="" leaves
            // the local office out.
            if ((fields == null || fields.isEmpty()) && (excludeReplicatedImages == null || excludeReplicatedImages.isEmpty()))
            {
                checkAndIncludeDefaultOffice(remoteOfficeList);
            }
            Criteria criteria = new Criteria(Column.getColumn("BranchOfficeStatusForOSD", "OSD_ENABLED_STATUS"), true, QueryConstants.EQUAL);
            if (excludeReplicatedImages != null && !excludeReplicatedImages.isEmpty())
            {
                // Removes every office whose BRANCH_OFFICE_ID has any of the listed images
                // replicated successfully or still in progress.
                criteria = criteria.and(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), getImageReplicatedRemoteOffices(excludeReplicatedImages).toArray(), QueryConstants.NOT_IN));
            }
            DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getCompleteRemoteOfficeDO(criteria);
            Iterator<Row> remoteOfficeItr = remoteOfficeDO.getRows("OSDDSDetails");
            while (remoteOfficeItr.hasNext())
            {
                Row osdRORow = remoteOfficeItr.next();
                Long remoteOfficeID = Long.parseLong(osdRORow.get("BRANCH_OFFICE_ID").toString());
                // The name and master-agent flag live in BranchOfficeDetails, which is joined into
                // the same DataObject and picked out by the office ID.
                Row roRow = remoteOfficeDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
                Map remoteOfficeMap = new HashMap();
                remoteOfficeMap.put("remoteOfficeID", remoteOfficeID);
                remoteOfficeMap.put("remoteOfficeName", roRow.get("BRANCH_OFFICE_NAME"));
                // Type is 2 when the office row has a master agent and 3 otherwise; the local
                // office added by checkAndIncludeDefaultOffice uses 1.
                remoteOfficeMap.put("remoteOfficeType", ((Boolean) roRow.get("HAS_MASTERAGENT")).booleanValue() ? 2 : 3);
                if (fields != null && !fields.isEmpty())
                {
                    if (fields.contains("replicationPolicyDetails"))
                    {
                        // The policy is reached in two steps: first the office-to-policy relation
                        // row, then the ReplicationPolicyDetails row with that POLICY_ID.
                        Row policyRORow = remoteOfficeDO.getRow("OSDPolicyToBranchOfficeRel",
                                new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
                        Row policyRow = remoteOfficeDO.getRow("ReplicationPolicyDetails",
                                new Criteria(Column.getColumn("ReplicationPolicyDetails", "POLICY_ID"), policyRORow.get("POLICY_ID"), QueryConstants.EQUAL));
                        includeReplicationPolicyDetails(policyRow, remoteOfficeMap);
                    }
                    if (fields.contains("imageRepositories") || fields.contains("driverRepositories"))
                    {
                        // One call handles both repository fields; the helper adds only the keys
                        // that were requested.
                        includeRemoteOfficeRepositories(remoteOfficeID, remoteOfficeDO, fields, remoteOfficeMap);
                    }
                }
                remoteOfficeList.add(remoteOfficeMap);
            }
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Remote Office list from db", e);
            throw new WebApplicationException();
        }
        return remoteOfficeList;
    }

    /**
     * Returns the BRANCH_OFFICE_ID of every office that has a replication of any given image with
     * a status in SUCCESS_INPROGRESS_REPLICATIONS. DataAccessException is logged here and
     * rethrown, so the caller's generic catch logs it a second time.
     */
    private List getImageReplicatedRemoteOffices(List imageList) throws Exception {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"),ImagingServiceConstants.SUCCESS_INPROGRESS_REPLICATIONS,QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"),imageList.toArray(),QueryConstants.IN));
            DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getRemoteOfficeReplicationsDO(criteria);
            return DBUtil.getColumnValuesAsList(remoteOfficeDO.getRows("OSDDSDetails"), "BRANCH_OFFICE_ID");
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting image replicated remote offices...",e);
            throw e;
        }
    }

    /**
     * Adds a replicationPolicyDetails map to remoteOfficeMap. Any failure, including a null policy
     * row, is logged and wrapped as APIException GENERIC0005 carrying the original message.
     */
    private void includeReplicationPolicyDetails(Row policyRow, Map remoteOfficeMap) throws APIException {
        try
        {
            Map replicationPolicyMap = new HashMap();
            replicationPolicyMap.put("policyID", policyRow.get("POLICY_ID"));
            replicationPolicyMap.put("policyName", policyRow.get("POLICY_NAME"));
            // Only the LAN transfer-rate column is reported as dataTransferRate.
            replicationPolicyMap.put("dataTransferRate", policyRow.get("DATA_TRANSFER_RATE_LAN"));
            // This uses the server-util OSDRemoteOfficeUtil, not the imported common-core one. The
            // next day is computed from the stored days-of-week and window start time strings.
            replicationPolicyMap.put("nextReplicationDay", com.me.osd.server.util.OSDRemoteOfficeUtil.getInstance().getNextReplicationPeriod(policyRow.get("REP_DAYS_OF_WEEK").toString(),policyRow.get("REP_WINDOW_START_TIME").toString()));
            // The raw window start time string is returned unchanged as the next replication time.
            replicationPolicyMap.put("nextReplicationTime", policyRow.get("REP_WINDOW_START_TIME").toString());
            remoteOfficeMap.put("replicationPolicyDetails",replicationPolicyMap);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while including remote office policy details...",e);
            throw new APIException("GENERIC0005",e.getMessage(), new String[0]);
        }
    }

    /**
     * Scans the office's repository relations once and sorts each usable repository into an image
     * list or a driver list. Only the keys named in fields are added, so a requested key with no
     * matches still gets an empty list.
     */
    private void includeRemoteOfficeRepositories(Long remoteOfficeID,DataObject remoteOfficeDO, List<String> fields, Map remoteOfficeMap) throws APIException {
        try
        {
            // The office row is passed to getRepositoryDetails for every repository so each entry
            // can carry office context.
            Row roRow = remoteOfficeDO.getRow("BranchOfficeDetails",new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"),remoteOfficeID,QueryConstants.EQUAL));
            Criteria criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID,QueryConstants.EQUAL);
            Iterator<Row> repositoryROItr = remoteOfficeDO.getRows("ShareRepoToBranchOfficeRel", criteria);
            List imageRepoList = new ArrayList();
            List driverRepoList = new ArrayList();
            while (repositoryROItr.hasNext())
            {
                Row repositoryRORow = repositoryROItr.next();
                Row repositoryRow = remoteOfficeDO.getRow("ShareRepository",new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),repositoryRORow.get("SHARE_REPOSITORY_ID"),QueryConstants.EQUAL));
                int repositoryType = Integer.parseInt(repositoryRow.get("STORAGE_TYPE").toString());
                // STATUS and STORAGE_TYPE are parsed from their string form, so a null column here
                // throws before the status check runs.
                int repositoryStatus = Integer.parseInt(repositoryRow.get("STATUS").toString());
                // status -1 repositories are skipped; storage type 0 goes to images, types 1 and 2 to drivers
                if (repositoryStatus != -1)
                {
                    if (repositoryType == 0)
                    {
                        imageRepoList.add(new RepositoryService().getRepositoryDetails(repositoryRow, null, roRow));
                    }
                    else if (repositoryType == 1 || repositoryType == 2)
                    {
                        driverRepoList.add(new RepositoryService().getRepositoryDetails(repositoryRow, null, roRow));
                    }
                }
            }
            if (fields.contains("imageRepositories"))
            {
                remoteOfficeMap.put("imageRepositories", imageRepoList);
            }
            if (fields.contains("driverRepositories"))
            {
                remoteOfficeMap.put("driverRepositories", driverRepoList);
            }
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while including remote office repositories...", e);
            throw new APIException("GENERIC0005",e.getMessage(), new String[0]);
        }
    }

    /**
     * Returns TRUE on every path that does not throw; the outcome is signalled by exceptions.
     * LOCAL_OFFICE passes without a lookup. An unknown ID gives OSDCOMMON0015, an office with OSD
     * disabled gives OSDCOMMON0026, and database errors give GENERIC0005.
     */
    public Boolean validateExistingRemoteOffice(Long remoteOfficeID) throws APIException {
        try
        {
            if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE))
            {
                Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
                DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDO(remoteOfficeCriteria);
                if (remoteOfficeDO.isEmpty())
                {
                    throw new APIException("OSDCOMMON0015");
                }
                Row statusRow = remoteOfficeDO.getRow("BranchOfficeStatusForOSD");
                // Any stored value other than a case-insensitive "true" counts as disabled.
                Boolean isOSDEnabled = Boolean.parseBoolean(statusRow.get("OSD_ENABLED_STATUS").toString());
                if (!isOSDEnabled)
                {
                    throw new APIException("OSDCOMMON0026");
                }
            }
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while validating remote office...", e);
            throw new APIException("GENERIC0005",e.getMessage(), new String[0]);
        }
        return Boolean.TRUE;
    }
    
    /**
     * Checks many IDs with one IN query. Unlike the single-ID overload, this one does not check
     * the OSD-enabled status.
     */
    public Boolean validateExistingRemoteOffice(List remoteOfficeIDList) throws APIException {
        // Duplicates are found by object equality on the raw entries, so the Long 5 and the String
        // "5" are not treated as duplicates here.
        HashSet remoteOfficeIDSet = new HashSet(remoteOfficeIDList);
        if(remoteOfficeIDList.size() != remoteOfficeIDSet.size()){
        	throw new APIException("OSDCOMMON0025");
        }
        List remoteOfficeListToValidate = new ArrayList();
        for(Object remoteOfficeObj : remoteOfficeIDList){
        	// Entries may be any type whose toString parses as a long; other values throw
        	// NumberFormatException, which is not an APIException.
        	Long remoteOfficeID = Long.parseLong(remoteOfficeObj.toString());
            if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)){
            	remoteOfficeListToValidate.add(remoteOfficeID);
            }
        }
        if(!remoteOfficeListToValidate.isEmpty()){
        	Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"),
        			remoteOfficeListToValidate.toArray(), QueryConstants.IN);
	        DataObject remoteOfficeDO= OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDO(remoteOfficeCriteria);
	        // Every non-local ID must match one row. For example, [5, 7, LOCAL_OFFICE] validates
	        // [5, 7] and needs two BranchOfficeDetails rows; one missing office gives 1 ≠ 2 and
	        // OSDCOMMON0015.
	        if(remoteOfficeListToValidate.size() != remoteOfficeDO.size("BranchOfficeDetails")){
	        	throw new APIException("OSDCOMMON0015");
	        }
        }
        return Boolean.TRUE;
    }

    /**
     * Lists successful images stored in the local office's repositories that the given office does
     * not already have. The office is validated first, so an unknown or disabled office fails
     * before any image query.
     */
    public List getNonReplicatedImages(Long remoteOfficeID)
    {
        try
        {
            validateExistingRemoteOffice(remoteOfficeID);
            ImagingService imagingService = new ImagingService();
            // Whatever getRemoteOfficeReplicatedImages returns for this office is excluded as a
            // NOT IN list.
            Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imagingService.getRemoteOfficeReplicatedImages(remoteOfficeID).toArray(),QueryConstants.NOT_IN);
            criteria = criteria.and(ImagingUtil.getInstance().getImageSuccessCriteria());
            // Restricts candidates to images whose repository is linked to LOCAL_OFFICE, meaning
            // the images held centrally.
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
            return imagingService.getImages(criteria, false);
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Validates the office, then passes replicationStatus unchanged to ImagingService to filter
     * that office's replication records.
     */
    public List getReplicatedImages(Long remoteOfficeID, Integer replicationStatus)
    {
        try
        {
            validateExistingRemoteOffice(remoteOfficeID);
            return new ImagingService().getRemoteOfficeImageReplicationDetails(remoteOfficeID,replicationStatus);
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Validates the office, then returns the images created at that office, filtered by
     * imageStatus in ImagingService.
     */
    public List getCreatedImages(Long remoteOfficeID, Integer imageStatus)
    {
        try
        {
            validateExistingRemoteOffice(remoteOfficeID);
            return new ImagingService().getRemoteOfficeImages(remoteOfficeID, imageStatus);
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Starts replicating the listed images to one repository of one office. Only APIException is
     * turned into an error response; other runtime errors, such as imageIDs not being an
     * ArrayList, propagate as they are.
     */
    public Map initiateImageReplication(Long remoteOfficeID, Map imageReplicationMap, User user)
    {
        try
        {
            // Checks required keys in a fixed order and reports only the first one missing. For
            // example, a body missing both repositoryID and imageIDs reports imageIDs.
            String missingParam = !imageReplicationMap.containsKey("imageIDs") ? "imageIDs" : !imageReplicationMap.containsKey("isOnDemandReplication") ? "isOnDemandReplication" : !imageReplicationMap.containsKey("repositoryID") ? "repositoryID" : null;
            if (missingParam != null)
            {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }
            // A one-element list of {remoteOfficeID, repositoryID} is built because both the
            // repository validator and the replication call take lists of office maps.
            Map remoteOfficeMap = new HashMap();
            remoteOfficeMap.put("remoteOfficeID",remoteOfficeID);
            remoteOfficeMap.put("repositoryID",imageReplicationMap.get("repositoryID"));
            List remoteOfficeList = new ArrayList();
            remoteOfficeList.add(remoteOfficeMap);
            new RepositoryService().validateRemoteOfficeRepositories(remoteOfficeList);
            // Anything other than a case-insensitive "true" means scheduled, not on-demand,
            // replication.
            Boolean isOnDemandReplication = Boolean.parseBoolean(imageReplicationMap.get("isOnDemandReplication").toString());
            // -1 stays as the rate for scheduled replication; dataTransferRate is required and
            // parsed only when on-demand is true.
            Long dataTransferRate = -1L;
            if (isOnDemandReplication)
            {
                if (!imageReplicationMap.containsKey("dataTransferRate"))
                {
                    throw new APIException("GENERIC0003", null, new String[]{"dataTransferRate"});
                }
                dataTransferRate = Long.parseLong(imageReplicationMap.get("dataTransferRate").toString());
            }
            List imageList = (ArrayList) imageReplicationMap.get("imageIDs");
            ImagingService imagingService = new ImagingService();
            // Images are validated only after the office repository passes, so repository errors
            // are reported first.
            imagingService.validateImagesForReplication(imageList);
            imagingService.constructAndInitiateImageReplication(remoteOfficeList,imageList, isOnDemandReplication, dataTransferRate, user);
            Map responseMap = new HashMap();
            responseMap.put("isImageReplicationInitiated", Boolean.TRUE);
            return responseMap;
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Returns name, computer name, domain and isOSDEnabled for one office. DS status, media and
     * the requested sections are added only when OSD is enabled, so fields is ignored for disabled
     * offices.
     */
    public Map getRemoteOfficeDetails(Long remoteOfficeID,String fieldsStr)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
            // This DataObject also joins the DS Resource row, the OSD status, the DS details, the
            // PE media, the policy, the repository and the HTTP repository tables that the code
            // below reads.
            DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getCompleteDCRemoteOfficeDO(criteria);
            if (remoteOfficeDO == null || remoteOfficeDO.isEmpty())
            {
                throw new APIException("OSDCOMMON0015");
            }
            Row remoteOfficeRow = remoteOfficeDO.getRow("BranchOfficeDetails");
            Row dsResourceRow = remoteOfficeDO.getRow("Resource");
            // An office that exists but has no Resource row is rejected with OSDCOMMON0017 before
            // any map is built.
            if (dsResourceRow == null)
            {
                throw new APIException("OSDCOMMON0017");
            }
            Row osdStatusRow = remoteOfficeDO.getRow("BranchOfficeStatusForOSD");
            Map remoteOfficeMap = new HashMap();
            remoteOfficeMap.put("remoteOfficeName",remoteOfficeRow.get("BRANCH_OFFICE_NAME"));
            remoteOfficeMap.put("computerName",dsResourceRow.get("NAME"));
            remoteOfficeMap.put("domainName",dsResourceRow.get("DOMAIN_NETBIOS_NAME"));
            // A missing OSD status row is treated the same as disabled.
            Boolean isOSDEnabled = osdStatusRow != null ? Boolean.parseBoolean(osdStatusRow.get("OSD_ENABLED_STATUS").toString()) : Boolean.FALSE;
            remoteOfficeMap.put("isOSDEnabled",isOSDEnabled);
            if(isOSDEnabled)
            {
                Row osdDSRow = remoteOfficeDO.getRow("OSDDSDetails");
                remoteOfficeMap.put("dsStatus",osdDSRow.get("DS_STATUS"));
                remoteOfficeMap.put("dsPXEServerStatus",osdDSRow.get("PXE_SERVER_STATUS"));
                remoteOfficeMap.put("dsPXEMediaPublishStatus",osdDSRow.get("PXE_MEDIA_PUBLISH_STATUS"));
                remoteOfficeMap.put("remarks",osdDSRow.get("REMARKS"));
                // containsTable guards the lookup so offices with no PE media rows simply omit
                // roMediaName.
                if (remoteOfficeDO.containsTable("PEMediaDetails"))
                {
                    // Only the media row whose PE_MEDIA_TYPE equals 1 supplies roMediaName.
                    Row remoteOfficeMediaRow = remoteOfficeDO.getRow("PEMediaDetails",new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 1, QueryConstants.EQUAL));
                    if (remoteOfficeMediaRow != null)
                    {
                        remoteOfficeMap.put("roMediaName", remoteOfficeMediaRow.get("PE_MEDIA_NAME"));
                    }
                }
                List<String> fields = fieldsStr != null ? Arrays.asList(fieldsStr.split(",")) : null;
                if (fields != null && !fields.isEmpty())
                {
                    if (fields.contains("replicationPolicyDetails"))
                    {
                        Row policyRORow = remoteOfficeDO.getRow("OSDPolicyToBranchOfficeRel",new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
                        Row policyRow = remoteOfficeDO.getRow("ReplicationPolicyDetails",new Criteria(Column.getColumn("ReplicationPolicyDetails", "POLICY_ID"), policyRORow.get("POLICY_ID"), QueryConstants.EQUAL));
                        includeReplicationPolicyDetails(policyRow, remoteOfficeMap);
                    }
                    if (fields.contains("imageRepositories") || fields.contains("driverRepositories"))
                    {
                        includeRemoteOfficeRepositories(remoteOfficeID,remoteOfficeDO,fields,remoteOfficeMap);
                    }
                    // applicationRepositoryDetails is added only when both requested and present
                    // in the DataObject; otherwise the key is absent.
                    if (fields.contains("applicationRepositoryDetails") && remoteOfficeDO.containsTable("OSDHTTPRepositoryDetails"))
                    {
                        Map applicationRepoMap = new ApplicationsService().getApplicationRepositoryDetails(remoteOfficeDO.getRow("OSDHTTPRepositoryDetails"));
                        remoteOfficeMap.put("applicationRepositoryDetails",applicationRepoMap);
                    }
                }
            }
            return remoteOfficeMap;
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Remote Office details..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Checks run in order: the office exists (OSDCOMMON0015), OSD is enabled (OSDCOMMON0026),
     * DS_STATUS is 1 (OSDCOMMON0018), and PXE_SERVER_STATUS is in PXE_SERVER_LIVE (OSDCOMMON0019).
     * Only then is the PXE zip created for this single office. Non-API errors are logged and
     * thrown as a bare WebApplicationException.
     */
    public Map publishPXEMedia(Long remoteOfficeID, Long customerID, Long mediaID)
    {
        try
        {
            Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
            DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDO(remoteOfficeCriteria);
            if (remoteOfficeDO == null || remoteOfficeDO.isEmpty())
            {
                throw new APIException("OSDCOMMON0015");
            }
            Row statusRow = remoteOfficeDO.getRow("BranchOfficeStatusForOSD");
            Boolean isOSDEnabled = Boolean.parseBoolean(statusRow.get("OSD_ENABLED_STATUS").toString());
            if (!isOSDEnabled)
            {
                throw new APIException("OSDCOMMON0026");
            }
            // getFirstValue reads the first OSDDSDetails row; a missing value makes toString
            // throw, which ends in the generic catch.
            int dsStatus = Integer.parseInt(remoteOfficeDO.getFirstValue("OSDDSDetails","DS_STATUS").toString());
            int pxeServerStatus = Integer.parseInt(remoteOfficeDO.getFirstValue("OSDDSDetails","PXE_SERVER_STATUS").toString());
            if (dsStatus != 1)
            {
                throw new APIException("OSDCOMMON0018");
            }
            // pxeServerStatus is effectively final, so the lambda can compare it against every
            // value in the live-status array.
            if (IntStream.of(OSDRemoteOfficeServiceConstants.PXE_SERVER_LIVE).noneMatch(x -> x == pxeServerStatus))
            {
                throw new APIException("OSDCOMMON0019");
            }
            // A supplied media ID must pass validation as "pxe" media; with no ID, the currently
            // published PXE media is used instead.
            if (mediaID != null)
            {
                new MediaService().validateExistingMedia(mediaID,"pxe");
            }
            else
            {
                mediaID = OSDPEMediaUtil.getInstance().getPublishedPxeMediaId();
            }
            ArrayList<Long> remoteOffices = new ArrayList<>();
            remoteOffices.add(remoteOfficeID);
            // The remaining arguments are fixed values for this single-office publish; the call
            // receives a one-element office list.
            OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(mediaID, remoteOffices, null, false, -1, -1L);
            Map responseMap = new HashMap();
            responseMap.put("isROPXEPublishInitiated",Boolean.TRUE);
            return responseMap;
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING,"Exception occurred while publishing PXE media to Remote Office..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Reports four flags: restart needed, remote office allowed by the license, any OSD DS row
     * present, and any DS server row present. Any failure is logged and thrown as a bare
     * WebApplicationException.
     */
    public Map getRemoteOfficeStatus()
    {
        try
        {
            Map responseMap = new HashMap();
            responseMap.put("isServerRestartRequired",OSDUtil.getInstance().isServerRestartRequired());
            responseMap.put("isRemoteOfficeApplicable",com.me.osd.server.util.OSDRemoteOfficeUtil.getInstance().isRemoteOfficeApplicableForCurrentLicense());
            responseMap.put("isRemoteOfficeCreated",!OSDRemoteOfficeUtil.getInstance().getDSDo(null).isEmpty());
            // The cast selects the Criteria overload of getDSServerDetailsDO for the null
            // argument; null means no filter, so any row makes the flag true.
            responseMap.put("isDSRemoteOfficeCreated",!DCOSDUtil.getInstance().getDSServerDetailsDO((Criteria) null).isEmpty());
            return responseMap;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Remote Office status..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * This overload returns only IDs taken from every OSDDSDetails row, without the OSD-enabled
     * filter or the local-office entry that the map-based list applies.
     */
    public ArrayList<Long> getRemoteOfficeList()
    {
        ArrayList<Long> remoteOfficeList = new ArrayList<>();
        try
        {
            DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDO(null);
            Iterator<Row> remoteOfficeItr = remoteOfficeDO.getRows("OSDDSDetails");
            while (remoteOfficeItr.hasNext())
            {
                Row osdRORow = remoteOfficeItr.next();
                Long remoteOfficeID = Long.parseLong(osdRORow.get("BRANCH_OFFICE_ID").toString());
                remoteOfficeList.add(remoteOfficeID);
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Remote Office list from db", e);
            throw new WebApplicationException();
        }
        return remoteOfficeList;
    }

    /**
     * Adds an entry for LOCAL_OFFICE, with type 1 and its looked-up name, to the caller's list in
     * place, but only when the server is neither SAS nor MSP.
     */
    public void checkAndIncludeDefaultOffice(List remoteOfficeList)
    {
        try
        {
            if (!CustomerInfoUtil.isSAS && !(CustomerInfoUtil.getInstance().isMSP()) ){
                Map localOfficeMap = new HashMap();
                localOfficeMap.put("remoteOfficeID", OSDConstants.LOCAL_OFFICE);
                localOfficeMap.put("remoteOfficeName", DCOSDUtil.getInstance().getRemoteOfficeName(OSDConstants.LOCAL_OFFICE));
                localOfficeMap.put("remoteOfficeType", 1);
                remoteOfficeList.add(localOfficeMap);
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Remote Office list from db", e);
            throw new WebApplicationException();
        }
    }

    /**
     * The repository JSON is generated before the on-demand request is sent to the office. If
     * either step throws, the failure is logged and thrown, so callers only ever receive the true
     * flag.
     */
    public Map initiateImageRepositoryScan(Long remoteOfficeID)
    {
        try
        {
            Map responseMap = new HashMap();
            responseMap.put("isImageRepositoryScanInitiated", false);
            com.me.osd.server.util.OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
            com.me.osd.server.util.OSDRemoteOfficeUtil.getInstance().sendOnDemandRequestToRO(remoteOfficeID);
            responseMap.put("isImageRepositoryScanInitiated", true);
            return responseMap;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while initiateRepositoryScan..", e);
            throw new WebApplicationException();
        }
    }
}
