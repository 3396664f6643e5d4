package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public void processAgentInstall(final String incomingJSON) throws Exception {
        try {
            final Object incomingJSONObject = JSONCreator.getInstance().getJson(incomingJSON);
            final Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(incomingJSONObject, new Hashtable<String, Object>());

            // Sections are handled in Hashtable key order, which is not the order they arrived in.
            // The AgentInstallation handling reads ComputerDetails directly from the parsed
            // payload, so it does not depend on that section having been processed first. When
            // both sections are present, the computer details may be populated twice.
            final Enumeration<String> headers = parsedJson.keys();
            while(headers.hasMoreElements()){
                final String incomingJSONHeader = headers.nextElement();
                final Hashtable<String, Object> parsedJsonContent = (Hashtable<String, Object>) parsedJson.get(incomingJSONHeader);

                switch (incomingJSONHeader) {

                    case "AgentInstallation":
                        osdLogger.log(Level.INFO, "Received JSON for Agent Installation Status...");
                        processAgentInstallJSONStatus(parsedJson, parsedJsonContent);
                        break;

                    case "ComputerDetails":
                        osdLogger.log(Level.INFO, "Received JSON for Computer Details...");
                        populateAgentAndComputerDetails(parsedJsonContent);
                        break;

                    case "ErrorReport":
                    case "ROAgentErrorReport":
                    case "ErrorReportDC":
                    case "ROAgentInstallStatus":
                        osdLogger.log(Level.INFO, "Received JSON for ErrorReport...");
                        processErrorReportJSON(parsedJsonContent);
                        break;

                    case "AgentRegistration":
                        osdLogger.log(Level.INFO, "Received JSON for Agent Registration - WebSocket Connection...");
                        final Long resID = Long.parseLong(parsedJsonContent.get("OSD_RESOURCE_ID").toString());
                        // Disk information is requested only when no USMT backup process is found
                        // for the resource.
                        if(isUsmtBackupProcessAvailableForResource(resID, false) == false){
                            sendDiskInfoRequestDataToAgent(resID, false);
                        }
                        break;
                }
            }
        }
        catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Agent install status JSON..."+e);
            // The exception is rethrown after logging, so one bad section stops the remaining
            // sections in this payload from being processed.
            throw e;
        }
    }

    private void processAgentInstallJSONStatus(final Hashtable<String, Object> parsedJson, final Hashtable<String, Object> parsedJsonContent) throws Exception {
        try {
            // This requires the same payload to carry a ComputerDetails section. If it is absent,
            // the lookup below throws, the exception is logged and rethrown, and nothing further
            // in this section is processed.
            final Hashtable<String, Object> computerDetails = (Hashtable<String, Object>) parsedJson.get("ComputerDetails");

            // Either the resource id or the name and domain pair is copied into the install status
            // content, so that the later lookups can identify the machine. The resource id takes
            // precedence when both are present.
            if (computerDetails.containsKey("OSD_RESOURCE_ID")) {
                parsedJsonContent.put("OSD_RESOURCE_ID", computerDetails.get("OSD_RESOURCE_ID"));
            }
            else {
                parsedJsonContent.put("COMPUTER_NAME", computerDetails.get("COMPUTER_NAME"));
                parsedJsonContent.put("COMPUTER_DOMAIN_NAME", computerDetails.get("COMPUTER_DOMAIN_NAME"));
            }

            if (computerDetails.containsKey("BRANCH_OFFICE_ID")) {
                parsedJsonContent.put("BRANCH_OFFICE_ID", computerDetails.get("BRANCH_OFFICE_ID"));
                OSDMETrackUtil.getInstance().invokeAgentInstallationSuccessMETrackListener(parsedJsonContent.get("OS_NAME").toString(), 
                        parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString(), Long.valueOf(computerDetails.get("BRANCH_OFFICE_ID").toString()));
            }
            else {
                // Reports without a branch office id are treated as coming from the local office.
                // The same value is used for both the stored content and the tracking call.
                parsedJsonContent.put("BRANCH_OFFICE_ID", OSDConstants.LOCAL_OFFICE);
                OSDMETrackUtil.getInstance().invokeAgentInstallationSuccessMETrackListener(parsedJsonContent.get("OS_NAME").toString(), 
                        parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString(), OSDConstants.LOCAL_OFFICE);
            }

            // This runs after the resource id, name, domain and branch office fields have been
            // merged in, so the computer details are saved with the identity taken from
            // ComputerDetails.
            populateAgentAndComputerDetails(parsedJsonContent);

            final ArrayList imagingAgentTypes = new ArrayList(Arrays.asList("download", "ro_download"));

            // Only "download" and "ro_download" installs record an imaging agent. Other install
            // statuses stop after the computer details are populated.
            if (parsedJsonContent.containsKey("OSD_AGENT_INSTALLATION_STATUS") && imagingAgentTypes.contains(parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString())) {
                final Long resourceId = getResourceIDFromJSON(parsedJsonContent);
                final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"),resourceId, 0);
                final DataObject imageDo = OSDImagingUtil.getInstance().getImageDO(imageCriteria);

                final Criteria imageAgentInstalledCriteria = new Criteria(Column.getColumn("ImagingAgentInstalled", "OSD_RESOURCE_ID"), resourceId, 0);
                final DataObject imageAgentInstalledDo = OSDImagingUtil.getInstance().getImagingAgentInstalledDo(imageAgentInstalledCriteria);

                // The ImagingAgentInstalled row is added only when the resource has neither an
                // image record nor an existing marker row. A repeated install report therefore
                // adds no duplicate, and a resource that already has an image is never marked.
                if (imageDo.isEmpty() && imageAgentInstalledDo.isEmpty()) {
                    final Row row = new Row("ImagingAgentInstalled");
                    row.set("OSD_RESOURCE_ID", resourceId);
                    imageAgentInstalledDo.addRow(row);
                    SyMUtil.getPersistence().update(imageAgentInstalledDo);
                }
            }
        } 
        catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Remote Office Agent install status JSON..."+e);
            throw e;
        }
    }


    /**
     * Maps an install status string to an agent type. USMT variants give 4, zero touch variants
     * give 8, and every other value, including unknown ones, gives 1. A null argument makes the
     * switch throw, which is caught here, so null also yields 1.
     */
    public int getAgentTypeFromAgentInstallStatus(final String agentInstallStatus){
        int agentType = 1;
        try{
            switch(agentInstallStatus){

                case "usmtAutomatic":
                case "usmtDownload":
                case "usmtRemoteOffice":
                case "usmt_ro_download":
                    agentType=4;
                    break;

                case "automatic":
                case "download":
                case "ro_download":
                case "remoteOffice":
                case "dcAgent":
                    agentType=1;
                    break;

                case "zeroTouchAutomatic":
                case "zeroTouchDownload":
                case "zeroTouchRemoteOffice":
                case "zeroTouchRoDownload":
                    agentType=8;
                    break;
            }
        }
        catch(Exception e){
            osdLogger.log(Level.WARNING,"Caught exception IN getAgentTypeFromAgentInstallStatus : ",e);
        }
        
        return agentType;
    }

    public void processOnlineDeploymentStatusJSON(Hashtable<String,Object> zeroTouchStatusHash){
        try{
            final int incomingCode = Integer.parseInt(zeroTouchStatusHash.get("CODE").toString());
            // Only code 28 is handled. Request type 41 is routed to media boot handling and 42 to
            // media download handling, and all other combinations are ignored without logging.
            if(incomingCode == 28){
                final int requestType = Integer.parseInt(zeroTouchStatusHash.get("REQUEST_TYPE").toString());
                if(requestType == 41){
                    processZeroTouchMediaBootStatusJSON(zeroTouchStatusHash);
                }
                else if(requestType == 42){
                    processZeroTouchMediaDownloadStatusJSON(zeroTouchStatusHash);
                }
            }
        }
        catch(Exception ex){
            osdLogger.log(Level.WARNING, "Caught exception in processOnlineDeploymentStatusJSON",ex);
        }

    }

    public void processZeroTouchMediaBootStatusJSON(Hashtable<String,Object> zeroTouchStatusHash){
        try{
            final Long deploymentId = Long.parseLong(zeroTouchStatusHash.get("DEPLOYMENT_ID").toString());
            final Integer status = Integer.parseInt(zeroTouchStatusHash.get("STATUS").toString());
            Integer mediaBootStatus = -1;
            String mediaBootRemarks = "";

            // STATUS 1 maps to 31 (in progress), 2 to 29 (success) and 6 to 30 (failed). Any other
            // value leaves the status at -1 with empty remarks, and that pair is still written
            // below.
            switch(status){
                case 1:
                    mediaBootStatus = 31;
                    mediaBootRemarks = I18N.getMsg("osd.zero.touch.MEDIA_BOOTING_IN_PROGRESS");
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_DOWNLOAD_SUCCESS_TO_INITIATE_MEDIA_BOOT");
                break;

                case 2:
                    mediaBootStatus = 29;
                    mediaBootRemarks = I18N.getMsg("osd.zero.touch.MEDIA_BOOTING_SUCCESS");
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_BOOT_SUCCESS_COUNT");
                break;

                case 6:
                    mediaBootStatus = 30;
                    mediaBootRemarks = I18N.getMsg("osd.zero.touch.MEDIA_BOOTING_FAILED");
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_BOOT_FAILED_COUNT");
                break;

            }

            DeploymentUtil.getInstance().updateZeroTouchStatus(deploymentId,mediaBootStatus,mediaBootRemarks);

            final Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),deploymentId, 0);
            final DataObject deploymentDO = SyMUtil.getInstance().getPersistence().get("DeploymentDetails", criteria);

            // Deployment targets are refreshed only when the deployment row still exists. The
            // status update above has already been applied either way.
            if(deploymentDO != null && ! deploymentDO.isEmpty()){
                final Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);

                // Only a failed media boot, status 30, terminates the zero touch deployment task.
                // The targets table is updated first, so it reflects the failure before
                // termination.
                if(mediaBootStatus == 30){
                    final Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId);
                    OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusId);
                }
            }
        }
        catch(Exception ex){
            osdLogger.log(Level.WARNING,"Caught exception in processZeroTouchMediaBootStatusJSON",ex);

        }
    }

    public void processZeroTouchMediaDownloadStatusJSON(Hashtable<String,Object> zeroTouchStatusHash){
        try{
            final Long deploymentId = Long.parseLong(zeroTouchStatusHash.get("DEPLOYMENT_ID").toString());
            final Integer status = Integer.parseInt(zeroTouchStatusHash.get("STATUS").toString());
            Integer mediaDownloadStatus = -1;
            String mediaDownloadRemarks = "";
            // STATUS 1, 2 and 7 all map to 32 with the same "yet to start" remarks, and only 1 and
            // 2 are counted. STATUS 6 maps to 27 (failed) and requires both error codes to be
            // present and numeric. If either is missing or not a number, the exception skips the
            // status update entirely.
            switch(status){
                case 1:
                    mediaDownloadStatus = 32;
                    mediaDownloadRemarks = I18N.getMsg("osd.zero.touch.MEDIA_BOOTING_YET_TO_START");
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_DOWNLOAD_INITIATED_COUNT");
                break;

                case 2:
                    mediaDownloadStatus = 32;
                    mediaDownloadRemarks = I18N.getMsg("osd.zero.touch.MEDIA_BOOTING_YET_TO_START");
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_DOWNLOAD_SUCCESS_COUNT");
                break;

                case 6:
                    mediaDownloadStatus = 27;
                    mediaDownloadRemarks = I18N.getMsg("osd.zero.touch.MEDIA_DOWNLOAD_FAILED");
                    final int systemErrorCode = Integer.parseInt(zeroTouchStatusHash.get("SYSTEM_ERROR_CODE").toString());
                    final int internalErrorCode = Integer.parseInt(zeroTouchStatusHash.get("INTERNAL_ERROR_CODE").toString());
                    OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(systemErrorCode,internalErrorCode,"ZTD_MEDIA_DOWNLOAD_FAILED_COUNT");
                break;

                case 7:
                    mediaDownloadStatus = 32;
                    mediaDownloadRemarks = I18N.getMsg("osd.zero.touch.MEDIA_BOOTING_YET_TO_START");
                break;

            }

            DeploymentUtil.getInstance().updateZeroTouchStatus(deploymentId,mediaDownloadStatus,mediaDownloadRemarks);

            final Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),deploymentId, 0);
            final DataObject deploymentDO = SyMUtil.getInstance().getPersistence().get("DeploymentDetails", criteria);

            if(deploymentDO != null && ! deploymentDO.isEmpty()){
                final Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);

                // Only a failed media download, status 27, terminates the deployment task once the
                // targets have been refreshed.
                if(mediaDownloadStatus == 27){
                    final Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId);
                    OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusId);
                }
            }

        }
        catch(Exception ex){
            osdLogger.log(Level.WARNING,"Caught exception in processZeroTouchMediaDownloadStatusJSON",ex);
        }
    }

}
