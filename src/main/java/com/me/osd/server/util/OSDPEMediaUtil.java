/*
 * Coordinates WinPE boot media for OS deployment. It tracks each media row in PEMediaDetails
 * through numeric MEDIA_STATUS values, hosts PXE media over TFTP, rebuilds media when the
 * configured media version changes, builds the JSON requests for native or distribution-server
 * media work, and keeps MediaReplicationDetails and each office's MediaReplication.json in step
 * with status reports from remote offices. All callers share one lazily created instance, and
 * several methods use the OSD parameter MEDIA_CURRENT_STATUS as a global busy flag: they set a
 * nonzero phase code while work runs and write 0 back when it ends. The stored osdMediaVersion
 * parameter is compared with the configured media version to decide when media must be marked
 * outdated or rebuilt. On service start, invokeMediaStartUpHandling times out and cleans up
 * deployment kit installations first, then on a background thread fails or finishes interrupted
 * media work before rebuilding hosted PXE media.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.DriverService;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.deployment.api.v1.service.SDTaskService;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.tftp.TFTPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.api.v1.service.OSDRemoteOfficeService;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.deployment.core.SDTaskUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance state is limited to two loggers and three service objects, so the one shared instance
 * carries no per-call data; calls made through getInstance() and through this reach the same
 * object.
 */
public class OSDPEMediaUtil {

    public static final String ISO_FILE_EXTENSION = ".iso";
   
    public static final String MEDIA_FOLDER = "media";
    
    public static final String IS_PE_USABLE = "IS_PE_USABLE";
    public static final String DEPLOYMENT_TOOLS = "DEPLOYMENT_TOOLS";
    public static final String USMT = "USMT";
    public static final String WINDOWS_PE = "WINDOWS_PE";
    public static final String FEATURES_INSTALLED = "FEATURES_INSTALLED";
    /**
     * Besides being a public key name, this string is the cache key that
     * getWinPE10ToolPathFromCache reads and writes.
     */
    public static final String PE_TOOL_PATH = "PE_TOOL_PATH";
    public static final String PE_VERSION = "PE_VERSION";
    public static final String PE_TOOL_VERSION = "PE_TOOL_VERSION";
	/**
	 * Folder under a media's temporary path; hostPXEMedia sets this full path, with a trailing
	 * separator, as the TFTP root when distribution servers do not create media.
	 */
	public static final String PXE_BOOT_FOLDER = "PXE_BOOT";
    private static final String MEDIA_CREATION_JSON_KEY = "PECreator";
    private static final String MOUNT_FOLDER = "mount";
    
    private static final String SOURCES = "sources";
    private static final String BOOT = "Boot";
    
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static OSDPEMediaUtil osdPEMediaUtil = null;

    /**
     * Most methods log here; osdLogger below is used only by checkForTaskMediaVersion and
     * initiateMediaReplication.
     */
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    /**
     * Creates and returns the single instance of the class object
     */
    public static synchronized OSDPEMediaUtil getInstance() {
        // The class lock makes concurrent first calls agree on one instance; later calls only read
        // the field.
        if (osdPEMediaUtil == null) {
            osdPEMediaUtil = new OSDPEMediaUtil();
        }
        return osdPEMediaUtil;
    }
    
    /**
     * Created once per instance, so with the singleton every caller shares these service objects;
     * processROMediaProgressJSON and isBootableMediaCreated build their own MediaService instead.
     */
    SDTaskService sdTaskService = new SDTaskService();
    MediaService mediaService = new MediaService();
    DriverService driverService = new DriverService();
    
    
    /**
     * Commits a driver selection change for one media. Rows of this media in SelectedPEDrivers
     * with STATUS 2, the value constructMediaModificationRequest collects as drivers to remove,
     * are deleted outright. MediaUtil then sets the given driver ids to status 0, the value
     * processROMediaProgressJSON writes for drivers added successfully.
     */
    public void updateMediaDrivers(Long mediaID, ArrayList<Long> addDrivers)
            throws Exception {
        Criteria deleteDriversCriteria = new Criteria( Column.getColumn(
                "SelectedPEDrivers", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
        deleteDriversCriteria = deleteDriversCriteria.and( Column.getColumn(
                "SelectedPEDrivers", "STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
        
        // Deletion by criteria removes the matching rows without loading them first; no rows
        // matching is not an error.
        SyMUtil.getPersistence().delete(deleteDriversCriteria);
        MediaUtil.getInstance().updateMediaDriverStatus(addDrivers, mediaID, 0);
    }
    
    /**
     * Returns the localized message for the given media error code
     *
     * @param errorCode
     * @return String
     */
    public String getSyMExceptionMessage(int errorCode) {
    	// Translates a native media error code into a localized message through a fixed switch.
    	// Any code not listed, including the 0 that modifyPeMediaForRemoteOffice passes for
    	// non-native failures, gets the generic OSD_ERROR_COMMON text. If the lookup throws, the
    	// warning is logged and null is returned, and a caller handing that null to
    	// updatePeMediaStatus leaves REMARKS unchanged.
    	String exceptionMessage = null;
    	try {
		switch (errorCode) {
		    case 102:
		    	exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_COPY_FAILED");
		    	break;
	
		    case 103:
		    	exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_DISM_INITIALIZATION");
		    	break;
	
		    case 104:
				exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_MOUNT");
			break;
	
		    case 105:
				exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_DISM_SESSION_CREATION");
			break;
	
		    case 106:
				exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_UNMOUNT");
			break;
	
		    case 107:
                exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_DLL_FUNC_ADDRESS_INVALID");
			break;
	
		    case 108:
				exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_DLL_NOT_FOUND");
			break;
	
		    case 109:
				exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_IN_FINDING_WINVER");
			break;
	
		    case 111:
				exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_IN_DRIVE_FORMAT");
			break;
		    
		    case 125:
				exceptionMessage = I18N.getMsg("osd.media.error.OSD_OSD_ERROR_IN_USB_COPY");
			break;
	
		    case 167:
		    	// Code 167 is the only case that supplies a message argument, the server
		    	// installation directory.
		    	String serverInstalledPath = SyMUtil.getInstallationDir();
				exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_INSUFFICIENT_MEMORY_SPACE", new Object[]{serverInstalledPath});
			break;
	
		    case 168:
		    	exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_EXPORT_WIM_FAILED");
			break;
	
		    default:
				exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_COMMON");
		}
    	}catch (Exception e) {
    		mediaLogger.log(Level.WARNING,"Exception in getting symException Msg: {0}",e);
    	}
		return exceptionMessage;
    	
    }

    /**
     * This method updates the status, remarks and updated time of a PE Media
     */
    public void updatePeMediaStatus(Long peMediaID,
            Integer peMediaStatus, String mediaRemarks) {
        // Loads the single PEMediaDetails row for the id and rewrites it. A missing row makes the
        // call a no-op, and any failure is only logged, so callers cannot tell whether the write
        // happened. A null status or null remark leaves that column as it was, while UPDATED_TIME
        // is refreshed whenever the row exists.
        try {
            Criteria peMediaCriteria = new Criteria( Column.getColumn(
                    "PEMediaDetails", "PE_MEDIA_ID"), peMediaID, QueryConstants.EQUAL);
            DataObject peMediaDetailsDO = SyMUtil.getPersistence().get(
                    "PEMediaDetails", peMediaCriteria);
            
            if (!peMediaDetailsDO.isEmpty()) {
                Row peMediaRow = peMediaDetailsDO.getRow("PEMediaDetails");
                if (peMediaStatus != null) {
                    peMediaRow.set("MEDIA_STATUS", peMediaStatus);
                }
                // Statuses 2, 5 and 9 are the success values counted by getMediaSuccessCount, and
                // 1 is the in-progress creation value. For these the configured media version is
                // stamped onto the row, which keeps updateStatusForPeMedias(-2, ...) from later
                // flagging the media as outdated. Example: status 5 written while the configured
                // version is "6" sets MEDIA_VERSION to "6"; status 3 leaves the old version in
                // place.
                if (peMediaStatus != null && (peMediaStatus.intValue() == 2
                        || peMediaStatus.intValue() == 9
                        || peMediaStatus.intValue() == 5
                		|| peMediaStatus.intValue() == 1)) {
                    peMediaRow.set("MEDIA_VERSION", OSDApiFactoryProvider
                            .getOSDUtilAPI().getMediaVersionConfProperty());
                }
                if ( mediaRemarks != null ) {
                    peMediaRow.set("REMARKS",  mediaRemarks );
                }
                // checkAndUpdateUnprocessedMedia compares this time against its 15 minute window,
                // so every status write here postpones that timeout.
                peMediaRow.set("UPDATED_TIME", (System.currentTimeMillis()));
                peMediaDetailsDO.updateRow(peMediaRow);
                SyMUtil.getPersistence().update(peMediaDetailsDO);
            }
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING,
                    "Exception in updatePeMediaStatus() : ", ex);
        }
    }
    
    /**
     * This method unmarks all PXE PeMedia
     * @throws Exception 
     * 
     */
    public void unMarkAllPXEMediaDefault() throws Exception {
        // One bulk update clears IS_HOSTED on every PXEPEMedia row that has it set.
        // triggerHostedPXEMediaRecreate calls this right before hostPXEMedia so that a single
        // media ends up hosted. Failures are logged and rethrown.
        try {
            UpdateQuery pxeMediaUpdateQuery = new UpdateQueryImpl("PXEPEMedia");
            pxeMediaUpdateQuery.setUpdateColumn("IS_HOSTED", false);
            pxeMediaUpdateQuery.setCriteria(new Criteria( Column.getColumn(
                    "PXEPEMedia", "IS_HOSTED"), true, QueryConstants.EQUAL));
            SyMUtil.getPersistence().update(pxeMediaUpdateQuery);
        } catch (Exception ex) {
            mediaLogger.log(Level.SEVERE, "Exception in UnMarking Default PXE ",
                    ex);
            throw ex;
        }
    }
    
    /**
     * This method is used to mark a PXEPeMedia as Default . Updates the 
     * hosted flag in PXEPeMedia and sets the TFTP directory.
     * 
     * @param peMediaID
     * @throws Exception 
     */
    public boolean hostPXEMedia(Long peMediaID) throws Exception {
        // Returns false when the id has no PXEPEMedia row joined to PEMediaDetails, or when the
        // TFTP change reports failure. In distribution-server mode it returns true right after the
        // database write and leaves TFTP alone. IS_HOSTED is persisted before the TFTP step, so a
        // false result from that step still leaves the flag set. Other hosted rows are not cleared
        // here.
        try {
            SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PEMediaDetails", new String[] { "PE_MEDIA_ID" },
                                new String[] { "PE_MEDIA_ID" }, Join.INNER_JOIN));
            pxePEMediaQuery.setCriteria(new Criteria(
                    Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), peMediaID, QueryConstants.EQUAL));
            // The select list uses a null table with "*", and the PEMediaDetails row read below
            // must carry TEMP_PATH for the path lookup.
            pxePEMediaQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject pxeMediaDetails = SyMUtil.getPersistence().get(pxePEMediaQuery);
            if (!pxeMediaDetails.isEmpty()) {
                Row peMediaRow = pxeMediaDetails.getFirstRow("PXEPEMedia");
                peMediaRow.set("IS_HOSTED", true);
                pxeMediaDetails.updateRow(peMediaRow);
                SyMUtil.getPersistence().update(pxeMediaDetails);
                String mediaPath;
                if(OSDUtil.getInstance().isDSMediaCreationEnabled()){
					return true;
				}
                else{
                	// Example: installation directory C:\Server and TEMP_PATH Media\m1 give the
                	// TFTP root C:\Server\Media\m1\PXE_BOOT\ on a backslash-separator platform.
                	mediaPath = getInstance().getTemporaryPEMediaPath(pxeMediaDetails.getFirstRow("PEMediaDetails"));
                }
                if (TFTPUtil.getInstance().modifyTFTPSettings(
                                "TFTP_ROOT_DIRECTORY",
                                mediaPath + File.separator + PXE_BOOT_FOLDER + File.separator) ) {                    
                   return true;
                }else{
                	return false;
                }
            }
            else {
            	return false;
            }
        } catch (Exception ex) {
            mediaLogger.log(Level.SEVERE,
                    "Exception in hosting PXEMedia ", ex);
            throw ex;
        }
    }

	/**
	 * Joins the canonical installation directory and the row's TEMP_PATH with the platform
	 * separator; the row must include TEMP_PATH. Callers derive their working paths from this
	 * base. They append "_modifying_<id>", "_ZeroTouch" and ".iso" directly, while ZERO_TOUCH,
	 * PXE_BOOT and the zip files go inside it.
	 */
	public String getTemporaryPEMediaPath(Row mediaDetailsRow) throws Exception {
		String mediaPath;
		try {
            mediaPath = OSDUtil.getInstance().getCanonicalServerInstallation()
                    + File.separator + mediaDetailsRow.get("TEMP_PATH");
            return mediaPath;
        } catch (Exception ex) {
            mediaLogger.log(Level.SEVERE, "Exception in getting PEMedia Temp Path ", ex);
            throw ex;
        }
	}
	
	/**
	 * This method gets the PEMedia Creation Progress DO
	 */
	public DataObject getMediaCreationDO(Criteria mediaCreationCriteria) throws Exception {
		// Returns PEMediaDetails rows together with their PeMediaToBranchOfficeRel rows. The left
		// join keeps media that have no office link, and the caller's criteria may name columns of
		// either table. Failures are logged and rethrown.
		try {

            SelectQuery peMediaDetailsSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            
            peMediaDetailsSelectQuery.addJoin(new Join("PEMediaDetails", "PeMediaToBranchOfficeRel", new String[] { "PE_MEDIA_ID" },
                    new String[] { "PE_MEDIA_ID" }, Join.LEFT_JOIN));
            peMediaDetailsSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "*"));
            peMediaDetailsSelectQuery.addSelectColumn(Column.getColumn("PeMediaToBranchOfficeRel", "*"));
            peMediaDetailsSelectQuery.setCriteria(mediaCreationCriteria);
            DataObject peMediaDetailsDO = SyMUtil.getPersistence().get(
                    peMediaDetailsSelectQuery);
            return peMediaDetailsDO;
        } catch (Exception ex) {
            mediaLogger.log(Level.SEVERE, "Exception in getting PEMEDIADETAILS DO : ", ex);
            throw ex;
        }
	}
    
	/**
	 * Check whether any media modification task in progress
	 * @throws Exception
	 */
    public int getMediaInProgress() throws Exception {
        // Reads the global MEDIA_CURRENT_STATUS flag as an int. The codes written in this class
        // are 0 idle, 2 remote office modification, 3 ISO copy, 4 automatic update and 14 zip
        // publishing. When the parameter is absent it is created as "0". A non-numeric value or
        // any other failure is logged and reported as 0, meaning idle.
        try {
        	Object mediaCurrentStatus = OSDUtil.getInstance().getOSDParameter("MEDIA_CURRENT_STATUS");
        	if(mediaCurrentStatus == null){
        		OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
        		return 0;
        	}
        	return Integer.parseInt( mediaCurrentStatus.toString() );
        } catch (Exception ex) {
            // Ignore the exception
            mediaLogger.log(Level.SEVERE, "Exception in isMediaModifyInProgress : " + ex);
        }
        return 0;
    }
    
    /**
	 * This method returns the WinPE 10 tool path of the local office, or null if no such tool is found
	 * @throws Exception
	 */
	public String getWinPE10ToolPath() throws Exception {
		// Asks MediaService for installed version 10 tools at the local office and uses only the
		// first entry's peToolPath; lookup failures are logged and rethrown.
		try {
			List winPeVersionDetailsList = mediaService.getWinPeTools(10, "isUsmtAvailable,peToolPath", OSDConstants.LOCAL_OFFICE);
			if( winPeVersionDetailsList == null || winPeVersionDetailsList.isEmpty() ){
				return null;
			}
			Map toolDetails = (HashMap) winPeVersionDetailsList.get(0); 
			return toolDetails.get("peToolPath").toString();
		} catch (Exception ex) {
			mediaLogger.log(Level.WARNING,
					"Exception caught while checking for WinPE 10 USMT : ", ex);
			throw ex;
		}
	}
	
	/**
	 * This method fetches the WinPE tool path from cache
	 * @throws Exception
	 */
	public String getWinPE10ToolPathFromCache() throws Exception {
		// Serves the tool path from the cache entry keyed PE_TOOL_PATH with cache type 2. On a
		// miss it looks the path up with getWinPE10ToolPath and stores the result under the same
		// key. An exception from that lookup propagates before anything is cached.
		String adk10ToolPath = null;
		Object cacheObject = ApiFactoryProvider.getCacheAccessAPI().getCache(PE_TOOL_PATH, 2);
		if( cacheObject != null ) {
			adk10ToolPath = cacheObject.toString();
		}else{
			adk10ToolPath = getWinPE10ToolPath();
			ApiFactoryProvider.getCacheAccessAPI().putCache(PE_TOOL_PATH, adk10ToolPath, 2);
		}
		return adk10ToolPath;
	}
    /**
     * Cleans up downloaded deployment kit files for installation rows at PE_TOOL_STATUS 0, 1 or 4,
     * the values updateToolInstallDO and the timeout check write for failed, finished and
     * failed-at-100 installations. Running kit setup processes are killed before any directory is
     * removed. Each row with PE_TOOL_DELETE true has its download directory deleted once
     * OSDUtil.whiteListPath accepts the path.
     */
    public void deleteToolInstallationFiles() {
		try {
			Criteria completedToolInstallations = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[] { 0, 1, 4 }, QueryConstants.IN);
			DataObject toolInstallDO = MediaUtil.getInstance().getPeToolInstallationDO(completedToolInstallations);
			if (!toolInstallDO.isEmpty()) {
				OSDUtil.getInstance().killWindowsProcess("adksetup.exe");
				OSDUtil.getInstance().killWindowsProcess("adkwinpesetup.exe");
				Iterator<Row> iterator = toolInstallDO.getRows("PEToolInstallationDetails");
				FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
				while (iterator.hasNext()) {
					Row toolRow = iterator.next();
					String downloadPath = toolRow.get("PE_TOOL_DOWNLOAD_PATH").toString();
					boolean isDeleteEnabled = Boolean.parseBoolean(toolRow.get("PE_TOOL_DELETE").toString());
					if (isDeleteEnabled) {
						if (OSDUtil.getInstance().whiteListPath(new File(downloadPath), downloadPath)) {
							fileAccessAPI.deleteDirectory(downloadPath);
						} else {
							mediaLogger.log(Level.SEVERE, "Exception in checking tool download path:", downloadPath);
							// A rejected path throws, which ends the loop, so rows after it keep
							// their files until the next call; the catch below logs this at INFO
							// and returns normally.
							throw new Exception("cannot validate the PE download path");
						}
					}
				}
			}
		} catch (Exception e) {
			mediaLogger.log(Level.INFO, "Caught exception while deleting tool download files", e);
		}
	}

	/**
	 * Maps a PE_MEDIA_TYPE code to a label: 1 is PXE, 2 is USB, and every other value, 3 included,
	 * is ISO. Example: 3L gives "ISO", and so does 0L. The MediaService.getMediaType calls
	 * elsewhere in this class go to a separate method.
	 */
	public String getMediaType(Long peMediaType) {
		if( peMediaType.longValue() == 1L){
			return "PXE";
		}else if( peMediaType.longValue() == 2L){
			return "USB";
		}else{
			return "ISO";
		}
	}
	
	
	/**
	 * This method handles tool downloads or media creations that may have been interrupted.
	 * It is invoked on product service startup.
	 * 
	 */
	public void invokeMediaStartUpHandling() {
		// The order matters. On the calling thread, every in-progress deployment kit installation
		// is timed out regardless of age (null ids, no last-update check), and finished kit
		// downloads are then cleaned up. A new thread next fails or finishes interrupted media
		// work before it rebuilds hosted PXE media, so rows interrupted mid-work already carry
		// their failed or finished status when the rebuild query runs.
		checkAndUpdateUnprocessedADKToolInstallations(null,false);
		deleteToolInstallationFiles();
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					stopMediaCreationProgress();
					triggerHostedPXEMediaRecreate(null);
				} catch (Exception e) {
					// Exceptions from the stop or rebuild steps are logged at INFO; the thread
					// then ends and start-up carries on.
					mediaLogger.log(Level.INFO, "Exception in triggerHostedPXEMediaRecreate()... ", e);
				}
			}

		};
		thread.start();
		return;
	}	
	
    /**
     * Rebuilds PXE media after a media version change. checkMediaVersionMismatch both decides and
     * records the change, so only the first call after a version bump does the work. The query
     * takes PXE media (inner join with PXEPEMedia) whose status is not 9, 3, 6, -4, -6, -5, 16 or
     * -3, optionally for one remote office. Each media is rebuilt if it is hosted locally or has
     * usable offices. Locally hosted media are hosted again, and outside distribution-server mode
     * office copies are zipped and republished. MEDIA_CURRENT_STATUS is reset to 0 in finally,
     * even when an exception is rethrown.
     */
    public void triggerHostedPXEMediaRecreate(Long remoteOfficeId) throws Exception {
    	try {
    		mediaLogger.log(Level.INFO, "Going to triggerHostedPXEMediaRecreate()... ");
            if(checkMediaVersionMismatch()){
                SelectQuery peMediaDetailsSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
                peMediaDetailsSelectQuery.addJoin(new Join("PEMediaDetails", "PXEPEMedia", new String[] { "PE_MEDIA_ID" },
                        new String[] { "PE_MEDIA_ID" }, Join.INNER_JOIN));
                peMediaDetailsSelectQuery.addJoin(new Join("PEMediaDetails", "PeMediaToBranchOfficeRel", new String[] { "PE_MEDIA_ID" },
                        new String[] { "PE_MEDIA_ID" }, Join.LEFT_JOIN));
                peMediaDetailsSelectQuery.addSelectColumn(new Column(null, "*"));
                Criteria peMediaDetailsCriteria = new Criteria(
                        Column.getColumn("PEMediaDetails", "MEDIA_STATUS"),
                        new int[] { 9, 3, 6, -4, -6, -5, 16, -3 }, QueryConstants.NOT_IN);
                // With an office id, the left-joined relation table narrows the rows to media
                // linked to that office; without one, every matching PXE media is considered.
                if(remoteOfficeId != null){
                	Criteria peMediaBranchOfficeCriteria = new Criteria( Column.getColumn("PeMediaToBranchOfficeRel",
				     		"BRANCH_OFFICE_ID"), remoteOfficeId,  QueryConstants.EQUAL);
                	peMediaDetailsSelectQuery.setCriteria(peMediaDetailsCriteria.and(peMediaBranchOfficeCriteria));
                	
                }
                else{
                	peMediaDetailsSelectQuery.setCriteria(peMediaDetailsCriteria);
                }
                DataObject peMediaDetailsDO = SyMUtil.getPersistence().get(peMediaDetailsSelectQuery);
                if (!peMediaDetailsDO.isEmpty()) {
                	
                    //Update Tracker Status to UpdateInProgress
                	OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(4));
                	
                    mediaLogger.log(Level.INFO, "Hosted PXE Media Recreate triggered !");
                    // Rows come from the DataObject already fetched; the lookups inside the loop
                    // filter those in-memory rows and issue no further queries.
                    Iterator<Row> mediaDetailsRowItr = peMediaDetailsDO.getRows("PEMediaDetails");
                    
                    while (mediaDetailsRowItr.hasNext()) {
                        Row peMediaDetailsRow = mediaDetailsRowItr.next();
                        Long mediaId = (Long) peMediaDetailsRow.get("PE_MEDIA_ID");
                        Criteria isHostedInLocalOfficeCriteria = new Criteria(
								Column.getColumn("PXEPEMedia", "IS_HOSTED"), true, QueryConstants.EQUAL);
						isHostedInLocalOfficeCriteria = isHostedInLocalOfficeCriteria.and(new Criteria(
								Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));
						// A non-null row means this media's PXEPEMedia entry has IS_HOSTED true,
						// so it is the locally hosted PXE media.
						Row localOfficeRow = peMediaDetailsDO.getRow("PXEPEMedia", isHostedInLocalOfficeCriteria);
						
						Criteria isHostedInRemoteOfficeCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
						Iterator<Row> remoteOfficeItr = peMediaDetailsDO.getRows("PeMediaToBranchOfficeRel", isHostedInRemoteOfficeCriteria);
						final ArrayList<Long> roIdsList = new ArrayList<Long>();
						while(remoteOfficeItr.hasNext())
						{
							// In distribution-server mode, an office whose server cannot be
							// reached is left out and the media is flagged -2 with a failure
							// remark; other offices still go on the list. -2 is not one of the
							// statuses that stamp MEDIA_VERSION, so the media keeps showing as
							// needing an update.
							final Long remoteOfficeID = Long.valueOf(remoteOfficeItr.next().get("BRANCH_OFFICE_ID").toString());
							if(OSDUtil.getInstance().isDSMediaCreationEnabled()){
								Boolean isDsReachable = DCOSDUtil.getInstance().isDCDSReachable(remoteOfficeID);
								if(!isDsReachable){
									updatePeMediaStatus(mediaId, -2,
											I18N.getMsg("osd.media.common.MODIFY_DS_MEDIA_UPDATE_FAILURE"));
									continue;
								}
								else{
									roIdsList.add(remoteOfficeID);
								}
							}
							else{
									roIdsList.add(remoteOfficeID);
							}
						}
						// Media that is neither hosted locally nor linked to a usable office is
						// skipped.
						if(localOfficeRow != null || !roIdsList.isEmpty()){
							
							// recreatePEMedia resets MEDIA_CURRENT_STATUS to 0 in its own finally,
							// so the value 4 set above stays only until the first media is
							// processed.
							recreatePEMedia(peMediaDetailsRow, roIdsList);
							if (localOfficeRow != null) {
								// Clearing every hosted flag and then hosting this media leaves it
								// as the only row with IS_HOSTED set; outside distribution-server
								// mode, TFTP then points at its rebuilt PXE_BOOT folder.
								unMarkAllPXEMediaDefault();
								hostPXEMedia( mediaId );
							}
							if( !roIdsList.isEmpty() && !OSDUtil.getInstance().isDSMediaCreationEnabled()) { // remote offices are present and media creation is not done by the distribution servers
								// The current time becomes the replication start stamp. With
								// ztdTask false the task value -1 is not consulted. The zip and
								// publish work runs on its own thread, so the update event below
								// is logged before publishing finishes.
								Long replicationInitiatedTimeStamp = System.currentTimeMillis();
	                            createPxeZipForRemoteOffices(mediaId, roIdsList, null,false, -1, replicationInitiatedTimeStamp);
	                            
	                            /**
								 * Update Media Modification events
								 */
	                            updateMediaUpdateEvent(peMediaDetailsRow.get("PE_MEDIA_NAME").toString(), ApiFactoryProvider.getAuthUtilAccessAPI()
										.getLoginName(), true);
							}
						}
					}
                }else {
                    mediaLogger.log(Level.INFO, "No Hosted PXE PeMedia found !");
                }
            }else{
                mediaLogger.log(Level.INFO, "Media version is same");
            }
        } catch (Exception ex) {
	        	mediaLogger.log(Level.WARNING, "triggerHostedPXEMediaRecreate : ", ex);
	        	throw ex;
		} finally {
			OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
		} 
	}

	/**
	 * Applies an automatic update to one media. Rows already at 7 (update in progress) or 9
	 * (updated) are skipped. Otherwise the media goes to 7 and a modification request carrying
	 * pending driver additions and removals is built. Local office media, and any media when
	 * distribution servers do not create media, are modified natively on a copy that replaces the
	 * original only if it survives. Other media get the request sent through the distribution
	 * server once per listed office. Failures only report a metric, and the busy flag is reset to
	 * 0 in finally.
	 */
	public void recreatePEMedia(Row peMediaDetailsRow, ArrayList<Long> roIdsList) throws Exception {
		int peMediaType = -1;
		try {
			Long peMediaId = Long.parseLong(peMediaDetailsRow.get("PE_MEDIA_ID").toString());
			Long remoteOfficeId = Long.parseLong(peMediaDetailsRow.get("BRANCH_OFFICE_ID").toString());
			String peMediaTempStoragePath = getTemporaryPEMediaPath(peMediaDetailsRow);
			int peMediaStatus = Integer.parseInt(peMediaDetailsRow.get("MEDIA_STATUS").toString());
			// True when the media belongs to a remote office rather than
			// OSDConstants.LOCAL_OFFICE.
			Boolean isROMediaCreation = !remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE);
			peMediaType = Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_TYPE").toString());
			if (peMediaStatus == 7 || peMediaStatus == 9) {
				return;
			}
			mediaLogger.log(Level.INFO, "going to modify published PXE media for auto-update");
			mediaLogger.log(Level.INFO, "media stored path : {0} ", new Object[]{peMediaTempStoragePath});
			OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(4));
			updatePeMediaStatus(peMediaId, 7, I18N.getMsg("osd.media.common.MODIFY_MEDIA_UPDATE_ALERT_PROGRESS", new Object[]{}));
			JSONObject mediaModificationRequest = getInstance().constructMediaModificationRequest(peMediaDetailsRow, true, remoteOfficeId, 1);
			// Example: a local office media always takes this native path; a remote office media
			// takes it only when isDSMediaCreationEnabled is false.
			if (!isROMediaCreation || !OSDUtil.getInstance().isDSMediaCreationEnabled()) {
				OSDUtil.getInstance().checkMediaDir(peMediaTempStoragePath);
				FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
				// Example: temporary path ...\Media\m1 and id 7 give ...\Media\m1_modifying_7.
				// stopMediaCreationProgress unmounts this same working-folder name, and
				// getMediaIdAppendedName recognizes it.
				String modifiedMediaPath = peMediaTempStoragePath + "_modifying_" + peMediaId;
				fileAccessAPI.copyDirectory(peMediaTempStoragePath, modifiedMediaPath);
				// SERVER_HASH_ID from the server info is passed as the last argument of the native
				// call.
				String serverInstalledTime = SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString();
				String mediaModifyNativeResponseString = OSDWinAccessProvider.getInstance().modifyPEMedia(modifiedMediaPath, mediaModificationRequest.toString(), null, null, null, null, 1, serverInstalledTime);
				mediaLogger.log(Level.INFO, "media auto update response : {0} ", new Object[]{mediaModifyNativeResponseString});
				// The original folder is removed only after the modified copy exists and passes
				// checkMediaDir, so a native failure that leaves no copy keeps the old media in
				// place.
				if (fileAccessAPI.isFileExists(modifiedMediaPath) && OSDUtil.getInstance().checkMediaDir(modifiedMediaPath)) {
					mediaLogger.log(Level.INFO, "since Media is updated successfully deleting old media folder {0}", new Object[]{peMediaTempStoragePath});
					fileAccessAPI.deleteDirectory(peMediaTempStoragePath);
					try {
						// After a failed rename the code waits 10000 ms and tries once more. A
						// second failure goes to the outer catch with the original already deleted
						// and the copy still at the _modifying_ path.
						renameMediaFolder(modifiedMediaPath, peMediaTempStoragePath);
					} catch (Exception ex) {
						Thread.sleep(10000L);
						mediaLogger.log(Level.INFO, "retrying media folder rename...");
						renameMediaFolder(modifiedMediaPath, peMediaTempStoragePath);
					}
				}
				// The native response is handed to OSDRemoteOfficeUtil.processROResponseJSON as it
				// is; nothing in this method reads its status.
				OSDRemoteOfficeUtil.getInstance().processROResponseJSON(mediaModifyNativeResponseString);
				return;
			}
			// Each listed office gets an event timeout of type 5 for this media before the request
			// is sent.
			for (Long roId : roIdsList) {
				List<Long> peMediaIDs = new ArrayList<>();
				peMediaIDs.add(peMediaId);
				OSDUtil.getInstance().invokeEventTimeoutScheduler(peMediaIDs, 5);
				DCOSDUtil.getInstance().sendDataToDCDS(remoteOfficeId, mediaModificationRequest.toString());
				mediaLogger.log(Level.WARNING, "PXE Media Recreate triggered for RO {0}", new Object[]{roId});
			}
		} catch (Exception ex) {
			// Architecture "1" is reported as 32bit and anything else as 64bit, with error code
			// 80105; MEDIA_STATUS is not changed in this handler.
			OSDMETrackUtil.getInstance().invokeMediaUpdateFailedMETrackListener(mediaService.getMediaType(peMediaType), peMediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString().equalsIgnoreCase("1") ? "32bit" : "64bit", 0, 80105);
			mediaLogger.log(Level.SEVERE, "Exception handlePeMediaNativeResponse : ", ex);
		} finally {
			OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
		}
	}

	/**
	 * Decides whether the configured media version differs from the stored osdMediaVersion,
	 * compared without regard to case, and acts on a change. Outdated media are flagged -2 and the
	 * new version is stored. Outside distribution-server mode, zero touch folders, replication
	 * freshness flags and unused media zips are also cleared. A missing or empty stored version
	 * counts as a change. Example: stored "5" and configured "6" give true; stored "6a" and
	 * configured "6A" give false. An exception before the flag is set also gives false.
	 */
	public boolean checkMediaVersionMismatch() {
		mediaLogger.log(Level.INFO, "Checking PEMedia Versions");
		boolean mediaVersionChanged = false;
		try {
			String newMediaVersion = OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty();
			String existingMediaVersion = OSDUtil.getInstance().getOSDParameter("osdMediaVersion");
			if (existingMediaVersion == null || existingMediaVersion.isEmpty()) {
				mediaLogger.log(Level.INFO, "No PeMedia version found, updating peMedia version !");
				// The version is stored here and again below, so a later failure in this block
				// still leaves the new version recorded.
				OSDUtil.getInstance().updateOSDParameter("osdMediaVersion", newMediaVersion);
				mediaVersionChanged = true;
			} else {
				mediaVersionChanged = !newMediaVersion.equalsIgnoreCase(existingMediaVersion);
			}
			if (mediaVersionChanged) {
				mediaLogger.log(Level.INFO, "PeMedia version change found !");
				// updateStatusForPeMedias(-2) selects rows whose MEDIA_VERSION differs from the
				// configured version, so media already stamped with the new version keep their
				// status.
				updateStatusForPeMedias(-2, I18N.getMsg("osd.common.media.NEED_TO_UPDATE", new Object[]{}));
				OSDUtil.getInstance().updateOSDParameter("osdMediaVersion", newMediaVersion);
				if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
					// Media already failed or waiting (3, 6, -4, -5, -6, 16) are left out of the
					// cleanup.
					int[] mediaStatusList = new int[]{3, 6, -4, -5, -6, 16};
					Criteria peMediaStatusUpdateCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), mediaStatusList, QueryConstants.NOT_IN);
					DataObject mediaDetailsDO = getMediaCreationDO(peMediaStatusUpdateCriteria);
					if (!mediaDetailsDO.isEmpty()) {
						Iterator mediaDetailsIterator = mediaDetailsDO.getRows("PEMediaDetails");
						while (mediaDetailsIterator.hasNext()) {
							Row mediaDetailsRow = (Row) mediaDetailsIterator.next();
							// Zero touch copies are deleted so that
							// generateZeroTouchLocalOfficeMedia, which returns early while
							// ZERO_TOUCH exists, rebuilds them from the updated media.
							// updateModifiedMediaForReplication makes every office's replicated
							// copy count as stale.
							deleteZeroTouchMediaFolder(mediaDetailsRow);
							Long mediaId = Long.parseLong(mediaDetailsRow.get("PE_MEDIA_ID").toString());
							updateModifiedMediaForReplication(mediaId);
						}
						List mediaIdsList = DBUtil.getColumnValuesAsList(mediaDetailsDO.getRows("PEMediaDetails"), "PE_MEDIA_ID");
						// The ids come from the same rows iterated above; SDTaskService is then
						// asked to delete unused zips for those media.
						new SDTaskService().deleteUnusedMediaZip(mediaIdsList, null);
					}
				}
			}
		} catch (Exception ex) {
			mediaLogger.log(Level.SEVERE, "Exception in checkMediaVersionMismatch : {0}", new Object[]{ex});
		}
		return mediaVersionChanged;
	}

	/**
	 * Removes both zero touch artifacts of a media: the ZERO_TOUCH folder inside its temporary
	 * path, where generateZeroTouchLocalOfficeMedia keeps boot.wim and boot.sdi, and the sibling
	 * "<path>_ZeroTouch" working copy. Each is deleted only when OSDUtil.checkMediaDir accepts it.
	 * Failures are logged.
	 */
	public void deleteZeroTouchMediaFolder(Row mediaDetailsRow) {
		try {
			FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
			String mediaStoredPath = getTemporaryPEMediaPath(mediaDetailsRow);
			String zeroTouchDestinationPath = mediaStoredPath + File.separator + "ZERO_TOUCH";
			if (OSDUtil.getInstance().checkMediaDir(zeroTouchDestinationPath)) {
				fileAccessAPI.deleteDirectory(zeroTouchDestinationPath);
			}
			String zeroTouchMediaCreationPath = mediaStoredPath + "_ZeroTouch";
			if (OSDUtil.getInstance().checkMediaDir(zeroTouchMediaCreationPath)) {
				fileAccessAPI.deleteDirectory(zeroTouchMediaCreationPath);
			}
		} catch (Exception ex) {
			mediaLogger.log(Level.SEVERE, "Exception in deletingZeroTouchMediaFolder : {0}", new Object[]{ex});
		}
	}

	/**
	 * Bulk-sets MEDIA_STATUS and REMARKS on media whose status is not 3, 6, -4, -5, -6 or 16. For
	 * -2, only media whose MEDIA_VERSION differs from the configured version change. For -1, media
	 * at 9 are also excluded, and once an IP change time is recorded only media created or updated
	 * after that time change. Any other status uses the base filter alone. Errors are logged, not
	 * thrown.
	 */
	public void updateStatusForPeMedias(int peMediaStatus, String remarksI18NString) {
		try {
			UpdateQuery peMediaDetailsUpdateQuery = new UpdateQueryImpl("PEMediaDetails");
			peMediaDetailsUpdateQuery.setUpdateColumn("MEDIA_STATUS", Integer.valueOf(peMediaStatus));
			peMediaDetailsUpdateQuery.setUpdateColumn("REMARKS", remarksI18NString);
			int[] statussesArray = {3, 6, -4, -5, -6, 16};
			Criteria peMediaStatusUpdateCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), statussesArray, QueryConstants.NOT_IN);
			// Example: with configured version "6" and two rows at status 2 carrying MEDIA_VERSION
			// "5" and "6", only the "5" row becomes -2.
			if (peMediaStatus == -2) {
				peMediaStatusUpdateCriteria = peMediaStatusUpdateCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_VERSION"), OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty(), QueryConstants.NOT_EQUAL));
			} else if (peMediaStatus == -1) {
				int[] peMediaUpdatedStatus = {9};
				peMediaStatusUpdateCriteria = peMediaStatusUpdateCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), peMediaUpdatedStatus, QueryConstants.NOT_IN));
				String serverIpChangeDetectedAt = OSDUtil.getInstance().getOSDParameter("OSD_SERVER_IP_CHANGE_DETECTED_AT");
				if (serverIpChangeDetectedAt != null) {
					// The stored time is text parsed to a long; a row qualifies when its
					// CREATED_TIME or UPDATED_TIME is greater than it.
					peMediaStatusUpdateCriteria = peMediaStatusUpdateCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "CREATED_TIME"), Long.valueOf(serverIpChangeDetectedAt), QueryConstants.GREATER_THAN).or(new Criteria(Column.getColumn("PEMediaDetails", "UPDATED_TIME"), Long.valueOf(serverIpChangeDetectedAt), QueryConstants.GREATER_THAN)));
				}
			}
			peMediaDetailsUpdateQuery.setCriteria(peMediaStatusUpdateCriteria);
			SyMUtil.getPersistence().update(peMediaDetailsUpdateQuery);
		} catch (Exception ex) {
			mediaLogger.log(Level.WARNING, "Exception in updateStatusForPeMedias : {0}", new Object[]{ex});
		}
	}

	/**
	 * Tells whether a deployment task is tied to media whose status is in the listed set. Statuses
	 * outside it, such as 2, 5 and 9, count as usable. The returned map always has
	 * isMediaVersionChanged; mediaStatus and mediaId of the first matching row are added only when
	 * one exists. Example: task media at 7 gives {isMediaVersionChanged=true, mediaStatus=7,
	 * mediaId=...}, while at 2 it gives only {isMediaVersionChanged=false}. Errors are logged and
	 * also give false.
	 */
	public Map checkForTaskMediaVersion(Long osdTaskID) {
		Map statusMap = new HashMap();
		Boolean isOldVersionMedia = false;
		try {
			int[] statusList = {-2, 8, 7, -6, 4, 13, -5, 3, -4, 1, 6};
			Criteria criteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), statusList, QueryConstants.IN));
			DataObject taskToMediaDO = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(criteria);
			if (taskToMediaDO != null && !taskToMediaDO.isEmpty()) {
				isOldVersionMedia = true;
				Integer status = Integer.parseInt(taskToMediaDO.getFirstValue("PEMediaDetails", "MEDIA_STATUS").toString());
				Long mediaID = Long.parseLong(taskToMediaDO.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
				statusMap.put("mediaStatus", status);
				statusMap.put("mediaId", mediaID);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.SEVERE, "exception in checkForTaskMediaVersion: {0}", new Object[]{ex});
		}
		statusMap.put("isMediaVersionChanged", isOldVersionMedia);
		return statusMap;
	}

	/**
	 * Recovers media left mid-operation. Rows at 1, 4, 7, 13 or 14 get a terminal status. Their
	 * mounted image is unmounted from the "mount" folder under the working path, using the row's
	 * PE_TOOL_PATH. Driver vendor file state is reset, and all rows are written back in one update
	 * at the end. A SyMException from unmounting becomes the row's remark; other unmount errors
	 * are only logged.
	 */
	public void stopMediaCreationProgress() {
		mediaLogger.log(Level.INFO, "Stopping media creation, Modification,updating processes...");
		try {
			Criteria peMediaDetailsCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[]{1, 4, 7, 14, 13}, QueryConstants.IN);
			DataObject peMediaDetailsDO = SyMUtil.getPersistence().get("PEMediaDetails", peMediaDetailsCriteria);
			if (!peMediaDetailsDO.isEmpty()) {
				Iterator<Row> peMediaDetailsRows = peMediaDetailsDO.getRows("PEMediaDetails");
				while (peMediaDetailsRows.hasNext()) {
					Row peMediaDetailsRow = peMediaDetailsRows.next();
					int existingPeMediaStatus = Integer.parseInt(peMediaDetailsRow.get("MEDIA_STATUS").toString());
					Long mediaId = Long.parseLong(peMediaDetailsRow.get("PE_MEDIA_ID").toString());
					String mediaStoredPath = getTemporaryPEMediaPath(peMediaDetailsRow);
					String peMediaMountedPath = null;
					// Status 1 becomes 3, and its working path is the media folder itself. 4
					// becomes 6 and 7 becomes 8, both working in "<path>_modifying_<id>". 13 and
					// 14 become 2 with the success remark, also using the _modifying_ folder. The
					// query selects only these five values, so the default branch is never taken.
					switch (existingPeMediaStatus) {
						case 1:
							peMediaDetailsRow.set("MEDIA_STATUS", 3);
							peMediaDetailsRow.set("REMARKS", I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED", new Object[]{}));
							peMediaMountedPath = mediaStoredPath;
							break;
						case 4:
							peMediaDetailsRow.set("MEDIA_STATUS", 6);
							peMediaDetailsRow.set("REMARKS", I18N.getMsg("osd.media.common.MODIFY_MEDIA_FAILED", new Object[]{}));
							peMediaMountedPath = mediaStoredPath + "_modifying_" + peMediaDetailsRow.get("PE_MEDIA_ID").toString();
							break;
						case 7:
							peMediaDetailsRow.set("MEDIA_STATUS", 8);
							peMediaDetailsRow.set("REMARKS", I18N.getMsg("osd.media.common.MODIFY_UPDATE_FAILED", new Object[]{}));
							peMediaMountedPath = mediaStoredPath + "_modifying_" + peMediaDetailsRow.get("PE_MEDIA_ID").toString();
							break;
						case 13:
						case 14:
							peMediaDetailsRow.set("MEDIA_STATUS", 2);
							peMediaDetailsRow.set("REMARKS", I18N.getMsg("osd.media.common.ADD_SUCCESS", new Object[]{}));
							peMediaMountedPath = mediaStoredPath + "_modifying_" + peMediaDetailsRow.get("PE_MEDIA_ID").toString();
							break;
						default:
							break;
					}
					if (!peMediaMountedPath.isEmpty()) {
						try {
							mediaLogger.log(Level.INFO, "Going to un-mount folder : {0}", new Object[]{peMediaMountedPath});
							OSDWinAccessProvider.getInstance().unMountPEMedia(peMediaDetailsRow.get("PE_TOOL_PATH").toString(), peMediaMountedPath + File.separator + "mount");
							// Only the 13 and 14 working folders are deleted; for 1, 4 and 7 the
							// folder is kept after unmounting.
							if (existingPeMediaStatus != 1 && existingPeMediaStatus != 4 && existingPeMediaStatus != 7) {
								FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
								if (fileAccessAPI.isFileExists(peMediaMountedPath) && OSDUtil.getInstance().checkMediaDir(peMediaMountedPath)) {
									mediaLogger.log(Level.INFO, "Deleting un-mounted media folder : {0}", new Object[]{peMediaMountedPath});
									fileAccessAPI.deleteDirectory(peMediaMountedPath);
								}
							}
						} catch (SyMException symEx) {
							mediaLogger.log(Level.WARNING, "Exception while unmounting PEMedia Folder : {0}", new Object[]{symEx.getMessage()});
							peMediaDetailsRow.set("REMARKS", symEx.getMessage());
						} catch (Exception ex) {
							mediaLogger.log(Level.WARNING, "Exception while unmounting PEMedia Folder : {0}", new Object[]{ex});
						}
					}
					// Runs for every row, whether or not unmounting succeeded.
					mediaService.updateDriverVendorFileStatusToMedia(mediaId);
					peMediaDetailsDO.updateRow(peMediaDetailsRow);
				}
				SyMUtil.getPersistence().update(peMediaDetailsDO);
			}
		} catch (Exception ex) {
			mediaLogger.log(Level.WARNING, "Exception in stopping Media processes: {0}", new Object[]{ex});
		}
	}

	/**
	 * Reports a version change without marking any media. If a stored version exists but no media
	 * row carries it, the stored value is replaced with the configured one and false is returned.
	 * A missing or empty stored version is also replaced and gives false. Otherwise the result is
	 * the case-insensitive mismatch. Example: stored "5", some media at "5" and configured "6"
	 * give true; stored "5" with no media at "5" gives false and stores "6". Errors give false.
	 */
	public boolean isPeMediaVersionChanged() {
		try {
			String newMediaVersion = OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty();
			String existingMediaVersion = OSDUtil.getInstance().getOSDParameter("osdMediaVersion");
			if (existingMediaVersion != null) {
				Criteria needToUpdateMedia = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_VERSION"), existingMediaVersion, QueryConstants.EQUAL);
				DataObject peMediaDetailsDO = OSDPEMediaUtil.getInstance().getMediaCreationDO(needToUpdateMedia);
				if (peMediaDetailsDO.isEmpty()) {
					OSDUtil.getInstance().updateOSDParameter("osdMediaVersion", newMediaVersion);
					return false;
				}
			}
			if (existingMediaVersion == null || existingMediaVersion.isEmpty()) {
				OSDUtil.getInstance().updateOSDParameter("osdMediaVersion", newMediaVersion);
			} else {
				return !newMediaVersion.equalsIgnoreCase(existingMediaVersion);
			}
		} catch (Exception ex) {
			mediaLogger.log(Level.WARNING, "Exception isPeMediaVersionChanged : {0}", new Object[]{ex});
		}
		return false;
	}

	
	/**
	 * Fills peMediaInfoJSON["PE_TOOL_INFO"] with the media, build and credential fields that both
	 * request builders reuse. Nulls fall back: no office id means OSDConstants.LOCAL_OFFICE, no
	 * office name means the localized local office label, and no customer means the current
	 * customer. IS_STATIC_IP_CONFIGURED is added only for a nonzero status. Credentials come from
	 * the distribution-server auth properties for the office, or from OSDUtil's auth properties
	 * when those are empty, and VALUE1 and VALUE2 must be present. The three device OAuth values
	 * are added only when that property set is not empty.
	 */
	public void getPeMediaInfoJSON(JSONObject peMediaInfoJSON,Row peMediaDetailsRow,Long remoteOfficeId,String remoteOfficeName,Long customerID,Integer bootEnv) throws Exception
	{
		int staticIPConfigurationStatus = this.getStaticIPStatus();
		JSONObject innerJsonObj = new JSONObject();
		innerJsonObj.put("PE_MEDIA_ID",peMediaDetailsRow.get("PE_MEDIA_ID"));
		innerJsonObj.put("PE_MEDIA_TYPE", peMediaDetailsRow.get("PE_MEDIA_TYPE"));
		innerJsonObj.put("PE_MEDIA_NAME", peMediaDetailsRow.get("PE_MEDIA_NAME"));
		// Architecture and tool version are sent as ints, so the row's values must parse as
		// integers.
		innerJsonObj.put("PE_MEDIA_ARCHITECTURE", Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString()));
		innerJsonObj.put("PE_TOOL_VERSION", Integer.parseInt(peMediaDetailsRow.get("PE_TOOL_VERSION").toString()));
		innerJsonObj.put("PE_TOOL_PATH", peMediaDetailsRow.get("PE_TOOL_PATH"));
		innerJsonObj.put("BOOT_ENVIRONMENT", bootEnv);
		// IS_SHARED_PE_TOOL is always 0 in requests built here.
		innerJsonObj.put("IS_SHARED_PE_TOOL",0);
		// The auth lookup below uses the original remoteOfficeId and customerID arguments, null
		// included, not these defaulted values.
		innerJsonObj.put("BRANCH_OFFICE_ID", remoteOfficeId != null ? remoteOfficeId : OSDConstants.LOCAL_OFFICE);
		innerJsonObj.put("REMOTE_OFFICE_NAME", (remoteOfficeName != null ? remoteOfficeName : I18N.getMsg("osd.common.LOCAL_OFFICE")));
		innerJsonObj.put("CUSTOMER_ID", (customerID == null ? CustomerInfoUtil.getInstance().getCustomerId() : customerID));
		innerJsonObj.put("MEDIA_VERSION", OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty());
		innerJsonObj.put("BUILD_NUMBER", ProductUrlLoader.getInstance().getValue("buildnumber"));
		innerJsonObj.put("BUILD_VERSION", ProductUrlLoader.getInstance().getValue("productversion"));
		
		if(staticIPConfigurationStatus!=0)
		{
			innerJsonObj.put("IS_STATIC_IP_CONFIGURED", staticIPConfigurationStatus);
		}
		Properties authProps = OSDApiFactoryProvider.getOSDAPI().getDSAuthProps(remoteOfficeId,customerID);
		if(authProps.isEmpty()){
			authProps = OSDUtil.getInstance().getAuthProperties();
		}
		innerJsonObj.put("VALUE1",authProps.get("VALUE1").toString());
		innerJsonObj.put("VALUE2",authProps.get("VALUE2").toString());
		Properties deviceOAuthProps = OSDApiFactoryProvider.getOSDUtilAPI().getDeviceOAuthParams();
		if(!deviceOAuthProps.isEmpty()){
			innerJsonObj.put("DEVICE_VALUE1",deviceOAuthProps.get("DEVICE_VALUE1").toString());
			innerJsonObj.put("DEVICE_VALUE2",deviceOAuthProps.get("DEVICE_VALUE2").toString());
			innerJsonObj.put("DEVICE_VALUE3",deviceOAuthProps.get("DEVICE_VALUE3").toString());
		}
		peMediaInfoJSON.put("PE_TOOL_INFO", innerJsonObj);
	}
	
	/**
	 * Counts media at -1, -2 or 8, the statuses this class writes for IP-change, version-change
	 * and failed-update media. The count goes on the request as NO_OF_OUTDATED_MEDIAS, or 0 when
	 * there are none. Database errors propagate to the caller.
	 */
	public void checkForUpdatedMedias(HttpServletRequest request) throws Exception
	{
		int noOfOutdatedPeMedias = 0;
		Criteria mediasNeedsToUpdateCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"),new int[]{-1,-2,8},QueryConstants.IN);
		DataObject peMediaDetailsDO = SyMUtil.getPersistence().get("PEMediaDetails", mediasNeedsToUpdateCriteria);
		if(!peMediaDetailsDO.isEmpty()){
			noOfOutdatedPeMedias = peMediaDetailsDO.size("PEMediaDetails");
		}
		request.setAttribute("NO_OF_OUTDATED_MEDIAS", noOfOutdatedPeMedias);
	}
	
	/**
	 * 
	 * @param peToolPath - The PeToolsPath present in the image path file.provided by the user
	 * @throws Exception - throws in case of exception
	 */
	public void addOrUpdatePEToolPath(String peToolPath) throws Exception {
		// An existing row with the same path is left untouched, so repeated calls with one path
		// keep a single row and nothing is ever updated. Errors are logged, not thrown.
		try{
			Criteria peToolPathCriteria = new Criteria(Column.getColumn("PEToolPath", "PETOOL_PATH"), peToolPath, QueryConstants.EQUAL, false);
			DataObject peToolsPathDO =SyMUtil.getPersistence().get("PEToolPath", peToolPathCriteria);
			if(peToolsPathDO.isEmpty()){
				Row peToolsPathRow = new Row("PEToolPath");
				peToolsPathRow.set("PETOOL_PATH", peToolPath);
				peToolsPathDO = new WritableDataObject();
				peToolsPathDO.addRow(peToolsPathRow);
				SyMUtil.getPersistence().add(peToolsPathDO);
			}
		}catch(Exception ex){
			mediaLogger.log(Level.WARNING, "Exception in addOrUpdatePEToolPath() : {0}",new Object[]{ex});
		}
	}
	/**
	 * 
	 * This method checks if all the shared pe tools existing paths are valid.
	 * If not it will clear them of from the PEToolPath table.
	 */
	public void checkAndUpdatePeToolsPath()  {
		// A row is deleted when any of four files is missing below its path: copype.cmd, the amd64
		// DISM executable under Deployment Tools, Servicing\dism.exe or PETools\peimg.exe. An
		// error stops the scan and is logged, leaving the remaining rows as they are.
		try{
			mediaLogger.log(Level.INFO,"check and update PeToolsPath Scheduler");
			SelectQuery peToolsPathSelectQuery = new SelectQueryImpl(Table.getTable("PEToolPath"));
			peToolsPathSelectQuery.addSelectColumn(Column.getColumn("PEToolPath", "PETOOL_PATH"));
			peToolsPathSelectQuery.setCriteria(null);
			DataObject peToolsPathDO = SyMUtil.getPersistence().get(peToolsPathSelectQuery);
			if(!peToolsPathDO.isEmpty()){
				String copyPeCmd = "Assessment and Deployment Kit" +  File.separator +"Windows Preinstallation Environment"+ File.separator +"copype.cmd";
				String dismExe = "Servicing"+File.separator+"dism.exe";
				String peImgExe = "PETools"+File.separator+"peimg.exe";
				String deploymentToolsFolder ="Assessment and Deployment Kit"+File.separator+"Deployment Tools"+File.separator+"amd64"+File.separator+"DISM"+File.separator+"dism.exe";
				Iterator<Row> peToolRows = peToolsPathDO.getRows("PEToolPath");
				while(peToolRows.hasNext()){
					Row peToolRow = peToolRows.next();
					String peToolsPath = peToolRow.get("PETOOL_PATH").toString();
					// Paths are joined by plain concatenation, so a stored path must end with a
					// separator. Example: "D:\Kits\" plus "Servicing\dism.exe" checks
					// D:\Kits\Servicing\dism.exe, while "D:\Kits" would check
					// D:\KitsServicing\dism.exe and get the row deleted.
					if(!(new File(peToolsPath+copyPeCmd).exists())|| !(new File(peToolsPath+deploymentToolsFolder).exists())|| !(new File(peToolsPath+dismExe).exists())|| !(new File(peToolsPath+peImgExe).exists())){
						SyMUtil.getPersistence().delete(peToolRow);
					}
				}
			}
			}catch(Exception ex){
				mediaLogger.log(Level.WARNING, "Exception in checkAndUpdatePeToolsPath : {0}",new Object[]{ex});
			}
	}
	
	/**
	 * Returns the PETOOL_PATH value of every PEToolPath row in row order; the list is empty when
	 * the table is empty or the read fails.
	 */
	public ArrayList getPeToolsPath(){
		ArrayList peToolsPathList = new ArrayList();
		try{
			SelectQuery peToolsPathSelectQuery = new SelectQueryImpl(Table.getTable("PEToolPath"));
			peToolsPathSelectQuery.addSelectColumn(Column.getColumn("PEToolPath", "PETOOL_PATH"));
			peToolsPathSelectQuery.setCriteria(null);
			DataObject peToolsPathDO = SyMUtil.getPersistence().get("PEToolPath", (Criteria) null);
			if(!peToolsPathDO.isEmpty()){
				Iterator<Row> peToolsPathRows = peToolsPathDO.getRows("PEToolPath");
				while(peToolsPathRows.hasNext())
				{
					Row peToolsPathRow = peToolsPathRows.next();
					peToolsPathList.add(peToolsPathRow.get("PETOOL_PATH"));
				}
			}
		}catch(Exception ex){
			mediaLogger.log(Level.WARNING, "Exception in getPeToolsPath() : {0}",new Object[]{ex});
		}
		return peToolsPathList;
	}
			
	/**
	 * Counts PEMediaDetails rows in the success statuses 9, 2 and 5, as read through
	 * getMediaCreationDO; a read failure or no rows gives 0.
	 */
	public int getMediaSuccessCount()
	{
		try
		{
			int[] peMediaSuccessStatus = new int[]{9,2,5};//it contains media status for success case
			Criteria peMediaDetailsCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), peMediaSuccessStatus, QueryConstants.IN);
			DataObject mediaCreationDO = this.getMediaCreationDO(peMediaDetailsCriteria);
			if(mediaCreationDO.isEmpty())
			{
				return 0;
			}
			return mediaCreationDO.size("PEMediaDetails");
		}
		catch(Exception ex)
		{
			mediaLogger.log(Level.WARNING, "Exception getDeploymentTemplateCount : {0}",new Object[]{ex});
		}
		return 0;
	}
	
	/**
	 * Zips and publishes a media to remote offices on a new thread, so the caller returns at once.
	 * In zero touch mode only the first office in the list is used: media_boot.zip is built, a
	 * replication JSON is generated, and an on-demand request is sent. Otherwise a PXE media whose
	 * only target is the local office is simply hosted. For other targets, each office with a
	 * distribution server row gets a replication record and a media link. PXE media are published
	 * from MEDIA_BOOT.zip, and ISO or USB media are modified for that office. Failures reset the
	 * media to 2 and the busy flag to 0.
	 */
	public void createPxeZipForRemoteOffices(final Long peMediaId,final ArrayList<Long> remoteOffices,final Long replicationID,final boolean ztdTask,final int replicationTask, final Long replicationInitiatedTimeStamp)
	{
		new Thread()
		{
			public void run()
			{
				String peMediaType = new String();
				try
				{
					DataObject mediaDetailsDO = MediaUtil.getInstance().getMediaDO(peMediaId);
					Row mediaRow = mediaDetailsDO.getFirstRow("PEMediaDetails");
					if(ztdTask) {
						String peMediaStoredPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaRow);
						boolean recreateMedia=false;
						// 10 is the value initiateMediaReplication passes when the office holds
						// stale media, and only that value makes the zip be recreated.
						if(10 == replicationTask){
							recreateMedia=true;
						}
						boolean mediaZipCreated = OSDRemoteOfficeUtil.getInstance().createMediaZip(peMediaStoredPath, "media_boot.zip", recreateMedia); 
						// remoteOffices must hold at least one id in this mode.
						OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOffices.get(0), peMediaId, replicationID, true, replicationTask, replicationInitiatedTimeStamp);
						OSDRemoteOfficeUtil.getInstance().sendOnDemandRequestToRO(remoteOffices.get(0));						
						if(mediaZipCreated) {
							mediaLogger.log(Level.INFO,"Zero Touch deployment media zip for the remote office deployment has been created");
						}
						return;
					}
					// This label comes from MediaService, not from getMediaType in this class.
					peMediaType = mediaService.getMediaType(Integer.parseInt(mediaRow.get("PE_MEDIA_TYPE").toString()));
					
					// A single-entry list naming the local office means plain local hosting, with
					// no zip or distribution server work.
					if(peMediaType == "PXE" && !remoteOffices.isEmpty() && remoteOffices.size() == 1 && remoteOffices.get(0).equals(OSDConstants.LOCAL_OFFICE)){
						OSDPEMediaUtil.this.hostPXEMedia(peMediaId);
						return;
					}
					Criteria remoteOfficeCriteria = null;
					if(!remoteOffices.isEmpty()){
						// With an empty list the criteria stays null and getDSDO is asked without
						// a filter.
						remoteOfficeCriteria = new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), remoteOffices.toArray(), QueryConstants.IN);
					}
					DataObject dsDO = OSDRemoteOfficeUtil.getInstance().getDSDO(remoteOfficeCriteria);				
					if(!dsDO.isEmpty())
					{
						String peMediaStoredPath = OSDPEMediaUtil.this.getTemporaryPEMediaPath(mediaRow);
						String peMediaName = mediaRow.get("PE_MEDIA_NAME").toString();
						
						OSDUtil.getInstance().checkMediaDir(peMediaStoredPath);
						
						// Status 14 and flag 14 mark the publish phase; stopMediaCreationProgress
						// turns a leftover 14 into 2 after a restart.
						OSDPEMediaUtil.this.updatePeMediaStatus(peMediaId, 14, null);
						OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(14));									
						boolean pxeZipCreated = true;
						Long pxeBootSize=-1L;
						String remarks=null;
						FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
						String mediaPath = peMediaStoredPath+File.separator+"MEDIA_BOOT.zip";
						if(peMediaType.equalsIgnoreCase("PXE"))
						{
							// If any target office lacks a latest, version-matching replication at
							// status 1, the distribution server data gets publish status 3 and an
							// existing MEDIA_BOOT.zip is deleted before the zip is built again
							// below.
							if(OSDPEMediaUtil.this.isLatestMediaAvailable(peMediaId, remoteOffices)==false){ //checking whether latest .zip exist in PXE DP
								dsDO.set("OSDDSDetails","PXE_MEDIA_PUBLISH_STATUS", 3);
								SyMUtil.getPersistence().update(dsDO);
								mediaLogger.log(Level.INFO,"Going to create PXE media zip file for : {0}",new Object[]{mediaPath});
								if(fileAccessAPI.isFileExists(mediaPath))
								{
									if(OSDUtil.getInstance().checkMediaDir(mediaPath))
									{
										mediaLogger.log(Level.INFO,"Deleting PXE boot.zip file - "+mediaPath);
										fileAccessAPI.deleteFile(mediaPath);
									}
								}						
							}
							try
							{
								// A zip failure is recorded as remarks with pxeZipCreated set to
								// false; the loop below still runs and marks each office's publish
								// as failed.
								pxeZipCreated = OSDRemoteOfficeUtil.getInstance().createMediaZip(peMediaStoredPath,"MEDIA_BOOT.zip",false);
							}
							catch(Exception ex)
							{
								mediaLogger.log(Level.WARNING,"Exception in creating PXE zip file... {0}",new Object[]{ex});
								remarks = I18N.getMsg("osd.media.common.PXE_MEDIA_ZIP_CREATION_FAILED");
								pxeZipCreated = false;
							}
							// Size of MEDIA_BOOT.zip; publishing below requires both a created zip
							// and a size above 0.
							pxeBootSize = fileAccessAPI.getFileSize(mediaPath);
						}	
						Iterator<Row> osdDSRows = dsDO.getRows("OSDDSDetails");
						while(osdDSRows.hasNext())
						{
							Row osdDSRow = osdDSRows.next();
							Long remoteOfficeId = (Long) osdDSRow.get("BRANCH_OFFICE_ID");
							String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
							DataObject mediaToReplicationDO = OSDPEMediaUtil.this.getMediaReplicationDataObject(peMediaId, remoteOfficeId);
							Long replicationID = null;
							// A missing replication record is added here, and REPLICATION_ID is
							// read back from the added row, so this relies on the add filling in
							// the generated key.
							if(mediaToReplicationDO.isEmpty())
							{							
								Row mediaToReplicationRow = new Row("MediaReplicationDetails");
								mediaToReplicationRow.set("PE_MEDIA_ID", peMediaId);
								mediaToReplicationRow.set("BRANCH_OFFICE_ID", remoteOfficeId);
								mediaToReplicationDO.addRow(mediaToReplicationRow);
								SyMUtil.getPersistence().add(mediaToReplicationDO);
								
								replicationID = Long.parseLong(mediaToReplicationRow.get("REPLICATION_ID").toString());
							}
                            else{
								replicationID = Long.parseLong(mediaToReplicationDO.getFirstValue("MediaReplicationDetails", "REPLICATION_ID").toString());								
							}
							
							Boolean isPXEMedia = peMediaType.equalsIgnoreCase("PXE");						
							// Called for each office before addOrUpdatePeMediaToRO links this
							// media to it; checkMediaUsedInZeroTouchTask decides what happens to
							// the office's existing replicated PXE media.
							OSDPEMediaUtil.this.checkMediaUsedInZeroTouchTask(remoteOfficeId);
							MediaUtil.getInstance().addOrUpdatePeMediaToRO(remoteOfficeId, peMediaId, isPXEMedia);												
							if(peMediaType.equalsIgnoreCase("PXE"))
							{
								// Publish status 3 is written first; then either hostPXEMediaForRO
								// is called or the status is set to 0 with the remark.
								OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(remoteOfficeId, 3, null);
								if(pxeZipCreated && pxeBootSize>0)
								{
									OSDRemoteOfficeUtil.getInstance().hostPXEMediaForRO(remoteOfficeId);
									// Event arguments are joined with "@@@": media name, office
									// name and, on failure, the remark as a third part.
									OSDPEMediaUtil.this.updatePublishEvent(peMediaName+"@@@"+remoteOfficeName, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), true);
								}
								else
								{
									OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(remoteOfficeId, 0, remarks);
									OSDPEMediaUtil.this.updatePublishEvent(peMediaName+"@@@"+remoteOfficeName+"@@@"+remarks, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), false);
								}							
								// Status 2 is written after each office, with the zip remark,
								// which is null when the zip succeeded.
								OSDPEMediaUtil.this.updatePeMediaStatus(peMediaId, 2, remarks);
							}
							else if(peMediaType.equalsIgnoreCase("ISO") || peMediaType.equalsIgnoreCase("USB"))
							{
								// The type code sent to the modification is 3 for ISO and 2 for
								// USB; the starting 1 never survives, since only ISO and USB reach
								// this branch. Code 3 is what makes modifyPeMediaForRemoteOffice
								// rebuild the ISO file.
								int mediaType = 1;
								if(peMediaType.equalsIgnoreCase("ISO")){
									mediaType = 3;
								}
								else if(peMediaType.equalsIgnoreCase("USB")){
									mediaType = 2;
								}
								boolean peMediaModifiedForRemoteOffice = OSDPEMediaUtil.this.modifyPeMediaForRemoteOffice(peMediaId, remoteOfficeId,mediaType);							
								if(peMediaModifiedForRemoteOffice)
								{
									// Status 12 marks a media modified for an office;
									// getMediaIdAppendedName keeps the working folder of media in
									// this status.
									OSDPEMediaUtil.this.updatePeMediaStatus(peMediaId, 12, null);
									OSDPEMediaUtil.this.updateModifyEvent(peMediaName+" ("+remoteOfficeName+")", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), true, false);
									mediaLogger.log(Level.INFO,"Media {0} modified for remote office {1}", new Object[]{peMediaName, remoteOfficeName});
								}
							}
						}					
						// Reached only after the distribution server rows were processed; the
						// no-office branch below never set the flag.
						OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
					}
					else
					{
						mediaLogger.log(Level.INFO,"No remote office created with OSD Enabled, quiting pxe media zip creation for remote office");
					}					
				}
				catch(Exception ex)
				{
					// Any exception in the thread forces the media back to 2 and clears the busy
					// flag. It reports error 404 with the media type label, which is still empty
					// if the failure came before the label was read.
					mediaLogger.log(Level.WARNING,"Exception while creating PXE zip file for remote offices... {0}",new Object[]{ex});				
					OSDPEMediaUtil.this.updatePeMediaStatus(peMediaId, 2, null);
					OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
					OSDMETrackUtil.getInstance().invokeMediaModificationFailedMETrackListener(peMediaType, null,-1,0,404);
				}
			}			
		}		
		.start();
	}

    /**
     * Modifies the given PE media for a remote office and, for ISO media,
     * recreates the ISO file from the modified media folder.
     *
     * @param peMediaId
     * @param remoteOfficeId
     * @param peMediaType
     * @return true if the modification succeeded, false otherwise
     * @throws Exception
     */
    public boolean modifyPeMediaForRemoteOffice(Long peMediaId, Long remoteOfficeId, int peMediaType) throws Exception {

        // The busy flag is 2 during the native modification and 3 while the ISO file is built, and
        // it is reset to 0 on every return path. The office copy is made at
        // "<path>_modifying_<id>" only if the local media folder exists and passes checkMediaDir.
        // STATUS in the native response's OSDROResponse decides the result: 1 means success, while
        // 0 and any other value give false. A SyMException stores status 6 with the translated
        // error, logs a failure event and removes the working folder. Other exceptions store 6
        // with the generic message.
        String peMediaName = null;
        String peMediaTempStoragePath = null;
        String modifiedMediaPath = null;
        String remoteOfficeName = null;

        try {
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(2));

            remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
            Criteria peMediaDetails = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL);
            DataObject mediaCreationDO = getMediaCreationDO(peMediaDetails);
            Row peMediaDetailsRow = mediaCreationDO.getRow("PEMediaDetails");
            peMediaName = peMediaDetailsRow.get("PE_MEDIA_NAME").toString();
            peMediaTempStoragePath = getTemporaryPEMediaPath(peMediaDetailsRow);
            mediaLogger.log(Level.INFO, "Modifying {0} for remote office - {1}", new Object[]{peMediaName, remoteOfficeName});
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            modifiedMediaPath = peMediaTempStoragePath + "_modifying_" + peMediaId;
            if (fileAccessAPI.isFileExists(peMediaTempStoragePath) && (OSDUtil.getInstance().checkMediaDir(peMediaTempStoragePath))) {
                //Copy the local office media to temporary folder for modification for remote offices.
                fileAccessAPI.copyDirectory(peMediaTempStoragePath, modifiedMediaPath);
            }
            // The request carries no driver changes and names this office, with boot environment
            // 1.
            JSONObject mediaModificationRequest = getInstance().constructMediaModificationRequest(peMediaDetailsRow, false, remoteOfficeId, 1);
            String serverInstalledTime = SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString();
            String mediaModifyNativeResponseString = OSDWinAccessProvider.getInstance().modifyPEMedia(modifiedMediaPath, mediaModificationRequest.toString(), null, null, null, null, 1, serverInstalledTime);
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
            JSONObject mediaModifyMessageJSON = (JSONObject) JSONCreator.getInstance().getJson(mediaModifyNativeResponseString);
            JSONObject jsonResponse = mediaModifyMessageJSON.getJSONObject("OSDROResponse");
            int mediaModificationJSONStatus = Integer.parseInt(jsonResponse.get("STATUS").toString());
            // The ISO is rebuilt only on success with type code 3. Example: path P and id 7 give
            // working folder P_modifying_7 and target P_modifying_7.iso. For the local office the
            // old P.iso is removed; for other offices the old P_modifying_7.iso is removed.
            if (mediaModificationJSONStatus == 1 && (peMediaType == 3)) {
                String copyToDirectoryPath = modifiedMediaPath + ".iso";
                String localOfficeIsoFile = peMediaTempStoragePath + ".iso";
                if (fileAccessAPI.isFileExists(peMediaTempStoragePath) && (OSDUtil.getInstance().checkMediaDir(peMediaTempStoragePath))) {
                    if (remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
                        mediaLogger.log(Level.INFO, "deleting existing local office ISO file {0}", new Object[]{localOfficeIsoFile});
                        fileAccessAPI.deleteFile(peMediaTempStoragePath + ".iso");
                    } else {
                        mediaLogger.log(Level.INFO, "deleting existing remote office ISO file {0}", new Object[]{copyToDirectoryPath});
                        fileAccessAPI.deleteFile(copyToDirectoryPath);
                    }
                }
                String peMediaToolPath = peMediaDetailsRow.get("PE_TOOL_PATH").toString();
                int peMediaToolVersion = Integer.parseInt(peMediaDetailsRow.get("PE_TOOL_VERSION").toString());
                int peMediaArchitecture = Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString());
                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(3));
                //create the ISO file from the modified media folder.
                OSDWinAccessProvider.getInstance().copyPEMedia(modifiedMediaPath, copyToDirectoryPath, peMediaType, false, peMediaToolPath, peMediaToolVersion, peMediaArchitecture);
                // Once copyPEMedia returns, the working folder is removed if it still exists and
                // passes checkMediaDir, leaving only the .iso next to it.
                if (fileAccessAPI.isFileExists(modifiedMediaPath) && (OSDUtil.getInstance().checkMediaDir(modifiedMediaPath))) {
                    mediaLogger.log(Level.INFO, "since ISO file is created successfully deleting temporary ISO media folder {0}", new Object[]{modifiedMediaPath});
                    fileAccessAPI.deleteDirectory(modifiedMediaPath);
                }
            }
            if (mediaModificationJSONStatus == 1) {
                mediaLogger.log(Level.INFO, "Modified {0} for remote office - {1}", new Object[]{peMediaName, remoteOfficeName});
                return true;
            } else if (mediaModificationJSONStatus == 0) {
                mediaLogger.log(Level.INFO, "{0} modification failed for remote office - {1}", new Object[]{peMediaName, remoteOfficeName});
                return false;
            }
            return false;

        } catch (SyMException sym) {
            mediaLogger.log(Level.WARNING, "Exception modify media for remote office {0}", new Object[]{getSyMExceptionMessage(sym.getErrorCode())});
            updatePeMediaStatus(peMediaId, 6, getSyMExceptionMessage(sym.getErrorCode()));
            // Event arguments are the media name, then "@@@", then a phrase built from two
            // localized labels and the office name.
            updateModifyEvent(peMediaName + "@@@" + " " + I18N.getMsg("dc.rep.userreport.for", new Object[0]) + " " + I18N.getMsg("osd.common.REMOTE_OFFICE", new Object[0]) + " - " + remoteOfficeName, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), false, false);
            //since modification failed, remove media from temporary location
            if ((ApiFactoryProvider.getFileAccessAPI().isFileExists(modifiedMediaPath)) && (OSDUtil.getInstance().checkMediaDir(modifiedMediaPath))) {
                mediaLogger.log(Level.INFO, "since media modified for remote office is failed deleting temporary media folder {0}", new Object[]{modifiedMediaPath});
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(modifiedMediaPath);
            }
            OSDMETrackUtil.getInstance().invokeMediaModificationFailedMETrackListener(mediaService.getMediaType(peMediaType), null, -1, 0, sym.getErrorCode());
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
            return false;

        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in modify media :{0}", new Object[]{ex});
            OSDMETrackUtil.getInstance().invokeMediaModificationFailedMETrackListener(mediaService.getMediaType(peMediaType), null, -1, 0, 80104);
            // Code 0 is not in getSyMExceptionMessage's switch, so the generic OSD_ERROR_COMMON
            // text is stored.
            updatePeMediaStatus(peMediaId, 6, getSyMExceptionMessage(0));
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
            return false;

        }
    }

    /*
     * Get the published PXEPE Media ID
     */
    public Long getPublishedPxeMediaId() throws Exception {

        // If several rows are hosted, the first one read is returned; -1 below means none is
        // hosted. Read errors are logged and rethrown.
        try {
            Criteria hostedPXE = new Criteria(Column.getColumn("PXEPEMedia", "IS_HOSTED"), Boolean.valueOf(true), QueryConstants.EQUAL);
            DataObject pxeMediaDO = SyMUtil.getPersistence().get("PXEPEMedia", hostedPXE);
            if (!pxeMediaDO.isEmpty()) {
                return (Long) pxeMediaDO.getFirstValue("PXEPEMedia", "PE_MEDIA_ID");
            }
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in getting publish pxe media details:{0}", new Object[]{ex});
            throw ex;
        }
        return -1L;
    }

    /**
     * Reads STATIC_IP_STATUS from the first AgentUISettings row. An empty table or any error gives
     * 0, which getPeMediaInfoJSON treats as not configured.
     */
    private int getStaticIPStatus() {
        try {
            DataObject agentUISettingsDO = SyMUtil.getPersistence().get("AgentUISettings", (Criteria) null);
            if (agentUISettingsDO.isEmpty()) {
                return 0;
            }
            return Integer.parseInt(agentUISettingsDO.getFirstValue("AgentUISettings", "STATIC_IP_STATUS").toString());
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in getting static IP Status...:{0}", new Object[]{ex});
        }
        return 0;
    }

    /**
     * Returns the office id of the media's first PeMediaToBranchOfficeRel row, or
     * OSDConstants.LOCAL_OFFICE when there is none; only a DataAccessException yields null.
     */
    public Long getRoIdForDownload(long mediaId) {
        try {
            Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
            DataObject roDownloadDo = SyMUtil.getPersistence().get("PeMediaToBranchOfficeRel", peMediaCriteria);
            if (!roDownloadDo.isEmpty()) {
                return Long.parseLong(roDownloadDo.getFirstValue("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            }
            return OSDConstants.LOCAL_OFFICE;
        } catch (DataAccessException ex) {
            mediaLogger.log(Level.WARNING, "Exception in getting remote Office Id for media download:{0}", new Object[]{ex});
        }
        return null;
    }

    /**
     * Narrows to created media of type "pxe" by combining the two MediaUtil criteria.
     */
    public List getCreatedPXEMediaIDList() {
        Criteria criteria = MediaUtil.getInstance().getMediaTypeCriteria("pxe");
        return getCreatedMediaIDList(criteria);
    }

    /**
     * The created-media condition is added only to a non-null criteria, so a null criteria reads
     * every PEMediaDetails row. Read failures give an empty list.
     */
    public List getCreatedMediaIDList(Criteria criteria) {
        List mediaList = new ArrayList();
        try {
            if (criteria != null) {
                criteria = criteria.and(MediaUtil.getInstance().getMediaCreatedCriteria());
            }
            DataObject mediaDO = SyMUtil.getPersistence().get("PEMediaDetails", criteria);
            mediaList = DBUtil.getColumnValuesAsList(mediaDO.getRows("PEMediaDetails"), "PE_MEDIA_ID");
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while getting PEMedia ID List...:{0}", new Object[]{e});
        }
        return mediaList;
    }

    /**
     * Fetches SDImageDownloadDetails rows matching both the tool id and the exact timestamp;
     * failures are logged and rethrown.
     */
    public DataObject getSDImageDownloadDetailsDO(Long toolID, Long timestamp) throws DataAccessException {
        try {
            SelectQuery imageDownloadDetailsQuery = new SelectQueryImpl(Table.getTable("SDImageDownloadDetails"));
            Criteria criteria = new Criteria(Column.getColumn("SDImageDownloadDetails", "SD_TOOL_ID"), toolID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SDImageDownloadDetails", "TIMESTAMP"), timestamp, QueryConstants.EQUAL));
            imageDownloadDetailsQuery.setCriteria(criteria);
            imageDownloadDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
            return SyMUtil.getPersistence().get(imageDownloadDetailsQuery);
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception caught while get SD Image Download Details DO...:{0}", new Object[]{e});
            throw e;
        }
    }

    /**
     * Same lookup as getSDImageDownloadDetailsDO, run against SDMediaDownloadDetails.
     */
    public DataObject getSDMediaDownloadDetailsDO(Long toolID, Long timestamp) throws DataAccessException {
        try {
            SelectQuery mediaDownloadDetailsQuery = new SelectQueryImpl(Table.getTable("SDMediaDownloadDetails"));
            Criteria criteria = new Criteria(Column.getColumn("SDMediaDownloadDetails", "SD_TOOL_ID"), toolID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SDMediaDownloadDetails", "TIMESTAMP"), timestamp, QueryConstants.EQUAL));
            mediaDownloadDetailsQuery.setCriteria(criteria);
            mediaDownloadDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
            return SyMUtil.getPersistence().get(mediaDownloadDetailsQuery);
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception caught while get SD Media Download Details DO...:{0}", new Object[]{e});
            throw e;
        }
    }

    /**
     * Counts the SDTaskDetails rows that reference the media by walking the iterator, and returns
     * the count under the key "sdTaskCount"; a read failure leaves it at 0.
     */
    public Hashtable getMediaAssociatedSDTaskCount(Long mediaID) {
        int sdTaskCount = 0;

        Hashtable sdTaskCountHash = new Hashtable();
        try {
            Criteria mediaCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDTaskDetails"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(mediaCriteria);
            DataObject sdTaskDetails = SyMUtil.getPersistence().get(selectQuery);
            if (sdTaskDetails != null && !sdTaskDetails.isEmpty()) {
                Iterator sdTaskDetailsRow = sdTaskDetails.getRows("SDTaskDetails");
                while (sdTaskDetailsRow.hasNext()) {
                    sdTaskCount++;
                    sdTaskDetailsRow.next();
                }
            }
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception in getMediaAssociatedSDTaskCount() :{0}", new Object[]{e});
        }
        sdTaskCountHash.put("sdTaskCount", sdTaskCount);
        return sdTaskCountHash;
    }

    /**
     * Decides whether a file name in the media store must stay. False keeps the file and true lets
     * it go. Media names contained in fileName are the candidates; if there are none, the file
     * belongs to no media and the result is true. Exactly one candidate equal to fileName, or to
     * the name plus ".iso" ignoring case, marks the media's own folder or ISO and gives false.
     * Working names containing _modifying_, _SD_ or .zip are resolved per media. Example with
     * names ["Boot1"]: "Boot1.iso" gives false, "Boot1_old" gives true, and "Boot1_modifying_7"
     * goes to getMediaIdAppendedName.
     */
    public boolean deleteMediaFile(List mediaNameList, String fileName) {
        List selectedMediaName = (List) mediaNameList.stream().filter(mediaName -> fileName.contains(mediaName.toString())).collect(Collectors.toList());
        if (selectedMediaName.isEmpty()) {
            return true;
        }
        List matchedMediaName = (List) selectedMediaName.stream().filter(mediaName -> fileName.equalsIgnoreCase(mediaName.toString())
                || fileName.equalsIgnoreCase(new StringBuilder().append(mediaName).append(".iso").toString())).collect(Collectors.toList());
        if (matchedMediaName.size() == 1) {
            return false;
        }
        if (fileName.contains("_modifying_") || fileName.contains("_SD_") || fileName.contains(".zip")) {
            return getMediaIdAppendedName(selectedMediaName, fileName);
        }
        return true;
    }

    /**
     * For each candidate name, loads the media by name and builds its working name
     * "<name>_modifying_<id>", adding ".zip" for type 3. An exact match, ignoring case, is kept
     * (false) while the media is at 4 or 12 and released (true) otherwise. A non-matching name
     * containing _SD_ or .zip is decided by SDTaskService.deleteSDMedia for that media. A failed
     * lookup moves on to the next name, and no decision gives true. Example: "Boot1" with id 7,
     * type 3 and status 12, against file "Boot1_modifying_7.zip", returns false.
     */
    private boolean getMediaIdAppendedName(List selectedMediaName, String fileName) {
        mediaLogger.log(Level.INFO, "Media Names : {0} and filename : {1} ", new Object[]{selectedMediaName.toString(), fileName});
        int mediaStatus;
        for (int k = 0; k < selectedMediaName.size(); k++) {
            Criteria criteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), selectedMediaName.get(k), QueryConstants.EQUAL);
            try {
                DataObject mediaDo = MediaUtil.getInstance().getMediaDO(criteria);
                String mediaId = mediaDo.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString();
                mediaStatus = Integer.parseInt(mediaDo.getFirstValue("PEMediaDetails", "MEDIA_STATUS").toString());
                int mediaType = Integer.parseInt(mediaDo.getFirstValue("PEMediaDetails", "PE_MEDIA_TYPE").toString());
                String tempMediaName = selectedMediaName.get(k) + "_modifying_" + mediaId;
                if (mediaType == 3) {
                    tempMediaName += ".zip";
                }
                if (tempMediaName.equalsIgnoreCase(fileName)) {
                    if (mediaStatus == 4 || mediaStatus == 12) {
                        return false;
                    }
                    return true;
                }
                if (fileName.contains("_SD_") || fileName.contains(".zip")) {
                    return sdTaskService.deleteSDMedia(fileName, selectedMediaName.get(k).toString(), Long.parseLong(mediaId), mediaStatus);
                }
            } catch (DataAccessException e) {
                mediaLogger.log(Level.INFO, "Exception getting mediaId to append for media name:{0}", new Object[]{e});
            }
        }
        return true;
    }

    /**
     * Picks queued media work and starts at most one job. It returns early while any media job,
     * WinPE download or vendor driver download is running. Queued rows are those at -4 (create) or
     * at -5 and -6, visited in PE_MEDIA_ID order. If a row's WinPE version is not installed
     * locally, the pending kit download is started and the run stops, or a vendor driver download
     * is triggered when needed and the scan moves on. The first row with a tool has an empty
     * PE_TOOL_PATH filled in and is chosen. That row fails if the installed kit lacks deployment
     * tools or WinPE; otherwise it is started.
     */
    public void initiateMediaCreation() {
        try {
            if(mediaService.isMediaCreationInProgress() != 0){
                mediaLogger.log(Level.INFO, "[OSDPEMediaUtil] initiateMediaCreation : END due to another media creation is in progress");
                return;
            }
            if(mediaService.isWinPeDownloadInProgress()){
                mediaLogger.log(Level.INFO, "[OSDPEMediaUtil] initiateMediaCreation : END due to adk kit download in progress");
                return;
            }
            if(driverService.isVendorDriverDownloadInProgress()){
            	mediaLogger.log(Level.INFO, "[OSDPEMediaUtil] initiateMediaCreation : END due to vendor Driver download download in progress");
                return;
            }
            // Fetched once before the loop; only its first entry is checked below for a complete
            // kit.
            List<Map> installedWinPETools = mediaService.getWinPeTools(-1, "isDeploymentToolsAvailable,isUsmtAvailable,isWindowsPe,isPeUsable,peToolPath", OSDConstants.LOCAL_OFFICE);
            /*
            * Only media entries with status -4, -5 or -6 in PEMediaDetails are considered
            */
           Criteria criteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[]{-4, -5, -6}, QueryConstants.IN);
           DataObject mediaDetailsDo = MediaUtil.getInstance().getMediaDO(criteria);
           if(!mediaDetailsDo.isEmpty()){
                SortColumn sortCol = new SortColumn("PEMediaDetails", "PE_MEDIA_ID", true);
                mediaDetailsDo.sortRows("PEMediaDetails", new SortColumn[]{sortCol});
                Iterator<Row> mediaDetailRows = mediaDetailsDo.getRows("PEMediaDetails");
                Row mediaDetailRow = null;
                long mediaId = -1L;
                int mediaStatus = 0;
                int winPeVersion;
                while(mediaDetailRows.hasNext()){
                    mediaDetailRow = mediaDetailRows.next();
                    mediaId = Long.parseLong(mediaDetailRow.get("PE_MEDIA_ID").toString());
                    mediaStatus = Integer.parseInt(mediaDetailRow.get("MEDIA_STATUS").toString());
                    winPeVersion = Integer.parseInt(mediaDetailRow.get("PE_TOOL_VERSION").toString());
                    List<Map> winPeToolDetails = mediaService.getWinPeTools(winPeVersion, "peToolPath", OSDConstants.LOCAL_OFFICE);
                    if(winPeToolDetails.isEmpty()){
                        DataObject peToolInstallationDetailsDo = mediaService.getPeToolInstallationDetailsDo(mediaId);
                        if(!peToolInstallationDetailsDo.isEmpty()){
                            try{
                                Row peToolRow = peToolInstallationDetailsDo.getRow("PEToolInstallationDetails");
                                // PE_TOOL_STATUS -1 marks an installation waiting to start;
                                // starting its download ends this run without starting any media
                                // job.
                                if(Integer.parseInt(peToolRow.get("PE_TOOL_STATUS").toString()) == -1){
                                    mediaService.initiateWinPeDownload(peToolRow);
                                    return;
                                }
                            } catch(Exception e){
                                mediaLogger.log(Level.WARNING, "Exception in while initiating Win pe download:{0}", new Object[]{e});
                            }
                        } else {
                            if(driverService.driverVendorDownloadRequired(mediaId)) {
                            	driverService.initiateDriverVendorDownload(mediaId);
                            }
                        }
                        continue;
                    }
                    String peToolPath = mediaDetailRow.get("PE_TOOL_PATH").toString();
                    // An empty stored path is replaced by the first installed tool's path and
                    // saved before the row is used.
                    if(peToolPath.isEmpty()){
                        peToolPath = winPeToolDetails.get(0).get("peToolPath").toString();
                        mediaDetailRow.set("PE_TOOL_PATH", peToolPath);
                        mediaDetailsDo.updateRow(mediaDetailRow);
                        SyMUtil.getPersistence().update(mediaDetailsDo);
                    }
                    break;
                }
                // Example: an installed kit with isDeploymentToolsAvailable 1 and isWindowsPe 0
                // fails the chosen row. -4 becomes 3, and -5 or -6 becomes 6, with the partial
                // install remark.
                if(mediaId != -1L && mediaStatus != 0 && mediaDetailRow != null && !installedWinPETools.isEmpty() && (Integer.parseInt(installedWinPETools.get(0).get("isDeploymentToolsAvailable").toString()) != 1 || Integer.parseInt(installedWinPETools.get(0).get("isWindowsPe").toString()) != 1)){
                    mediaDetailRow.set("MEDIA_STATUS", mediaStatus == -4 ? 3 : 6 );
                    mediaDetailRow.set("REMARKS", I18N.getMsg("osd.media.tool.PE_TOOL_PARTIAL_INSTALL"));
                    mediaDetailsDo.updateRow(mediaDetailRow);
                    SyMUtil.getPersistence().update(mediaDetailsDo);
                    return;
                }
                /*
                * Checking again whether any other media creation is in progress, by the time we reached here some other media creation may be started
                */
                if(mediaService.isMediaCreationInProgress() == 0){
                    // -4 asks for creation, while -5 and -6 both go through
                    // initiateMediaModification.
                    if(mediaStatus == -4){
                        mediaService.initiateMediaCreation(mediaDetailRow);
                    } else {
                        mediaService.initiateMediaModification(mediaDetailRow);
                    }
                }
            }
        } catch (Exception e){
            mediaLogger.log(Level.WARNING, "Exception in initiateMediaCreation:{0}", new Object[]{e});
        }
    }
    
    /**
     * True when media creation was tried and either succeeded or is still running, as reported by
     * a fresh MediaService; any error, including a missing flag in the map, gives false.
     */
    public boolean isBootableMediaCreated(){
        try {
            Map mediaCreatedStatus = new MediaService().mediaCreatedStatus(null);
            return (Boolean)mediaCreatedStatus.get("isMediaCreationTried") && ((Boolean)mediaCreatedStatus.get("isMediaCreatedSuccessfully") || (Boolean)mediaCreatedStatus.get("isMediaCreationInProgress"));
        } catch(Exception e){
            mediaLogger.log(Level.WARNING, "Exception in getting bootable media created status...:{0}", new Object[]{e});
            return false;
        }
    }

    /**
     * Logs event 10018 for a media deletion with the success or failure key; i18nArgs carries the
     * message arguments.
     */
    public void updateDeleteMediaEvent(String i18nArgs, String userName, boolean isSuccess) {
        String successEvent = "osd.media.common.DELETE_MEDIA_EVENT";
        String failedEvent = "osd.media.common.DELETE_MEDIA_FAILED_EVENT";
        DCEventLogUtil.getInstance()
            .addEvent(10018, userName, null, isSuccess ? successEvent : failedEvent, i18nArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
    }    
    
    /**
     * Event 10019 with the SD task or plain modify keys; updateMediaUpdateEvent logs under the
     * same id.
     */
    public void updateModifyEvent(String i18nArgs, String userName, boolean isSuccess, boolean isSDTask) {
        String successEvent = isSDTask ? "osd.media.common.SD_MODIFY_MEDIA_EVENT" : "osd.media.common.MODIFY_MEDIA_EVENT";
        String failedEvent = isSDTask ? "osd.media.common.SD_MODIFY_MEDIA_FAILED_EVENT" : "osd.media.common.MODIFY_MEDIA_FAILED_EVENT";
        DCEventLogUtil.getInstance()
            .addEvent(10019, userName, null, isSuccess ? successEvent : failedEvent, i18nArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
    }

    /**
     * Event 10041, the same id processPXEMediaPublishStatusJSON uses for publish results; callers
     * join the media and office names with "@@@".
     */
    public void updatePublishEvent(String i18nArgs, String userName, boolean isSuccess) {
        String successEvent = "osd.media.common.PXE_PUBLISH_EVENT";
        String failedEvent = "osd.media.common.PXE_PUBLISH_FAILED_EVENT";
        DCEventLogUtil.getInstance()
            .addEvent(10041, userName, null, isSuccess ? successEvent : failedEvent, i18nArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
    }
    
    /**
     * Event 10017; unlike the other event writers, this one takes the user name first and the
     * arguments second.
     */
    public void updateCreateEvent(String userName, String i18nArgs, boolean isSuccess) {
        String successEvent = "osd.media.common.CREATE_MEDIA_EVENT";
        String failedEvent = "osd.media.common.CREATE_MEDIA_FAILED_EVENT";
        DCEventLogUtil.getInstance()
            .addEvent(10017, userName, null, isSuccess ? successEvent : failedEvent, i18nArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
    }

    /**
     * Event 10019 with the update keys; triggerHostedPXEMediaRecreate logs it after a remote
     * office republish.
     */
    public void updateMediaUpdateEvent(String i18nArgs, String userName, boolean isSuccess) {
        String successEvent = "osd.media.common.UPDATE_MEDIA_EVENT";
        String failedEvent = "osd.media.common.UPDATE_MEDIA_FAILED_EVENT";
        DCEventLogUtil.getInstance()
            .addEvent(10019, userName, null, isSuccess ? successEvent : failedEvent, i18nArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
        
    }  
    
    /**
     * Returns the PEMediaDetails columns of PXE media linked to the office through
     * PeMediaToBranchOfficeRel. No IS_HOSTED condition is applied, and callers read the first row
     * as the office's PXE media. Failures are logged and rethrown.
     */
    public DataObject getHostedPXEMedia(Long remoteOfficeId) throws DataAccessException {
        DataObject pxeHostedDetails = null;
        try {
            SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PEMediaDetails", new String[] { "PE_MEDIA_ID" },
                    new String[] { "PE_MEDIA_ID" }, Join.INNER_JOIN));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PeMediaToBranchOfficeRel", new String[] { "PE_MEDIA_ID" },
                    new String[] { "PE_MEDIA_ID" }, Join.INNER_JOIN));
            pxePEMediaQuery.setCriteria(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL ));
            pxePEMediaQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "*"));
            pxeHostedDetails = SyMUtil.getPersistence().get(pxePEMediaQuery);
            return pxeHostedDetails;
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while validating Media...:{0}", new Object[]{e});
            throw e;
        }
    }
    
    /**
     * Handles the replicated copy of the office's current PXE media unless a zero touch deployment
     * task (TARGET_TYPE 2) for this office uses it. A replication at status 2, which
     * updateMediaReplicationRemarks calls in progress, is set to 3 (stopped), and the office is
     * sent a JSON with task 2. Any other existing replication has its replicated folder deleted
     * through deleteReplicatedMediaFolder. If there is no PXE media or no replication record,
     * nothing happens. Errors are logged.
     */
    public void checkMediaUsedInZeroTouchTask(Long roID) {
        Long peMediaId = -1L;
        try {
            DataObject pxeHostedDetails = getInstance().getHostedPXEMedia(roID);
             if (pxeHostedDetails != null && !pxeHostedDetails.isEmpty()) {
                 peMediaId = Long.parseLong(pxeHostedDetails.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
                Criteria pxeUsedInZTDCriteria = new Criteria(Column.getColumn("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID"),
                    roID, QueryConstants.EQUAL);
                pxeUsedInZTDCriteria = pxeUsedInZTDCriteria
                        .and(new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL));
                pxeUsedInZTDCriteria = pxeUsedInZTDCriteria
                        .and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), 2, QueryConstants.EQUAL));
                DataObject pxeUsedInZTDDo = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(pxeUsedInZTDCriteria);
                if (pxeUsedInZTDDo.isEmpty()) {
                     DataObject mediaReplicationDetailsDO = null;
                    Criteria criteria = new Criteria(
                            Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL).and(
                                    new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
                    mediaReplicationDetailsDO = getMediaReplicationDO(criteria);
                     if (!mediaReplicationDetailsDO.isEmpty() && mediaReplicationDetailsDO != null) {
                         Long replicatedId = Long.parseLong(mediaReplicationDetailsDO
                                 .getFirstValue("MediaReplicationDetails", "REPLICATION_ID").toString());
                        int replicatedStatus = Integer.parseInt(mediaReplicationDetailsDO
                                .getFirstValue("MediaReplicationDetails", "REPLICATION_STATUS").toString());
                        /*
                         * A completed replication is marked for deletion and the remote office is notified,
                         * otherwise the replicated media folder is deleted directly
                         */
                        if (replicatedStatus == 2) {
                            UpdateQuery mediaReplicationDetailsQuery = new UpdateQueryImpl("MediaReplicationDetails");
                            mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_STATUS",
                                    3);
                            mediaReplicationDetailsQuery
                                    .setCriteria(new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_ID"), replicatedId, QueryConstants.EQUAL));
                            SyMUtil.getInstance();
                            SyMUtil.getPersistence().update(mediaReplicationDetailsQuery);
                            OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(roID, peMediaId, replicatedId, true, 2, -1L);
                        } else {
                            getInstance().deleteReplicatedMediaFolder(peMediaId, roID);
                        }
                    }
                }
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while validating Media...:{0}", new Object[] { e });
        }
    }
    
    /**
     * Returns media rows together with their SelectedPEDrivers rows. The left join keeps media
     * without drivers, and a null criteria leaves the query unfiltered.
     */
    public DataObject getMediaDriversDO(final Criteria mediaCriteria) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            selectQuery.addJoin(new Join("PEMediaDetails", "SelectedPEDrivers", new String[] { "PE_MEDIA_ID" },
                    new String[] { "PE_MEDIA_ID" }, Join.LEFT_JOIN));

            selectQuery.addSelectColumn(new Column(null, "*"));

            if (mediaCriteria != null) {
                selectQuery.setCriteria(mediaCriteria);
            }
            return SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in getting Media Drivers DO...:{0}", new Object[] {ex});
            throw ex;
        }
    }
    
    /**
     * Converts a remote office status report into the media's next status and remark. For request
     * type 3 (creation), 1 becomes 2, 2 or 5 become 1 (in progress), and 0 becomes 3 with the
     * office's ERROR_MESSAGE. For request type 4 (modification), the update variants apply when
     * the media was at -6: 1 becomes 9 or 5, 2 or 5 become 7 or 4, and 0 becomes 8 or 6. Any other
     * combination returns null. Example: type 4, status 1, media at -6 gives STATUS 9 with the
     * update success remark.
     */
    public Hashtable getMediaStatusAndRemarksFromResponse (Hashtable<String, Object> roStatusHash, Row mediaRow) throws Exception {
        int requestType = Integer.parseInt(roStatusHash.get("REQUEST_TYPE").toString());
        int status = Integer.parseInt(roStatusHash.get("STATUS").toString());
        int existingMediaStatus = Integer.parseInt(mediaRow.get("MEDIA_STATUS").toString());
        int mediaStatus = -1;
        String mediaRemarks = null;
        Hashtable responseHash = null;
        switch (requestType) 
        {
            case 3 :
                switch (status) 
                {
                    case 1 :
                        mediaStatus = 2;
                        mediaRemarks= I18N.getMsg("osd.media.common.ADD_SUCCESS");
                        break;
                    case 2 :
                    case 5 : 
                        mediaStatus = 1 ;
                        mediaRemarks= I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS");
                        break;
                    case 0 : 
                        mediaStatus = 3 ;
                        mediaRemarks= roStatusHash.get("ERROR_MESSAGE").toString();
                        break;
                }
                break;
           case 4 :
               boolean isUpdate = existingMediaStatus == -6;
               switch (status) 
               {
                   case 1 :
                       mediaStatus = isUpdate ? 9 : 5;
                       mediaRemarks= isUpdate ? I18N.getMsg("osd.media.common.MODIFY_UPDATE_SUCCESS") : I18N.getMsg("osd.media.common.MODIFY_MEDIA_SUCCESS") ;
                       break;
                   case 2 :
                   case 5 : 
                       mediaStatus = isUpdate ? 7 : 4;
                       mediaRemarks= isUpdate ? I18N.getMsg("osd.media.common.MODIFY_MEDIA_UPDATE_ALERT_PROGRESS") : I18N.getMsg("osd.media.common.MODIFY_MEDIA_ALERT_PROGRESS");
                       break;
                   case 0 : 
                       mediaStatus = isUpdate ? 8 : 6;
                       mediaRemarks= roStatusHash.get("ERROR_MESSAGE").toString();
                       break;
               }
               break;
        }
        if (mediaStatus != -1) {
            responseHash = new Hashtable();
            responseHash.put("STATUS", mediaStatus);
            responseHash.put("MESSAGE", mediaRemarks);
        }
        return responseHash;
    }
    
    /**
     * Asks the media's office server to publish the media. A request of type 5 with TASK_ID 3,
     * plus the id, type and name, is sent, and the media is then linked to that office as PXE.
     * Missing media does nothing; errors are logged.
     */
    public void publishMediaToDS(Long mediaId) {
        try {
            DataObject mediaDO = MediaUtil.getInstance().getMediaDO(mediaId.longValue());
            if(!mediaDO.isEmpty()){
                Row mediaRow = mediaDO.getFirstRow("PEMediaDetails");
                JSONObject roRequestJSON = new JSONObject();
                JSONObject innerJSON = new JSONObject();
                innerJSON.put("REQUEST_TYPE", 5);
                innerJSON.put("PE_MEDIA_ID", mediaId);
                innerJSON.put("PE_MEDIA_TYPE", mediaRow.get("PE_MEDIA_TYPE"));
                innerJSON.put("PE_MEDIA_NAME", mediaRow.get("PE_MEDIA_NAME"));
                innerJSON.put("TASK_ID", 3);
                roRequestJSON.put("OSDRORequest", innerJSON);
                DCOSDUtil.getInstance().sendDataToDCDS(Long.valueOf(mediaRow.get("BRANCH_OFFICE_ID").toString()), roRequestJSON.toString());
                MediaUtil.getInstance().addOrUpdatePeMediaToRO(Long.valueOf(mediaRow.get("BRANCH_OFFICE_ID").toString()), mediaId, true);
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in publishing PXE media...:{0}", new Object[] {e});
        }
    }
    
    /**
     * Times out remote office media jobs that stopped reporting; the ids, when given, restrict the
     * check. Stale rows become 3, get a fresh UPDATED_TIME and fail their zero touch folder
     * creation, and all rows are written in one update. The result is true when no matched row is
     * still within its window and false if any is. Example: rows last updated 16 and 5 minutes
     * ago; the first is failed, the second is kept, and false is returned.
     */
    public boolean checkAndUpdateUnprocessedMedia(List<Long> mediaIds) {
        boolean isMediaCreationTerminated = true;
        try {
            /*
             * Failed, in-progress and alert states; media not updated for 15 minutes is marked as failed
             */
            Criteria unprocessedMedia = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[]{-4, -5, -6, 1, 4, 7, 13, 14, 15}, QueryConstants.IN); 
            unprocessedMedia = unprocessedMedia.and(new Criteria(Column.getColumn("PEMediaDetails", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.NOT_EQUAL));
            if(mediaIds != null && !mediaIds.isEmpty()){
                unprocessedMedia = unprocessedMedia.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaIds.toArray(), QueryConstants.IN));
            }
            DataObject mediaDO = getMediaCreationDO(unprocessedMedia);
            Iterator<Row> mediaRows = mediaDO.getRows("PEMediaDetails");
            Long mediaID;
            while(mediaRows.hasNext()) {
                Row mediaRow = mediaRows.next();
                if (Long.parseLong(mediaRow.get("UPDATED_TIME").toString()) < System.currentTimeMillis() - 900000L) {
                    mediaID = Long.parseLong(mediaRow.get("PE_MEDIA_ID").toString());
                    mediaRow.set("MEDIA_STATUS", 3);
                    mediaRow.set("UPDATED_TIME", System.currentTimeMillis());
                    mediaRow.set("REMARKS", I18N.getMsg("osd.media.common.CREATION_NOT_STARTED_REMARKS_LONG", new Object[0]));
                    mediaDO.updateRow(mediaRow);
                    DeploymentUtil.getInstance().processZerTouchFolderCreation(mediaID, false);
                } else {
                    isMediaCreationTerminated = false;
                }
            }
            SyMUtil.getPersistence().update(mediaDO);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while checking for unprocessed media :{0}", new Object[] {e});
        }
        return isMediaCreationTerminated;
    }

    /**
     * Expires a PXE publish that never finished. Among the given replications at status 1 for PXE
     * media (type 1), only the first joined row is examined; if its distribution server publish
     * status is still 2, it becomes 0 with a timeout remark. The method always returns true.
     */
    public boolean checkAndTimeoutPXEMediaPublish(List<Long> replicationIDs) {
        mediaLogger.log(Level.INFO, "Going to validate PXE media publish timeout for the Replication ID : {0}", replicationIDs);
        try {
            Criteria mediaReplicationCriteria = new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_ID"), replicationIDs.toArray(), QueryConstants.IN);
            mediaReplicationCriteria = mediaReplicationCriteria.and(new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
            mediaReplicationCriteria = mediaReplicationCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL));
            DataObject mediaReplicationDO = getPXEMediaReplicationDO(mediaReplicationCriteria);
            if (mediaReplicationDO != null && !mediaReplicationDO.isEmpty()) {
                Row mediaReplicationRow = mediaReplicationDO.getFirstRow("MediaReplicationDetails");
                Row osdDSDetails = mediaReplicationDO.getFirstRow("OSDDSDetails");
                if (mediaReplicationRow != null && osdDSDetails != null) {
                    long mediaID = (long) mediaReplicationRow.get("PE_MEDIA_ID");
                    long branchOfficeID = (long) mediaReplicationRow.get("BRANCH_OFFICE_ID");
                    int publishStatus = (int) osdDSDetails.get("PXE_MEDIA_PUBLISH_STATUS");
                    if (publishStatus == 2) {
                        mediaLogger.log(Level.INFO, "PXE media publish timeout - Media ID : {0}, Remote Office ID : {1}", new Object[]{mediaID, branchOfficeID});
                        osdDSDetails.set("PXE_MEDIA_PUBLISH_STATUS", 0);
                        osdDSDetails.set("REMARKS", I18N.getMsg("osd.ro.pxemedia.PUBLISH_TIMEOUT", new Object[0]));
                        mediaReplicationDO.updateRow(osdDSDetails);
                        SyMUtil.getPersistence().update(mediaReplicationDO);
                    }
                }
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while checking for PXE media publish timeout :{0}", new Object[]{e});
        }
        return true;
    }

    /**
     * Joins MediaReplicationDetails with the media and the office's distribution server row;
     * returns null on failure, and its caller checks for that.
     */
    public DataObject getPXEMediaReplicationDO(Criteria criteria) {
        DataObject pxeHostedDO = null;
        try {
            SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("MediaReplicationDetails"));
            pxePEMediaQuery.addSelectColumn(Column.getColumn(null, "*"));
            pxePEMediaQuery.addJoin(new Join("MediaReplicationDetails", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.INNER_JOIN));
            pxePEMediaQuery.addJoin(new Join("MediaReplicationDetails", "OSDDSDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            pxePEMediaQuery.setCriteria(criteria);
            pxeHostedDO = SyMUtil.getPersistence().get(pxePEMediaQuery);
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception occurred getting PxePublishAndMediaReplicatedQuery...", ex);
        }
        return pxeHostedDO;
    }

    /**
     * Builds the creation request {"OSDRORequest": {...}}. It holds the PE_TOOL_INFO fields from
     * getPeMediaInfoJSON, every selected driver as AddDriverList, the media locale, REQUEST_TYPE 3
     * and, outside distribution-server mode, the customer's CLIENT_DATA_DIR. The row must hold
     * PE_MEDIA_ID, CUSTOMER_ID and BRANCH_OFFICE_ID. Errors are logged and rethrown.
     */
    public JSONObject constructMediaCreationRequest(Row mediaRow, Integer bootEnvironment) throws Exception {
        try {
            mediaLogger.log(Level.INFO, "Constructing Media creation request...");
            long mediaId = Long.parseLong(mediaRow.get("PE_MEDIA_ID").toString()), customerID = Long.parseLong(mediaRow.get("CUSTOMER_ID").toString()),
                    remoteOfficeId = Long.parseLong(mediaRow.get("BRANCH_OFFICE_ID").toString());
            JSONObject peMediaInfoJSON = new JSONObject();
            getPeMediaInfoJSON(peMediaInfoJSON, mediaRow, remoteOfficeId, DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId), customerID, bootEnvironment);
            JSONArray selectedDriversListJSON = new JSONArray();
            Hashtable<String, Long> infLocationMapping = new Hashtable<>();
            // A null criteria asks for all selected drivers, regardless of status.
            ArrayList driverIdList = new ArrayList(mediaService.getMediaSelectedDrivers(mediaId, null).keySet());
            // Fills selectedDriversListJSON and infLocationMapping in place; only the driver list
            // goes into the request.
            mediaService.getDriverRepositoryDetails(driverIdList, selectedDriversListJSON, infLocationMapping, remoteOfficeId, mediaId);
            JSONObject roRequestJSON = new JSONObject(), innerJSON = peMediaInfoJSON.getJSONObject("PE_TOOL_INFO");
            innerJSON.put("AddDriverList", selectedDriversListJSON);
            innerJSON.put("LOCALE", mediaService.getLocaleForMedia(mediaId));
            innerJSON.put("REQUEST_TYPE", 3); //WinPE Media Creation
            OSDUtil.getInstance().checkAndGetSecureCommDetailsJSONPath(customerID);
            if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                innerJSON.put("CLIENT_DATA_DIR", OSDUtil.getInstance().getClientDataDir(customerID));
            }
            roRequestJSON.put("OSDRORequest", innerJSON);
            mediaLogger.log(Level.INFO, "Media creation request : {0}", new Object[]{roRequestJSON.toString()});
            return roRequestJSON;
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while constructing media creation request:{0}", new Object[]{e});
            throw e;
        }
    }

    /**
     * Builds the same shape as the creation request, with REQUEST_TYPE 4 and a RemoveDriverList. A
     * null office id falls back to the row's BRANCH_OFFICE_ID. With includeDrivers, drivers at
     * status -1 are added and the INF file names of drivers at status 2 are removed; without it
     * both lists are empty. boot_environment becomes BOOT_ENVIRONMENT: 4 for zero touch media and
     * 1 elsewhere in this class.
     */
    public JSONObject constructMediaModificationRequest(Row mediaRow, boolean includeDrivers, Long remoteOfficeId, Integer boot_environment) throws Exception {
        try {
            mediaLogger.log(Level.INFO, "Constructing Media modification request...");
            long mediaId = Long.parseLong(mediaRow.get("PE_MEDIA_ID").toString()), customerID = Long.parseLong(mediaRow.get("CUSTOMER_ID").toString());
            remoteOfficeId = (remoteOfficeId == null) ? Long.parseLong(mediaRow.get("BRANCH_OFFICE_ID").toString()) : remoteOfficeId;
            JSONObject peMediaInfoJSON = new JSONObject();
            getPeMediaInfoJSON(peMediaInfoJSON, mediaRow, remoteOfficeId, DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId), customerID, boot_environment);
            JSONArray selectedDriversListJSON = new JSONArray();
            // An empty array default keeps RemoveDriverList present even when drivers are not
            // included.
            Object[] deletedFileNames = new Object[]{};
            if (includeDrivers) {
                Hashtable<String, Long> infLocationMapping = new Hashtable<>();
                Criteria driverStatusCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "STATUS"), Integer.valueOf(-1), QueryConstants.EQUAL);
                ArrayList<Long> newDriverList = new ArrayList(mediaService.getMediaSelectedDrivers(mediaId, driverStatusCriteria).keySet());
                driverStatusCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
                ArrayList<Long> deletedDriverList = new ArrayList(mediaService.getMediaSelectedDrivers(mediaId, driverStatusCriteria).keySet());
                mediaService.getDriverRepositoryDetails(newDriverList, selectedDriversListJSON, infLocationMapping, remoteOfficeId, mediaId);
                deletedFileNames = mediaService.getINFFileNames(deletedDriverList).toArray();
            }
            JSONObject roRequestJSON = new JSONObject(), innerJSON = peMediaInfoJSON.getJSONObject("PE_TOOL_INFO");
            innerJSON.put("AddDriverList", selectedDriversListJSON);
            innerJSON.put("RemoveDriverList", deletedFileNames);
            innerJSON.put("LOCALE", mediaService.getLocaleForMedia(mediaId));
            innerJSON.put("REQUEST_TYPE", 4);      //WinPE Media Modification
            OSDUtil.getInstance().checkAndGetSecureCommDetailsJSONPath(customerID);
            if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
               innerJSON.put("CLIENT_DATA_DIR", OSDUtil.getInstance().getClientDataDir(customerID));
            }
            roRequestJSON.put("OSDRORequest", innerJSON);
            mediaLogger.log(Level.INFO, "Media modification request : {0}", new Object[]{roRequestJSON, toString()});
            return roRequestJSON;
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while constructing media modification request:{0}", new Object[]{e});
            throw e;
        }
    }

    /**
     * Times out deployment kit installations at PE_TOOL_STATUS 2, 3 or -1. The check can be
     * limited to the given ids and, with validateLastUpdateTime, to rows untouched for 900000 ms
     * (15 minutes). Matching rows get status 4 and the not-started remark. When
     * CustomerInfoUtil.isSAS() is false, kit setup processes are killed first and download folders
     * marked for deletion are force-deleted. The result comes from a second query without the age
     * limit: true when no installation of those ids, or none at all, is still in progress.
     * Example: a single row updated 10 minutes ago, with validation on, is left untouched and the
     * result is false.
     */
    public boolean checkAndUpdateUnprocessedADKToolInstallations(List<Long> adkToolIds, boolean validateLastUpdateTime) {
        boolean isADKToolInstallationTerminated = true;
        try {
            Criteria inProgressInstallationToolsCriteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2, 3, -1}, QueryConstants.IN);
            Criteria inProgressTools, inProgressToolCriteria = null;
            inProgressTools = inProgressInstallationToolsCriteria;

            if(adkToolIds!=null){
                inProgressToolCriteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"), adkToolIds.toArray(), QueryConstants.IN);
                inProgressTools = inProgressTools.and(inProgressToolCriteria);
            }
            if(validateLastUpdateTime){
                inProgressTools = inProgressTools.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "LAST_UPDATED_TIME"), System.currentTimeMillis() - 900000L, QueryConstants.LESS_EQUAL));
            }

            DataObject peToolTimeOutDO = MediaUtil.getInstance().getPeToolInstallationDO(inProgressTools);
            if (!peToolTimeOutDO.isEmpty()) {
                if (!CustomerInfoUtil.isSAS()) {
                    OSDUtil.getInstance().killWindowsProcess("adksetup.exe");
                    OSDUtil.getInstance().killWindowsProcess("adkwinpesetup.exe");
                    Iterator peToolRowItr = peToolTimeOutDO.getRows("PEToolInstallationDetails");
                    while (peToolRowItr.hasNext()) {
                        Row peToolRow = (Row) peToolRowItr.next();
                        if (Boolean.valueOf(peToolRow.get("PE_TOOL_DELETE").toString())) {
                            ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(peToolRow.get("PE_TOOL_DOWNLOAD_PATH").toString());
                        }
                    }
                }
                peToolTimeOutDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 4);
                peToolTimeOutDO.set("PEToolInstallationDetails", "REMARKS", I18N.getMsg("osd.media.tool.ADK_TOOL_INSTALL_NOT_STARTED_REMARKS_LONG", new Object[0]));
                peToolTimeOutDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
                SyMUtil.getPersistence().update(peToolTimeOutDO);
            }
            //get remaining unprocessed tool records
            if(adkToolIds ==null){
                DataObject nextCycleTimeOutDO = MediaUtil.getInstance().getPeToolInstallationDO(inProgressInstallationToolsCriteria);
                isADKToolInstallationTerminated = nextCycleTimeOutDO.isEmpty();
            }
            else{
                DataObject nextCycleTimeOutDO = MediaUtil.getInstance().getPeToolInstallationDO(inProgressInstallationToolsCriteria.and(inProgressToolCriteria));
                isADKToolInstallationTerminated= nextCycleTimeOutDO.isEmpty();
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while checking for unprocessed adk tool installation :{0}", new Object[]{e});
        }
        return isADKToolInstallationTerminated;
    }

    /**
     * Routes a kit installation report from a remote office to updateToolInstallDO. STATUS 0
     * passes percent -1 as failed with the agent's message, so rows at 2 become 0. STATUS 1 passes
     * 100 as finished, so rows at 2 or 3 become 1. STATUS 2 passes the reported percent as in
     * progress, giving 2 below 100 and 3 at 100. STATUS 3 passes the percent as failed and
     * stopped, giving 5. STATUS 5 creates or resets the installation row. Other values are
     * ignored.
     */
    public void processADKInstallStatusJSON(Hashtable<String, Object> toolInstallHash) {
        try {
            int status = Integer.parseInt(toolInstallHash.get("STATUS").toString());
            Long roID = Long.parseLong(toolInstallHash.get("BRANCH_OFFICE_ID").toString());
            int winPEVersion = Integer.parseInt(toolInstallHash.get("PE_TOOL_VERSION").toString());
            int completedPercent= -1;
            String remarks = "";
            switch (status) {
                case 0://Some Error from Agent
                    remarks = toolInstallHash.get("ERROR_MESSAGE").toString();
                    updateToolInstallDO(winPEVersion, roID, completedPercent, false, true, false, remarks);
                    break;
                case 1: //Successful
                    completedPercent = 100;
                    updateToolInstallDO(winPEVersion, roID, completedPercent, false, false, false, remarks);
                    break;
                case 2: //In progress
                    completedPercent = Integer.parseInt(toolInstallHash.get("COMPLETED_PERCENT").toString());
                    updateToolInstallDO(winPEVersion, roID, completedPercent, true, false, false, remarks);
                    break;
                case 3://Stopped
                    completedPercent = Integer.parseInt(toolInstallHash.get("COMPLETED_PERCENT").toString());
                    updateToolInstallDO(winPEVersion, roID, completedPercent, false, true, true, remarks);
                    break;
                case 5://ADK Installation requested. Construct DO.
                    constructToolInstallDO(winPEVersion, roID);
                    break;
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while processing ADK install status JSON...{0}", new Object[]{e});
        }
    }

    /**
     * Applies a remote office report on media creation or modification. The next status and remark
     * are computed from the media's current status before anything changes. Drivers are then
     * marked from the success and failure lists, sizes and version are stored on a finished
     * report, error codes are recorded, and the media row is written with its new status. On
     * success, SD media are set to 2, PXE media are published to offices, ISO media are copied,
     * and zero touch folder creation proceeds. On failure, zero touch creation is failed and SD
     * media are set to 3.
     */
    public void processROMediaProgressJSON(Hashtable<String, Object> roStatusHash) {
        try {
            int status = Integer.parseInt(roStatusHash.get("STATUS").toString()); //0-Failed, 1-Success
            Long mediaID = Long.parseLong(roStatusHash.get("PE_MEDIA_ID").toString());
            Long roID = Long.parseLong(roStatusHash.get("BRANCH_OFFICE_ID").toString());
            
            Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
            mediaCriteria = mediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            DataObject mediaDetailsDO = getInstance().getMediaDriversDO(mediaCriteria);
            boolean isFailedDrivers = false;
            if (!mediaDetailsDO.isEmpty()) {
                Row mediaRow = mediaDetailsDO.getRow("PEMediaDetails");
                int existingMediaStatus = Integer.parseInt(mediaRow.get("MEDIA_STATUS").toString());
                // Requires REQUEST_TYPE and STATUS in the report, and uses MEDIA_STATUS as read
                // before any change in this method.
                Hashtable statusRemarksHash = getInstance().getMediaStatusAndRemarksFromResponse(roStatusHash, mediaRow);

                long customerID = Long.parseLong(mediaRow.get("CUSTOMER_ID").toString());
                int mediaType = Integer.parseInt(mediaRow.get("PE_MEDIA_TYPE").toString());

                //Update drivers table
                int successDriversCount = 0;
                if(roStatusHash.containsKey("SuccessDrivers")) {
                    // Listed drivers, identified by PE_MEDIA_DRIVER_ID, become status 0 with the
                    // added remark.
                    List successDriversList = (ArrayList) roStatusHash.get("SuccessDrivers");
                    successDriversCount = successDriversList.size();
                    Iterator successDriversItr = mediaDetailsDO.getRows("SelectedPEDrivers", new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_DRIVER_ID"), successDriversList.toArray(), QueryConstants.IN));
                    while (successDriversItr.hasNext()) {
                        Row successDriverRow = (Row) successDriversItr.next();
                        successDriverRow.set("STATUS", 0);
                        successDriverRow.set("REMARKS", I18N.getMsg("osd.media.driver.DRIVER_ADDED_SUCCESSFULLY", new Object[0]));
                        mediaDetailsDO.updateRow(successDriverRow);
                    }
                    // The list is replaced by its count for the ME Track update
                    roStatusHash.put("SuccessDrivers", successDriversCount);
                }
                if(roStatusHash.containsKey("FailedDrivers")) {
                    ArrayList<Hashtable<String, Object>> failedDriversList = (ArrayList) roStatusHash.get("FailedDrivers");
                    for (Hashtable<String, Object> failedDriverHash : failedDriversList) {
                        // Any entry in the failure list, even one whose driver row is not found,
                        // counts as failed drivers.
                        isFailedDrivers = true;
                        Criteria failedDriverCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_DRIVER_ID"), failedDriverHash.get("DRIVER_ID"), QueryConstants.EQUAL);
                        Row failedDriverRow = mediaDetailsDO.getRow("SelectedPEDrivers", failedDriverCriteria);
                        if (failedDriverRow != null) {
                            failedDriverRow.set("STATUS", 1);
                            failedDriverRow.set("REMARKS", failedDriverHash.get("ERROR_MESSAGE"));
                            mediaDetailsDO.updateRow(failedDriverRow);
                        }
                    }
                }
                // Drivers still pending are marked as added
                if(status == 1 || isFailedDrivers) {
                    // With a failure list present, remaining -1 drivers are marked added even when
                    // the overall status is not 1.
                    Criteria successCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "STATUS"), Integer.valueOf(-1), QueryConstants.EQUAL);
                    Iterator successDriversItr = mediaDetailsDO.getRows("SelectedPEDrivers", successCriteria);
                    while (successDriversItr.hasNext()) {
                        Row successDriverRow = (Row) successDriversItr.next();
                        successDriverRow.set("STATUS", 0);
                        successDriverRow.set("REMARKS", I18N.getMsg("osd.media.driver.DRIVER_ADDED_SUCCESSFULLY", new Object[0]));
                        mediaDetailsDO.updateRow(successDriverRow);
                    }
                }

                //Once media files creation is finished, update media folder size & file size
                if (status == 0 || status == 1) {
                    //Reset PE media creation status flag
                    OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));

                    //Update media size & version
                    mediaRow.set("MEDIA_FOLDER_SIZE", roStatusHash.get("MEDIA_FOLDER_SIZE"));
                    mediaRow.set("MEDIA_FILE_SIZE", roStatusHash.get("MEDIA_FILE_SIZE"));
                    // Stamping the configured version on finished reports keeps
                    // updateStatusForPeMedias(-2) from flagging this media as outdated;
                    // in-progress reports (2 or 5) leave sizes and version alone.
                    mediaRow.set("MEDIA_VERSION", OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty());
                }

                if (roStatusHash.containsKey("INTERNAL_ERROR_CODE")) {
                    // Both INTERNAL_ERROR_CODE and ERROR_CODE must be present;
                    // addOrUpdateMediaErrorCode stores the pair per media.
                    int internalErrorCode = Integer.parseInt(roStatusHash.get("INTERNAL_ERROR_CODE").toString());
                    Long systemErrorCode = Long.parseLong(roStatusHash.get("ERROR_CODE").toString());
                    addOrUpdateMediaErrorCode(internalErrorCode, systemErrorCode, mediaID);
                }
                
                //Update PEMediaDetails table
                mediaRow.set("MEDIA_STATUS", statusRemarksHash.get("STATUS"));
                mediaRow.set("REMARKS", statusRemarksHash.get("MESSAGE"));
                mediaRow.set("UPDATED_TIME", System.currentTimeMillis());
                mediaDetailsDO.updateRow(mediaRow);
                SyMUtil.getPersistence().update(mediaDetailsDO);
                
                // Runs after the database write, so it reads the new MEDIA_STATUS. It also runs
                // after SuccessDrivers was replaced by its count, which it parses as an int.
                updateMediaMETrack(mediaRow, roStatusHash);

                
                if (status == 1) {
                    SDTaskUtil.getInstance().updateSDMediaStatusByMedia(mediaID, 2);
                    // A local MediaService instance, separate from the field of the same name.
                    MediaService mediaService = new MediaService();

                    String mediaStoredPath = getTemporaryPEMediaPath(mediaRow);
                    if (mediaType == 1) {
                        ArrayList<String> remoteOfficeList = mediaService.getRemoteOfficeIdsToPublish(mediaID);
                        mediaService.publishPXEToRO(false, mediaID, remoteOfficeList, customerID);
                    } else if (mediaType == 3) {
                        // 13 is the status the media had when this report arrived. In that case
                        // the ISO is built from the "_modifying_<id>" folder, and only for media
                        // of a remote office; otherwise it is built from the media folder itself.
                        if (existingMediaStatus == 13) {
                            Long remoteOfficeID = getRoIdForDownload(mediaID);
                            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                                mediaService.copyPeMedia(mediaType, mediaRow, false, mediaStoredPath + "_modifying_" + mediaID);
                            }
                        } else {
                            mediaService.copyPeMedia(mediaType, mediaRow, false, mediaStoredPath);
                        }
                    }
                    DeploymentUtil.getInstance().processZerTouchFolderCreation(mediaID, Boolean.TRUE);
                } else if (status == 0) {
                    DeploymentUtil.getInstance().processZerTouchFolderCreation(mediaID, Boolean.FALSE);
                    SDTaskUtil.getInstance().updateSDMediaStatusByMedia(mediaID, 3);
                }
                
            } else {
                mediaLogger.log(Level.INFO, "Media DO empty.. Hence creation/modification status not updated.");
            }
            
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while processing Remote Office media creation/modification JSON...:{0}", new Object[] {e});
        }
    }

    
    /**
     * Only checks that the media exists for the reporting office, then passes the office id,
     * STATUS and the whole report to processPXEMediaPublishStatusJSON.
     */
    public void processROMediaActionsJSON(Hashtable<String, Object> roStatusHash) {
        try {
            mediaLogger.log(Level.INFO, "Going to process RO media actions JSON response...");
            int status = Integer.parseInt(roStatusHash.get("STATUS").toString());
            Long mediaID = Long.parseLong(roStatusHash.get("PE_MEDIA_ID").toString());
            Long roID = Long.parseLong(roStatusHash.get("BRANCH_OFFICE_ID").toString());
            
            Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
            mediaCriteria = mediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            DataObject mediaDetailsDO = getInstance().getMediaDriversDO(mediaCriteria);
            
            if(!mediaDetailsDO.isEmpty()) {
                mediaLogger.log(Level.INFO, "Received JSON for PXE media status update...");
                getInstance().processPXEMediaPublishStatusJSON(roID, status, roStatusHash);
            }
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in processing RO Media actions JSON...:{0}", new Object[] {ex});
        }
    }
    
    /**
     * Reports the outcome to OSDMETrackUtil using the media's type and architecture labels. A
     * success report at status 2, 5 or 9 calls the creation success listener with the added-driver
     * count. A failure report at 3, 6 or 8 calls the creation, modification or update failure
     * listener with ERROR_CODE and INTERNAL_ERROR_CODE, the latter 0 when absent or null. Other
     * combinations report nothing.
     */
    private void updateMediaMETrack(Row mediaRow, Hashtable<String, Object> roStatusHash) {
        mediaLogger.log(Level.INFO, "going to update ME Track for media");
        int status = Integer.parseInt(roStatusHash.get("STATUS").toString()); //0-Failed, 1-Success

        int mediaArchitecture = Integer.parseInt(mediaRow.get("PE_MEDIA_ARCHITECTURE").toString());
        int mediaType = Integer.parseInt(mediaRow.get("PE_MEDIA_TYPE").toString());
        int mediaStatus = Integer.parseInt(mediaRow.get("MEDIA_STATUS").toString());

        int successDriversCount = 0;
        String mediaTypeStr = mediaService.getMediaType(mediaType);
        String mediaArchitectureStr = mediaService.getMediaArchitecture(mediaArchitecture);

        if (roStatusHash.containsKey("SuccessDrivers")) {
            // SuccessDrivers must already be the count that processROMediaProgressJSON writes, not
            // the list.
            successDriversCount = Integer.parseInt(roStatusHash.get("SuccessDrivers").toString());
        }
        if (status == 1) {
            if (mediaStatus == 2) {
                OSDMETrackUtil.getInstance().invokeMediaCreationSuccessMETrackListener(mediaTypeStr, mediaArchitectureStr, successDriversCount);
            } else if (mediaStatus == 5) {
                OSDMETrackUtil.getInstance().invokeMediaCreationSuccessMETrackListener(mediaTypeStr, mediaArchitectureStr, successDriversCount);
            } else if (mediaStatus == 9) {
                OSDMETrackUtil.getInstance().invokeMediaCreationSuccessMETrackListener(mediaTypeStr, mediaArchitectureStr, successDriversCount);
            }
        } else if (status == 0) {
            int errorCode = Integer.parseInt(roStatusHash.get("ERROR_CODE").toString());
            roStatusHash.get("ERROR_MESSAGE").toString();
            int internalErrorCode = 0;
            if (roStatusHash.containsKey("INTERNAL_ERROR_CODE")) {
                internalErrorCode = roStatusHash.get("INTERNAL_ERROR_CODE") != null ? Integer.parseInt(roStatusHash.get("INTERNAL_ERROR_CODE").toString()) : 0;
            }
            if (mediaStatus == 3) {
                OSDMETrackUtil.getInstance().invokeMediaCreationFailedMETrackListener(mediaTypeStr, mediaArchitectureStr, successDriversCount, errorCode, internalErrorCode);
            } else if (mediaStatus == 6) {
                OSDMETrackUtil.getInstance().invokeMediaModificationFailedMETrackListener(mediaTypeStr, mediaArchitectureStr, successDriversCount, errorCode, internalErrorCode);
            } else if (mediaStatus == 8) {
                OSDMETrackUtil.getInstance().invokeMediaUpdateFailedMETrackListener(mediaTypeStr, mediaArchitectureStr, errorCode, internalErrorCode);
            }
        }
    }



    /**
     * Makes sure an installation row exists for the office, and for the version when it is above
     * 0, and sets it to status 2 at 0 percent with all three components selected. A new row takes
     * its download and install paths from MediaService defaults. An existing first row keeps its
     * paths but has winPEVersion written over its version. Every row in the data object then gets
     * an event timeout of type 7. DataAccessExceptions are logged.
     */
    public void constructToolInstallDO(int winPEVersion, Long remoteOfficeId) {
        Row toolDownloadRow = new Row("PEToolInstallationDetails");
        try{
            Criteria peInstallationCri = new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
            if(winPEVersion > 0){
                peInstallationCri = peInstallationCri.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_VERSION"), Integer.valueOf(winPEVersion), QueryConstants.EQUAL));
            }
            DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(peInstallationCri);
            if(toolDownloadDO.isEmpty()){
                DataObject toolInstallationDO = SyMUtil.getPersistence().constructDataObject();

                Map winPEDefaultDownloadSettings = new MediaService().getWinPeDownloadDefaultSettings(remoteOfficeId);
                toolDownloadRow.set("PE_TOOL_DOWNLOAD_PATH", winPEDefaultDownloadSettings.get("downloadPath"));
                toolDownloadRow.set("PE_TOOL_INSTALLATION_PATH", winPEDefaultDownloadSettings.get("installPath"));
                toolDownloadRow.set("PE_TOOL_STATUS", 2);
                toolDownloadRow.set("PE_TOOL_VERSION",winPEVersion);
                toolDownloadRow.set("COMPLETED_PERCENT", 0);
                toolDownloadRow.set("INSTALL_DEPLOY_TOOL", true);
                toolDownloadRow.set("INSTALL_USMT", true);
                toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
                toolDownloadRow.set("BRANCH_OFFICE_ID", remoteOfficeId);
                toolDownloadRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());

                toolInstallationDO.addRow(toolDownloadRow);
                SyMUtil.getPersistence().add(toolInstallationDO);
                toolDownloadDO = toolInstallationDO;

            }else {
                toolDownloadRow = toolDownloadDO.getFirstRow("PEToolInstallationDetails");
                toolDownloadRow.set("PE_TOOL_STATUS", 2);
                toolDownloadRow.set("PE_TOOL_VERSION",winPEVersion);
                toolDownloadRow.set("COMPLETED_PERCENT", 0);
                toolDownloadRow.set("INSTALL_DEPLOY_TOOL", true);
                toolDownloadRow.set("INSTALL_USMT", true);
                toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
                toolDownloadRow.set("BRANCH_OFFICE_ID", remoteOfficeId);
                toolDownloadRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                toolDownloadDO.updateRow(toolDownloadRow);
                SyMUtil.getPersistence().update(toolDownloadDO);
            }
            // This reads toolDownloadDO, which on the insert path holds the newly added row.
            Iterator<Row> inProgressTools = toolDownloadDO.getRows("PEToolInstallationDetails");
            // The ids of the added or updated rows are collected for the timeout scheduler.
            List<Long> toolIds = DBUtil.getColumnValuesAsList(inProgressTools, "PE_TOOL_ID");

            OSDUtil.getInstance().invokeEventTimeoutScheduler(toolIds, 7);

        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING,"Caught exception while constructing tool install data object :{0}",new Object[]{e});
        }
        
    }
    
    /**
     * Moves one office's installation row for a WinPE version through its states, with the flags
     * selecting one of five transitions. Below 100 and still in progress, a row at 2 stays at 2.
     * In progress at 100, a row at 2 or 3 becomes 3. Failed below 100, a row at 2 becomes 0, or 5
     * when stopped. Failed at 100, a row at 3 becomes 4, or 5 when stopped. Finished at 100, a row
     * at 2 or 3 becomes 1. Each transition also writes the percent, remark and LAST_UPDATED_TIME.
     * Any other flag combination, or a row outside the expected source status, is left unchanged.
     */
    public void updateToolInstallDO(int winPEVersion, Long remoteOfficeId, int completedPercent, boolean inProgress, boolean isFailed,boolean isStopped,String remarks) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_VERSION"), Integer.valueOf(winPEVersion), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));

            // Example: percent 40 with inProgress true and isFailed false writes 40 percent to a
            // row at 2 and keeps status 2.
            if (completedPercent < 100 && inProgress && !isFailed) {
                criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2}, QueryConstants.IN));
                DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
                if (!toolDownloadDO.isEmpty()) {
                    toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 2);
                    toolDownloadDO.set("PEToolInstallationDetails", "COMPLETED_PERCENT", completedPercent);
                    toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", remarks);
                    toolDownloadDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
                }
                SyMUtil.getPersistence().update(toolDownloadDO);
            } else if (completedPercent == 100 && inProgress && !isFailed) {
                // Example: percent 100 while still in progress moves a row at 2 to 3.
                criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2,3}, QueryConstants.IN));
                DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
                if (!toolDownloadDO.isEmpty()) {
                    toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 3);
                    toolDownloadDO.set("PEToolInstallationDetails", "COMPLETED_PERCENT", completedPercent);
                    toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", remarks);
                    toolDownloadDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
                }
                SyMUtil.getPersistence().update(toolDownloadDO);
            } else if (completedPercent < 100 && !inProgress && isFailed) {
                // This adds the status to the version and office criteria, so it matches only
                // this office's row at status 2.
                criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2}, 8));
                DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
                if (!toolDownloadDO.isEmpty()) {
                    toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", isStopped ? 5 : 0);
                    toolDownloadDO.set("PEToolInstallationDetails", "COMPLETED_PERCENT", completedPercent);
                    toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", remarks);
                    toolDownloadDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
                }
                SyMUtil.getPersistence().update(toolDownloadDO);
            } else if (completedPercent == 100 && !inProgress && isFailed) {
                // This adds the status to the version and office criteria, so it matches only
                // this office's row at status 3.
                criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{3}, 8));
                DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
                if (!toolDownloadDO.isEmpty()) {
                    toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", isStopped ? 5 : 4);
                    toolDownloadDO.set("PEToolInstallationDetails", "COMPLETED_PERCENT", completedPercent);
                    toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", remarks);
                    toolDownloadDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
                }
                SyMUtil.getPersistence().update(toolDownloadDO);
            } else if (completedPercent == 100 && !inProgress && !isFailed) {
                // This matches only this office's row for the version at status 2 or 3.
                criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2,3}, 8));
                DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
                if (!toolDownloadDO.isEmpty()) {
                    toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 1);
                    toolDownloadDO.set("PEToolInstallationDetails", "COMPLETED_PERCENT", completedPercent);
                    toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", remarks);
                    toolDownloadDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
                }
                SyMUtil.getPersistence().update(toolDownloadDO);
            }
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Caught exception while updating tool install data object:{0}", new Object[]{e});
        }
    }

    /**
     * Starts queued kit installations (status -2, as added by addDeploymentKitForInstallation)
     * once validateExistingRemoteOffice accepts the office. When its distribution server is
     * reachable, each queued row is sent as an install request built from its version and paths,
     * with the default-path flags set to true, and gets an event timeout of type 7; the rows keep
     * status -2 here. When the server is unreachable, all queued rows become 0 with the
     * not-reachable remark. Validation and other failures are logged.
     */
    public void checkAndInitiateDeploymentKitInstallation(Long remoteOfficeID)
    {
        try {
            new OSDRemoteOfficeService().validateExistingRemoteOffice(remoteOfficeID);

            Criteria peInstallationCri = new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
            peInstallationCri = peInstallationCri.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), 
                                                                                Integer.valueOf(-2), QueryConstants.EQUAL));
            DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(peInstallationCri);
            if(DCOSDUtil.getInstance().isDCDSReachable(remoteOfficeID)) {
                // One map is reused for all rows; each iteration overwrites every key before its
                // request is sent.
                Map winPeToolMap = new HashMap();
                if(!toolDownloadDO.isEmpty()) {
                    for (Iterator<Row> tools = toolDownloadDO.getRows("PEToolInstallationDetails"); tools.hasNext();) {
                        Row tool = tools.next();
                        winPeToolMap.put("winPeVersion", tool.get("PE_TOOL_VERSION"));
                        winPeToolMap.put("downloadPath", tool.get("PE_TOOL_DOWNLOAD_PATH"));
                        winPeToolMap.put("isDeleteDownload", tool.get("PE_TOOL_INSTALLATION_PATH"));
                        winPeToolMap.put("isDefaultDownloadPath", Boolean.TRUE);
                        winPeToolMap.put("isDefaultInstallPath", Boolean.TRUE);
                        new MediaService().startROToolInstallRequest(winPeToolMap, remoteOfficeID);
                        List<Long> toolIds = new ArrayList<>();
                        toolIds.add((Long) tool.get("PE_TOOL_ID"));
                        OSDUtil.getInstance().invokeEventTimeoutScheduler(toolIds,7);
                    }
                }
            } else {
                if(!toolDownloadDO.isEmpty()) {
                    for (Iterator<Row> tools = toolDownloadDO.getRows("PEToolInstallationDetails"); tools.hasNext();) {
                        Row toolRow = tools.next(); 
                        toolRow.set("PE_TOOL_STATUS", 0);
                        toolRow.set("REMARKS", I18N.getMsg("osd.ro.common.DS_NOT_REACHABLE", new Object[0]));
                        toolRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                        toolDownloadDO.updateRow(toolRow);
                    }
                    SyMUtil.getPersistence().update(toolDownloadDO);
                }
            }     
        } catch (APIException e) {
            mediaLogger.log(Level.WARNING,"Exception while initiating deployment kit installation :{0}",e);
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING,"Exception while initiating deployment kit installation :{0}",ex);
	}
    }

    /**
     * Queues a kit installation for a version and office as a new row at status -2, with default
     * paths and all three components selected. No existing row is checked for, so repeated calls
     * add more rows.
     */
    public void addDeploymentKitForInstallation(Integer winPeVersion, Long remoteOfficeId)
    {
        try {
            DataObject toolInstallationDO = SyMUtil.getPersistence().constructDataObject();
            Map winPEDefaultDownloadSettings = new MediaService().getWinPeDownloadDefaultSettings(remoteOfficeId);
            Row toolDownloadRow = new Row("PEToolInstallationDetails");
            toolDownloadRow.set("PE_TOOL_DOWNLOAD_PATH", winPEDefaultDownloadSettings.get("downloadPath"));
            toolDownloadRow.set("PE_TOOL_INSTALLATION_PATH", winPEDefaultDownloadSettings.get("installPath"));
            toolDownloadRow.set("PE_TOOL_STATUS", -2);
            toolDownloadRow.set("PE_TOOL_VERSION",winPeVersion);
            toolDownloadRow.set("COMPLETED_PERCENT", 0);
            toolDownloadRow.set("INSTALL_DEPLOY_TOOL",true);
            toolDownloadRow.set("INSTALL_USMT",true);
            toolDownloadRow.set("INSTALL_WINDOWS_PE",true);
            toolDownloadRow.set("BRANCH_OFFICE_ID", remoteOfficeId);
            toolDownloadRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            toolInstallationDO.addRow(toolDownloadRow);
            SyMUtil.getPersistence().add(toolInstallationDO);
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING,"Exception while adding deployment kit installation:{0}",e);
        }
    }

    /**
     * Deletes the media's PEMediaDetails row only when it belongs to the given office; failures
     * are logged.
     */
    public void deleteMedia(Long mediaID,Long remoteOfficeID){
    try{
            Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
            mediaCriteria = mediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails","BRANCH_OFFICE_ID"),remoteOfficeID,QueryConstants.EQUAL));
            SyMUtil.getPersistence().delete(mediaCriteria);
        }catch(Exception ex){
            mediaLogger.log(Level.WARNING,"Exception in deleting media:{0}",ex); 
        }
    }

    /**
     * Reads PXE boot counters from logs/osDeployer/pxebootdata.properties under the installation
     * directory and reports them to OSDMETrackUtil. The initiated, succeeded and failed counts are
     * copied as they are, and the four block size and window size entries are expanded from JSON
     * objects into one key per member. A missing file reports nothing; errors are logged at INFO.
     */
    public void pxeBootData()
    {
        FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
        try{
            String filePath = SyMUtil.getInstallationDir() +File.separator+ "logs"+File.separator+"osDeployer" + File.separator +"pxebootdata.properties";
            if (fileAccessAPI.isFileExists(filePath)) {
                java.util.Properties getData = new java.util.Properties(), storeData = new java.util.Properties();
                getData.load( fileAccessAPI.readFile( filePath ) );

                if (getData.containsKey("PXE_BOOT_INITIATED")) {
                    storeData.put("PXE_BOOT_INITIATED", getData.getProperty("PXE_BOOT_INITIATED"));
                }    
                if (getData.containsKey("PXE_BOOT_SUCCEED")) {
                    storeData.put("PXE_BOOT_SUCCEED", getData.getProperty("PXE_BOOT_SUCCEED"));
                }
                if (getData.containsKey("PXE_BOOT_FAILED")) {
                    storeData.put("PXE_BOOT_FAILED", getData.getProperty("PXE_BOOT_FAILED"));
                }
                storeDataToProperties( getData , storeData , "PXE_BOOT_BLOCK_SIZE_SUCCEED" );
                storeDataToProperties( getData , storeData , "PXE_BOOT_BLOCK_SIZE_FAILED" );
                storeDataToProperties( getData , storeData , "PXE_BOOT_WINDOW_SIZE_SUCCEED" );
                storeDataToProperties( getData , storeData , "PXE_BOOT_WINDOW_SIZE_FAILED" );
                OSDMETrackUtil.getInstance().invokePXEBootMETrackListener(storeData);
            }
        }catch(Exception ex){
            mediaLogger.log(Level.INFO,"Exception while reading PXE Boot data :{0}",ex);
        }
    }

    /**
     * Example: PXE_BOOT_BLOCK_SIZE_FAILED = {"1024":3} adds PXE_BOOT_BLOCK_SIZE_FAILED_1024 = "3".
     * An absent key adds nothing, and a value that is not a JSON object throws to the caller.
     */
    public void storeDataToProperties(java.util.Properties getData, java.util.Properties storeData ,String dataToGet){
        if (getData.containsKey(dataToGet)) {
            String jsonString = getData.getProperty(dataToGet);
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> commonKey = json.keys();
            while (commonKey.hasNext()) {
                String pxeBootData = commonKey.next();
                storeData.put(dataToGet + "_" + pxeBootData, json.get(pxeBootData).toString());
            }
        }
    }

    /**
     * Keeps one PEMediaErrorCode row per media holding the latest internal and system error codes.
     * It inserts on first use and overwrites the first row afterwards. Database errors are logged.
     */
    public void addOrUpdateMediaErrorCode(int internalErrorCode,Long systemErrorcode,Long mediaID){
        try{
            DataObject errorCodeDO = SyMUtil.getPersistence().get("PEMediaErrorCode", new Criteria(Column.getColumn("PEMediaErrorCode","PE_MEDIA_ID"),mediaID,QueryConstants.EQUAL));
            if(errorCodeDO.isEmpty()){
                Row errorCodeRow = new Row("PEMediaErrorCode");
                errorCodeRow.set("PE_MEDIA_ID",mediaID);
                errorCodeRow.set("INTERNAL_ERROR_CODE",internalErrorCode);
                errorCodeRow.set("SYSTEM_ERROR_CODE",systemErrorcode);
                errorCodeDO.addRow(errorCodeRow);
                SyMUtil.getPersistence().add(errorCodeDO);
            }else{
                Row errorCodeRow = errorCodeDO.getFirstRow("PEMediaErrorCode");
                errorCodeRow.set("PE_MEDIA_ID",mediaID);
                errorCodeRow.set("INTERNAL_ERROR_CODE",internalErrorCode);
                errorCodeRow.set("SYSTEM_ERROR_CODE",systemErrorcode);
                errorCodeDO.updateRow(errorCodeRow);
                SyMUtil.getPersistence().update(errorCodeDO);
            }
        }catch(DataAccessException ex){
            mediaLogger.log(Level.WARNING,"Caught exception in updating media ErrorCode :{0}",ex);
        }
    }

    /**
     * Produces the zero touch boot files of a local office media. If ZERO_TOUCH already exists,
     * the call returns TRUE at once, so deleteZeroTouchMediaFolder must run before any rebuild.
     * Otherwise the media is copied to "<path>_ZeroTouch", the task and zero touch status are set
     * to in progress, and the copy is modified natively with boot environment 4. On success,
     * boot.wim from media\sources and boot.sdi from media\Boot are copied into ZERO_TOUCH, the
     * working copy is deleted, and success is recorded. A failed modification records failure and
     * returns FALSE, as do a missing media and any exception.
     */
    public Boolean generateZeroTouchLocalOfficeMedia(Long mediaID,Long taskStatusID)
    {
        try
        {
            mediaLogger.log(Level.INFO, "Inside generateZeroTouchLocalOfficeMedia");
            Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
            DataObject mediaDetailsDO = getMediaCreationDO(mediaCriteria);
            if (!mediaDetailsDO.isEmpty()) {
                Row mediaDetailsRow = mediaDetailsDO.getFirstRow("PEMediaDetails");

                String mediaStoredPath = getTemporaryPEMediaPath(mediaDetailsRow);
                String zeroTouchMediaCreationPath = mediaStoredPath+"_ZeroTouch";
                String zeroTouchDestinationPath = mediaStoredPath+File.separator+"ZERO_TOUCH";
                FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();

                if (fileAccessAPI.isFileExists(zeroTouchDestinationPath)) {
                    return Boolean.TRUE;
                }

                // The copy happens only when checkMediaDir accepts the working path.
                if(OSDUtil.getInstance().checkMediaDir(zeroTouchMediaCreationPath))
                {
                    ApiFactoryProvider.getFileAccessAPI().copyDirectory(mediaStoredPath, zeroTouchMediaCreationPath);                    
                }
                OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID,7,I18N.getMsg("osd.media.common.GENERATING_MEDIA_FOR_ZERO_TOUCH", new Object[0]));
                OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaID,OSDConstants.LOCAL_OFFICE,2,I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS", new Object[0]));

                JSONObject mediaModificationRequest =  constructMediaModificationRequest(mediaDetailsRow,false,null,4);
                JSONObject peToolInfoJSON = mediaModificationRequest.getJSONObject("OSDRORequest");
                // The request keeps its OSDRORequest object and also carries the same object under
                // PE_TOOL_INFO at the top level.
                mediaModificationRequest.put("PE_TOOL_INFO", peToolInfoJSON);

                String serverInstalledTime = SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString();

                String mediaModifyNativeResponseString = OSDWinAccessProvider.getInstance().modifyPEMedia( zeroTouchMediaCreationPath,mediaModificationRequest.toString(),null, null,null,null,1,serverInstalledTime);
                JSONObject mediaModifyMessageJSON = (JSONObject) JSONCreator.getInstance().getJson(mediaModifyNativeResponseString);
                JSONObject jsonResponse = mediaModifyMessageJSON.getJSONObject("OSDROResponse");
                int mediaModificationJSONStatus = Integer.parseInt(jsonResponse.get("STATUS").toString());
                mediaLogger.log(Level.INFO,"MEDIA RESPONSE FOR MODIFY ZERO TOUCH ==> {0}",mediaModifyNativeResponseString);

                if(mediaModificationJSONStatus == 1)
                {
                    String bootWimFilePath = zeroTouchMediaCreationPath + File.separator + "media" + File.separator + "sources" + File.separator + "boot.wim";
                    String bootSdiFilePath = zeroTouchMediaCreationPath + File.separator + "media" + File.separator + "Boot" + File.separator + "boot.sdi";

                    fileAccessAPI.createDirectory(zeroTouchDestinationPath);
                    fileAccessAPI.copyFileWithResponse(bootWimFilePath,zeroTouchDestinationPath + File.separator + "boot.wim");
                    fileAccessAPI.copyFileWithResponse(bootSdiFilePath,zeroTouchDestinationPath + File.separator + "boot.sdi");

                    fileAccessAPI.deleteDirectory(zeroTouchMediaCreationPath);
                    OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 2,I18N.getMsg("osd.task.target.TASK_RUNNING",new Object[0]));
                    OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaID,OSDConstants.LOCAL_OFFICE,1,I18N.getMsg("osd.media.common.ADD_SUCCESS", new Object[0]));
                    return Boolean.TRUE;
                }
                else
                {
                    OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaID,OSDConstants.LOCAL_OFFICE,0,I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED", new Object[0]));
                    return Boolean.FALSE;
                }
            }
            else{
                return Boolean.FALSE;
            }
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING,"Exception in generating zerotouch local office media...:{0}",ex);
            return Boolean.FALSE;
        }
    }

    /**
     * Starts media delivery for a zero touch task at a remote office. The media mapped to the task
     * is marked in progress on the task and in the zero touch status. In distribution-server mode,
     * an event timeout of type 10 is scheduled and the office is sent a request of type 8 with the
     * media id and name; otherwise replication to the office is started. No media row means
     * nothing is done. Errors are logged and rethrown.
     */
    public void sendZeroTouchMediaCreationRequestToDS(Long osdTaskID,Long taskStatusID,Long remoteOfficeID)throws Exception
    {
        try
        {
            mediaLogger.log(Level.INFO, "Constructing sendZeroTouchMediaCreationRequestToDS...");
            Long mediaId = DeploymentTaskUtil.getInstance().getMappedMediaID(osdTaskID);
            DataObject mediaDetailsDo = getMediaCreationDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"),mediaId, QueryConstants.EQUAL));
            if (!mediaDetailsDo.isEmpty()) {
                OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 7,I18N.getMsg("osd.media.common.GENERATING_MEDIA_FOR_ZERO_TOUCH", new Object[0]));
                OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaId,remoteOfficeID,2,I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS", new Object[0]));
                if (OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                    JSONObject roRequestJSON = new JSONObject();
                    JSONObject innerJSON = new JSONObject();
                    innerJSON.put("PE_MEDIA_ID", mediaDetailsDo.getFirstValue("PEMediaDetails","PE_MEDIA_ID"));
                    innerJSON.put("PE_MEDIA_NAME", mediaDetailsDo.getFirstValue("PEMediaDetails","PE_MEDIA_NAME"));
                    innerJSON.put("REQUEST_TYPE", 8);
                    roRequestJSON.put("OSDRORequest", innerJSON);
                    mediaLogger.log(Level.INFO,"DS Media creation request : {0}",roRequestJSON.toString());
                    List<Long> mediaIDs = new ArrayList<>();
                    mediaIDs.add(mediaId);
                    OSDUtil.getInstance().invokeEventTimeoutScheduler(mediaIDs,10);
                    DCOSDUtil.getInstance().sendDataToDCDS(remoteOfficeID, roRequestJSON.toString());
                }
                else {
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_REPLICATION_INITIATED_COUNT");
                    getInstance().initiateMediaReplication(osdTaskID,remoteOfficeID);
                }
            }
        } catch(Exception e) {
            mediaLogger.log(Level.WARNING,"Exception occurred while sendZeroTouchMediaCreationRequestToDS:{0}",e);
            throw e;
        }
    }

    /**
     * Records a remote office PXE publish report. 1 gives publish status 1 with the success remark
     * and event. 0 gives 0 with the office's ERROR_MESSAGE and the failure event. 2 gives 2 (in
     * progress) with no event. Any other value writes -1 with an empty remark. Event arguments are
     * built from the name of the office's PXE media and the office name.
     */
    public void processPXEMediaPublishStatusJSON(Long roID,int status,Hashtable<String, Object> pxeMediaPublishHash)throws Exception
    {
        try
        {
            int mediaStatus = -1;
            String remarks = "";
            String i18nKey="";
            if(status == 1)
            {
                mediaStatus = 1;
                remarks = I18N.getMsg("osd.ro.pxemedia.PUBLISHED_SUCCESSFULLY", new Object[0]);
                i18nKey ="osd.ro.settings.PXE_HOST_SUCCESS_EVENT";
            }
            else if(status == 0)
            {
                mediaStatus = 0;
                remarks = pxeMediaPublishHash.get("ERROR_MESSAGE").toString();
                i18nKey = "osd.ro.settings.PXE_HOST_FAILED_EVENT";
            }
            else if(status == 2)
            {
                mediaStatus = 2;
                remarks = I18N.getMsg("osd.ro.pxemedia.PUBLISH_INPROGRESS", new Object[0]);
            }
            OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(roID, mediaStatus, remarks);
            if (!i18nKey.equalsIgnoreCase("")) {
                    // Event arguments are the media name and the remote office name joined by "@@@"
                    Object i18nArgs = (OSDRemoteOfficeUtil.getInstance().getRoPXEMediaDO(roID).getFirstValue("PEMediaDetails", "PE_MEDIA_NAME")+ "@@@" + DCOSDUtil.getInstance().getRemoteOfficeName(roID));
                    DCEventLogUtil.getInstance().addEvent(10041, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
            }
        }catch(Exception e){
            mediaLogger.log(Level.WARNING,"Exception caught while processing PXE media publish status JSON...:{0}",e);
        }
    }

    /**
     * Returns only MediaReplicationDetails columns for the criteria; failures are logged and
     * rethrown.
     */
    public DataObject getMediaReplicationDO(Criteria criteria)throws Exception
    {
        try
        {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("MediaReplicationDetails"));
            replicationQuery.addSelectColumn(Column.getColumn("MediaReplicationDetails","*"));
            replicationQuery.setCriteria(criteria);

            SyMUtil.getInstance();
            return SyMUtil.getPersistence().get(replicationQuery);
        }catch(DataAccessException e){
            mediaLogger.log(Level.WARNING,"Exception caught while getting Image replication DO...:{0}",e);
            throw e;
        }
    }

    /**
     * Fails replications stuck at status 2, -1 or 4 whose LAST_UPDATED_TIME is -1 or at least 15
     * minutes old. Each becomes 0 with the timeout remark and a completion time. In-progress zero
     * touch deployment targets for that media and office get TASK_STATUS 6 and the failure remark.
     * The zero touch status is failed, the office is sent task 0, a metric is counted, and the PXE
     * publish status is failed. The replication rows are written in one update after the loop.
     */
    public void checkForUnprocessedMediaReplications() throws Exception
    {
        try
        {
            mediaLogger.log(Level.INFO, "Checking for unprocessed media replications....");
            Criteria unprocessedMediaRepCriteria = new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_STATUS"), new int[]
            {
                2, -1, 4
            }, QueryConstants.IN);
            // entries not updated within the last 15 minutes, or never updated
            Criteria timeCriteria = new Criteria(Column.getColumn("MediaReplicationDetails", "LAST_UPDATED_TIME"), Long.valueOf(System.currentTimeMillis() - 15 * 60 * 1000L), QueryConstants.LESS_EQUAL);
            // Example: at time T a row qualifies if LAST_UPDATED_TIME is at most T minus 900000 or
            // equals -1, so one updated 20 minutes ago times out and one updated 5 minutes ago
            // does not.
            timeCriteria = timeCriteria.or(new Criteria(Column.getColumn("MediaReplicationDetails", "LAST_UPDATED_TIME"), Integer.valueOf(-1), QueryConstants.EQUAL));
            unprocessedMediaRepCriteria = unprocessedMediaRepCriteria.and(timeCriteria);
            DataObject unprocessedMediaRepDO = getMediaReplicationDO(unprocessedMediaRepCriteria);
            Iterator<Row> unprocessedMediaRepRows = unprocessedMediaRepDO.getRows("MediaReplicationDetails");
            while(unprocessedMediaRepRows.hasNext())
            {
                Row unprocessedRow = unprocessedMediaRepRows.next();
                unprocessedRow.set("REPLICATION_STATUS", 0);
                unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                unprocessedRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
                unprocessedRow.set("REMARKS", I18N.getMsg("osd.ro.mediaReplication.TIMEOUT", new Object[0]));
                unprocessedMediaRepDO.updateRow(unprocessedRow);
                Long replicationID = Long.parseLong(unprocessedRow.get("REPLICATION_ID").toString());
                Long roID = Long.parseLong(unprocessedRow.get("BRANCH_OFFICE_ID").toString());
                Long peMediaID = Long.parseLong(unprocessedRow.get("PE_MEDIA_ID").toString());
                // Read after the row was set to 0 above, so this is 0 for every row.
                Integer replicationStatus = Integer.parseInt(unprocessedRow.get("REPLICATION_STATUS").toString());

                DataObject newZeroTouchTaskDO = DeploymentUtil.getInstance().getZeroTouchInProgressTargetsForTask(peMediaID, roID);
                // Two separate updates set the status and then the remarks of the same deployment
                // targets.
                SyMUtil.getPersistence().update(DBUtil.setColumnValue(newZeroTouchTaskDO, "OSDDeploymentTaskStatus", "TASK_STATUS", Integer.valueOf(6)));
                SyMUtil.getPersistence().update(DBUtil.setColumnValue(newZeroTouchTaskDO, "OSDDeploymentTaskStatus", "TASK_REMARKS", I18N.getMsg("osd.common.MEDIA_REPLICATION_FAILED", new Object[0])));

                OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(peMediaID, roID, 0, I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED", new Object[0]));
                OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(roID, peMediaID, replicationID, true, 0, -1L);
                
                // sending metrics
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_REPLICATION_FAILURE_WITH_TIMEOUT");
                // for PXE Boot
                updatePXEMediaPublishStatus(roID, peMediaID, replicationStatus, 0, I18N.getMsg("osd.ro.mediaReplication.TIMEOUT", new Object[0]));
            }
            SyMUtil.getInstance();
            SyMUtil.getPersistence().update(unprocessedMediaRepDO);
        }
        catch(Exception e)
        {
            mediaLogger.log(Level.WARNING, "Exception caught while checking for unprocessed media replications :{0}", new Object[]
            {
                e
            });
        }
    }
    /**
     * Returns the TaskToPEMediaRel rows for the criteria, or null when the read fails.
     */
    public DataObject getTaskToMediaRelDO(Criteria criteria) throws DataAccessException
    {
        DataObject taskToMediaRelDO = null;
        try
        {
            taskToMediaRelDO = SyMUtil.getPersistence().get("TaskToPEMediaRel", criteria);
        }
        catch(DataAccessException e)
        {
            mediaLogger.log(Level.WARNING, "Exception occurred while getting Media DO:{0}", new Object[]
            {
                e
            });
        }
        return taskToMediaRelDO;
    }
    /**
     * Counts the task links to the media; no links or a failed read gives 0.
     */
    public int getMediaAssociatedZeroTouchTaskCount(Long mediaID)
    {
        try
        {
            Criteria mediaCriteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
            DataObject taskToMediaRelDO = getTaskToMediaRelDO(mediaCriteria);
            if(taskToMediaRelDO == null || taskToMediaRelDO.isEmpty())
            {
                return 0;
            }
            return DBUtil.getDOSize(taskToMediaRelDO, "TaskToPEMediaRel");
        }
        catch(DataAccessException e)
        {
            mediaLogger.log(Level.WARNING, "Exception in getMediaAssociatedSDTaskCount():{0}", new Object[]
            {
                e
            });
        }
        return 0;
    }
    /**
     * Builds one FileReplicationDetails entry for media_boot.zip. Backslashes in the file path and
     * URL become forward slashes, because the regex "\\\\" matches one backslash;
     * "Media\m1\media_boot.zip" becomes "Media/m1/media_boot.zip". CONTENT_LENGTH is requested
     * from the HTTP repository for the URL, and FILE_TYPE comes from getMediaType. TIMESTAMP is
     * added as text only when the start stamp is not -1. The media row must exist.
     */
    public JSONObject getZeroTouchTaskMediaArrayJSON(Long peMediaId, Long replicationID, int replicationType, String mediaReplicationFilePath, String httpURL, int replicationTask, Long replicationInitiatedTimeStamp, Long mediaSize) throws Exception
    {
        JSONObject zeroTouchTaskMediaDetail = new JSONObject();
        String fileDestinationPath = "/OSDMediaComponent/media_boot.zip";
        mediaReplicationFilePath = mediaReplicationFilePath.replaceAll("\\\\", "/");
        httpURL =  httpURL.replaceAll("\\\\", "/");

        Long mediaType = null;
        Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL);
        SyMUtil.getInstance();
        DataObject mediaTypeObj = SyMUtil.getPersistence().get("PEMediaDetails", mediaCriteria);
        mediaType = Long.parseLong(mediaTypeObj.getFirstRow("PEMediaDetails").get("PE_MEDIA_TYPE").toString());
        zeroTouchTaskMediaDetail.put("BASE_URL", OSDUtil.getInstance().getServerURL());
        zeroTouchTaskMediaDetail.put("CONTENT_LENGTH", OSDHttpRepositoryUtil.getInstance().getContentLength(httpURL));
        zeroTouchTaskMediaDetail.put("dataTransferRate", 0);
        zeroTouchTaskMediaDetail.put("DESTINATION_PATH", fileDestinationPath);
        zeroTouchTaskMediaDetail.put("FILE_NAME", "media_boot.zip");
        zeroTouchTaskMediaDetail.put("TOTAL_SIZE", mediaSize);
        zeroTouchTaskMediaDetail.put("URL", mediaReplicationFilePath);
        zeroTouchTaskMediaDetail.put("FILE_ID", peMediaId);
        zeroTouchTaskMediaDetail.put("REPLICATION_ID", replicationID);
        zeroTouchTaskMediaDetail.put("REPLICATION_TASK", replicationTask);
        zeroTouchTaskMediaDetail.put("REPLICATION_TYPE", replicationType);
        zeroTouchTaskMediaDetail.put("FILE_TYPE", getMediaType(mediaType));
         if ( replicationInitiatedTimeStamp !=-1){
            zeroTouchTaskMediaDetail.put("TIMESTAMP",replicationInitiatedTimeStamp.toString());
        }     
        return zeroTouchTaskMediaDetail;
    }

    
    /**
     * Replicates the media mapped to the task, passing -1 as the media id and false for PXE
     * publish; errors are logged.
     */
    public void initiateMediaReplication(Long osdTaskID, Long remoteOfficeId)
    {
        try
        {
            initiateMediaReplication(osdTaskID, -1L, remoteOfficeId, false);
        }
        catch(Exception ex)
        {
            mediaLogger.log(Level.WARNING, "Exception occurred while Zero Touch deployment media replication:{0}", new Object[]
            {
                ex
            });
        }
    }
    /**
     * Decides how to start or restart replication of a media to an office, and whether to rebuild
     * the zip. Without a record, one is added at -1, and the work starts with task 12 for a PXE
     * publish or with a zip at task 1. With a record that is latest and matches the media version:
     * 0, -2, -3 or 3 restart from -1 with a new stamp; 1 re-sends task 11 for a publish, or else
     * sets 4 and zips with task 9, both keeping the old stamp; 2 re-sends task 12 only for a
     * publish. A stale record restarts at -1 with task 12 for a publish, or is set to 10 and
     * zipped with task 10, which forces a new zip.
     */
    public void initiateMediaReplication(Long osdTaskID, Long mediaId, Long remoteOfficeId, boolean isPxePublish)
    {
        Long replicationID = null;
        try
        {
            osdLogger.log(Level.INFO, "Inside initiate media Replication");
            // -1 means the media is looked up from the deployment task
            if(mediaId == -1L)
            {
                Criteria taskToMediaCriteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
                DataObject taskToMediaDO = DeploymentTaskUtil.getInstance().getTaskToMediaDO(taskToMediaCriteria);
                mediaId = (Long) taskToMediaDO.getFirstRow("TaskToPEMediaRel").get("PE_MEDIA_ID");
            }
            ArrayList<Long> remoteOfficeIds = new ArrayList<Long>();
            remoteOfficeIds.add(remoteOfficeId);
            String mediaVersion = null;
            Row mediaRow = null;
            Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
            SyMUtil.getInstance();
            DataObject mediaTypeObj = SyMUtil.getPersistence().get("PEMediaDetails", mediaCriteria);
            if(!mediaTypeObj.isEmpty())
            {   
        		mediaVersion = mediaTypeObj.getFirstRow("PEMediaDetails").get("MEDIA_VERSION").toString();

            }
            DataObject mediaReplicationDetailsDO = getMediaReplicationDataObject(mediaId, remoteOfficeId);
        	Long replicatedTimeStamp = 0L;
        	Long replicationInitiatedTimeStamp = System.currentTimeMillis();
            if(!mediaReplicationDetailsDO.isEmpty())
            {
                mediaRow = mediaReplicationDetailsDO.getFirstRow("MediaReplicationDetails");
                String replicatedMediaVersion = mediaRow.get("MEDIA_VERSION").toString();
                Boolean isLatestMedia = Boolean.parseBoolean(mediaRow.get("IS_LATEST_MEDIA").toString());
                int replicationStatus = Integer.parseInt(mediaRow.get("REPLICATION_STATUS").toString());
                
        		Long replicationId = Long.parseLong(mediaRow.get("REPLICATION_ID").toString());

                // Example: a record at status 1 with IS_LATEST_MEDIA true, both versions "6", and
                // no publish goes to status 4 and a zip with task 9 using the stored start time. A
                // matching record at -1 or 4 does nothing.
                if(isLatestMedia && mediaVersion.equals(replicatedMediaVersion))
                {
                    switch(replicationStatus)
                    {
                    case 0:
                    case -2:
                    case -3:
                    case 3:
                    	updateMediaReplicationDetails(replicationId, -1, replicationInitiatedTimeStamp);
                    	if(isPxePublish)
                    		OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOfficeId, 
                        			 mediaId, replicationId, true, 12, replicationInitiatedTimeStamp);
                    	else
                    		getInstance().createPxeZipForRemoteOffices(mediaId, remoteOfficeIds, replicationId, true, 1, replicationInitiatedTimeStamp);
                        break;
                    case 1:
                        replicatedTimeStamp = Long.parseLong(mediaRow.get("REPLICATION_INITIATED_TIME").toString());
                        if(isPxePublish)
                    		 OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOfficeId, 
                        			 mediaId, replicationId, true, 11, replicatedTimeStamp);
                        else
                        {
                        	updateMediaReplicationDetails(replicationId, 4, replicatedTimeStamp);
                    		getInstance().createPxeZipForRemoteOffices(mediaId, remoteOfficeIds, replicationId, true, 9, replicatedTimeStamp);
                        }
                        break;
                    case 2:
                    	if(isPxePublish){
	                    	replicatedTimeStamp = Long.parseLong(mediaRow.get("REPLICATION_INITIATED_TIME").toString());
	                		OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOfficeId, 
	                    			 mediaId, replicationId, true, 12, replicatedTimeStamp);                   		
                    	}
                    	break;
                    }
                }
                else
                {
                	if(isPxePublish)
                	{	
                		updateMediaReplicationDetails(replicationId, -1, replicationInitiatedTimeStamp);
                		OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOfficeId, 
                			 mediaId, replicationId, true, 12, replicationInitiatedTimeStamp);
                	}
                    else
                    {	
                    	// Status 10 has no remark mapping, so the existing REMARKS stay.
                    	updateMediaReplicationDetails(replicationId, 10, replicationInitiatedTimeStamp);
                    	getInstance().createPxeZipForRemoteOffices(mediaId, remoteOfficeIds, replicationId, true, 10, replicationInitiatedTimeStamp);
                    }
                }
            }
            else
            {
            	replicationID = addMediaReplicationDetails(mediaId, remoteOfficeId, mediaVersion, -1, replicationInitiatedTimeStamp);
            	if(isPxePublish)
            		    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOfficeId, 
                			 mediaId, replicationID, true, 12, replicationInitiatedTimeStamp);
            	else     		    
            		getInstance().createPxeZipForRemoteOffices(mediaId, remoteOfficeIds, replicationID, true, 1, replicationInitiatedTimeStamp);
            }
        }
        catch(Exception ex)
        {
            mediaLogger.log(Level.WARNING, "Exception occurred while zipping media for media replication:{0}", new Object[]
            {
                ex
            });
        }
    }
    /**
     * Inserts a replication record with replicationTask stored as REPLICATION_STATUS, plus the
     * media version, start time and a remark when one is mapped. The id is then read back by media
     * and office from the first row; null is returned when that fails or finds nothing.
     */
    public Long addMediaReplicationDetails(Long mediaId, Long remoteOfficeId, String mediaVersion, int replicationTask, Long replicationInitiatedTimeStamp)
    {
    	Long replicationMediaId=null;
        try
        {
        	String remarks = updateMediaReplicationRemarks(replicationTask);
            Row row = new Row("MediaReplicationDetails");
            row.set("PE_MEDIA_ID", mediaId);
            row.set("BRANCH_OFFICE_ID", remoteOfficeId);
            row.set("REPLICATION_STATUS", replicationTask);
            row.set("MEDIA_VERSION", mediaVersion);
            row.set("REPLICATION_INITIATED_TIME", replicationInitiatedTimeStamp);
            if(!remarks.isEmpty())
            	row.set("REMARKS", remarks);
            DataObject addMediaReplicationDO = new WritableDataObject();
            addMediaReplicationDO.addRow(row);
            SyMUtil.getInstance();
            SyMUtil.getPersistence().add(addMediaReplicationDO);
            DataObject mediaReplicationIDDO = getMediaReplicationDataObject(mediaId, remoteOfficeId);
            if(!mediaReplicationIDDO.isEmpty())
            {
                Row mediaRow = mediaReplicationIDDO.getFirstRow("MediaReplicationDetails");
                replicationMediaId = ((Long) mediaRow.get("REPLICATION_ID")).longValue();
            }
        }
        catch(Exception ex)
        {
            mediaLogger.log(Level.WARNING, "Exception occurred while adding Media Replication details:{0}", new Object[]
            {
                ex
            });
        }
        return replicationMediaId; 
    }

    /**
     * Updates one record's status, start time and LAST_UPDATED_TIME. REMARKS changes only when the
     * status has a mapped remark, so statuses such as 0 or 10 keep the old one.
     */
    public void updateMediaReplicationDetails(Long replicationId, int replicationStatus, Long replicationInitiatedTimeStamp)
    {
        try
        {
        	String remarks = updateMediaReplicationRemarks(replicationStatus);
            UpdateQuery mediaReplicationDetailsQuery = new UpdateQueryImpl("MediaReplicationDetails");
            mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_STATUS", replicationStatus);
            mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_INITIATED_TIME", replicationInitiatedTimeStamp);
            mediaReplicationDetailsQuery.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
            // a not-started replication has its progress reset
            if(replicationStatus==-1)
            {
            	mediaReplicationDetailsQuery.setUpdateColumn("TOTAL_SIZE", -1);
            	mediaReplicationDetailsQuery.setUpdateColumn("COMPLETED_SIZE", -1);
            	mediaReplicationDetailsQuery.setUpdateColumn("COMPLETED_PERCENT", -1);
            	mediaReplicationDetailsQuery.setUpdateColumn("DOWNLOAD_SPEED", -1);
            	mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_COMPLETED_TIME", -1);
            }
            if(!remarks.isEmpty())
            	mediaReplicationDetailsQuery.setUpdateColumn("REMARKS", remarks);
            mediaReplicationDetailsQuery.setCriteria(new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_ID"), replicationId, QueryConstants.EQUAL));
            SyMUtil.getInstance();
            SyMUtil.getPersistence().update(mediaReplicationDetailsQuery);
        }
        catch(Exception ex)
        {
            mediaLogger.log(Level.WARNING, "Exception occurred while updating media replication details:{0}", new Object[]
            {
                ex
            });
        }
    }
	  /**
	   * Maps a replication status to its localized remark: -1 not started, 1 success, 2 in
	   * progress, 3 stopped, -2 file deleted, -3 file deleted manually, 4 on demand. Any other
	   * value, such as 0 or 10, gives an empty string, which callers treat as no remark.
	   */
	  public String updateMediaReplicationRemarks(int status)
	  {
		  String remarks = "";
	    try
	    { 
	    	switch(status){
	    	case -1:
	    		remarks = I18N.getMsg("osd.common.MEDIA_REPLICATION_NOT_STARTED", new Object[0]);
	    		break;
	    	case 1:
	    		remarks = I18N.getMsg("osd.common.MEDIA_REPLICATION_SUCCESS", new Object[0]);
	    		break;
	    	case 2:
	    		remarks = I18N.getMsg("osd.common.MEDIA_REPLICATION_IN_PROGRESS", new Object[0]);
	    		break;
	    	case 3:
	    		remarks = I18N.getMsg("osd.common.MEDIA_REPLICATION_STOPPED", new Object[0]);
	    		break;
	    	case -2:
	    		remarks = I18N.getMsg("osd.common.REPLICATED_MEDIA_FILE_DELETED", new Object[0]);
	    		break;
	    	case -3:
	    		remarks = I18N.getMsg("osd.common.REPLICATED_MEDIA_FILE_MANUALLY_DELETED", new Object[0]);
	    		break;
	    	case 4:
	    		remarks = I18N.getMsg("osd.common.MEDIA_REPLICATION_ON_DEMAND", new Object[0]);
	    		break; 
	    	default:
				remarks = "";
				
	    	}

	    }
	    catch(Exception ex)
	    {
	      mediaLogger.log(Level.WARNING, "Exception occurred while getting Media Replication remarks text :{0}", new Object[]
	      {
	        ex
	      });
	    }
	    return remarks;
	  }
	  
	  /**
	   * Applies status changes to replication records. Status 3 with id -1 marks all of the
	   * media's records stale and sets those at -1 or 2 to 3; with a real id, only that record
	   * becomes 3. Status 7 sets the media's records at the office to -2, and status 0 sets every
	   * record of the media to 0.
	   */
	  public void updateLatestMediaModifiedDetails(Long mediaId, Long replicationId, Long remoteOfficeId, boolean isLatestMedia, int status)
	  {
	    try
	    {
	      UpdateQuery mediaReplicationDetailsQuery = new UpdateQueryImpl("MediaReplicationDetails");
	      switch(status){
	       case 3 : if(replicationId == -1L ){
	    	   			
	    	   			updateModifiedMediaForReplication(mediaId);
	    	   			Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
		   				int[] processedMediaReplicationStatus = {-1,2};
		   				criteria = criteria.and(new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_STATUS"), processedMediaReplicationStatus, QueryConstants.IN));
		   				mediaReplicationDetailsQuery.setCriteria(criteria);
		   				mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_STATUS", status);
		   				mediaReplicationDetailsQuery.setCriteria(criteria);
		   				
	      	   			}
	      				else
	      				{
	      					mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_STATUS", status);
	      					mediaReplicationDetailsQuery.setCriteria(new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_ID"), replicationId, QueryConstants.EQUAL));
	      				}
	      				break;
	       			case 7 : mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_STATUS", -2);
	       					 mediaReplicationDetailsQuery.setCriteria(new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)
	   					 .and(new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL)));
	       					 break;
	       			case 0 :  mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_STATUS", status);
				 			mediaReplicationDetailsQuery.setCriteria(new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));
				 			break;
	      }
	      SyMUtil.getInstance();
	      SyMUtil.getPersistence().update(mediaReplicationDetailsQuery);
	    }
	    catch(Exception ex)
	    {
	      mediaLogger.log(Level.WARNING, "Exception occurred while modified media update in Media Replication Details table:{0}", new Object[]
	      {
	        ex
	      });
	    }
	  }

    /**
     * Clears IS_LATEST_MEDIA on every replication of the media. This makes isLatestMediaAvailable
     * false for offices holding a record and sends initiateMediaReplication down its stale path,
     * until processMediaReplicationStartTaskStatusJson sets the flag again on success.
     */
    public void updateModifiedMediaForReplication(Long mediaID)
    {
        try {
            UpdateQuery mediaReplicationDetailsQuery = new UpdateQueryImpl("MediaReplicationDetails");
            mediaReplicationDetailsQuery.setUpdateColumn("IS_LATEST_MEDIA",false);
            Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
            mediaReplicationDetailsQuery.setCriteria(criteria);
            SyMUtil.getInstance();
            SyMUtil.getPersistence().update(mediaReplicationDetailsQuery);
        }
        catch(Exception ex){
            mediaLogger.log(Level.WARNING, "Exception occurred while modified media update in Media Replication Details table:{0}", new Object[]{ex});
        }
    }

    /**
     * Returns false as soon as one target office has a replication record that is not latest,
     * carries a different version than the media, or is not at status 1. Offices without a record,
     * and an empty list, leave the result true. A failure after a false was found still returns
     * false. Example: media version "6" with office A at {latest, "6", 1} and office B at {latest,
     * "6", 2} gives false.
     */
    public boolean isLatestMediaAvailable(Long mediaID, List<Long> remoteOfficeIDs) {
        boolean isLatestMediaAvailable = true;
        try {
            Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
            SyMUtil.getInstance();
            DataObject mediaTypeObj = SyMUtil.getPersistence().get("PEMediaDetails", mediaCriteria);
            String mediaVersion = ((!mediaTypeObj.isEmpty()) ? mediaTypeObj.getFirstRow("PEMediaDetails").get("MEDIA_VERSION").toString() : null);
            for (Long remoteOfficeID : remoteOfficeIDs) {
                DataObject mediaReplicationDetailsDO = getMediaReplicationDataObject(mediaID, remoteOfficeID);
                if (!mediaReplicationDetailsDO.isEmpty()) {
                    Row mediaRow = mediaReplicationDetailsDO.getFirstRow("MediaReplicationDetails");
                    String replicatedMediaVersion = mediaRow.get("MEDIA_VERSION").toString();
                    Boolean isLatestMedia = Boolean.parseBoolean(mediaRow.get("IS_LATEST_MEDIA").toString());
                    int replicationStatus = Integer.parseInt(mediaRow.get("REPLICATION_STATUS").toString());
                    if (!isLatestMedia || !mediaVersion.equals(replicatedMediaVersion) || replicationStatus != 1) {
                        isLatestMediaAvailable = false;
                        break;
                    }
                }
            }
            return isLatestMediaAvailable;
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while deleting inactive replicated media folder : :{0}", new Object[]{e});
        }
        return isLatestMediaAvailable;
    }

    /**
     * Returns the media's replication records for one office, or null when the read fails.
     */
    public DataObject getMediaReplicationDataObject(Long mediaId, Long remoteOfficeId)
    {
        DataObject mediaReplicationDO = null;
        try {
            Criteria mediaReplicationCriteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
            mediaReplicationDO = SyMUtil.getPersistence().get("MediaReplicationDetails", mediaReplicationCriteria);
        } catch(Exception ex){
            mediaLogger.log(Level.WARNING, "Exception occurred while adding Zero Touch deployment task details:{0}", new Object[]{ex});
        }
        return  mediaReplicationDO;
    }


    /**
     * Deletes replicated media that zero touch tasks (TARGET_TYPE 2) have not used for 30 days. A
     * grouped query gives the latest TASK_INITIATED_AT per media and office. Rows older than now
     * minus 2592000000 ms (30 × 24 × 3600 × 1000), at an office id other than 1, have their
     * replicated folder deleted, unless the media is the office's PXE media as given by
     * getHostedPXEMedia. The connection and data set are closed in finally, and closing errors
     * propagate as SQLException.
     */
    public void deleteInactiveReplicatedMedia() throws SQLException {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            mediaLogger.log(Level.INFO, "Going to delete inactive replicated media from remote office...");
            Criteria criteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            query.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("OSDDeploymentTaskInfo", "TaskToPEMediaRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskToRemoteOfficeRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            Column maxActiveOrInactiveStatus = Column.getColumn("OSDDeploymentTaskStatus", "TASK_INITIATED_AT").maximum();
            maxActiveOrInactiveStatus.setColumnAlias("TASK_INITIATED_AT");
            query.addSelectColumn(new Column("TaskToPEMediaRel", "PE_MEDIA_ID"));
            query.addSelectColumn(maxActiveOrInactiveStatus);
            query.addSelectColumn(new Column("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID"));

            List groupList = new ArrayList();
            groupList.add(new Column("TaskToPEMediaRel", "PE_MEDIA_ID"));
            groupList.add(new Column("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID"));
            GroupByClause groupByClause = new GroupByClause(groupList);
            query.setGroupByClause(groupByClause);
            query.setCriteria(criteria);
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            dataSet = relApi.executeQuery(query, conn);
            Long mediaId = Long.valueOf(-1L);
            Long remoteOfficeId = Long.valueOf(-1L);
            Long activeOrInactive = Long.valueOf(-1L);
            Long currTime = Long.valueOf(System.currentTimeMillis());
            Long thirtyDaysTime = Long.valueOf(2592000000L);
            Long thirtyDaysInactiveMedia = Long.valueOf(currTime.longValue() - thirtyDaysTime.longValue());
            while (dataSet.next()) {
                mediaId = Long.valueOf(Long.parseLong(dataSet.getValue("PE_MEDIA_ID").toString()));
                remoteOfficeId = Long.valueOf(Long.parseLong(dataSet.getValue("BRANCH_OFFICE_ID").toString()));
                activeOrInactive = Long.valueOf(Long.parseLong(dataSet.getValue("TASK_INITIATED_AT").toString()));
                // Example: media whose last task started 31 days ago is removed; one started 29
                // days ago stays.
                if (thirtyDaysInactiveMedia.longValue() > activeOrInactive.longValue() && remoteOfficeId.longValue() != 1L) {
                    Long peMediaId = Long.valueOf(-1L);
                    DataObject pxeHostedDetails = getInstance().getHostedPXEMedia(remoteOfficeId);
                    if (pxeHostedDetails != null && !pxeHostedDetails.isEmpty()) {
                        peMediaId = Long.valueOf(Long.parseLong(pxeHostedDetails.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString()));
                    }
                    if (!peMediaId.equals(mediaId)) {
                        mediaLogger.log(Level.INFO, "Going to delete replicated media: {0} from remote office {1}", new Object[]{mediaId, remoteOfficeId});
                        deleteReplicatedMediaFolder(mediaId, remoteOfficeId);
                    }
                }
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while deleting inactive replicated media :{0}", new Object[]{e});
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Tells the office to delete its replicated copies of a media. Each record for the media and
     * office is set to -2 through updateLatestMediaModifiedDetails with status 7. The office then
     * gets a replication JSON with task 7, or 13 when the media is PXE and the office's publish
     * status is 1. deleteTask is declared outside the loop, so once it is 13 it stays 13 for later
     * records.
     */
    public void deleteReplicatedMediaFolder(Long mediaId, Long remoteOfficeId) {
        try {
            Long replicationId = Long.valueOf(-1L);
            int deleteTask = 7;
            DataObject replicationDO = getAllMediaReplicationDO(mediaId, remoteOfficeId);
            if (replicationDO != null && !replicationDO.isEmpty()) {
                Iterator<Row> iterator = replicationDO.getRows("MediaReplicationDetails");
                while (iterator.hasNext()) {
                    Row mediaReplicationROw = iterator.next();
                    Long peMediaID = Long.valueOf(Long.parseLong(mediaReplicationROw.get("PE_MEDIA_ID").toString()));
                    DataObject mediaDetailsDO = MediaUtil.getInstance().getMediaDO(peMediaID.longValue());
                    if (mediaDetailsDO != null && !mediaDetailsDO.isEmpty() && Integer.parseInt(mediaDetailsDO.getFirstValue("PEMediaDetails", "PE_MEDIA_TYPE").toString()) == 1) {
                        DataObject dsDO = MediaUtil.getInstance().getDSDO(remoteOfficeId);
                        if (dsDO != null && !dsDO.isEmpty()) {
                            Row dsRow = dsDO.getRow("OSDDSDetails");
                            Integer status = (Integer) dsRow.get("PXE_MEDIA_PUBLISH_STATUS");
                            if (status.intValue() == 1) {
                                deleteTask = 13;
                            }
                        }
                    }
                    replicationId = Long.valueOf(Long.parseLong(mediaReplicationROw.get("REPLICATION_ID").toString()));
                    getInstance().updateLatestMediaModifiedDetails(mediaId, replicationId, remoteOfficeId, true, 7);
                    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOfficeId, mediaId, replicationId, true, deleteTask, Long.valueOf(-1L));
                }
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while deleting inactive replicated media folder :{0}", new Object[]{e});
        }
    }

    /**
     * Reads the same records as getMediaReplicationDataObject through a select query; null on
     * failure.
     */
    public DataObject getAllMediaReplicationDO(Long mediaId, Long remoteOfficeId) {
        DataObject replicationDO = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable("MediaReplicationDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            SyMUtil.getInstance();
            replicationDO = SyMUtil.getPersistence().get(query);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while getting mediaReplication DO :{0}", new Object[]{e});
        }
        return replicationDO;
    }

    /**
     * Entry point for replication reports from an office. A PXE publish report (REPLICATION_TYPE
     * 2) with STATUS 5 first sets the office's publish status to 2. REPLICATION_TASK then selects
     * the handler: 1 for progress and completion, 2 for the JSON builder with write status 8, 7
     * for deletion results, and 9, 11 or 13 for task status updates. Other tasks are ignored, and
     * errors are logged.
     */
    public void processZeroTouchTaskROMediaReplicationDetails(JSONObject incomingJSON) throws Exception {
        try {
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(incomingJSON, new Hashtable());
            int replicationStatus = Integer.valueOf(parsedJson.get("STATUS").toString()).intValue();
            int replicationType = Integer.valueOf(parsedJson.get("REPLICATION_TYPE").toString()).intValue();
            int replicationTask = Integer.valueOf(parsedJson.get("REPLICATION_TASK").toString()).intValue();
            if (replicationType == 2 && replicationStatus == 5) {
                OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(Long.valueOf(Long.parseLong(parsedJson.get("BRANCH_OFFICE_ID").toString())), 2, null);
            }
            switch (replicationTask) {
                case 1:
                    processMediaReplicationStartTaskStatusJson(parsedJson);
                    break;
                case 2:
                    JSONObject mediaJSON = getZeroTouchDeploymentReplicationMediaJSONDetails(true, Long.valueOf(-1L), Long.valueOf(Long.parseLong(parsedJson.get("REPLICATION_ID").toString())), "", null, 8, Long.valueOf(-1L));
                    mediaJSON.toString();
                    break;
                case 7:
                    processMediaReplicationDeleteStatusJson(parsedJson);
                    break;
                case 9:
                case 11:
                case 13:
                    processMediaReplicationTaskStatusUpdateJson(parsedJson);
                    break;
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while processing Remote Office media replication response JSON... {0}", new Object[]{e});
        }
    }
    
    /**
     * Returns the office's replication list after applying one change, working on
     * MediaReplication.json in mediaReplicationFilePath. With isModified false it returns an empty
     * list without touching the file. Otherwise the file is created with "{}" when missing, read,
     * and given a FileReplicationDetails array if it has none. Entries whose REPLICATION_ID
     * matches are changed according to jsonWriteStatus. When nothing matches, statuses 1, 7, 9,
     * 11, 12 and 13 append a new entry, with 10 counted as 1. The result is returned, not written
     * back here; any exception returns null.
     */
    public JSONObject getZeroTouchDeploymentReplicationMediaJSONDetails(boolean isModified, Long peMediaId, Long replicationID, String mediaReplicationFilePath, Long roID, int jsonWriteStatus, Long replicationInitiatedTimeStamp) {
    JSONObject zeroTouchTaskMediaReplicationJSON = new JSONObject();
    JSONArray zeroTouchTaskMediaDetailsArray = new JSONArray();
    JSONObject fileReplication = new JSONObject();
    String mediaPath = "";
    String httpURL = "";
    Long mediaSize = Long.valueOf(1L);
    boolean taskModified = false;
    try {
        if (!isModified) {
            fileReplication.put("FileReplicationDetails", zeroTouchTaskMediaDetailsArray);
        } else {
            if (peMediaId != null) {
                Row peMediaDetailsRow = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL)).getRow("PEMediaDetails");
                String completeMediaPath = getInstance().getTemporaryPEMediaPath(peMediaDetailsRow) + File.separator + "media_boot.zip";
                FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
                // The zip size is used only when the file is present; otherwise TOTAL_SIZE stays
                // 1.
                if (fileAccessAPI.isFileExists(completeMediaPath) || fileAccessAPI.isFile(completeMediaPath)) {
                    mediaSize = Long.valueOf(fileAccessAPI.getFileSize(completeMediaPath));
                }
                mediaPath = peMediaDetailsRow.get("TEMP_PATH") + File.separator + "media_boot.zip";
                // On a backslash platform File.separator yields mixed separators here;
                // getZeroTouchTaskMediaArrayJSON turns them all into forward slashes.
                httpURL = OSDUtil.getInstance().getServerURL() + File.separator + peMediaDetailsRow.get("TEMP_PATH") + File.separator + "media_boot.zip";
            }
            mediaLogger.log(Level.INFO, "Modifying {0} for Remote Office : {1}", new Object[] { "MediaReplication.json", roID });
            String filePath = mediaReplicationFilePath + File.separator + "MediaReplication.json";
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
                OSDUtil.getInstance().writeJSONToFile(mediaReplicationFilePath, "MediaReplication.json", fileReplication.toString());
            }
            zeroTouchTaskMediaReplicationJSON = OSDUtil.getInstance().getJSONFromFile(filePath);
            if (!zeroTouchTaskMediaReplicationJSON.has("FileReplicationDetails")) {
                zeroTouchTaskMediaReplicationJSON.put("FileReplicationDetails", zeroTouchTaskMediaDetailsArray);
            }
            zeroTouchTaskMediaDetailsArray = zeroTouchTaskMediaReplicationJSON.getJSONArray("FileReplicationDetails");
            if (zeroTouchTaskMediaDetailsArray.length() != 0) {
                for (int i = 0; i < zeroTouchTaskMediaDetailsArray.length(); i++) {
                    JSONObject mediaReplicationDetails = zeroTouchTaskMediaDetailsArray.getJSONObject(i);
                    mediaLogger.log(Level.INFO, "Media Replication Details {0}", new Object[] { mediaReplicationDetails.toString() });
                    if (mediaReplicationDetails.length() != 0 && Long.valueOf(mediaReplicationDetails.get("REPLICATION_ID").toString()).equals(replicationID)) {
                        taskModified = true;
                        // Write statuses 1, 2, 7, 9, 11 and 12 refresh TIMESTAMP and
                        // REPLICATION_TASK, with REPLICATION_TYPE 2 for publish tasks 11 and 12
                        // and 1 otherwise. 5 and 13 set only the task, and 8 removes the entry.
                        // Status 2 also counts a stopped replication.
                        switch (jsonWriteStatus) {
                            case 1:
                            case 2:
                            case 7:
                            case 9:
                            case 11:
                            case 12:
                                mediaReplicationDetails.put("TIMESTAMP", replicationInitiatedTimeStamp.toString());
                                if (jsonWriteStatus == 12 || jsonWriteStatus == 11) {
                                    mediaReplicationDetails.put("REPLICATION_TYPE", 2);
                                } else {
                                    mediaReplicationDetails.put("REPLICATION_TYPE", 1);
                                }
                                mediaReplicationDetails.put("REPLICATION_TASK", jsonWriteStatus);
                                zeroTouchTaskMediaDetailsArray.put(i, mediaReplicationDetails);
                                if (jsonWriteStatus == 2) {
                                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_REPLICATION_STOPPED");
                                }
                                break;
                            case 5:
                                mediaReplicationDetails.put("REPLICATION_TASK", jsonWriteStatus);
                                zeroTouchTaskMediaDetailsArray.put(i, mediaReplicationDetails);
                                break;
                            case 8:
                                zeroTouchTaskMediaDetailsArray.remove(i);
                                break;
                            case 13:
                                mediaReplicationDetails.put("REPLICATION_TASK", jsonWriteStatus);
                                break;
                        }
                        fileReplication.put("FileReplicationDetails", zeroTouchTaskMediaDetailsArray);
                    }
                }
                // If entries exist but none matched and the status does not append, the returned
                // object is still the empty one, with no FileReplicationDetails key.
                if (!taskModified) {
                    if (jsonWriteStatus == 10) {
                        // 10 is the forced zip rebuild value from initiateMediaReplication; it is
                        // written to the file as task 1.
                        jsonWriteStatus = 1;
                    }
                    if (jsonWriteStatus == 13 || jsonWriteStatus == 7 || jsonWriteStatus == 12 || jsonWriteStatus == 1 || jsonWriteStatus == 9 || jsonWriteStatus == 11) {
                        int replicationType = 1;
                        if (jsonWriteStatus == 12 || jsonWriteStatus == 11) {
                            replicationType = 2;
                        }
                        zeroTouchTaskMediaDetailsArray.put(getInstance().getZeroTouchTaskMediaArrayJSON(peMediaId, replicationID, replicationType, mediaPath, httpURL, jsonWriteStatus, replicationInitiatedTimeStamp, mediaSize));
                        fileReplication.put("FileReplicationDetails", zeroTouchTaskMediaDetailsArray);
                    }
                }
            } else {
                if (jsonWriteStatus == 10) {
                    jsonWriteStatus = 1;
                }
                if (jsonWriteStatus == 13 || jsonWriteStatus == 7 || jsonWriteStatus == 12 || jsonWriteStatus == 1 || jsonWriteStatus == 9 || jsonWriteStatus == 11) {
                    int replicationType = 1;
                    if (jsonWriteStatus == 12 || jsonWriteStatus == 11) {
                        replicationType = 2;
                    }
                    zeroTouchTaskMediaDetailsArray.put(getZeroTouchTaskMediaArrayJSON(peMediaId, replicationID, replicationType, mediaPath, httpURL, jsonWriteStatus, replicationInitiatedTimeStamp, mediaSize));
                }
                fileReplication.put("FileReplicationDetails", zeroTouchTaskMediaDetailsArray);
            }
        }
    } catch (Exception e) {
        mediaLogger.log(Level.WARNING, "Exception in getZeroTouchDeploymentReplicationMediaJSONDetails():{0}", new Object[] { e });
        fileReplication = null;
    }
    return fileReplication;
}

    /**
     * Handles an office's deletion result. On STATUS 1 the record becomes -2, and in every case
     * the entry is removed from the office's replication JSON with write status 8. A missing
     * record only skips the database change.
     */
    public void processMediaReplicationDeleteStatusJson(Hashtable<String, Object> parsedJson) {
        try {
            Long replicationID = Long.parseLong(parsedJson.get("REPLICATION_ID").toString());
            int replicationStatus = Integer.valueOf(parsedJson.get("STATUS").toString());
            Long branchOfficeId = Long.parseLong(parsedJson.get("BRANCH_OFFICE_ID").toString());

            DataObject replicationDO = getInstance().getReplicationDetails(replicationID);
            Row replicationRow = replicationDO.getRow("MediaReplicationDetails");
            if (replicationRow != null) {
                if (1 == replicationStatus) {
                    replicationRow.set("REPLICATION_STATUS", -2);
                    replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    replicationDO.updateRow(replicationRow);
                    SyMUtil.getInstance();
                    SyMUtil.getPersistence().update(replicationDO);
                }
            }
            mediaLogger.log(Level.INFO, "remove metadata at media replication json for {0}...", replicationID);
            OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 8, -1L);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught Media replication to update... {0}", e);
        }
    }

    /**
     * Applies progress and completion reports for a replication. The database row changes only
     * while it is not at 1, 0 or 3 and its REPLICATION_INITIATED_TIME equals the report's
     * TIMESTAMP, so reports from an earlier start are ignored. Status 2 stores the progress
     * figures, 1 marks the record latest with the media's version, and 0 stores the error and
     * fails the zero touch status. The JSON follow-up runs regardless of that check: 0 removes the
     * entry and 2 sets write status 5. Status 1 records zero touch success, starts component
     * installation, and then either hands a publish replication to event timeout type 9 or removes
     * the entry.
     */
    public void processMediaReplicationStartTaskStatusJson(Hashtable<String, Object> parsedJson) {
        try {
            Long replicationID = Long.parseLong(parsedJson.get("REPLICATION_ID").toString());
            int replicationStatus = Integer.valueOf(parsedJson.get("STATUS").toString());
            long timeStamp = Long.parseLong(parsedJson.get("TIMESTAMP").toString());
            Long mediaId = Long.valueOf(parsedJson.get("FILE_ID").toString());
            Long branchOfficeId = Long.parseLong(parsedJson.get("BRANCH_OFFICE_ID").toString());
            int replicationType = Integer.valueOf(parsedJson.get("REPLICATION_TYPE").toString());

            // update the media completed size
            //update the database
            DataObject replicationDO = getReplicationDetails(replicationID);
            Row replicationRow = replicationDO.getRow("MediaReplicationDetails");
            if (replicationRow != null) {
                // Example: a row at 2 with start time T and a report at status 1 with TIMESTAMP T
                // is updated; a report carrying an older timestamp changes nothing in the
                // database.
                long replicationDBStatus = Long.valueOf(replicationRow.get("REPLICATION_STATUS").toString());
                long replicationDBInitiatedTime = Long.valueOf(replicationRow.get("REPLICATION_INITIATED_TIME").toString());
                if ((replicationDBStatus != 1L) && (replicationDBStatus != 0L)
                        && (replicationDBStatus != 3L)) {

                    if (replicationDBInitiatedTime == timeStamp) {

                        if (replicationStatus == 2) {
                            // On progress the office's publish status goes to 4, on success to 2
                            // and on failure to 0; updatePXEMediaPublishStatus applies each only
                            // while the current publish status is -1 or 4.
                            OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_REPLICATION_STARTED");
                            //update the PXE media publish status as in progress
                            updatePXEMediaPublishStatus(branchOfficeId, mediaId, 2, 4, parsedJson.get("OSD_STATUS_MSG").toString());
                            replicationRow.set("COMPLETED_SIZE", Long.valueOf(parsedJson.get("COMPLETED_SIZE").toString()));
                            replicationRow.set("COMPLETED_PERCENT", Float.valueOf(parsedJson.get("COMPLETED_PERCENT").toString()));
                            replicationRow.set("DOWNLOAD_SPEED", Long.valueOf(parsedJson.get("DOWNLOAD_SPEED").toString()));
                            replicationRow.set("TOTAL_SIZE", Long.valueOf(parsedJson.get("TOTAL_SIZE").toString()));
                            replicationRow.set("REPLICATION_STATUS", replicationStatus);
                            replicationRow.set("REMARKS", parsedJson.get("OSD_STATUS_MSG").toString());
                            replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());

                        } else if (replicationStatus == 1) {
                            OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_REPLICATION_SUCCESS");
                            //update the PXE media publish status as finished
                            updatePXEMediaPublishStatus(branchOfficeId, mediaId, 1, 2, null);
                            replicationRow.set("REPLICATION_STATUS", replicationStatus);
                            replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                            replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
                            replicationRow.set("IS_LATEST_MEDIA", true);
                            replicationRow.set("REMARKS", I18N.getMsg("osd.common.MEDIA_REPLICATION_SUCCESS", new Object[0]));
                            Row mediaRow = replicationDO.getFirstRow("PEMediaDetails");
                            // The version comes from the joined PEMediaDetails row, so a later
                            // media change makes this record stale again.
                            replicationRow.set("MEDIA_VERSION", mediaRow.get("MEDIA_VERSION").toString());

                        } else if (replicationStatus == 0) {
                            OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(Integer.parseInt(parsedJson.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(parsedJson.get("INTERNAL_ERROR_CODE").toString()), "ZTD_MEDIA_REPLICATION_FAILURE");
                            //update the PXE media publish status as failure
                            updatePXEMediaPublishStatus(branchOfficeId, mediaId, 2, 0, parsedJson.get("ERROR_MESSAGE").toString());
                            replicationRow.set("REPLICATION_STATUS", replicationStatus);
                            replicationRow.set("REMARKS", parsedJson.get("ERROR_MESSAGE"));
                            replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                            OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaId, branchOfficeId, 0, I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED", new Object[0]));
                        }
                        replicationDO.updateRow(replicationRow);
                        SyMUtil.getInstance();
                        SyMUtil.getPersistence().update(replicationDO);
                    }
                }
            }

            switch (replicationStatus) {
                case 0:
                    mediaLogger.log(Level.INFO, "Update re initiate at media replication json for {0}...", replicationID);
                    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 8, -1L);
                    break;
                case 1:
                    OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaId, branchOfficeId, 1, I18N.getMsg("osd.media.common.ADD_SUCCESS", new Object[0]));
                    DeploymentUtil.getInstance().processComponentInstallation(mediaId, branchOfficeId, Boolean.TRUE);

                    if (replicationType == 2) {
                        //hand the replication over to the event timeout scheduler
                        List<Long> replicationIDs = new ArrayList<>();
                        replicationIDs.add(replicationID);
                        OSDUtil.getInstance().invokeEventTimeoutScheduler(replicationIDs, 9);
                    } else {

                        // remove the replication json file
                        mediaLogger.log(Level.INFO, "Update remove successful at media replication json for {0}...", replicationID);
                        OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 8, -1L);
                    }

                    break;
                case 2:
                    mediaLogger.log(Level.INFO, "Update in progress at media replication json for {0}...", replicationID);
                    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 5, -1L);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught Media replication to update... {0}", e);
        }
    }

    /**
     * Sets an office's PXE publish status from a replication report. It acts only when the
     * office's first linked PXE media is this media, and it replaces only a publish status of -1
     * or 4, so values already at 0, 1 or 2 survive later replication reports. A 0 also stores the
     * remark, or the localized host failure text when remarks is null. The row is written back
     * even when unchanged; errors are logged.
     */
    public void updatePXEMediaPublishStatus(Long remoteOfficeId, Long mediaId, int replicationTask, int mediaStatus, String remarks) throws DataAccessException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
            DataObject pxeHostedDetails = this.getPxeMediaPublishQuery(criteria);
            if (pxeHostedDetails != null && !pxeHostedDetails.isEmpty()) {
                Long pxeMediaId = Long.parseLong(pxeHostedDetails.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
                if (mediaId.equals(pxeMediaId)) {
                    Row dsRow = pxeHostedDetails.getRow("OSDDSDetails");
                    if (dsRow != null) {
                        int publishStatus = (Integer) dsRow.get("PXE_MEDIA_PUBLISH_STATUS");
                        if (publishStatus == -1 || publishStatus == 4) {
                            dsRow.set("PXE_MEDIA_PUBLISH_STATUS", mediaStatus);
                            if (mediaStatus == 0) {
                                dsRow.set("REMARKS", remarks != null ? remarks : I18N.getMsg("osd.media.PXE.HOST_EXCEPTION", new Object[0]));
                            }
                        }
                        pxeHostedDetails.updateRow(dsRow);
                        SyMUtil.getInstance();
                        SyMUtil.getPersistence().update(pxeHostedDetails);
                    }
                }
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while validating Media...:{0}", e);
        }
    }

    /**
     * Joins the office's PXE media links with the media details and distribution server details;
     * null when the query fails.
     */
    public DataObject getPxeMediaPublishQuery(Criteria criteria) {
        DataObject pxeHostedDO = null;
        try {
            SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.INNER_JOIN));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PeMediaToBranchOfficeRel", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.INNER_JOIN));
            pxePEMediaQuery.addJoin(new Join("PeMediaToBranchOfficeRel", "OSDDSDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            pxePEMediaQuery.setCriteria(criteria);
            pxePEMediaQuery.addSelectColumn(Column.getColumn(null, "*"));
            pxeHostedDO = SyMUtil.getPersistence().get(pxePEMediaQuery);
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception occurred getting PxeMediaPublishQuery...:{0}", ex);
        }
        return pxeHostedDO;
    }

    /**
     * The inner join means a replication whose media row is gone yields an empty result. The media
     * columns are where processMediaReplicationStartTaskStatusJson reads MEDIA_VERSION from.
     */
    public DataObject getReplicationDetails(Long replicationID) throws DataAccessException {
        SelectQuery selectQuery = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("MediaReplicationDetails"));
            selectQuery.addJoin(new Join("MediaReplicationDetails", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria replicationCriteria = new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_ID"), replicationID, QueryConstants.EQUAL);
            selectQuery.setCriteria(replicationCriteria);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while getting media replication details :{0}", e);
        }
        SyMUtil.getInstance();
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Handles the media replication task status. Task 9: checks the latest media availability in the DS and updates
     * the replication status. Task 11: checks the publish status of the PXE media hosted in the remote office.
     */
    public void processMediaReplicationTaskStatusUpdateJson(Hashtable<String, Object> parsedJson) {
        try {
            Long replicationID = Long.parseLong(parsedJson.get("REPLICATION_ID").toString());
            int replicationTask = Integer.parseInt(parsedJson.get("REPLICATION_TASK").toString());
            int replicationStatus = Integer.parseInt(parsedJson.get("STATUS").toString());
            Long mediaId = Long.parseLong(parsedJson.get("FILE_ID").toString());
            Long branchOfficeId = Long.parseLong(parsedJson.get("BRANCH_OFFICE_ID").toString());

            // update the database
            DataObject replicationDO = getReplicationDetails(replicationID);
            Row replicationRow = replicationDO.getRow("MediaReplicationDetails");
            String remarks;
            if (replicationRow != null) {
                // Task 13 matches neither database branch below, so for it only the status switch
                // runs.
                Long replicationDBStatus = Long.valueOf(replicationRow.get("REPLICATION_STATUS").toString());
                Long replicationDBInitiatedTime = (Long) replicationDO.getFirstValue("MediaReplicationDetails", "REPLICATION_INITIATED_TIME");

                // check for running media publish failure status to update the status
                if (replicationTask == 11) {

                    //process only when the hosted media and the replication initiated time match
                    DataObject pxeHostedDetails = getInstance().getHostedPXEMedia(branchOfficeId);
                    Long replicationInitiatedTime = Long.valueOf(parsedJson.get("TIMESTAMP").toString());
                    if (pxeHostedDetails != null && !pxeHostedDetails.isEmpty()) {
                        Long hostedPeMediaId = Long.parseLong(pxeHostedDetails.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
                        // Example: hosted media 42 with stored start time T processes a report
                        // with FILE_ID 42 and TIMESTAMP T; any other media or timestamp is
                        // ignored.
                        if (hostedPeMediaId.equals(mediaId) && replicationInitiatedTime.equals(replicationDBInitiatedTime)) {
                            getInstance().processPXEMediaPublishStatusJSON(branchOfficeId, replicationStatus, parsedJson);
                        }
                    }
                } // check for latest media availability to update the status
                else if (replicationTask == 9) {

                    if ((replicationDBStatus != 1L) && (replicationDBStatus != 0L)
                            && (replicationDBStatus != 3L)) {
                        remarks = getInstance().updateMediaReplicationRemarks(replicationStatus);
                        replicationRow.set("REPLICATION_STATUS", replicationStatus);
                        if (!remarks.equals("")) {
                            replicationRow.set("REMARKS", remarks);
                        }
                        replicationDO.updateRow(replicationRow);
                        SyMUtil.getInstance();
                        SyMUtil.getPersistence().update(replicationDO);
                    }
                }
            }

            // invoke the required methods based on the status
            switch (replicationStatus) {
                case 0:
                case -2:
                    mediaLogger.log(Level.INFO, "Update re initiate media replication at media replication json for {0}...", replicationID);
                    OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaId, branchOfficeId, 0, I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED", new Object[0]));

                    // re-initiate the media replication
                    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 8, -1L);
                    // initiateMediaReplication then picks its path from the stored record; for
                    // example, a latest record that the task 9 branch just set to 0 restarts at -1
                    // with a new zip.
                    getInstance().initiateMediaReplication(-1L, mediaId, branchOfficeId, false);
                    break;
                case 1:
                    mediaLogger.log(Level.INFO, "Update remove successful at media replication json for {0}...", replicationID);
                    if (replicationTask == 9) {
                        OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaId, branchOfficeId, 1, I18N.getMsg("osd.media.common.ADD_SUCCESS", new Object[0]));
                        DeploymentUtil.getInstance().processComponentInstallation(mediaId, branchOfficeId, Boolean.TRUE);
                    }
                    // remove the replication json file
                    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 8, -1L);
                    break;
                case 2:
                    mediaLogger.log(Level.INFO, "Update in progress at media replication json for {0}...", replicationID);
                    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 5, -1L);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught Media replication to update... {0}", e);
        }
    }

    /**
     * Turns a false result from renameFolder into an exception, which is what lets recreatePEMedia
     * wait and retry.
     */
    public void renameMediaFolder(String sourcePath, String targetPath) throws Exception {
        try {
            mediaLogger.log(Level.INFO, "going to rename temporary media folder {0} to {1}", new Object[]{sourcePath, targetPath});
            if (!ApiFactoryProvider.getFileAccessAPI().renameFolder(sourcePath, targetPath)) {
                throw new Exception("Failed to rename media folder");
            }
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in renaming media folder...:{0}", ex);
            throw ex;
        }
    }
}
