/*
 * Formats cells of a USMT backup table and decides which of its columns appear. renderCell lets
 * the default transformer render first. Then, by column name, it overrides "VALUE" with localized
 * or formatted text, or puts a JSON "PAYLOAD" that carries counts, disabled flags or a
 * knowledge-base link. Several branches read the same row's numeric USMT_BACKUP_STATUS, so its
 * codes drive the status labels, checkbox and action availability, and whether encryption details
 * are revealed. checkIfColumnRendererable hides interactive, count and encryption columns from
 * exports and gates several of them on the OSD_Imaging_Write role.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UsmtBackupColumnTransformer extends DefaultTransformer
     {
    
    static Logger osdLogger =Logger.getLogger("OSDLogger");
    
    public UsmtBackupColumnTransformer() {
        super();
    }
    
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            String isExport = request.getParameter("isExport");
            HashMap params = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            // Read for every column, but only the UserCount, backup-name and MappedTemplates
            // branches use it to look up related rows.
            Long usmtBackupID = (Long) tableContext.getAssociatedPropertyValue("USMTBackupDetails.USMT_BACKUP_ID");
            if(columnName.equalsIgnoreCase("USMTBackupDetails.USMT_BACKUP_STATUS")) {
                // Status text is replaced only for exports; on screen the default rendering of the
                // status stays in VALUE.
                if(isExport != null && isExport.equalsIgnoreCase("true")) {
                    String value = "";
                    // The (int)(Integer) cast unboxes, so a null status throws
                    // NullPointerException and the catch just logs it.
                    int usmtBackupStatus = (int)(Integer) tableContext.getAssociatedPropertyValue(columnName);
                    switch (usmtBackupStatus) {
                        case 2:
                            Float completedPercent = (float)(Float) tableContext.getAssociatedPropertyValue("USMTBackupInProgress.COMPLETED_PERCENT");
                            // Status 2 shows progress. The percent is rounded to two decimals
                            // through String.format and parsed back, so 45.678 becomes 45.68 and
                            // the cell reads "45.68 %".
                            String formattedPercent = String.format("%.2f", completedPercent);
                            completedPercent = Float.parseFloat(formattedPercent);
                            value = completedPercent + " %";
                            break;
                        case 1:
                            value = I18N.getMsg("osd.common.COMPLETED");
                            break;
                        case 4:
                            value = I18N.getMsg("osd.common.PAUSED");
                            break;
                        case 6:
                            value = I18N.getMsg("osd.common.PAUSING");
                            break;
                        case 7:
                            value = I18N.getMsg("osd.common.STOPPING");
                            break;
                        case 8:
                            value = I18N.getMsg("osd.common.RESUMING");
                            break;
                        case 9:
                            value = I18N.getMsg("osd.common.RETRYING");
                            break;
                        // Several codes share one label: 0, -2 and -3 all read as failed, and -1,
                        // 10, 11 and 14 below all read as not started.
                        case 0:
                        case -2:
                        case -3:
                            value = I18N.getMsg("osd.common.FAILED");
                            break;
                        case -1:
                        case 10:
                        case 11:
                        case 14:
                            value = I18N.getMsg("osd.common.NOT_STARTED");
                            break;
                        case 5:
                            value = I18N.getMsg("osd.common.STOPPED");
                            break;
                        case 3: 
                            value = I18N.getMsg("osd.common.INTERRUPTED");
                            break;
                        case 13: 
                            value = I18N.getMsg("osd.usmtLib.FETCHING_USER_PROFILE_DETAILS");
                            break;
                        case 12: 
                            value = I18N.getMsg("osd.usmtLib.INSTALLING_AGENT");
                            break;
                        default:
                            // Any unlisted code leaves value as the empty string, so the export
                            // cell is blank.
                            break;
                    }
                    params.put("VALUE",value);
                }
            }else if(columnName.equalsIgnoreCase("USMTBackupDetails.BACKUP_INITIATED_TIME")) {
                Long initiatedTime =(Long) tableContext.getAssociatedPropertyValue("USMTBackupDetails.BACKUP_INITIATED_TIME");
                params.put("VALUE",OSDUtil.getInstance().getTimeForTransformer(initiatedTime));
            }else if (columnName.equalsIgnoreCase("Duration")) {
                Long initiatedTime =(Long) tableContext.getAssociatedPropertyValue("USMTBackupDetails.BACKUP_INITIATED_TIME");
                Long createdTime =(Long) tableContext.getAssociatedPropertyValue("USMTBackupDetails.BACKUP_CREATED_TIME");
                // A negative created time means the backup has not been created yet, so the
                // duration runs up to now. For example, initiated at 1000 and created at 61000
                // gives 60000, which is passed to getDurationString.
                Long duration =  createdTime >= 0L ? createdTime - initiatedTime : System.currentTimeMillis() - initiatedTime ;
                String durationStr = OSDUtil.getInstance().getDurationString(duration);
                params.put("VALUE",durationStr);
            
            }else if(columnName.equals("checkbox"))
            {
                // The checkbox is disabled while the backup is busy: codes 2 (progress), 6 to 9
                // (pausing, stopping, resuming, retrying), 12 (installing agent) and 13 (fetching
                // profiles). The flag travels in the isDisabled key of PAYLOAD, and this branch
                // matches the name case-sensitively.
                int usmtBackupStatus = (int)(Integer) tableContext.getAssociatedPropertyValue("USMTBackupDetails.USMT_BACKUP_STATUS");
                JSONObject checkboxJSON =  new JSONObject();
                Boolean disableCheckBox = false;
                if( usmtBackupStatus == 2 
                    || usmtBackupStatus == 6
                    || usmtBackupStatus == 7
                    || usmtBackupStatus == 8
                    || usmtBackupStatus == 9
                    || usmtBackupStatus == 12
                    || usmtBackupStatus == 13)
                {
                    disableCheckBox = true;
                }
                checkboxJSON.put("isDisabled", disableCheckBox);
                params.put("PAYLOAD",checkboxJSON);
            }else if(columnName.equals("Action"))
            {
                
                int taskStatus = (int)(Integer) tableContext.getAssociatedPropertyValue("USMTBackupDetails.USMT_BACKUP_STATUS");
                
                JSONObject actionJSON =  new JSONObject();
                // Action is disabled only for codes 6 through 9, a narrower set than the checkbox,
                // so a backup in progress at status 2 keeps its actions.
                actionJSON.put("isDisabled", (taskStatus >= 6 && taskStatus <= 9));
                params.put("PAYLOAD",actionJSON);
            } else if (columnName.equals("USMTBackupDetails.REMARKS")) {
                String value;
                Object obj = tableContext.getAssociatedPropertyValue(columnName);
                value = obj.toString();
                JSONObject payload = new JSONObject();
                // Any isExport value other than "false" counts as export here and puts the raw
                // remarks text. On screen only a payload is added, and VALUE keeps the default
                // rendering.
                if(isExport != null && !isExport.equalsIgnoreCase("false")){
                	params.put("VALUE",value);
                } else {
                    String readKBURL = "";
                    Object errorCode = tableContext.getAssociatedPropertyValue("USMTBackupErrorCode.SYSTEM_ERROR_CODE");
                    // Without a system error code the payload still carries readKBURL as an empty
                    // string. With one, its integer value is looked up under the "IMAGE CREATION"
                    // category.
                    if ( errorCode != null ) {
                        readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(Integer.parseInt(errorCode.toString()), "IMAGE CREATION");
                    }
                    payload.put("readKBURL", readKBURL);
                    params.put("PAYLOAD",payload);
                }
            } else if (columnName.equals("USMTBackupDetails.USMT_USER_SETTINGS")) {
                    int usmtUserSettings = (int)(Integer) tableContext.getAssociatedPropertyValue(columnName);
                    // Settings codes outside 1 to 3 show "--".
                    String value = "--";         
                    switch(usmtUserSettings) {
                        case 1:
                            value = I18N.getMsg("osd.usmtLib.USER_TYPE_ALL_USERS");
                            break;
                        case 2:
                            value = I18N.getMsg("osd.usmtLib.USER_TYPE_DOMAIN_USERS");
                            break;
                        case 3:
                            value = I18N.getMsg("osd.usmtLib.USER_TYPE_LOCAL_USERS");
                            break;
                        default:
                            break;
                    }
                    params.put("VALUE",value);
            } else if(columnName.equals("UserCount") || columnName.equals("USMTBackupDetails.USMT_BACKUP_NAME")){
                JSONObject userJSON = new JSONObject();
                DataObject backupUserProfileRelDO = OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(usmtBackupID); 
        		// An empty DataObject gives a count of 0; otherwise the count is the number of
        		// BackupUserProfileRel rows for this backup. Both UserCount and the backup-name
        		// column receive this same payload.
        		userJSON.put("userCount", backupUserProfileRelDO.isEmpty() ? 0 : backupUserProfileRelDO.size("BackupUserProfileRel"));
                params.put("PAYLOAD",userJSON);
            } else if(columnName.equals("MappedTemplates")){
            	JSONObject templateJSON = new JSONObject();
                DataObject usmtBackupTemplateDO = OSDUsmtBackupUtil.getInstance().getUsmtBackupTemplateDO(usmtBackupID);
                // Counts the DeploymentTemplate rows tied to this backup, or 0 when none exist.
                templateJSON.put("templateCount", usmtBackupTemplateDO.isEmpty() ? 0 : usmtBackupTemplateDO.size("DeploymentTemplate"));
                params.put("PAYLOAD",templateJSON);
            }else if(columnName.equalsIgnoreCase("USMTEncryptionDetails.USMT_ENCRYPTION_TYPE")){
               String encryptionTypeValue = "--";
               if(tableContext.getAssociatedPropertyValue(columnName) != null){
                   int usmtBackupStatus = (int)(Integer) tableContext.getAssociatedPropertyValue("USMTBackupDetails.USMT_BACKUP_STATUS");
                   int encryptionType = (int)(Integer) tableContext.getAssociatedPropertyValue(columnName);
                   // The encryption type is revealed only when the status is 1, which the labels
                   // above map to completed. For other statuses, or for unknown type codes, the
                   // cell shows "--".
                   if(usmtBackupStatus == 1){
                       switch (encryptionType) {
                           case 1:
                               encryptionTypeValue = "3DES";
                               break;
                           case 2:
                               encryptionTypeValue = "3DES_112";
                               break;
                           case 3:
                               encryptionTypeValue = "AES";
                               break;
                           case 6:
                               encryptionTypeValue = "AES_256";
                               break;
                           case 5:
                               encryptionTypeValue = "AES_192";
                               break;
                           case 4:
                               encryptionTypeValue = "AES_128";
                               break;   
                           default:
                           break;
                        }   
                    }
                }
                params.put("VALUE",encryptionTypeValue);
            }else if(columnName.equalsIgnoreCase("USMTEncryptionDetails.USMT_ENCRYPTION_KEY")){
                String encryptionKey = "--";
                if(tableContext.getAssociatedPropertyValue(columnName) != null){
                    int usmtBackupStatus = (int)(Integer) tableContext.getAssociatedPropertyValue("USMTBackupDetails.USMT_BACKUP_STATUS");
                    // The key follows the same rule: it is shown only for a completed backup
                    // (status 1), otherwise "--".
                    if(usmtBackupStatus == 1){
                        encryptionKey = (String) tableContext.getAssociatedPropertyValue(columnName);
                    }
                }
                params.put("VALUE",encryptionKey);
            } 
        }
        catch (Exception ex) {
        	osdLogger.log(Level.WARNING, "Exception in UsmtBackupColumnTransformer : renderCell");
        }
    }
    
    /**
     * Header rendering is left to the default transformer; the try block only keeps an exception
     * from escaping by logging it at WARNING.
     */
    public void renderHeader(TransformerContext tableContext) {
        try {
            super.renderHeader(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            String isExport = request.getParameter("isExport");
            HashMap params = tableContext.getRenderedAttributes();
            String displayName = tableContext.getDisplayName();
        }
        catch (Exception ex) {
        	osdLogger.log(Level.WARNING, "Exception in UsmtBackupColumnTransformer : renderHeader");
        }
    }
    
    /**
     * isRendererable starts false, so a role-gated column stays hidden unless the role check
     * passes.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext)
            throws Exception {
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        boolean isRendererable = false;
        String isExport = request.getParameter("isExport");
        // Exports drop Action, checkbox, both count columns, MappedRemoteOffices and both
        // encryption columns regardless of role.
        if( isExport != null && isExport.equalsIgnoreCase("true")
            && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox") || columnAlias.equalsIgnoreCase("UserCount") 
            || columnAlias.equalsIgnoreCase("MappedTemplates") || columnAlias.equalsIgnoreCase("MappedRemoteOffices") || columnAlias.equalsIgnoreCase("USMTEncryptionDetails.USMT_ENCRYPTION_TYPE")|| columnAlias.equalsIgnoreCase("USMTEncryptionDetails.USMT_ENCRYPTION_KEY"))){
            return false;
        }
        // Outside exports, Action, checkbox and the two encryption columns need OSD_Imaging_Write,
        // while the count columns and all others follow the default rule.
        if((columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox") || columnAlias.equalsIgnoreCase("USMTEncryptionDetails.USMT_ENCRYPTION_TYPE")|| columnAlias.equalsIgnoreCase("USMTEncryptionDetails.USMT_ENCRYPTION_KEY"))){
            if(request.isUserInRole("OSD_Imaging_Write")){
                isRendererable = true;
            }
        }else{
            isRendererable = super.checkIfColumnRendererable(tableContext);
        }
        return isRendererable;
    }
     }
