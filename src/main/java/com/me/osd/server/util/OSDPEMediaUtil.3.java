package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class OSDPEMediaUtil 
{
	private Logger mediaLogger =  Logger.getLogger("OSDMediaLogger");
	MediaService mediaService = new MediaService();
	
	/**
	 * Fills peMediaInfoJSON with a PE_TOOL_INFO object built from the media row. A null remote
	 * office falls back to the local office id and name, and a null customer falls back to the
	 * current customer.
	 */
	public void getPeMediaInfoJSON(JSONObject peMediaInfoJSON,Row peMediaDetailsRow,Long remoteOfficeId,String remoteOfficeName,Long customerID,Integer bootEnv) throws Exception
	{
		int staticIPConfigurationStatus = this.getStaticIPStatus();
		JSONObject innerJsonObj = new JSONObject();
		innerJsonObj.put("PE_MEDIA_ID",peMediaDetailsRow.get("PE_MEDIA_ID"));
		innerJsonObj.put("PE_MEDIA_TYPE", peMediaDetailsRow.get("PE_MEDIA_TYPE"));
		innerJsonObj.put("PE_MEDIA_NAME", peMediaDetailsRow.get("PE_MEDIA_NAME"));
		// The architecture and tool version are parsed from the row values, so a null or non
		// numeric value throws here.
		innerJsonObj.put("PE_MEDIA_ARCHITECTURE", Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString()));
		innerJsonObj.put("PE_TOOL_VERSION", Integer.parseInt(peMediaDetailsRow.get("PE_TOOL_VERSION").toString()));
		innerJsonObj.put("PE_TOOL_PATH", peMediaDetailsRow.get("PE_TOOL_PATH"));
		innerJsonObj.put("BOOT_ENVIRONMENT", bootEnv);
		innerJsonObj.put("IS_SHARED_PE_TOOL",0);
		innerJsonObj.put("BRANCH_OFFICE_ID", remoteOfficeId != null ? remoteOfficeId : OSDConstants.LOCAL_OFFICE);
		innerJsonObj.put("REMOTE_OFFICE_NAME", (remoteOfficeName != null ? remoteOfficeName : I18N.getMsg("osd.common.LOCAL_OFFICE")));
		innerJsonObj.put("CUSTOMER_ID", (customerID == null ? CustomerInfoUtil.getInstance().getCustomerId() : customerID));
		innerJsonObj.put("MEDIA_VERSION", OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty());
		innerJsonObj.put("BUILD_NUMBER", ProductUrlLoader.getInstance().getValue("buildnumber"));
		innerJsonObj.put("BUILD_VERSION", ProductUrlLoader.getInstance().getValue("productversion"));
		
		// IS_STATIC_IP_CONFIGURED is added only for a nonzero status; readers must treat its
		// absence as zero.
		if(staticIPConfigurationStatus!=0)
		{
			innerJsonObj.put("IS_STATIC_IP_CONFIGURED", staticIPConfigurationStatus);
		}
		Properties authProps = OSDApiFactoryProvider.getOSDAPI().getDSAuthProps(remoteOfficeId,customerID);
		// DS specific credentials are used first, and the global auth properties only when none
		// are set; either source must contain VALUE1 and VALUE2, or toString throws.
		if(authProps.isEmpty()){
			authProps = OSDUtil.getInstance().getAuthProperties();
		}
		innerJsonObj.put("VALUE1",authProps.get("VALUE1").toString());
		innerJsonObj.put("VALUE2",authProps.get("VALUE2").toString());
		Properties deviceOAuthProps = OSDApiFactoryProvider.getOSDUtilAPI().getDeviceOAuthParams();
		// The device OAuth fields are optional, but when the map is present all three keys must be
		// present too.
		if(!deviceOAuthProps.isEmpty()){
			innerJsonObj.put("DEVICE_VALUE1",deviceOAuthProps.get("DEVICE_VALUE1").toString());
			innerJsonObj.put("DEVICE_VALUE2",deviceOAuthProps.get("DEVICE_VALUE2").toString());
			innerJsonObj.put("DEVICE_VALUE3",deviceOAuthProps.get("DEVICE_VALUE3").toString());
		}
		peMediaInfoJSON.put("PE_TOOL_INFO", innerJsonObj);
	}
	
	public void checkForUpdatedMedias(HttpServletRequest request) throws Exception
	{
		int noOfOutdatedPeMedias = 0;
		// Counts media whose status is -1, -2 or 8, which are the states reported as outdated.
		Criteria mediasNeedsToUpdateCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"),new int[]{-1,-2,8},8);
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
		try{
			// This looks up an exact, case insensitive match, so a path is stored only once
			// regardless of case. Failures are logged and not thrown back to the caller.
			Criteria peToolPathCriteria = new Criteria(Column.getColumn("PEToolPath", "PETOOL_PATH"), peToolPath, 0, false);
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
		try{
			mediaLogger.log(Level.INFO,"check and update PeToolsPath Scheduler");
			SelectQuery peToolsPathSelectQuery = new SelectQueryImpl(Table.getTable("PEToolPath"));
			peToolsPathSelectQuery.addSelectColumn(Column.getColumn("PEToolPath", "PETOOL_PATH"));
			peToolsPathSelectQuery.setCriteria(null);
			DataObject peToolsPathDO = SyMUtil.getPersistence().get(peToolsPathSelectQuery);
			if(!peToolsPathDO.isEmpty()){
				// These are relative paths appended directly to the stored path with no separator
				// added, so a stored path must end with a separator.
				String copyPeCmd = "Assessment and Deployment Kit" +  File.separator +"Windows Preinstallation Environment"+ File.separator +"copype.cmd";
				String dismExe = "Servicing"+File.separator+"dism.exe";
				String peImgExe = "PETools"+File.separator+"peimg.exe";
				String deploymentToolsFolder ="Assessment and Deployment Kit"+File.separator+"Deployment Tools"+File.separator+"amd64"+File.separator+"DISM"+File.separator+"dism.exe";
				Iterator<Row> peToolRows = peToolsPathDO.getRows("PEToolPath");
				while(peToolRows.hasNext()){
					Row peToolRow = peToolRows.next();
					String peToolsPath = peToolRow.get("PETOOL_PATH").toString();
					// A row is deleted if any one of the four tools is missing.
					if(!(new File(peToolsPath+copyPeCmd).exists())|| !(new File(peToolsPath+deploymentToolsFolder).exists())|| !(new File(peToolsPath+dismExe).exists())|| !(new File(peToolsPath+peImgExe).exists())){
						SyMUtil.getPersistence().delete(peToolRow);
					}
				}
			}
			}catch(Exception ex){
				mediaLogger.log(Level.WARNING, "Exception in checkAndUpdatePeToolsPath : {0}",new Object[]{ex});
			}
	}
	
	public ArrayList getPeToolsPath(){
		ArrayList peToolsPathList = new ArrayList();
		try{
			SelectQuery peToolsPathSelectQuery = new SelectQueryImpl(Table.getTable("PEToolPath"));
			peToolsPathSelectQuery.addSelectColumn(Column.getColumn("PEToolPath", "PETOOL_PATH"));
			peToolsPathSelectQuery.setCriteria(null);
			// The query built above is not used; this fetches every PEToolPath row. Any error
			// yields an empty or partial list.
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
			
	public int getMediaSuccessCount()
	{
		try
		{
			// Statuses 9, 2 and 5 count as a successful creation; returns 0 when there are none or
			// when the lookup fails.
			int[] peMediaSuccessStatus = new int[]{9,2,5};//it contains media status for success case
			Criteria peMediaDetailsCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), peMediaSuccessStatus, 8);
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
	 * Runs on a new background thread and returns at once, so callers never see its failures; any
	 * exception is logged, the media status is set to 2 and MEDIA_CURRENT_STATUS is reset to 0.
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
					// A zero touch task only zips and replicates to the first remote office in the
					// list; the remaining offices are ignored and the method returns before any
					// status updates.
					if(ztdTask) {
						String peMediaStoredPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaRow);
						boolean recreateMedia=false;
						// Replication task 10 forces the media zip to be rebuilt instead of
						// reusing an existing one.
						if(10 == replicationTask){
							recreateMedia=true;
						}
						boolean mediaZipCreated = OSDRemoteOfficeUtil.getInstance().createMediaZip(peMediaStoredPath, "media_boot.zip", recreateMedia); 
						OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOffices.get(0), peMediaId, replicationID, true, replicationTask, replicationInitiatedTimeStamp);
						OSDRemoteOfficeUtil.getInstance().sendOnDemandRequestToRO(remoteOffices.get(0));						
						if(mediaZipCreated) {
							mediaLogger.log(Level.INFO,"Zero Touch deployment media zip for the remote office deployment has been created");
						}
						return;
					}
					peMediaType = mediaService.getMediaType(Integer.parseInt(mediaRow.get("PE_MEDIA_TYPE").toString()));
					
					// This compares string references, not contents, so the match depends on
					// getMediaType returning that same string instance; when it does not, a local
					// PXE request falls through to the remote office path below.
					if(peMediaType == "PXE" && !remoteOffices.isEmpty() && remoteOffices.size() == 1 && remoteOffices.get(0).equals(OSDConstants.LOCAL_OFFICE)){
						OSDPEMediaUtil.this.hostPXEMedia(peMediaId);
						return;
					}
					// A null criteria is passed when the list is empty, which the DS lookup
					// receives as having no office filter.
					Criteria remoteOfficeCriteria = null;
					if(!remoteOffices.isEmpty()){
						remoteOfficeCriteria = new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), remoteOffices.toArray(), 8);
					}
					DataObject dsDO = OSDRemoteOfficeUtil.getInstance().getDSDO(remoteOfficeCriteria);				
					if(!dsDO.isEmpty())
					{
						String peMediaStoredPath = OSDPEMediaUtil.this.getTemporaryPEMediaPath(mediaRow);
						String peMediaName = mediaRow.get("PE_MEDIA_NAME").toString();
						
						OSDUtil.getInstance().checkMediaDir(peMediaStoredPath);
						
						// Status 14 and MEDIA_CURRENT_STATUS 14 mark the media as being processed;
						// both are reset once the loop finishes or in the catch block.
						OSDPEMediaUtil.this.updatePeMediaStatus(peMediaId, 14, null);
						OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(14));									
						// Starts true so that ISO and USB media, which skip zip creation, are not
						// treated as failed.
						boolean pxeZipCreated = true;
						// Stays at -1 for non PXE media; for PXE a size of zero or less counts as
						// a failed zip below.
						Long pxeBootSize=-1L;
						String remarks=null;
						FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
						String mediaPath = peMediaStoredPath+File.separator+"MEDIA_BOOT.zip";
						if(peMediaType.equalsIgnoreCase("PXE"))
						{
							// When the latest zip is not in place, every fetched DS row is marked
							// with publish status 3 and any stale zip is deleted so it gets
							// rebuilt.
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
								// A zip failure is recorded in remarks and pxeZipCreated instead
								// of aborting, so each remote office still gets its publish status
								// and event recorded.
								pxeZipCreated = OSDRemoteOfficeUtil.getInstance().createMediaZip(peMediaStoredPath,"MEDIA_BOOT.zip",false);
							}
							catch(Exception ex)
							{
								mediaLogger.log(Level.WARNING,"Exception in creating PXE zip file... {0}",new Object[]{ex});
								remarks = I18N.getMsg("osd.media.common.PXE_MEDIA_ZIP_CREATION_FAILED");
								pxeZipCreated = false;
							}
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
							// The first replication of this media to an office inserts a row;
							// REPLICATION_ID is read back from the row after the add, so the
							// persistence layer must fill it in.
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
							OSDPEMediaUtil.this.checkMediaUsedInZeroTouchTask(remoteOfficeId);
							MediaUtil.getInstance().addOrUpdatePeMediaToRO(remoteOfficeId, peMediaId, isPXEMedia);												
							if(peMediaType.equalsIgnoreCase("PXE"))
							{
								OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(remoteOfficeId, 3, null);
								// Hosting is attempted only when the zip was created and is not
								// empty; otherwise the office status is set to 0 with the failure
								// remarks.
								if(pxeZipCreated && pxeBootSize>0)
								{
									OSDRemoteOfficeUtil.getInstance().hostPXEMediaForRO(remoteOfficeId);
									OSDPEMediaUtil.this.updatePublishEvent(peMediaName+"@@@"+remoteOfficeName, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), true);
								}
								else
								{
									OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(remoteOfficeId, 0, remarks);
									OSDPEMediaUtil.this.updatePublishEvent(peMediaName+"@@@"+remoteOfficeName+"@@@"+remarks, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), false);
								}							
								OSDPEMediaUtil.this.updatePeMediaStatus(peMediaId, 2, remarks);
							}
							else if(peMediaType.equalsIgnoreCase("ISO") || peMediaType.equalsIgnoreCase("USB"))
							{
								// Maps the media type to a code: ISO gives 3 and USB gives 2. The
								// initial 1 is never used, because the branch only runs for ISO or
								// USB.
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
									OSDPEMediaUtil.this.updatePeMediaStatus(peMediaId, 12, null);
									OSDPEMediaUtil.this.updateModifyEvent(peMediaName+" ("+remoteOfficeName+")", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), true, false);
									mediaLogger.log(Level.INFO,"Media {0} modified for remote office {1}", new Object[]{peMediaName, remoteOfficeName});
								}
							}
						}					
						OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
					}
					else
					{
						mediaLogger.log(Level.INFO,"No remote office created with OSD Enabled, quiting pxe media zip creation for remote office");
					}					
				}
				catch(Exception ex)
				{
					mediaLogger.log(Level.WARNING,"Exception while creating PXE zip file for remote offices... {0}",new Object[]{ex});				
					OSDPEMediaUtil.this.updatePeMediaStatus(peMediaId, 2, null);
					OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
					OSDMETrackUtil.getInstance().invokeMediaModificationFailedMETrackListener(peMediaType, null,-1,0,404);
				}
			}			
		}		
		.start();
	}
}
