/*
 * Renders cells of a deployment template table. Codes for post-deployment action, deployment type
 * and disk style become localized text, creator IDs and timestamps become display values, and
 * mapped task and office counts go out as JSON payloads. renderCell runs the base rendering first
 * and then overwrites VALUE or PAYLOAD for the matched column. A failure is logged with the
 * exception text appended, and the cell keeps what was already set. checkIfColumnRendererable
 * applies export, standalone-deployment and write-role rules in that order, deferring other
 * columns to the base class.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DeploymentTemplateColumnTransformer extends DefaultTransformer{

  static Logger osdLogger = Logger.getLogger("OSDLogger");

  @Override
  public void renderCell(TransformerContext tableContext) {

    try {
      super.renderCell(tableContext);
      HttpServletRequest request = tableContext.getViewContext().getRequest();
      String isExport = request.getParameter("isExport");
      HashMap columnProperties = tableContext.getRenderedAttributes();
      String columnName = tableContext.getPropertyName();
      // Template ID is read once per cell and used only by the mapped task count branches; a null
      // ID is passed on as it is.
      Long templateID = (Long) tableContext.getAssociatedPropertyValue("DeploymentTemplate.TEMPLATE_ID");
      if (columnName.equalsIgnoreCase("PostDeploymentActions.MACHINE_ACTION")) {
    	  String value = "";
    	  // The (int) cast needs the value to be an Integer; anything else throws
    	  // ClassCastException, which the outer catch logs. 1 shows shutdown, 2 restart, and any
    	  // other value an empty cell.
    	  int machineAction = (int) tableContext.getAssociatedPropertyValue(columnName);
    	  if(machineAction == 1){
    		  value = I18N.getMsg("osd.common.SHUTDOWN");
    	  }
    	  else if(machineAction == 2){
    		  value = I18N.getMsg("osd.common.RESTART");
    	  }
    	  columnProperties.put("VALUE", value);
      }
      else if(columnName.equalsIgnoreCase("DeploymentTemplate.CREATED_BY")){
    	  // The stored user ID is parsed from its string form and replaced by what
    	  // DMUserHandler.getDCUser returns for that ID.
    	  Long userID = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
    	  columnProperties.put("VALUE", DMUserHandler.getDCUser(userID));
      }
      else if(columnName.equalsIgnoreCase("DeploymentTemplate.CREATED_TIME")){
    	  Long createdTimeMillis = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
    	  // Both timestamp columns are parsed from their string form and formatted by OSDUtil's
    	  // transformer time format; a null value throws and is logged.
    	  columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(createdTimeMillis));
      }
      else if(columnName.equalsIgnoreCase("DeploymentTemplate.LAST_UPDATED_TIME")){
    	  Long lastupdatedTimeMillis = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
    	  columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(lastupdatedTimeMillis));
      }
      else if(columnName.equalsIgnoreCase("MappedTasks")) {
    	  // MappedTasks and MappedLiveTasks build the same payload, carrying both the default and
    	  // live task counts from one lookup; a key missing from the Hashtable gives null, which
    	  // JSONObject.put treats as removing that key.
    	  Hashtable mappedTasksCountHash = OSDDeploymentUtil.getInstance().getTemplatesAssociatedTaskCount(templateID);
    	  JSONObject mappedTasksJSON = new JSONObject();
    	  mappedTasksJSON.put("mappedDefaultTasksCount", mappedTasksCountHash.get("defaultTaskCount"));
    	  mappedTasksJSON.put("mappedLiveTasksCount", mappedTasksCountHash.get("liveTaskCount"));
    	  columnProperties.put("PAYLOAD", mappedTasksJSON);
      }
      else if(columnName.equalsIgnoreCase("MappedLiveTasks")) {
    	  Hashtable mappedTasksCountHash = OSDDeploymentUtil.getInstance().getTemplatesAssociatedTaskCount(templateID);
    	  JSONObject mappedTasksJSON = new JSONObject();
    	  mappedTasksJSON.put("mappedDefaultTasksCount", mappedTasksCountHash.get("defaultTaskCount"));
    	  mappedTasksJSON.put("mappedLiveTasksCount", mappedTasksCountHash.get("liveTaskCount"));
    	  columnProperties.put("PAYLOAD", mappedTasksJSON);
      }
      else if(columnName.equalsIgnoreCase("MappedSDTasks")) {
    	  // Only the standalone deployment task count goes into this payload, under its own key.
    	  Hashtable mappedSDTaskCountHash = OSDDeploymentUtil.getInstance().getTemplateAssociatedSDTaskCount(templateID);
    	  JSONObject mappedSDTasksJSON = new JSONObject();
    	  mappedSDTasksJSON.put("mappedSDTasksCount", mappedSDTaskCountHash.get("sdTaskCount"));
    	  columnProperties.put("PAYLOAD", mappedSDTasksJSON);
      }
      else if(columnName.equalsIgnoreCase("MappedRemoteOffices")){
    	Long imageID = (Long) tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_ID");
  		Long remoteOfficeCount = OSDImagingUtil.getInstance().getImageReplicatedRoCount(imageID, true);
      	// Same rule as the task table: a nonzero replicated office count gets one added when the
      	// image is not a local office image, so 2 becomes 3 while 0 stays 0.
      	if(remoteOfficeCount != 0 && !OSDImagingUtil.getInstance().isLocalOfficeImage(imageID)) {
  			Long previousRemoteOfficeCount = remoteOfficeCount;
  			remoteOfficeCount = previousRemoteOfficeCount + 1;
  		}
    	JSONObject remoteOfficeJSON = new JSONObject();
    	remoteOfficeJSON.put("remoteOfficeCount", remoteOfficeCount);
    	columnProperties.put("PAYLOAD", remoteOfficeJSON);
      }
      else if(columnName.equalsIgnoreCase("MappedZeroTouchTasks")){
    	  // The zero-touch task count is an int, so it is sent as a number without any null check.
    	  int zeroTouchTaskCount = OSDDeploymentUtil.getInstance().getTemplateAssociatedZeroTouchTaskCount(templateID);
    	  JSONObject mappedZeroTouchTaskCount = new JSONObject();
    	  mappedZeroTouchTaskCount.put("mappedZeroTouchTasks", zeroTouchTaskCount);
    	  columnProperties.put("PAYLOAD", mappedZeroTouchTaskCount);
      }
      else if(columnName.equals("DeploymentTemplate.DEPLOYMENT_TYPE")){
    	  int deploymentMethod = (int)tableContext.getAssociatedPropertyValue(columnName);
    	  String value = "";
    	  // Only 1 maps to erase; every other value, including 0, shows partition.
    	  if(deploymentMethod == 1){
    		  value = I18N.getMsg("osd.common.ERASE");
    	  }
    	  else{
    		  value = I18N.getMsg("osd.common.PARTITION");
    	  }
    	  columnProperties.put("VALUE", value);
      }
      else if(columnName.equals("DeploymentTemplate.DISK_STYLE_ACTION")){
    	  int diskStyleConversion = (int)tableContext.getAssociatedPropertyValue(columnName);
    	  String value = "";
    	  // 1 shows the MBR to GPT conversion; otherwise the image's own DISK_STYLE is shown as
    	  // stored, and a null there throws and is logged.
    	  if(diskStyleConversion == 1){
    		  value = I18N.getMsg("osd.common.MBR_TO_GPT");
    	  }else{
    		  value = tableContext.getAssociatedPropertyValue("ImageDetails.DISK_STYLE").toString();
    	  }
    	  columnProperties.put("VALUE", value);
      }
    } catch (Exception e) {
      osdLogger.log(Level.WARNING, "Exception in DeploymentTemplateColumnTransformer : renderCell"+e);
    }

  }

  @Override
  public void renderHeader(TransformerContext tableContext) {

    try {
      super.renderHeader(tableContext);
      HttpServletRequest request = tableContext.getViewContext().getRequest();
      String isExport = request.getParameter("isExport");
      HashMap columnProperties = tableContext.getRenderedAttributes();
      String columnDisplayName = tableContext.getDisplayName();
    } catch (Exception e) {
      osdLogger.log(Level.WARNING, "Exception in DeploymentTemplateColumnTransformer : renderHeader");
    }

  }

  @Override
  protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
    String columnAlias = tableContext.getPropertyName();
    HttpServletRequest request = tableContext.getViewContext().getRequest();
    String isExport = request.getParameter("isExport");
    // Columns that depend on standalone deployment being enabled; the contains check below is
    // case-sensitive, unlike the equalsIgnoreCase checks.
    String[] standaloneDeploymentColumns = {"MappedSDTasks"};
    // In exports, action, selection and all mapped-count columns are hidden before any other rule
    // is applied.
    if (isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action")
        || columnAlias.equalsIgnoreCase("checkbox") || columnAlias.equalsIgnoreCase("MappedTasks")
        || columnAlias.equalsIgnoreCase("MappedRemoteOffices") || columnAlias.equalsIgnoreCase("MappedLiveTasks")
        || columnAlias.equalsIgnoreCase("MappedSDTasks") || columnAlias.equalsIgnoreCase("MappedZeroTouchTasks"))) {
      return false;
    }
    
    // Runs for exports and for the on-screen view alike, so MappedSDTasks is hidden whenever
    // standalone deployment is off.
    if(!OSDUtil.getInstance().isStandaloneDeploymentEnabled()){
    	if(Arrays.asList(standaloneDeploymentColumns).contains(columnAlias)){
    		return false;
    	}
    }
    
    /* Action and checkbox columns are shown only to users with write access */
    if (!columnAlias.equalsIgnoreCase("Action") && !columnAlias.equalsIgnoreCase("checkbox")) {
    	return super.checkIfColumnRendererable(tableContext);
    }
    // Action and checkbox skip the base check and show for a user in either the imaging write or
    // the deployment write role.
    return (request.isUserInRole("OSD_Imaging_Write") || request.isUserInRole("OSD_Deployment_Write"));
  }
}
