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

public class OSDPEMediaUtil {

    public static final String ISO_FILE_EXTENSION = ".iso";
   
    public static final String MEDIA_FOLDER = "media";
    
    public static final String IS_PE_USABLE = "IS_PE_USABLE";
    public static final String DEPLOYMENT_TOOLS = "DEPLOYMENT_TOOLS";
    public static final String USMT = "USMT";
    public static final String WINDOWS_PE = "WINDOWS_PE";
    public static final String FEATURES_INSTALLED = "FEATURES_INSTALLED";
    public static final String PE_TOOL_PATH = "PE_TOOL_PATH";
    public static final String PE_VERSION = "PE_VERSION";
    public static final String PE_TOOL_VERSION = "PE_TOOL_VERSION";
	public static final String PXE_BOOT_FOLDER = "PXE_BOOT";
    private static final String MEDIA_CREATION_JSON_KEY = "PECreator";
    private static final String MOUNT_FOLDER = "mount";
    
    private static final String SOURCES = "sources";
    private static final String BOOT = "Boot";
    
    private static OSDPEMediaUtil osdPEMediaUtil = null;

    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    /**
     * Creates and returns the single instance of the class object
     */
    public static synchronized OSDPEMediaUtil getInstance() {
        if (osdPEMediaUtil == null) {
            osdPEMediaUtil = new OSDPEMediaUtil();
        }
        return osdPEMediaUtil;
    }
    
    SDTaskService sdTaskService = new SDTaskService();
    MediaService mediaService = new MediaService();
    DriverService driverService = new DriverService();
    
    
    public void updateMediaDrivers(Long mediaID, ArrayList<Long> addDrivers)
            throws Exception {
        // Only drivers of this media with STATUS 2 are deleted before the given drivers are
        // recorded with status 0.
        Criteria deleteDriversCriteria = new Criteria( Column.getColumn(
                "SelectedPEDrivers", "PE_MEDIA_ID"), mediaID, 0);
        deleteDriversCriteria = deleteDriversCriteria.and( Column.getColumn(
                "SelectedPEDrivers", "STATUS"), Integer.valueOf(2), 0);
        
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
    	// Returns null if the lookup throws; unknown codes fall back to the common error message.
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
	
		    // The insufficient-space message includes the server installation directory so the
		    // user knows which drive to free.
		    case 167:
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
        try {
            Criteria peMediaCriteria = new Criteria( Column.getColumn(
                    "PEMediaDetails", "PE_MEDIA_ID"), peMediaID, 0);
            DataObject peMediaDetailsDO = SyMUtil.getPersistence().get(
                    "PEMediaDetails", peMediaCriteria);
            
            if (!peMediaDetailsDO.isEmpty()) {
                Row peMediaRow = peMediaDetailsDO.getRow("PEMediaDetails");
                // A null status or remark leaves that column unchanged, but UPDATED_TIME is always
                // refreshed when the row exists; a missing media id is a silent no-op and errors
                // are only logged.
                if (peMediaStatus != null) {
                    peMediaRow.set("MEDIA_STATUS", peMediaStatus);
                }
                // MEDIA_VERSION is stamped with the current configured version only for statuses
                // 2, 9, 5 and 1, which is what checkMediaVersionMismatch compares against on
                // startup.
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
        try {
            // Clears IS_HOSTED on every PXE media in one update; failures are logged and rethrown
            // so callers do not go on to host a second media.
            UpdateQuery pxeMediaUpdateQuery = new UpdateQueryImpl("PXEPEMedia");
            pxeMediaUpdateQuery.setUpdateColumn("IS_HOSTED", false);
            pxeMediaUpdateQuery.setCriteria(new Criteria( Column.getColumn(
                    "PXEPEMedia", "IS_HOSTED"), true, 0));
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
        try {
            SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PEMediaDetails", new String[] { "PE_MEDIA_ID" },
                                new String[] { "PE_MEDIA_ID" }, Join.INNER_JOIN));
            pxePEMediaQuery.setCriteria(new Criteria(
                    Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), peMediaID, QueryConstants.EQUAL));
            pxePEMediaQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject pxeMediaDetails = SyMUtil.getPersistence().get(pxePEMediaQuery);
            if (!pxeMediaDetails.isEmpty()) {
                // The inner join means a PXEPEMedia row without matching PEMediaDetails yields an
                // empty result and false.
                Row peMediaRow = pxeMediaDetails.getFirstRow("PXEPEMedia");
                peMediaRow.set("IS_HOSTED", true);
                pxeMediaDetails.updateRow(peMediaRow);
                SyMUtil.getPersistence().update(pxeMediaDetails);
                String mediaPath;
                // With DS media creation on, hosting stops after IS_HOSTED is saved and the TFTP
                // root is left as it is.
                if(OSDUtil.getInstance().isDSMediaCreationEnabled()){
					return true;
				}
                else{
                	mediaPath = getInstance().getTemporaryPEMediaPath(pxeMediaDetails.getFirstRow("PEMediaDetails"));
                }
                // TFTP root becomes <install dir>/<TEMP_PATH>/PXE_BOOT/, with a trailing
                // separator; the result of modifyTFTPSettings decides the return value, while
                // IS_HOSTED stays saved even when this step fails.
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

	public String getTemporaryPEMediaPath(Row mediaDetailsRow) throws Exception {
		String mediaPath;
		try {
            // Result is <canonical install dir><separator><TEMP_PATH>, so TEMP_PATH is expected to
            // be relative to the installation.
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
		try {

            SelectQuery peMediaDetailsSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            
            peMediaDetailsSelectQuery.addJoin(new Join("PEMediaDetails", "PeMediaToBranchOfficeRel", new String[] { "PE_MEDIA_ID" },
                    new String[] { "PE_MEDIA_ID" }, Join.LEFT_JOIN));
            // The left join keeps media with no branch office relation; the caller's criteria may
            // reference either table.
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
        try {
        	// A missing parameter is initialised to 0 so later reads find a value; any read or
        	// parse error is logged and treated as 0, meaning nothing in progress.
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
		try {
			// Takes the first WinPE 10 tool of the local office; null when none is registered.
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
		String adk10ToolPath = null;
		// A cache miss calls getWinPE10ToolPath and stores its result, which may be null, so a
		// missing tool is looked up again on the next call.
		Object cacheObject = ApiFactoryProvider.getCacheAccessAPI().getCache(PE_TOOL_PATH, 2);
		if( cacheObject != null ) {
			adk10ToolPath = cacheObject.toString();
		}else{
			adk10ToolPath = getWinPE10ToolPath();
			ApiFactoryProvider.getCacheAccessAPI().putCache(PE_TOOL_PATH, adk10ToolPath, 2);
		}
		return adk10ToolPath;
	}
    public void deleteToolInstallationFiles() {
		try {
			// Rows with tool status 0, 1 or 4 are treated as finished installs whose download
			// folders can be removed.
			Criteria completedToolInstallations = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[] { 0, 1, 4 }, QueryConstants.IN);
			DataObject toolInstallDO = MediaUtil.getInstance().getPeToolInstallationDO(completedToolInstallations);
			if (!toolInstallDO.isEmpty()) {
				// The setup processes are stopped first so their files are not held open while the
				// folders are deleted.
				OSDUtil.getInstance().killWindowsProcess("adksetup.exe");
				OSDUtil.getInstance().killWindowsProcess("adkwinpesetup.exe");
				Iterator<Row> iterator = toolInstallDO.getRows("PEToolInstallationDetails");
				FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
				while (iterator.hasNext()) {
					Row toolRow = iterator.next();
					String downloadPath = toolRow.get("PE_TOOL_DOWNLOAD_PATH").toString();
					boolean isDeleteEnabled = Boolean.parseBoolean(toolRow.get("PE_TOOL_DELETE").toString());
					if (isDeleteEnabled) {
						// A path that fails the whitelist aborts the whole loop through the
						// exception below; later rows are not processed and the error is only
						// logged at INFO.
						if (OSDUtil.getInstance().whiteListPath(new File(downloadPath), downloadPath)) {
							fileAccessAPI.deleteDirectory(downloadPath);
						} else {
							mediaLogger.log(Level.SEVERE, "Exception in checking tool download path:", downloadPath);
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
	 * Type 1 is PXE, 2 is USB, and any other value is ISO; a null argument throws
	 * NullPointerException.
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
		// Tool installation state is corrected first so deleteToolInstallationFiles sees the
		// updated statuses.
		checkAndUpdateUnprocessedADKToolInstallations(null,false);
		deleteToolInstallationFiles();
		// Stopping stale creation progress and recreating hosted PXE media run on a separate
		// thread so startup is not blocked; failures there are only logged.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					stopMediaCreationProgress();
					triggerHostedPXEMediaRecreate(null);
				} catch (Exception e) {
					mediaLogger.log(Level.INFO, "Exception in triggerHostedPXEMediaRecreate()... ", e);
				}
			}

		};
		thread.start();
		return;
	}	
	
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
                // Media in any of these statuses are skipped; every other PXE media joined here is
                // a recreate candidate, whether hosted locally or only related to a branch office.
                Criteria peMediaDetailsCriteria = new Criteria(
                        Column.getColumn("PEMediaDetails", "MEDIA_STATUS"),
                        new int[] { 9, 3, 6, -4, -6, -5, 16, -3 }, QueryConstants.NOT_IN);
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
                    Iterator<Row> mediaDetailsRowItr = peMediaDetailsDO.getRows("PEMediaDetails");
                    
                    while (mediaDetailsRowItr.hasNext()) {
                        Row peMediaDetailsRow = mediaDetailsRowItr.next();
                        Long mediaId = (Long) peMediaDetailsRow.get("PE_MEDIA_ID");
                        Criteria isHostedInLocalOfficeCriteria = new Criteria(
								Column.getColumn("PXEPEMedia", "IS_HOSTED"), true, QueryConstants.EQUAL);
						isHostedInLocalOfficeCriteria = isHostedInLocalOfficeCriteria.and(new Criteria(
								Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));
						// Non-null only when this media is the one hosted locally (IS_HOSTED
						// true); the same DataObject may hold PXEPEMedia rows for every selected
						// media, so the row is matched by PE_MEDIA_ID as well.
						Row localOfficeRow = peMediaDetailsDO.getRow("PXEPEMedia", isHostedInLocalOfficeCriteria);
						
						Criteria isHostedInRemoteOfficeCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
						Iterator<Row> remoteOfficeItr = peMediaDetailsDO.getRows("PeMediaToBranchOfficeRel", isHostedInRemoteOfficeCriteria);
						final ArrayList<Long> roIdsList = new ArrayList<Long>();
						while(remoteOfficeItr.hasNext())
						{
							final Long remoteOfficeID = Long.valueOf(remoteOfficeItr.next().get("BRANCH_OFFICE_ID").toString());
							// With DS media creation on, an unreachable distribution server marks
							// the media -2 with a failure remark and leaves that office out of the
							// list; the remaining offices are still recreated.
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
						// Recreation runs only if the media is hosted locally or at least one
						// branch office is left to serve; a media whose offices were all
						// unreachable is not rebuilt.
						if(localOfficeRow != null || !roIdsList.isEmpty()){
							
							recreatePEMedia(peMediaDetailsRow, roIdsList);
							if (localOfficeRow != null) {
								// Unmarking every hosted PXE media before hosting this one keeps
								// at most one IS_HOSTED row set at a time.
								unMarkAllPXEMediaDefault();
								hostPXEMedia( mediaId );
							}
							// Zips for branch offices are built here only when distribution
							// servers do not build the media themselves.
							if( !roIdsList.isEmpty() && !OSDUtil.getInstance().isDSMediaCreationEnabled()) { // remote offices are present and media creation is not done by the distribution servers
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
			// Always resets MEDIA_CURRENT_STATUS to 0, even when no media was recreated or an
			// exception escaped, so a failed run never leaves the tracker stuck at 4 and blocks
			// later media tasks.
			OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
		} 
	}
}
