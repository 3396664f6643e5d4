/*
 * Turns status events from the deployment modules into usage counters kept through the
 * OSDMETrackUtil singleton. Each process method reads one Properties event and builds a new
 * Hashtable seeded with a MODULE_ID number. It then sets STATUS, OS_DATA or error-code keys and
 * passes the table to incrementDataCount, addOrUpdateDataCount or decrementDataCount under one of
 * three counter names: OSDMETrackDataCount, OSDMETrackOSDataCount or OSDMETrackErrorDataCount. One
 * table is reused for several calls within a method, so the order of puts and removes decides
 * which keys each call receives. The class has no fields; the only state shared across calls is
 * whatever OSDMETrackUtil.getInstance holds.
 */
package com.me.osd.server.listeners;

import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDMETrackUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One handler per module, all stateless; every handler works only on its own local Hashtable, and
 * any exception from parsing, casting or the util calls propagates to the caller.
 */
public class OSDMETrackListenerImpl implements OSDMETrackListener{

    /**
     * Records agent install outcomes for module 1. A success adds to the success total, an
     * optional remote office label, then install-status and OS-name OS-data records. The four
     * failure statuses add an error record, a shared FAILED total and optional labels. A missing
     * STATUS makes the Hashtable put below throw NullPointerException, because Hashtable rejects
     * null values.
     */
    @Override
    public void processAgentInstallationStatus(Properties agentInstallationProperties) throws Exception {
        Hashtable<String,Object> agentInstallationHash = new Hashtable<String,Object>();
        String status = agentInstallationProperties.getProperty("STATUS");
        agentInstallationHash.put("MODULE_ID",1);
        agentInstallationHash.put("STATUS", status);
        // A switch on a String with no default, so any status outside the listed cases leaves
        // every counter untouched.
        switch (status) {
            case "SUCCESS":
                
                // At this call the table holds only MODULE_ID 1 and STATUS "SUCCESS", so this is
                // the plain success total.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", agentInstallationHash);
                
                //Remote office agent
                if(agentInstallationProperties.containsKey("REMOTE_OFFICE_AGENT"))
                {
                    // The REMOTE_OFFICE_AGENT value replaces STATUS and becomes its own counter
                    // label next to the success total. getProperty returns null for a value that
                    // is not a String, and Hashtable.put would then throw.
                    agentInstallationHash.put("STATUS", agentInstallationProperties.getProperty("REMOTE_OFFICE_AGENT"));
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", agentInstallationHash);
                }
                
                // STATUS has to go before the OS-data calls; otherwise the OSDMETrackOSDataCount
                // records would also carry the success or remote-office label.
                agentInstallationHash.remove("STATUS");//Removing the key to avoid unwanted data count
                
                // AGENT_INSTALLATION_STATUS must be present as a String, because a null from
                // getProperty makes Hashtable.put throw NullPointerException before anything is
                // counted.
                agentInstallationHash.put("OS_DATA",agentInstallationProperties.getProperty("AGENT_INSTALLATION_STATUS"));//Agent installation status
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", agentInstallationHash);
                
                agentInstallationHash.remove("OS_DATA");//Removing the key to avoid unwanted data count
                
                
                //OS Name
                agentInstallationHash.put("OS_DATA",agentInstallationProperties.getProperty("OS_NAME"));//OS Name
                // The OS name now sits in OS_DATA in place of the install status, so this second
                // OS-data record carries only MODULE_ID and the OS name.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", agentInstallationHash);
                break;
            // All four failure statuses share one path. STATUS is rewritten from the raw status
            // and AGENT_INSTALL_TYPE through getAgentInstallStatusString, so the error counter
            // tells failures apart by install method as well as by stage.
            case "COPY_FAILED":
            case "VALIDATION_FAILED":
            case "INSTALLATION_FAILED":
            case "UNINSTALLATION_FAILED":
                //Using the String format regarding agent installation method
                String agentInstallType = agentInstallationProperties.getProperty("AGENT_INSTALL_TYPE");
                agentInstallationHash.put("STATUS", OSDMETrackUtil.getInstance().getAgentInstallStatusString(status, agentInstallType));
                // get is used instead of getProperty so that error codes stored as non-String
                // objects, such as Integers, are passed through; getProperty would return null for
                // them, and Hashtable.put would reject that null.
                agentInstallationHash.put("SYSTEM_ERROR_CODE", agentInstallationProperties.get("SYSTEM_ERROR_CODE"));
                agentInstallationHash.put("INTERNAL_ERROR_CODE", agentInstallationProperties.get("INTERNAL_ERROR_CODE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", agentInstallationHash);

                // The error codes are dropped so that the FAILED total and the label records that
                // follow reach OSDMETrackDataCount without them.
                agentInstallationHash.remove("SYSTEM_ERROR_CODE");//Removing the key to avoid unwanted data count
                agentInstallationHash.remove("INTERNAL_ERROR_CODE");//Removing the key to avoid unwanted data count
                
                // The composed status is replaced by the literal "FAILED", so every failure kind
                // also adds to one shared failure total.
                agentInstallationHash.put("STATUS", "FAILED");//Total agent failure count
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", agentInstallationHash);
                
                //Remote office
                if(agentInstallationProperties.containsKey("REMOTE_OFFICE_AGENT"))
                {
                    agentInstallationHash.put("STATUS", agentInstallationProperties.getProperty("REMOTE_OFFICE_AGENT"));
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", agentInstallationHash);
                }              
                // AGENT_INSTALL_TYPE is dereferenced here, so it must be present on every failure
                // event. The match ignores case, but the label is built from the value as
                // received: "USMTAutomatic" gives "USMTAutomatic_FAILED", not a normalised
                // spelling.
                if(agentInstallType.compareToIgnoreCase("usmtAutomatic") == 0 ){
                    agentInstallationHash.put("STATUS", new StringBuilder(agentInstallType).append("_").append("FAILED").toString());//USMT Automatic installation
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", agentInstallationHash);
                }
                
                break;
        }

    }

    /**
     * Records image creation and image shrinking for module 2. SUCCESS and FAILED fan out into a
     * total, deployment-type and architecture labels, and a set of target-hardware OS-data
     * records. The shrink statuses and the AGENT_INSTALL_TYPE status add only a total, plus error
     * codes for the shrink failures. Statuses not listed record nothing.
     */
    @Override
    public void processImagingStatus(Properties imagingProperties) throws Exception {
        Hashtable<String, Object> imageCreationHash = new Hashtable<>();
        String status = imagingProperties.getProperty("STATUS");
        imageCreationHash.put("MODULE_ID", 2);
        imageCreationHash.put("STATUS", status);
        switch (status) {
            case "SUCCESS":
                //Total Imaging Success Count
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);

                //Remote office
                if (imagingProperties.containsKey("REMOTE_OFFICE_IMAGE")) {
                    // The remote office value overwrites STATUS, so the same event adds one more
                    // count under that office label.
                    imageCreationHash.put("STATUS", imagingProperties.getProperty("REMOTE_OFFICE_IMAGE"));
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
                }

                //Image creation with agent install type
                if (imagingProperties.containsKey("AGENT_INSTALL_TYPE")) {
                    // The install-type value becomes a STATUS label only when the key exists;
                    // events without it skip this count.
                    imageCreationHash.put("STATUS",
                            imagingProperties.getProperty("AGENT_INSTALL_TYPE"));
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
                }

                //Deployment type Sysprep or Clone
                imageCreationHash.put("STATUS", imagingProperties.getProperty("OS_TYPE"));
                // OS_TYPE and then ARCHITECTURE overwrite STATUS in turn, so each success is
                // counted once under its deployment type and once under its architecture.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);

                //Architecture 32-bit or 64-bit
                imageCreationHash.put("STATUS", imagingProperties.getProperty("ARCHITECTURE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);

                //Removing the key to avoid unwanted data count
                imageCreationHash.remove("STATUS");

                //Target OS Name
                imageCreationHash.put("OS_DATA", imagingProperties.getProperty("OS_NAME"));
                // With STATUS removed, the OS-data records from here on carry MODULE_ID and one
                // OS_DATA value each. Each put replaces the previous OS_DATA value rather than
                // adding a key.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);

                //Image Repository
                imageCreationHash.put("OS_DATA", imagingProperties.getProperty("REPOSITORY_"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);

                //Target Bios Mode
                imageCreationHash.put("OS_DATA", imagingProperties.getProperty("BIOS_MODE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);

                //Target Hard disk size
                imageCreationHash.put("OS_DATA", imagingProperties.get("HARD_DISK_SIZE"));
                // get keeps a non-String disk size, such as a number, as the label; getProperty
                // would give null and the put would throw.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);

                //Target Disk Drive Type MBR or GPT
                imageCreationHash.put("OS_DATA", imagingProperties.getProperty("DISK_DRIVE_TYPE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);
                
                // Secure boot status
                imageCreationHash.put("OS_DATA", imagingProperties.getProperty("SECURE_BOOT"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);
                
                //Image Count
                if (imagingProperties.containsKey("IMAGE_COUNT")) {
                    imageCreationHash.put("OS_DATA", "IMAGE_COUNT");
                    // IMAGE_COUNT is parsed from its string form, for example "12" gives 12. That
                    // amount is passed under the fixed label IMAGE_COUNT instead of adding one. A
                    // value that is not numeric throws NumberFormatException after the earlier
                    // records are already counted.
                    OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",imageCreationHash,Integer.parseInt(imagingProperties.get("IMAGE_COUNT").toString()), false);
                }

                //Shrunk Image 
                if (imagingProperties.containsKey("SHRUNK_IMAGE")) {
                    // Only the presence of SHRUNK_IMAGE is checked; its value is ignored, and a
                    // fixed label is counted.
                    imageCreationHash.put("OS_DATA", "SHRUNK_IMAGE_SUCCESS");
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);
                }
                break;
            case "FAILED":
                // The table holds STATUS "FAILED" here, which makes this the imaging failure
                // total.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);

                //Remote office image
                if (imagingProperties.containsKey("REMOTE_OFFICE_IMAGE")) {
                    imageCreationHash.put("STATUS", imagingProperties.getProperty("REMOTE_OFFICE_IMAGE"));
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
                }
                // The error codes are added on top of whatever STATUS holds now. That is "FAILED"
                // or, when REMOTE_OFFICE_IMAGE was present, the remote office value, because that
                // put came first.
                imageCreationHash.put("SYSTEM_ERROR_CODE", imagingProperties.get("SYSTEM_ERROR_CODE"));
                imageCreationHash.put("INTERNAL_ERROR_CODE", imagingProperties.get("INTERNAL_ERROR_CODE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",imageCreationHash);

                //Removing the key to avoid unwanted data count
                imageCreationHash.remove("SYSTEM_ERROR_CODE");
                imageCreationHash.remove("INTERNAL_ERROR_CODE");

                //Deployment type Sysprep or Clone
                imageCreationHash.put("STATUS", imagingProperties.getProperty("OS_TYPE"));
                // After the error codes are removed, OS_TYPE and ARCHITECTURE are counted as
                // labels exactly as on the success path.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);

                //Architecture 32-bit or 64-bit
                imageCreationHash.put("STATUS", imagingProperties.getProperty("ARCHITECTURE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);

                //Removing the key to avoid unwanted data count
                imageCreationHash.remove("STATUS");

                //Target OS name
                imageCreationHash.put("OS_DATA", imagingProperties.getProperty("OS_NAME"));
                // The same six target OS-data records as on the success path follow, keyed by OS
                // name, repository, BIOS mode, disk size, disk type and secure boot.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);

                //Image repository
                imageCreationHash.put("OS_DATA", imagingProperties.getProperty("REPOSITORY_"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);

                //Target Bios Mode
                imageCreationHash.put("OS_DATA", imagingProperties.getProperty("BIOS_MODE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);

                //Target Hard disk size
                imageCreationHash.put("OS_DATA", imagingProperties.get("HARD_DISK_SIZE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);

                //Target Disk Drive Type MBR or GPT
                imageCreationHash.put("OS_DATA", imagingProperties.getProperty("DISK_DRIVE_TYPE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);
                
                // Secure boot status
                imageCreationHash.put("OS_DATA", imagingProperties.getProperty("SECURE_BOOT"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);
                
                //Shrunk Image Failure
                if (imagingProperties.containsKey("SHRUNK_IMAGE")) {
                    // A failed shrink shows up as a separate OS-data label from the success one,
                    // so the two outcomes can be compared.
                    imageCreationHash.put("OS_DATA","SHRUNK_IMAGE_FAILED");
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",imageCreationHash);
                }
                break;
            case "SHRINK_SUCCESS":
            case "SHRINK_REVERT_SUCCESS":
                // Shrink and revert successes add only one count under their own raw status name.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
                break;
            case "SHRINK_FAILED":
            case "SHRINK_REVERT_FAILED":
                // Shrink failures count a total under the raw status first, then add an error
                // record that keeps that same STATUS next to the two codes.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
                imageCreationHash.put("SYSTEM_ERROR_CODE", imagingProperties.get("SYSTEM_ERROR_CODE"));
                imageCreationHash.put("INTERNAL_ERROR_CODE", imagingProperties.get("INTERNAL_ERROR_CODE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",imageCreationHash);
                break;
            case "AGENT_INSTALL_TYPE":
                // An event whose STATUS is literally "AGENT_INSTALL_TYPE" counts only the
                // install-type value as a label, without touching the success or failure totals.
                imageCreationHash.put("STATUS", imagingProperties.getProperty("AGENT_INSTALL_TYPE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
                break;
        }
    }

    /**
     * Records template settings for module 3. There is no switch here: each optional key that is
     * present adds one count under STATUS on its own, so one event can add up to six counts. An
     * event with none of the keys records nothing.
     */
    @Override
    public void processTemplateStatus(Properties templateProperties) throws Exception {
        Hashtable<String,Object> templateHash = new Hashtable<String,Object>();
        templateHash.put("MODULE_ID",3);
        if(templateProperties.containsKey("STATUS"))
        {
        // STATUS is optional for templates, unlike the switch-based handlers, where a missing
        // STATUS throws.
        templateHash.put("STATUS", templateProperties.getProperty("STATUS"));
        OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", templateHash);
        }
        //SID change
        if(templateProperties.containsKey("SID_CHANGE_"))
        {
            // The SID_CHANGE_ value itself becomes the label.
            templateHash.put("STATUS", templateProperties.getProperty("SID_CHANGE_"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", templateHash);
        }
        
        //Partitioned deployment
        if(templateProperties.containsKey("PARTITION_DEPLOYMENT") && Boolean.valueOf(templateProperties.get("PARTITION_DEPLOYMENT").toString()))
        {
            // Boolean.valueOf on the string form counts only "true" in any letter case; values
            // such as "1" or "yes" add nothing.
            templateHash.put("STATUS", "PARTITION_DEPLOYMENT");
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", templateHash);
        }
        
        //MBR to GPT creation
        if(templateProperties.containsKey("MBR_TO_GPT_"))
        {
            // Only the presence of MBR_TO_GPT_ is checked, and the fixed success label is counted
            // whatever its value.
            templateHash.put("STATUS", "MBR_TO_GPT_CREATE_SUCCESS");
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", templateHash);
        }

        //User profile migration
        if (templateProperties.containsKey("USER_MIGRATION_STATE")) {
            templateHash.put("STATUS", "USER_PROFILE_MIGRATION");
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", templateHash);
        }
        
        //Computer name change using pattern
        if(templateProperties.containsKey("COMPUTER_NAME_PATTERN"))
        {
            // The pattern value itself becomes the label, so each distinct pattern string gets its
            // own count.
            templateHash.put("STATUS", templateProperties.getProperty("COMPUTER_NAME_PATTERN"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", templateHash);
        }
    }

    /**
     * Records boot media, PXE and boot environment events for module 6. Success adds a total and
     * media type, architecture and driver-count OS-data records. Build failures are counted by
     * their MESSAGE text plus error codes. Tool statuses get composed labels, and PXE_BOOT_DATA
     * turns every remaining property into a counted label. Statuses not listed record nothing.
     */
    @Override
    public void processWinPEMediaStatus(Properties winPEMediaProperties) throws Exception {
        Hashtable<String,Object> winPEMediaHash = new Hashtable<String,Object>();
        String status = winPEMediaProperties.getProperty("STATUS");
        winPEMediaHash.put("MODULE_ID",6);
        winPEMediaHash.put("STATUS", status);
        switch (status) {
        case "SUCCESS":
            // At this point STATUS still holds "SUCCESS", so this is the media success total.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", winPEMediaHash);

            winPEMediaHash.remove("STATUS");//Removing the key to avoid unwanted data count

            // With STATUS gone, OS_DATA carries the media type and goes to the OS-data counter.
            winPEMediaHash.put("OS_DATA", winPEMediaProperties.getProperty("PE_MEDIA_TYPE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", winPEMediaHash);

            winPEMediaHash.remove("PE_MEDIA_TYPE");//Removing the key to avoid unwanted data count      

            // The architecture value replaces the media type in OS_DATA for a second OS-data
            // record.
            winPEMediaHash.put("OS_DATA", winPEMediaProperties.getProperty("PE_MEDIA_ARCHITECTURE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", winPEMediaHash);
            

            // The label joins a fixed prefix with the media type: a type "ISO" gives
            // "WINPE_DRIVERS_COUNT_ISO". PE_MEDIA_TYPE must be present, since toString is called
            // on it.
            winPEMediaHash.put("OS_DATA", "WINPE_DRIVERS_COUNT_"+winPEMediaProperties.get("PE_MEDIA_TYPE").toString());
            // WINPE_DRIVERS_COUNT_ must be present and numeric, and its parsed value is passed as
            // the amount for the per-media-type label.
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",winPEMediaHash, Integer.parseInt(winPEMediaProperties.get("WINPE_DRIVERS_COUNT_").toString()), false);
            
            winPEMediaHash.remove("PE_MEDIA_ARCHITECTURE");//Removing the key to avoid unwanted data count
            
            break;
        case "FAILED":
        case "MEDIA_UPDATE_FAILED":
        case "MEDIA_MODIFY_FAILED":
        case "PXE_ZIP_CREATION_FAILED":
        case "ISO_FILE_CREATION_FAILED":
        case "COPY_TO_USB_FAILED":
            // For these six statuses the raw status never reaches the counters, so the failures
            // are grouped by reason, not by stage.
            winPEMediaHash.remove("STATUS");//Removing the key to avoid unwanted data count
            winPEMediaHash.put("STATUS", winPEMediaProperties.getProperty("MESSAGE"));//Using Message as a key to differentiate the failure reason
            // The total is counted per MESSAGE text, so two events with the same status but
            // different messages go to different counts.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", winPEMediaHash);

            // The error record carries the MESSAGE as its STATUS together with the two codes.
            winPEMediaHash.put("SYSTEM_ERROR_CODE", winPEMediaProperties.get("SYSTEM_ERROR_CODE"));
            winPEMediaHash.put("INTERNAL_ERROR_CODE", winPEMediaProperties.get("INTERNAL_ERROR_CODE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", winPEMediaHash);

            winPEMediaHash.remove("SYSTEM_ERROR_CODE");//Removing the key to avoid unwanted data count
            winPEMediaHash.remove("INTERNAL_ERROR_CODE");//Removing the key to avoid unwanted data count
            winPEMediaHash.remove("STATUS");//Removing the key to avoid unwanted data count
            break;
        case "TOOL_SUCCESS":
        case "TOOL_ADK_SUCCESS":
        case "TOOL_WINPE_ADK_SUCCESS":
            winPEMediaHash.remove("STATUS");//Removing the key to avoid unwanted data count
            // The label is status, "_", "TOOL_" and the TOOL_ value; TOOL_ADK_SUCCESS with a value
            // X gives "TOOL_ADK_SUCCESS_TOOL_X". An absent TOOL_ value is appended as the text
            // "null" by StringBuilder.
            winPEMediaHash.put("STATUS",
                    new StringBuilder(status).append("_").
                    append("TOOL_").
                    append(winPEMediaProperties.get("TOOL_")).toString());
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", winPEMediaHash);
            break;
        case "TOOL_FAILED":
        case "TOOL_ADK_FAILED":
        case "TOOL_WINPE_ADK_FAILED":
            winPEMediaHash.remove("STATUS");//Removing the key to avoid unwanted data count
            // The label concatenates status, "_", "TOOL_", then the FAILED and TOOL_ values back
            // to back with no separator; absent values print as "null". Tool failures reach only
            // the error counter, with no total count.
            winPEMediaHash.put("STATUS",
                    new StringBuilder(status).append("_").
                    append("TOOL_").
                    append(winPEMediaProperties.get("FAILED")).
                    append(winPEMediaProperties.get("TOOL_")).toString());
                winPEMediaHash.put("SYSTEM_ERROR_CODE", winPEMediaProperties.get("SYSTEM_ERROR_CODE"));
                winPEMediaHash.put("INTERNAL_ERROR_CODE", winPEMediaProperties.get("INTERNAL_ERROR_CODE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", winPEMediaHash);
            break;
        case "PE_MEDIA_BOOTED":
            winPEMediaHash.remove("STATUS");//Removing the key to avoid unwanted data count
            // The media type comes first, then a double underscore: a type "USB" gives
            // "USB__PE_MEDIA_BOOTED".
            winPEMediaHash.put("STATUS", new StringBuilder().append(winPEMediaProperties.get("PE_MEDIA_TYPE")).
                    append("__").append("PE_MEDIA_BOOTED").toString());
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", winPEMediaHash);
            break;
        case "STATIC_IP_CONFIGURED":
            winPEMediaHash.remove("STATUS");//Removing the key to avoid unwanted data count
            // A static IP configuration is counted under the media type value alone, not under the
            // status name.
            winPEMediaHash.put("STATUS", winPEMediaProperties.get("PE_MEDIA_TYPE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", winPEMediaHash);
            break;
        case "PXE_BOOT_DATA":
            winPEMediaHash.remove("STATUS");//Removing the key to avoid unwanted data count
            // This removes STATUS from the caller's Properties object, not only from the local
            // table, so the loop below does not try to parse it as a number; the caller sees the
            // key gone afterwards.
            winPEMediaProperties.remove("STATUS");//Removing the key to avoid unwanted data count
            Enumeration key = winPEMediaProperties.keys();
            // Every remaining key becomes an OS_DATA label, with its value parsed as the amount.
            // Enumeration order follows the Hashtable and is unspecified. A value that is not
            // numeric throws part way, after the earlier keys have been recorded.
            while(key.hasMoreElements())
            {
                String commonKeys = key.nextElement().toString();
                winPEMediaHash.put("OS_DATA",commonKeys);
                OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",winPEMediaHash,Integer.parseInt(winPEMediaProperties.get(commonKeys).toString()), false);
            }
            break;
        case "BOOT_ENVIRONMENT_SD":
        case "BOOT_ENVIRONMENT_SD_TO_DEFAULT":
        case "BOOT_ENVIRONMENT_ZTD_UNICAST_ISO":
        case "BOOT_ENVIRONMENT_ZTD_UNICAST_PXE":
        case "BOOT_ENVIRONMENT_ZTD_UNICAST_USB":
        case "PXE_SERVICE_START_LO_COUNT":
        case "PXE_SERVICE_STOP_LO_COUNT":
        case "PXE_SERVICE_START_RO_COUNT":
        case "PXE_SERVICE_STOP_RO_COUNT":
        case "PXE_SERVICE_INSTALL_RO_COUNT":
        case "PXE_SERVICE_UNINSTALL_RO_COUNT":
        case "PXE_SERVICE_FAILED_RO_COUNT":
        case "PXE_SERVICE_FAILED_PORT_69":
            // These boot environment and PXE service statuses each add one count under their own
            // raw status name.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", winPEMediaHash);
            break;
        }
    }

    /**
     * Records driver repository events for module 7. STATUS starts absent here, and each case puts
     * it only where it needs a DataCount label. Cases cover repository totals and driver counts,
     * collection results, repository sizes, blocked drivers, per-deployment driver and device
     * installation tallies with error pairs, and share errors. Statuses not listed record nothing.
     */
    @Override
    public void processDriverRepositoryStatus(Properties driverRepositoryProperties) throws Exception {
        Hashtable<String,Object> driverRepositoryHash = new Hashtable<String,Object>();
        String status = driverRepositoryProperties.getProperty("STATUS");
        // REPOSITORY_ is read before the switch because it serves twice: as a STATUS label on
        // success and as a property name looked up on success and MODIFIED.
        String repositoryType = driverRepositoryProperties.getProperty("REPOSITORY_");
        driverRepositoryHash.put("MODULE_ID",7);
        switch (status) {
        case "SUCCESS":
            driverRepositoryHash.put("STATUS", repositoryType);
            // The repository type value is the label, so each repository type has its own success
            // count.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", driverRepositoryHash);
            driverRepositoryHash.remove("STATUS");//Removing the key to avoid unwanted data count
        // SUCCESS has no break, so after its total it falls into MODIFIED and also records the
        // driver count; a MODIFIED event skips the repository-type total.
        case "MODIFIED":    
            // The repository type value is used as a property name: with REPOSITORY_ set to "X",
            // the OS_DATA label is the value stored under key "X".
            driverRepositoryHash.put("OS_DATA", driverRepositoryProperties.getProperty(repositoryType));
            // DRIVER_COUNT must be present and numeric; its parsed value is passed as the amount,
            // with the final flag false.
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",driverRepositoryHash,Integer.parseInt(driverRepositoryProperties.get("DRIVER_COUNT").toString()),false);
            break;
        case "COMPUTER_COUNT":
            driverRepositoryHash.put("STATUS",status);
            // The literal status COMPUTER_COUNT is counted once before the OS-data records.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", driverRepositoryHash);
            driverRepositoryHash.remove("STATUS");//Removing the key to avoid unwanted data count
            // The DRIVER_COLLECTION_SUCCEED value is used as a label and goes up by one.
            driverRepositoryHash.put("OS_DATA", driverRepositoryProperties.get("DRIVER_COLLECTION_SUCCEED"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",driverRepositoryHash);
            driverRepositoryHash.put("OS_DATA", driverRepositoryProperties.get("MODEL_COUNT"));
            // Here the MODEL_COUNT value is the label and DRIVER_COUNT the amount, with the flag
            // true, while the MODIFIED path passes false for DRIVER_COUNT.
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",driverRepositoryHash,Integer.parseInt(driverRepositoryProperties.get("DRIVER_COUNT").toString()),true);
            break;
        case "DRIVER_REPO_SIZE":
            driverRepositoryHash.put("OS_DATA", driverRepositoryProperties.get("LOCAL_OFFICE_DRIVER_SIZE"));
            // Each size value is both the label and the amount; a LOCAL_OFFICE_DRIVER_SIZE of "40"
            // is recorded under label "40" with amount 40.
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",driverRepositoryHash,Integer.parseInt(driverRepositoryProperties.get("LOCAL_OFFICE_DRIVER_SIZE").toString()), false);
            driverRepositoryHash.put("OS_DATA", driverRepositoryProperties.get("REMOTE_OFFICE_DRIVER_SIZE"));
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", driverRepositoryHash, Integer.parseInt(driverRepositoryProperties.get("REMOTE_OFFICE_DRIVER_SIZE").toString()), false);
            break;
        case "BLOCKED_DRIVER_COUNT":
            driverRepositoryHash.remove("STATUS");//Removing the key to avoid unwanted data count
            driverRepositoryHash.put("OS_DATA", "BLOCKED_DRIVER_COUNT");
            // Each blocked driver event adds one to the fixed BLOCKED_DRIVER_COUNT label and one
            // to a label named by its driver class.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", driverRepositoryHash);
            driverRepositoryHash.put("OS_DATA", driverRepositoryProperties.getProperty("BLOCKED_DRIVER_CLASS_"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", driverRepositoryHash);
            break;
        case "DRIVER_COLLECTION_DC_AGENT":
            driverRepositoryHash.remove("STATUS");//Removing the key to avoid unwanted data count
            // The collection status value is the OS-data label, raised by one per event.
            driverRepositoryHash.put("OS_DATA", driverRepositoryProperties.get("DRIVER_COLLECTION_STATUS"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", driverRepositoryHash);
            break;
        case "DEPLOYMENT_DRIVER_INSTALLATION" :
            // Each of the three maps is optional; an absent key gives an empty map and its loop
            // does nothing. The raw HashMap cast does not check element types, so entries of
            // another type fail with ClassCastException during iteration.
            Map<String,Integer> driverStatusMap=driverRepositoryProperties.containsKey("INSTALLED_DRIVER_STATUS_COUNT") ? (HashMap)driverRepositoryProperties.get("INSTALLED_DRIVER_STATUS_COUNT"):new HashMap<String,Integer>();
            Map<String,Integer> deviceStatusMap=driverRepositoryProperties.containsKey("INSTALLED_DEVICE_STATUS_COUNT") ? (HashMap)driverRepositoryProperties.get("INSTALLED_DEVICE_STATUS_COUNT"):new HashMap<String,Integer>();
            Map<List<Object>,Integer> driverErrorCodeCountMap=driverRepositoryProperties.containsKey("INSTALLED_DRIVER_ERROR_COUNT") ? (HashMap)driverRepositoryProperties.get("INSTALLED_DRIVER_ERROR_COUNT"):new HashMap<List<Object>,Integer>();
            driverRepositoryHash.remove("STATUS");//Removing the key to avoid unwanted data count
            for (Map.Entry<String,Integer> entrySet : driverStatusMap.entrySet()) {
                // Driver status names become OS_DATA labels, each with its tallied count as the
                // amount and the flag true.
                driverRepositoryHash.put("OS_DATA",entrySet.getKey());
                OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", driverRepositoryHash, entrySet.getValue(), true);
            }
            for (Map.Entry<String,Integer> entrySet : deviceStatusMap.entrySet()) {
                // Device status names are recorded the same way in the same OS-data counter, so a
                // driver status and a device status with equal names land under one label.
                driverRepositoryHash.put("OS_DATA",entrySet.getKey());
                OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", driverRepositoryHash, entrySet.getValue(), true);
            }
            // OS_DATA is removed so the error records below carry only MODULE_ID, STATUS and the
            // two codes.
            driverRepositoryHash.remove("OS_DATA");//Removing the key to avoid unwanted data count
            for (Map.Entry<List<Object>,Integer> entrySet : driverErrorCodeCountMap.entrySet()) {
                driverRepositoryHash.put("STATUS", "DRIVER_INSTALLATION_FAILED");
                // Each key is a list holding the system error code at index 0 and the internal
                // code at index 1, so it needs at least two elements. Each distinct pair adds its
                // count to the error counter under DRIVER_INSTALLATION_FAILED.
                driverRepositoryHash.put("SYSTEM_ERROR_CODE",entrySet.getKey().get(0));
                driverRepositoryHash.put("INTERNAL_ERROR_CODE",entrySet.getKey().get(1));
                OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackErrorDataCount", driverRepositoryHash, entrySet.getValue(), true);
            }
            break;
            
        case "MANUAL_DRIVER_SHARE_ERROR":
        case "AUTOMATED_DRIVER_SHARE_ERROR":
            // Share errors go only to the error counter, keyed by the raw status and the two
            // codes.
            driverRepositoryHash.put("STATUS", status);
            driverRepositoryHash.put("SYSTEM_ERROR_CODE", driverRepositoryProperties.get("SYSTEM_ERROR_CODE"));
            driverRepositoryHash.put("INTERNAL_ERROR_CODE", driverRepositoryProperties.get("INTERNAL_ERROR_CODE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", driverRepositoryHash);
            break;
        }
    }

    /**
     * Records remote office events for module 8: enabling and disabling, image repository counts
     * per office, distribution server install results, and image and package replication results.
     * Statuses not listed record nothing.
     */
    @Override
    public void processRemoteOfficeStatus(Properties remoteOfficeProperties) throws Exception {
        Hashtable<String,Object> remoteOfficeHash = new Hashtable<String,Object>();
        String status = remoteOfficeProperties.getProperty("STATUS");
        remoteOfficeHash.put("MODULE_ID",8);
        switch (status) {
        case "OSD_RO_ENABLED":
            
            remoteOfficeHash.put("STATUS","OSD_RO_ENABLED");
            // The OSD_RO_ENABLED count rises here and is lowered again by an OSD_RO_DISABLED
            // event.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", remoteOfficeHash);
            
            remoteOfficeHash.remove("STATUS");//Removing the key to avoid unwanted data count
            
            // The label joins a prefix with the office id: BRANCH_OFFICE_ID 5 gives
            // "IMAGE_REPO_COUNT_BY_RO_5". ShareRepository supplies the amount, and
            // IMAGE_REPO_ADDED later raises the same label by one.
            remoteOfficeHash.put("OS_DATA","IMAGE_REPO_COUNT_BY_RO_"+ remoteOfficeProperties.get("BRANCH_OFFICE_ID"));
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",remoteOfficeHash,Integer.parseInt(remoteOfficeProperties.get("ShareRepository").toString()),false);
            
            break;
        case "OSD_RO_DISABLED":
            // Disabling reuses the OSD_RO_ENABLED label with decrementDataCount, so the enabled
            // count goes down instead of a separate disabled count going up.
            remoteOfficeHash.put("STATUS","OSD_RO_ENABLED");
            OSDMETrackUtil.getInstance().decrementDataCount("OSDMETrackDataCount", remoteOfficeHash);
            break;
        case "IMAGE_REPO_ADDED":
            remoteOfficeHash.put("OS_DATA","IMAGE_REPO_COUNT_BY_RO_"+ remoteOfficeProperties.get("BRANCH_OFFICE_ID"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", remoteOfficeHash);
            break;
        case "DS_INSTALL_FAILED":
        case "DS_UNINSTALL_FAILED":
            remoteOfficeHash.put("STATUS",status);
            remoteOfficeHash.put("SYSTEM_ERROR_CODE",remoteOfficeProperties.get("SYSTEM_ERROR_CODE"));
            remoteOfficeHash.put("INTERNAL_ERROR_CODE",remoteOfficeProperties.get("INTERNAL_ERROR_CODE"));
            // Install and uninstall failures are counted only in the error counter, under the raw
            // status with both codes.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", remoteOfficeHash);
            remoteOfficeHash.remove("SYSTEM_ERROR_CODE");//Removing the key to avoid unwanted data count
            remoteOfficeHash.remove("INTERNAL_ERROR_CODE");//Removing the key to avoid unwanted data count
            remoteOfficeHash.remove("STATUS");//Removing the key to avoid unwanted data count
            break;
        case "DS_INSTALL_SUCCESS":
        case "DS_UNINSTALL_SUCCESS":
            remoteOfficeHash.put("STATUS",status);
            // Install and uninstall successes add one count under their own status name.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", remoteOfficeHash);
            break;
        case "IMAGE_REPLICATION_FAILED":
            remoteOfficeHash.put("STATUS",status);
            remoteOfficeHash.put("SYSTEM_ERROR_CODE",remoteOfficeProperties.get("SYSTEM_ERROR_CODE"));
            remoteOfficeHash.put("INTERNAL_ERROR_CODE",remoteOfficeProperties.get("INTERNAL_ERROR_CODE"));
            // An image replication failure is recorded only as an error, with no total in
            // OSDMETrackDataCount.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", remoteOfficeHash);
            break;
        case "IMAGE_REPLICATION_SUCCESS":
        case "IMAGE_REPLICATION_SUCCESS_MANUALLY":
            remoteOfficeHash.put("STATUS",status);
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", remoteOfficeHash);
            
            remoteOfficeHash.remove("STATUS");//Removing the key to avoid unwanted data count
            
            //To get total image count by RO
            remoteOfficeHash.put("OS_DATA",remoteOfficeProperties.get("IMAGE_COUNT_BY_RO"));
            // Three OS-data records follow. The IMAGE_COUNT_BY_RO value is a per-office label, the
            // literal IMAGE_COUNT_BY_REPO is an overall label, and the IMAGE_COUNT_BY_REPO value
            // is a per-repository label. Each goes up by one.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",remoteOfficeHash);
            
            //To get total image count by repository
            remoteOfficeHash.put("OS_DATA","IMAGE_COUNT_BY_REPO");
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",remoteOfficeHash);
            
            remoteOfficeHash.put("OS_DATA",remoteOfficeProperties.get("IMAGE_COUNT_BY_REPO"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",remoteOfficeHash);
            break;
        case "PACKAGE_REPLICATION_SUCCESS":
            
            remoteOfficeHash.put("STATUS", status);
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", remoteOfficeHash);

            remoteOfficeHash.remove("STATUS");// Removing the key to avoid
                                              // unwanted data count

            // To get total package count by RO
            remoteOfficeHash.put("OS_DATA", remoteOfficeProperties.get("PACKAGE_COUNT_BY_RO"));
            // The PACKAGE_COUNT_BY_RO value serves as the per-office label and goes up by one for
            // each replication success.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", remoteOfficeHash);
            break;
        case "PACKAGE_REPLICATION_FAILED":
            remoteOfficeHash.put("STATUS", status);
            remoteOfficeHash.put("SYSTEM_ERROR_CODE", remoteOfficeProperties.get("SYSTEM_ERROR_CODE"));
            remoteOfficeHash.put("INTERNAL_ERROR_CODE", remoteOfficeProperties.get("INTERNAL_ERROR_CODE"));
            // A package replication failure is recorded only in the error counter.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", remoteOfficeHash);
            break;
        }
    }

    /**
     * Records deployment task creation for module 5. An event with WOL_ENABLED_TARGET_COUNT
     * records only that target count. Any other event counts its STATUS, then one label for each
     * task-kind flag whose string value is "true", and a user-migration label when that key is
     * present.
     */
    @Override
    public void processDeploymentTaskStatus(Properties deploymentTaskProperties) throws Exception {
        Hashtable<String,Object> deploymentTaskHash = new Hashtable<String,Object>();
        
        deploymentTaskHash.put("MODULE_ID",5);
        // The two branches exclude each other, so a WOL target event never counts a STATUS or task
        // flags.
        if(deploymentTaskProperties.containsKey("WOL_ENABLED_TARGET_COUNT"))
        {
            //To get number of targets added with WOL enabled
            deploymentTaskHash.put("OS_DATA","WOL_ENABLED_TARGET");
            // The count must parse as an int; it is passed as the amount for the fixed
            // WOL_ENABLED_TARGET label with the flag true.
            int count = Integer.parseInt(deploymentTaskProperties.get("WOL_ENABLED_TARGET_COUNT").toString());
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",deploymentTaskHash,count,true);
            deploymentTaskHash.remove("STATUS");//Removing the key to avoid unwanted data count
        }
        else
        {
        // STATUS must be present here; a null from getProperty makes Hashtable.put throw.
        deploymentTaskHash.put("STATUS", deploymentTaskProperties.getProperty("STATUS"));
        OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", deploymentTaskHash);
        
        deploymentTaskHash.remove("STATUS");//Removing the key to avoid unwanted data count
        
        //Task counts
        if(deploymentTaskProperties.containsKey("SCHEDULED_TASK_CREATED_COUNT"))
        {
            //Scheduled task count
            if (Boolean.parseBoolean(deploymentTaskProperties.get("SCHEDULED_TASK_CREATED_COUNT").toString())) {
                deploymentTaskHash.put("STATUS", "SCHEDULED_TASK_CREATED_COUNT");
                // The flag's own key name is the label, and STATUS is removed right after so that
                // each flag is counted alone.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", deploymentTaskHash);
                deploymentTaskHash.remove("STATUS");// Removing the key to avoid unwanted data count
            }
            //Unicast task count
            if (Boolean.parseBoolean(deploymentTaskProperties.get("UNICAST_TASK_COUNT").toString())) {
                deploymentTaskHash.put("STATUS", "UNICAST_TASK_COUNT");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", deploymentTaskHash);
                deploymentTaskHash.remove("STATUS");// Removing the key to avoid unwanted data count
            }
            //WOL enabled task count
            if (Boolean.parseBoolean(deploymentTaskProperties.get("WOL_ENABLED_TASK_CREATED_COUNT").toString())) {
                deploymentTaskHash.put("STATUS", "WOL_ENABLED_TASK_CREATED_COUNT");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", deploymentTaskHash);
                deploymentTaskHash.remove("STATUS");// Removing the key to avoid unwanted data count
            }
        }

        //Instant task count
        if (deploymentTaskProperties.containsKey("INSTANT_TASK_CREATED_COUNT")
                && Boolean.parseBoolean(deploymentTaskProperties.get("INSTANT_TASK_CREATED_COUNT").toString())) {
            // Instant tasks are checked outside the scheduled block, so they are counted even when
            // SCHEDULED_TASK_CREATED_COUNT is absent.
            deploymentTaskHash.put("STATUS", "INSTANT_TASK_CREATED_COUNT");
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", deploymentTaskHash);
            deploymentTaskHash.remove("STATUS");// Removing the key to avoid unwanted data count
        }
        //User profile migration
        if (deploymentTaskProperties.containsKey("USER_MIGRATION_STATE")) {
            // The presence of USER_MIGRATION_STATE alone counts the fixed migration label; its
            // value is not read.
            deploymentTaskHash.put("STATUS", "USER_PROFILE_MIGRATION");
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", deploymentTaskHash);
            deploymentTaskHash.remove("STATUS");// Removing the key to avoid unwanted data count
        }
        }
    }

    /**
     * Records image deployment outcomes for module 4. SUCCESS and FAILED fan out into type,
     * architecture, option and target-hardware records plus local, remote and standalone labels.
     * Sub-step failures go only to the error counter, many sub-step and stop statuses add a single
     * count, and POST_DEPLOYMENT_SUCCESS records a shorter set. Statuses not listed record
     * nothing.
     */
    @Override
    public void processDeploymentStatus(Properties deploymentProperties) throws Exception {
        Hashtable<String, Object> imageDeploymentHash = new Hashtable<>();
        String status = deploymentProperties.getProperty("STATUS");
        imageDeploymentHash.put("MODULE_ID", 4);
        imageDeploymentHash.put("STATUS", status);
        switch (status) {
            case "SUCCESS":
                // With STATUS "SUCCESS", this is the deployment success total.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);

                // Deployment type Sysprep or Clone
                imageDeploymentHash.put("STATUS", deploymentProperties.getProperty("OS_TYPE"));
                // OS_TYPE, ARCHITECTURE and the optional direct-deployment and match-type values
                // overwrite STATUS one after another, adding one count under each label.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);

                // Architecture 32-bit or 64-bit
                imageDeploymentHash.put("STATUS", deploymentProperties.getProperty("ARCHITECTURE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);

                // Direct deployment
                if (deploymentProperties.containsKey("DIRECT_DEPLOYMENT")) {
                    imageDeploymentHash.put("STATUS", deploymentProperties.getProperty("DIRECT_DEPLOYMENT"));
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                }

                // Computer Match Type
                if (deploymentProperties.containsKey("COMPUTER_MATCH_TYPE")) {
                    imageDeploymentHash.put("STATUS", deploymentProperties.getProperty("COMPUTER_MATCH_TYPE"));
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                }
                // Removing the key to avoid unwanted data count
                imageDeploymentHash.remove("STATUS");

                // Target OS Name
                imageDeploymentHash.put("OS_DATA", deploymentProperties.getProperty("OS_NAME"));
                // After STATUS is removed, six OS-data records follow, and each put replaces the
                // previous OS_DATA value.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);

                // Image Repository
                imageDeploymentHash.put("OS_DATA", deploymentProperties.getProperty("REPOSITORY_"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);

                // Target Bios Mode
                imageDeploymentHash.put("OS_DATA", deploymentProperties.getProperty("BIOS_MODE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);

                // Target Hard disk size
                imageDeploymentHash.put("OS_DATA", deploymentProperties.get("HARD_DISK_SIZE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);

                // Target Disk Drive Type MBR or GPT
                imageDeploymentHash.put("OS_DATA", deploymentProperties.getProperty("DISK_DRIVE_TYPE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);

                // Secure boot status
                imageDeploymentHash.put("OS_DATA", deploymentProperties.getProperty("SECURE_BOOT"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);

                // TransferMode
                if (Integer.parseInt(deploymentProperties.get("TRANSFER_MODE").toString()) == 2) {
                    // OS_DATA still holds the secure-boot value here. Each flag block removes it
                    // on its own because any of them may be the first to run, so the record
                    // carries STATUS only.
                    imageDeploymentHash.remove("OS_DATA");
                    imageDeploymentHash.put("STATUS", "MUTLICAST_DEPLOYMENT_SUCCESS");
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                }

                // Shrunk Deployment
                if ((boolean) deploymentProperties.get("SHRINK_DEPLOYMENT")) {
                    imageDeploymentHash.remove("OS_DATA");
                    imageDeploymentHash.put("STATUS", "SHRINK_DEPLOYMENT_SUCCESS");
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                }

                // Every successful deployment lands in exactly one of local or remote.
                // REMOTE_OFFICE_ID must be non-null and is compared with equals, so only a value
                // of the same type as OSDConstants.LOCAL_OFFICE can count as local.
                if (deploymentProperties.get("REMOTE_OFFICE_ID").equals(OSDConstants.LOCAL_OFFICE)) {
                    imageDeploymentHash.remove("OS_DATA");
                    imageDeploymentHash.put("STATUS", "LOCAL_OFFICE_DEPLOYMENT_SUCCESS");
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                } else {
                    imageDeploymentHash.remove("OS_DATA");
                    imageDeploymentHash.put("STATUS", "REMOTE_OFFICE_DEPLOYMENT_SUCCESS");
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                }
                if (deploymentProperties.containsKey("STANDALONE_DEPLOYMENT")
                        && (boolean) deploymentProperties.get("STANDALONE_DEPLOYMENT")) {
                    imageDeploymentHash.remove("OS_DATA");
                    imageDeploymentHash.put("STATUS", "STANDALONE_DEPLOYMENT_SUCCESS");
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                }
                break;
            case "FAILED":
                // STATUS is "FAILED" here, so the failure total comes first and the error record
                // then shares that STATUS.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                imageDeploymentHash.put("SYSTEM_ERROR_CODE", deploymentProperties.get("SYSTEM_ERROR_CODE"));
                imageDeploymentHash.put("INTERNAL_ERROR_CODE", deploymentProperties.get("INTERNAL_ERROR_CODE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", imageDeploymentHash);
                // Removing the key to avoid unwanted data count
                imageDeploymentHash.remove("SYSTEM_ERROR_CODE");
                imageDeploymentHash.remove("INTERNAL_ERROR_CODE");
                // Direct deployment
                if (deploymentProperties.containsKey("DIRECT_DEPLOYMENT")) {
                    imageDeploymentHash.put("STATUS", deploymentProperties.getProperty("DIRECT_DEPLOYMENT"));
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                }

                // Computer Match Type
                if (deploymentProperties.containsKey("COMPUTER_MATCH_TYPE")) {
                    imageDeploymentHash.put("STATUS", deploymentProperties.getProperty("COMPUTER_MATCH_TYPE"));
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                }

                imageDeploymentHash.put("STATUS", deploymentProperties.getProperty("OS_TYPE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);

                // Architecture 32-bit or 64-bit
                imageDeploymentHash.put("STATUS", deploymentProperties.getProperty("ARCHITECTURE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);

                // Removing the key to avoid unwanted data count
                imageDeploymentHash.remove("STATUS");

                // Target OS Name
                imageDeploymentHash.put("OS_DATA", deploymentProperties.getProperty("OS_NAME"));
                // The same six target OS-data records as on success follow for failures.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);

                // Image Repository
                imageDeploymentHash.put("OS_DATA", deploymentProperties.getProperty("REPOSITORY_"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);

                // Target Bios Mode
                imageDeploymentHash.put("OS_DATA", deploymentProperties.getProperty("BIOS_MODE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);

                // Target Hard disk size
                imageDeploymentHash.put("OS_DATA", deploymentProperties.get("HARD_DISK_SIZE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);

                // Target Disk Drive Type MBR or GPT
                imageDeploymentHash.put("OS_DATA", deploymentProperties.getProperty("DISK_DRIVE_TYPE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
                
                // Secure boot status
                imageDeploymentHash.put("OS_DATA", deploymentProperties.getProperty("SECURE_BOOT"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);

                // Shrunk Deployment
                if ((boolean) deploymentProperties.get("SHRINK_DEPLOYMENT")) {
                    imageDeploymentHash.remove("OS_DATA");
                    imageDeploymentHash.put("STATUS", "SHRINK_DEPLOYMENT_FAILED");
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                }
                // Failures are split into local and remote labels by the same equals test as
                // successes.
                if (deploymentProperties.get("REMOTE_OFFICE_ID").equals(OSDConstants.LOCAL_OFFICE)) {
                    imageDeploymentHash.remove("OS_DATA");
                    imageDeploymentHash.put("STATUS", "LOCAL_OFFICE_DEPLOYMENT_FAILED");
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                } else {
                    imageDeploymentHash.remove("OS_DATA");
                    imageDeploymentHash.put("STATUS", "REMOTE_OFFICE_DEPLOYMENT_FAILED");
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                }
                if (deploymentProperties.containsKey("STANDALONE_DEPLOYMENT")
                        && (boolean) deploymentProperties.get("STANDALONE_DEPLOYMENT")) {
                    imageDeploymentHash.remove("OS_DATA");
                    imageDeploymentHash.put("STATUS", "STANDALONE_DEPLOYMENT_FAILED");
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                }
                break;
            case "OU_FAILED":
            case "LOCAL_USER_FAILED":
            case "DOMAIN_USER_FAILED":
            case "DOMAIN_CHANGE_FAILED":
            case "COMPUTER_NAME_CHANGE_FAILED":
            case "PACKAGE_FAILED":
            case "SID_CHANGE_FAILED":
            case "MBR_TO_GPT_FAILED":
                // Sub-step failures reach only the error counter, keyed by their own status and
                // the two codes; none adds to a total.
                imageDeploymentHash.put("SYSTEM_ERROR_CODE", deploymentProperties.get("SYSTEM_ERROR_CODE"));
                imageDeploymentHash.put("INTERNAL_ERROR_CODE", deploymentProperties.get("INTERNAL_ERROR_CODE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", imageDeploymentHash);
                break;
            case "USMT_DEPLOYMENT_COUNT":
            case "MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT":
            case "PASSCODE_SUCCESS":
            case "PASSCODE_FAILED":
            case "USER_CRED_SUCCESS":
            case "USER_CRED_FAILED":
            case "DIRECT_DEPLOYMENT_SUCCESS":
            case "DIRECT_DEPLOYMENT_FAILED":
            case "DEPLOYMENT_RECONNECT_STOP":
            case "DEPLOYMENT_FORCE_STOP":
            case "DEPLOYMENT_STOP":
            case "SD_POST_DEPLOYMENT_STARTED":
            case "MUTLICAST_DEPLOYMENT_START":
            case "OU_SUCCESS":
            case "LOCAL_USER_SUCCESS":
            case "DOMAIN_USER_SUCCESS":
            case "DOMAIN_CHANGE_SUCCESS":
            case "COMPUTER_NAME_CHANGE_SUCCESS":
            case "PACKAGE_SUCCESS":
            case "SID_CHANGE_SUCCESS":
            case "MBR_TO_GPT_SUCCESS":
                // Each of these statuses adds one count under its own raw name, with nothing else
                // recorded.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                break;
            case "POST_DEPLOYMENT_SUCCESS":
                // This success total is followed only by type and architecture labels and OS-name
                // and repository records; the hardware records of the full SUCCESS path are not
                // added.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                // Deployment type Sysprep or Clone
                imageDeploymentHash.put("STATUS", deploymentProperties.getProperty("OS_TYPE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);

                // Architecture 32-bit or 64-bit
                imageDeploymentHash.put("STATUS", deploymentProperties.getProperty("ARCHITECTURE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);

                // Removing the key to avoid unwanted data count
                imageDeploymentHash.remove("STATUS");

                // Target OS Name
                imageDeploymentHash.put("OS_DATA", deploymentProperties.getProperty("OS_NAME"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);

                // Image Repository
                imageDeploymentHash.put("OS_DATA", deploymentProperties.getProperty("REPOSITORY_"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
                // A standalone post-deployment success adds its own label when the Boolean flag is
                // true.
                if (deploymentProperties.containsKey("STANDALONE_DEPLOYMENT")
                        && (boolean) deploymentProperties.get("STANDALONE_DEPLOYMENT")) {
                    imageDeploymentHash.remove("OS_DATA");
                    imageDeploymentHash.put("STATUS", "SD_POST_DEPLOYMENT_SUCCESS");
                    OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", imageDeploymentHash);
                }
                break;
        }
    }

    /**
     * Records driver replication to remote offices for module 9. Success adds its own count and a
     * shared replication count. Failure adds an error record under that shared label. Other
     * statuses record nothing.
     */
    @Override
    public void processRemoteOfficeDriverReplStatus(Properties remoteOfficeProperties) throws Exception {
        Hashtable<String,Object> remoteOfficeHash = new Hashtable<String,Object>();
        String status = remoteOfficeProperties.getProperty("STATUS");
        remoteOfficeHash.put("MODULE_ID",9);
        switch (status) {
        case "DRIVER_REPLICATION_SUCCESS":
            remoteOfficeHash.put("STATUS",status);
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", remoteOfficeHash);
            
            remoteOfficeHash.remove("STATUS");//Removing the key to avoid unwanted data count
            
            //To get total driver replication count by remote office
            remoteOfficeHash.put("STATUS","DRIVER_REPL_COUNT_BY_RO_");
            // The label is fixed, with no office id appended, so all offices add to the same
            // replication count.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", remoteOfficeHash);
            break;
        case "DRIVER_REPLICATION_FAILED":
            remoteOfficeHash.put("SYSTEM_ERROR_CODE",remoteOfficeProperties.get("SYSTEM_ERROR_CODE"));
            remoteOfficeHash.put("INTERNAL_ERROR_CODE",remoteOfficeProperties.get("INTERNAL_ERROR_CODE"));
            remoteOfficeHash.put("STATUS","DRIVER_REPL_COUNT_BY_RO_");
            // The failure's STATUS is the shared replication label rather than the failed status,
            // and it goes only to the error counter.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", remoteOfficeHash);
            break;
        }
    }

    /**
     * Records share repository events for module 10: access and create successes add a count under
     * their status, and the share errors add an error record. Other statuses record nothing.
     */
    @Override
    public void processShareRepositoryStatus(Properties shareRepositoryProperties) throws Exception {
        Hashtable<String, Object> shareRepoHash = new Hashtable<>();
        // get and toString accept any non-null STATUS object, but an absent STATUS throws
        // NullPointerException.
        String status = shareRepositoryProperties.get("STATUS").toString();
        shareRepoHash.put("STATUS", status );
        shareRepoHash.put("MODULE_ID", 10);
        switch(status) {
        
        case "SHARE_WITH_IP_COUNT":
        case "SHARE_WITH_FQDN_COUNT":
        case "SHARE_ACCESS_USING_COMPUTER_NAME_COUNT":
        case "SHARE_ACCESS_USING_FQDN_COUNT":
        case "SHARE_WITH_COMPUTER_NAME_COUNT":
        case "SHARE_ACCESS_USING_IP_COUNT":
        case "IMAGE_CREATOR_SHARE_SUCCESS":
        case "CREATE_SUCCESS":
            // These statuses each add one count under their own name.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", shareRepoHash);
            break;
            
        case "SHARE_ERROR":
        case "SHARE_REPO_NOT_ENOUGH_SPACE":
        case "IMAGE_CREATOR_SHARE_ERROR":
        case "CREATE_SHARE_ERROR":
            shareRepoHash.put("SYSTEM_ERROR_CODE", shareRepositoryProperties.get("SYSTEM_ERROR_CODE"));
            shareRepoHash.put("INTERNAL_ERROR_CODE", shareRepositoryProperties.get("INTERNAL_ERROR_CODE"));
            // Share errors are counted only in the error counter, under the raw status with both
            // codes.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", shareRepoHash);
            break;
        }
    }

    /**
     * Records vendor driver download and media events for module 14. Both case groups add one
     * count under the raw status; the grouping has no effect on what is stored, and the default
     * ignores any other status.
     */
    @Override
    public void processDriverStatus(Properties driverStatusProperties) throws Exception {
        Hashtable<String, Object> driverStatusHash = new Hashtable<>();
        String status = driverStatusProperties.getProperty("STATUS");
        driverStatusHash.put("MODULE_ID", 14);
        driverStatusHash.put("STATUS", status);
        switch(status) {
        // Automated Vendor driver
        case "AUTOMATIC_VENDOR_DRIVER_FILE_DOWNLOAD_FAILED":
        case "VENDOR_DRIVER_FAILED_TO_ADDED_TO_MEDIA":
        case "VENDOR_DRIVER_404_FILE_NOT_FOUND":
        case "VENDOR_DRIVER_EXTRACTION_FAILED":
        case "INTERNET_OR_VENDOR_DRIVER_HOST_NOT_FOUND":
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", driverStatusHash);
            break;
        case "AUTOMATIC_VENDOR_DRIVER_FILE_DOWNLOAD_SUCCESS":
        case "MEDIA_CREATED_WITH_BOTH_DRIVERS":
        case "VENDOR_DRIVER_FILE_DELETE_SUCCESS" :
        case "VENDOR_DRIVER_FILE_DOWNLOAD_RETRY_SUCCESS" :
        case "VENDOR_DRIVER_FILE_UPLOAD_FAILED" :
        case "VENDOR_DRIVER_FILE_UPLOAD_SUCCESS" :
        case "MEDIA_CREATED_WITH_REPOSITORY_DRIVERS_ONLY":
        case "VENDOR_DRIVER_ADDED_TO_MEDIA" :
        case "INVALID_DOWNLOAD_CHECKSUM" : 
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", driverStatusHash);
            break;
        default:
            break;
        }
    }

    /**
     * Records user state migration events for module 11. Backup and restore outcomes fan out into
     * type, architecture, OS, user-count, office, encryption and, for backup success, settings and
     * size records. An agent install failure adds a total and an error record, and any other
     * status adds one plain count.
     */
    @Override
    public void processUsmtStatus(Properties usmtProperties) throws Exception {
        Hashtable<String,Object> usmtHash = new Hashtable<String,Object>();
        String status=usmtProperties.getProperty("STATUS");
        usmtHash.put("MODULE_ID", 11);
        usmtHash.put("STATUS", status);
        switch(status) {
        case "USMT_AGENT_INSTALL_FAILED":
            // The failed install is counted under its status first; STATUS is then replaced by
            // USMT_AGENT_INSTALL_STATUS for the error record.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);
            usmtHash.put("STATUS", usmtProperties.get("USMT_AGENT_INSTALL_STATUS"));
            usmtHash.put("SYSTEM_ERROR_CODE",usmtProperties.get("SYSTEM_ERROR_CODE"));
            usmtHash.put("INTERNAL_ERROR_CODE",usmtProperties.get("INTERNAL_ERROR_CODE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", usmtHash);
            break;
        case "USMT_BACKUP_FAILED":
            
            //Total
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);
            
            //Errorcode
            usmtHash.put("SYSTEM_ERROR_CODE",usmtProperties.get("SYSTEM_ERROR_CODE"));
            usmtHash.put("INTERNAL_ERROR_CODE",usmtProperties.get("INTERNAL_ERROR_CODE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", usmtHash);

            usmtHash.remove("SYSTEM_ERROR_CODE");
            usmtHash.remove("INTERNAL_ERROR_CODE");

            //Deployment type Sysprep or Clone
            usmtHash.put("STATUS", "BACKUP_"+usmtProperties.getProperty("OS_TYPE"));
            // The prefix keeps backup labels apart from restore labels: OS_TYPE "X" gives
            // "BACKUP_X".
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);

            //Architecture 32-bit or 64-bit
            usmtHash.put("STATUS", "BACKUP_"+usmtProperties.getProperty("ARCHITECTURE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);

            //Removing the key to avoid unwanted data count
            usmtHash.remove("STATUS");
            
            //Target OS name
            usmtHash.put("OS_DATA", usmtProperties.getProperty("OS_NAME"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            
            //Image Repository
            usmtHash.put("OS_DATA", usmtProperties.getProperty("REPOSITORY_"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            
            usmtHash.put("OS_DATA", "BACKUP_FAILED_DOMAIN_USER_COUNT");
            // The cast requires DOMAIN_USER_COUNT to be an Integer object; a String throws
            // ClassCastException, unlike counts elsewhere in this class that are parsed with
            // parseInt.
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",usmtHash,(Integer) usmtProperties.get("DOMAIN_USER_COUNT"),true);

            usmtHash.put("OS_DATA", "BACKUP_FAILED_LOCAL_USER_COUNT");
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",usmtHash,(Integer) usmtProperties.get("LOCAL_USER_COUNT"),true);
            
            //Target
            if (usmtProperties.get("REMOTE_OFFICE_ID").equals(OSDConstants.LOCAL_OFFICE)) {
                usmtHash.put("OS_DATA", "USMT_BACKUP_FAILED_LO");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            }else {
                usmtHash.put("OS_DATA", "USMT_BACKUP_FAILED_RO");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            }
            
            //Backup failure encryption type
            int usmtEncryptionType = (Integer) usmtProperties.get("USMT_ENCRYPTION_TYPE");
            // Type 6 gives the label "BACKUP_FAILED_ENC_TYPE_AES_256"; an unmapped number gives
            // "BACKUP_FAILED_ENC_TYPE_NONE".
            usmtHash.put("OS_DATA","BACKUP_FAILED_" +getUSMTEncryptionTypeString(usmtEncryptionType));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",usmtHash);
            break;
        case "USMT_BACKUP_SUCCESS":
            //Total
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);

            //Deployment type Sysprep or Clone
            usmtHash.put("STATUS", "BACKUP_"+usmtProperties.getProperty("OS_TYPE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);

            //Architecture 32-bit or 64-bit
            usmtHash.put("STATUS", "BACKUP_"+usmtProperties.getProperty("ARCHITECTURE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);

            //Removing the key to avoid unwanted data count
            usmtHash.remove("STATUS");

            //Target OS name
            usmtHash.put("OS_DATA", usmtProperties.getProperty("OS_NAME"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);

            //Image Repository
            usmtHash.put("OS_DATA", usmtProperties.getProperty("REPOSITORY_"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);

            usmtHash.put("OS_DATA", "BACKUP_SUCCESS_DOMAIN_USER_COUNT");
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",usmtHash,(Integer) usmtProperties.get("DOMAIN_USER_COUNT"),true);

            usmtHash.put("OS_DATA", "BACKUP_SUCCESS_LOCAL_USER_COUNT");
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",usmtHash,(Integer) usmtProperties.get("LOCAL_USER_COUNT"),true);

            // Add to computer settings
            if ((boolean) usmtProperties.get("ADD_TO_COMPUTER_SETTINGS")) {
                usmtHash.put("OS_DATA", "ADD_TO_COMPUTER_SETTINGS");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            }

            // Target
            if (Long.valueOf(usmtProperties.get("REMOTE_OFFICE_ID").toString()).equals(OSDConstants.LOCAL_OFFICE)) {
                usmtHash.put("OS_DATA", "USMT_BACKUP_SUCCESS_LO");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            } else {
                usmtHash.put("OS_DATA", "USMT_BACKUP_SUCCESS_RO");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            }
            // The settings code must be an Integer. Codes 1, 2 and 3 map to all, domain-only and
            // local-only labels, and any other value adds nothing.
            int usmtUserSettings = (int) usmtProperties.get("USMT_USER_SETTINGS");
            switch (usmtUserSettings) {
            case 1:
                usmtHash.put("OS_DATA", "USMT_USER_SETTINGS_ALL_USERS");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
                break;
            case 2:
                usmtHash.put("OS_DATA", "USMT_USER_SETTINGS_ONLY_DOMAIN_USERS");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
                break;
            case 3:
                usmtHash.put("OS_DATA", "USMT_USER_SETTINGS_ONLY_LOCAL_USERS");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
                break;
            }
            //Total backup size in GB
            Long usmtFileSizeinGB = (long) usmtProperties.get("USMT_BACKUP_FILE_SIZE") / 1073741824;
            if(usmtFileSizeinGB < 1) {
            usmtHash.put("OS_DATA", "USMT_FILE_SIZE_LESS_THAN_1GB");
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            }else if(usmtFileSizeinGB >= 1 && usmtFileSizeinGB < 5) {
                usmtHash.put("OS_DATA", "USMT_FILE_SIZE_BETWEEN_1GB_AND_5GB");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            }else if(usmtFileSizeinGB >= 5 && usmtFileSizeinGB < 10) {
                usmtHash.put("OS_DATA", "USMT_FILE_SIZE_BETWEEN_5GB_AND_10GB");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            }else if(usmtFileSizeinGB >= 10) {
                usmtHash.put("OS_DATA", "USMT_FILE_SIZE_MORE_THAN_10GB");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            }
            // usmtEncryptionType was declared in the USMT_BACKUP_FAILED case. Java switch-block
            // scope lets this case use it, but it must be assigned here because that earlier
            // initializer does not run on this path.
            usmtEncryptionType = (int) usmtProperties.get("USMT_ENCRYPTION_TYPE");
            usmtHash.put("OS_DATA", "BACKUP_SUCCESS_" + getUSMTEncryptionTypeString(usmtEncryptionType));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            break;

        case "USMT_RESTORE_FAILED":
            //Total
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);

            //Errorcode
            usmtHash.put("SYSTEM_ERROR_CODE",usmtProperties.get("SYSTEM_ERROR_CODE"));
            usmtHash.put("INTERNAL_ERROR_CODE",usmtProperties.get("INTERNAL_ERROR_CODE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", usmtHash);

            usmtHash.remove("SYSTEM_ERROR_CODE");
            usmtHash.remove("INTERNAL_ERROR_CODE");

            //Deployment type Sysprep or Clone
            usmtHash.put("STATUS", "RESTORE_"+usmtProperties.getProperty("OS_TYPE"));
            // Restore labels take a RESTORE_ prefix, so OS_TYPE "X" gives "RESTORE_X", kept apart
            // from the backup counts.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);

            //Architecture 32-bit or 64-bit
            usmtHash.put("STATUS", "RESTORE_"+usmtProperties.getProperty("ARCHITECTURE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);

            //Removing the key to avoid unwanted data count
            usmtHash.remove("STATUS");
            
            // The label names the migration path: backup OS "A" and restore OS "B" give "A to B
            // FAILED"; an absent OS prints as "null".
            usmtHash.put("OS_DATA", usmtProperties.getProperty("USMT_BACKUP_OS")+" to "+usmtProperties.getProperty("USMT_RESTORE_OS")+" "+"FAILED");
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);

            usmtHash.put("OS_DATA", "RESTORE_FAILED_DOMAIN_USER_COUNT");
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",usmtHash,(Integer) usmtProperties.get("DOMAIN_USER_COUNT"),true);

            usmtHash.put("OS_DATA", "RESTORE_FAILED_LOCAL_USER_COUNT");
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",usmtHash,(Integer) usmtProperties.get("LOCAL_USER_COUNT"),true);
            
            //Target
            if (usmtProperties.get("REMOTE_OFFICE_ID").equals(OSDConstants.LOCAL_OFFICE)) {
                usmtHash.put("OS_DATA", "USMT_RESTORE_FAILED_LO");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            }else
            {
                usmtHash.put("OS_DATA", "USMT_RESTORE_FAILED_RO");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            }
            
            //Restore failure encryption type
            usmtEncryptionType = (Integer) usmtProperties.get("USMT_ENCRYPTION_TYPE");
            // INTERNAL_ERROR_CODE must be an Integer object here, because it is cast and unboxed
            // for the comparison. Code 181 with type 3 gives
            // "RESTORE_FAILED_ENC_TYPE_AES_NOT_SUPPORTED"; other codes give the plain
            // "RESTORE_FAILED_ENC_TYPE_AES".
            if((Integer) usmtProperties.get("INTERNAL_ERROR_CODE")==181) {//Encryption type not supported
                usmtHash.put("OS_DATA",new StringBuilder("RESTORE_FAILED_").append(getUSMTEncryptionTypeString(usmtEncryptionType)).append("_NOT_SUPPORTED").toString());
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",usmtHash); 
            }else
            {
                usmtHash.put("OS_DATA","RESTORE_FAILED_" + getUSMTEncryptionTypeString(usmtEncryptionType));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",usmtHash);
            }
            break;

        case "USMT_RESTORE_SUCCESS":
            //Total
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);

            //Deployment type Sysprep or Clone
            usmtHash.put("STATUS", "RESTORE_"+usmtProperties.getProperty("OS_TYPE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);

            //Architecture 32-bit or 64-bit
            usmtHash.put("STATUS", "RESTORE_"+usmtProperties.getProperty("ARCHITECTURE"));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", usmtHash);

            //Removing the key to avoid unwanted data count
            usmtHash.remove("STATUS");
            
            // Successful restores use the same path label form with "SUCCESS" in place of
            // "FAILED".
            usmtHash.put("OS_DATA", usmtProperties.getProperty("USMT_BACKUP_OS")+" to "+usmtProperties.getProperty("USMT_RESTORE_OS")+" "+"SUCCESS");
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);

            usmtHash.put("OS_DATA", "RESTORE_SUCCESS_DOMAIN_USER_COUNT");
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",usmtHash,(Integer) usmtProperties.get("DOMAIN_USER_COUNT"),true);

            usmtHash.put("OS_DATA", "RESTORE_SUCCESS_LOCAL_USER_COUNT");
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",usmtHash,(Integer) usmtProperties.get("LOCAL_USER_COUNT"),true);

            //Target
            if (usmtProperties.get("REMOTE_OFFICE_ID").equals(OSDConstants.LOCAL_OFFICE)) {
                usmtHash.put("OS_DATA", "USMT_RESTORE_SUCCESS_LO");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            }else
            {
                usmtHash.put("OS_DATA", "USMT_RESTORE_SUCCESS_RO");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", usmtHash);
            }
            // A separate local is declared here, although usmtEncryptionType from the earlier case
            // would be in scope as well; both hold the same unboxed Integer.
            int usmt_encryption_type = (Integer) usmtProperties.get("USMT_ENCRYPTION_TYPE");
            usmtHash.put("OS_DATA","RESTORE_SUCCESS_" +getUSMTEncryptionTypeString(usmt_encryption_type));
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",usmtHash); 
            break;
        default:
            // Any USMT status not handled above still adds one count under its raw name, unlike
            // most handlers here, which ignore unknown statuses.
            OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",usmtHash);
            break;
        }
    }

    /**
     * Records standalone deployment task events for module 12. Task creation success adds a total
     * plus MAC address and settings amounts. Some failures go to the OS-data counter under a fixed
     * label, and the remaining listed statuses add one count under their own name. The default
     * ignores anything else.
     */
    @Override
    public void processStandaloneDeploymentTaskStatus(Properties sdTaskProperties) throws Exception {
        Hashtable<String, Object> sdTaskHash = new Hashtable<>();
        String status = sdTaskProperties.getProperty("STATUS");
        sdTaskHash.put("MODULE_ID", 12);
        sdTaskHash.put("STATUS", status);
        switch (status) {
            case "SD_TASK_CREATION_SUCCESS":
                // Creation success is counted under its status before STATUS is removed for the
                // OS-data amounts.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", sdTaskHash);
                
                sdTaskHash.remove("STATUS");
                
                sdTaskHash.put("OS_DATA", "SD_TASK_MAC_ADDRESS");
                // Both MAC values must be present and numeric; each is passed as the amount for a
                // fixed label with the flag true.
                OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", sdTaskHash, Integer.parseInt(sdTaskProperties.get("SD_TASK_MAC_ADDRESS").toString()), true);
                
                sdTaskHash.put("OS_DATA", "SD_TASK_MAC_SETTINGS");
                OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", sdTaskHash, Integer.parseInt(sdTaskProperties.get("SD_TASK_MAC_SETTINGS").toString()), true);
                break;
            case "SD_TASK_CREATION_FAILED" :
            case "SD_TASK_MEDIA_MODIFY_SUCCESS" :
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", sdTaskHash);
                break;
            case "SD_TASK_MEDIA_MODIFY_FAILED" :
                sdTaskHash.remove("STATUS");
                // Media failures are counted under OS_DATA in the OS-data counter with no error
                // codes, not in the error counter.
                sdTaskHash.put("OS_DATA", "SD_TASK_MEDIA_MODIFY_FAILED");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", sdTaskHash);
                break;
            case "SD_TASK_MEDIA_DOWNLOAD_SUCCESS" :
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", sdTaskHash);
                break;
            case "SD_TASK_MEDIA_DOWNLOAD_FAILED" :
                sdTaskHash.remove("STATUS");
                sdTaskHash.put("OS_DATA", "SD_TASK_MEDIA_DOWNLOAD_FAILED");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", sdTaskHash);
                break;
            case "SD_TASK_TOOL_CREATION_SUCCESS" :
                sdTaskHash.remove("STATUS");
                // The status is renamed to a fixed label before counting, so the raw
                // SD_TASK_TOOL_CREATION_SUCCESS name is never stored.
                sdTaskHash.put("STATUS", "SD_TASK_TOOL_CREATION_1");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", sdTaskHash);
                break;
            case "SD_TASK_TOOL_CREATION_FAILED" :
                sdTaskHash.remove("STATUS");
                // Tool creation failure likewise uses a fixed OS-data label instead of its raw
                // status.
                sdTaskHash.put("OS_DATA", "SD_TASK_TOOL_CREATION_FAILED_1");
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", sdTaskHash);
                break;
            case "SD_DEPLOYED_DRIVER_NETWORK" :
            case "SD_DEPLOYED_DRIVER_LOCAL" :
            case "SD_DEPLOYED_IMAGE_LOCAL" :
            case "SD_DEPLOYED_IMAGE_NETWORK" :
                // Each of the following groups adds one count under the raw status; the separate
                // groups store nothing different from one another.
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", sdTaskHash);
                break;
            case "OSD_DIRECT_DEPLOY_NO_ACCESS_SUCCESS":
            case "OSD_DIRECT_DEPLOY_NO_ACCESS_FAILED":
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", sdTaskHash);
                break;
            case "OSD_DIRECT_DEPLOY_VIEW_DOC_AND_NO_ACCESS_SUCCESS":
            case "OSD_DIRECT_DEPLOY_VIEW_DOC_AND_NO_ACCESS_FAILED":
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", sdTaskHash);
                break;
            case "OSD_DIRECT_DEPLOY_NOT_SELECTED_SUCCESS":
            case "OSD_DIRECT_DEPLOY_NOT_SELECTED_FAILED":
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", sdTaskHash);
                break;
            case "OSD_DIRECT_DEPLOY_SELECTED_SUCCESS":
            case "OSD_DIRECT_DEPLOY_SELECTED_FAILED":
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", sdTaskHash);
                break;
            case "OSD_DIRECT_DEPLOY_VIEW_DOC_AND_SELECTED_SUCCESS":
            case "OSD_DIRECT_DEPLOY_VIEW_DOC_AND_SELECTED_FAILED":
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", sdTaskHash);
                break;
            case "OSD_DIRECT_DEPLOY_VIEW_DOC_SUCCESS":
            case "OSD_DIRECT_DEPLOY_VIEW_DOC_FAILED":
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", sdTaskHash);
                break;
            default:
                break;
        }
    }
    
    /**
     * Records zero touch deployment events for module 15. Failures add a total and an error
     * record, target-count statuses add a parsed amount, and every other status adds one count
     * under its own name.
     */
    @Override
    public void processZeroTouchStatus(Properties zeroTouchStatusProperties) throws Exception {
        Hashtable<String, Object> ztdTaskHash = new Hashtable<>();
        String status = zeroTouchStatusProperties.getProperty("STATUS");
        ztdTaskHash.put("MODULE_ID", 15);
        switch (status) {
            case "ZTD_COMPONENT_INSTALLATION_COPY_FAILED":
            case "ZTD_COMPONENT_INSTALLATION_FAILED_LO_COUNT":
            case "ZTD_COMPONENT_INSTALLATION_FAILED_RO_COUNT":
            case "ZTD_MEDIA_REPLICATION_FAILURE":
            case "ZTD_MEDIA_DOWNLOAD_FAILED_COUNT" :
            case "ZTD_DEPLOYMENT_FAILED" :
                // STATUS is put inside each case because it is not seeded before the switch here.
                ztdTaskHash.put("STATUS", status);
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", ztdTaskHash);
                // The error codes are added after the total, so the total record carries STATUS
                // only.
                ztdTaskHash.put("SYSTEM_ERROR_CODE", zeroTouchStatusProperties.get("SYSTEM_ERROR_CODE"));
                ztdTaskHash.put("INTERNAL_ERROR_CODE", zeroTouchStatusProperties.get("INTERNAL_ERROR_CODE"));
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", ztdTaskHash);
                break;
            case "ZTD_ADD_TARGET_WITH_AD_DOMAIN_COUNT" :
            case "ZTD_ADD_TARGET_WITH_WG_DOMAIN_COUNT" :
                ztdTaskHash.put("STATUS", status);
                // This goes to OSDMETrackDataCount, not the OS-data counter, with
                // ZTD_TASK_TARGET_COUNT parsed as the amount and the flag true.
                OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackDataCount", ztdTaskHash, Integer.parseInt(zeroTouchStatusProperties.get("ZTD_TASK_TARGET_COUNT").toString()), true);
                break;
            default:
                // The default counts any status, so new zero touch statuses are recorded without a
                // code change.
                ztdTaskHash.put("STATUS", status);
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", ztdTaskHash);
                break;
        }
        
    }

    /**
     * Records license figures for module 16 by walking every property key. Six known count keys
     * pass their parsed values as amounts, a modification reason is counted as its own label, and
     * any other key is skipped.
     */
    @Override
    public void processLicenseDetailsStatus(Properties licenseDetailsProperties) throws Exception {
        // Enumeration order follows the Hashtable and is unspecified; a bad number throws after
        // earlier keys have already been recorded.
        Enumeration<Object> e = licenseDetailsProperties.keys();
        Hashtable<String,Object> licenseHash = new Hashtable<String,Object>();
        licenseHash.put("MODULE_ID", 16);
        while (e.hasMoreElements()) {
            String key = String.valueOf(e.nextElement());
            // String.valueOf turns any stored object into text so that parseInt and labels get a
            // String.
            Object value = String.valueOf(licenseDetailsProperties.get(key));
            switch(key) {
            case "TOTAL_RETRIEVAL_COUNT" :
            case "TOTAL_RETIREMENT_COUNT" :
            case "TOTAL_DUPLICATE_LICENSE_REMOVED" :
            case "NO_OF_TIMES_DUPLICATE_LICENSE_REMOVED":
                //Increment total retrieval and retirement count if it is updated
                licenseHash.put("OS_DATA", key);
                // These totals pass the flag true, with the key name as the label and the parsed
                // value as the amount.
                OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",licenseHash,Integer.parseInt(value.toString()),true);
                break;
            case "REGISTERED_LICENSE_COUNT" :
            case "LICENSE_USAGE" :
                //Put or update registered license count according to the license states
                licenseHash.put("OS_DATA", key);
                // The registered count and the usage pass the flag false, unlike the retrieval
                // totals above.
                OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",licenseHash,Integer.parseInt(value.toString()),false);
                break;
            case "LICENSE_MODIFICATION_REASON" :
                // The reason text itself is the label, so each distinct reason gets its own count.
                licenseHash.put("OS_DATA", value.toString());
                OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",licenseHash);
                break;
            }
        }
    }

    /**
     * Maps the numeric encryption setting to a label suffix: 1 to 6 give the listed 3DES and AES
     * names, and any other value, including 0 or a negative, gives ENC_TYPE_NONE.
     */
    private String getUSMTEncryptionTypeString(int usmtEncryptionType)
    {
        switch (usmtEncryptionType) {
        case 1:
            return "ENC_TYPE_3DES";
        case 2:
            return "ENC_TYPE_3DES_112";
        case 3:
            return "ENC_TYPE_AES";
        case 4:
            return "ENC_TYPE_AES_128";
        case 5:
            return "ENC_TYPE_AES_192";
        case 6:
            return "ENC_TYPE_AES_256";
        default:
            return "ENC_TYPE_NONE";
        }
    }

    /**
     * Counts one page click under its STATUS for module 13, with no filtering; a missing STATUS
     * throws at the Hashtable put.
     */
    @Override
    public void processPageClicks(Properties pageClickProperties) throws Exception {
        Hashtable<String,Object> pageClickHash = new Hashtable<String,Object>();
        String status = pageClickProperties.getProperty("STATUS");
        pageClickHash.put("MODULE_ID", 13);
        pageClickHash.put("STATUS", status);
        OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", pageClickHash);
        
    }

    /**
     * Records per-deployment driver and device installation tallies, also under module number 7.
     * Each map key goes into STATUS, not into OS_DATA as in the DEPLOYMENT_DRIVER_INSTALLATION
     * case, and is still sent to the OS-data counter. An absent map gives an empty loop.
     */
    @Override
    public void processDeploymentDeviceDriversInstallationStatus(Properties driverInstallationStatusProperties)
            throws Exception {
        Hashtable<String,Object> driverInstallationStatusHash=new Hashtable<String,Object>();
        driverInstallationStatusHash.put("MODULE_ID", 7);
        Map<String,Integer> driverStatusMap = driverInstallationStatusProperties.containsKey("INSTALLED_DRIVER_STATUS_COUNT") ? (HashMap)driverInstallationStatusProperties.get("INSTALLED_DRIVER_STATUS_COUNT"):new HashMap<String,Integer>();
        Map<String,Integer> deviceStatusMap = driverInstallationStatusProperties.containsKey("INSTALLED_DEVICE_STATUS_COUNT") ? (HashMap)driverInstallationStatusProperties.get("INSTALLED_DEVICE_STATUS_COUNT"):new HashMap<String,Integer>();
        for(Map.Entry<String,Integer> entrySet : driverStatusMap.entrySet()){
            // Each entry overwrites STATUS, so each call carries one status name with its tallied
            // amount and the flag true.
            driverInstallationStatusHash.put("STATUS", entrySet.getKey());
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", driverInstallationStatusHash, entrySet.getValue(), true);
        }
        for(Map.Entry<String,Integer> entrySet : deviceStatusMap.entrySet()){
            driverInstallationStatusHash.put("STATUS", entrySet.getKey());
            OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", driverInstallationStatusHash, entrySet.getValue(), true);
        }
        
    }
    /**
     * Records a communication error for module 17 straight into the error counter. STATUS and both
     * codes must be present, since Hashtable.put throws NullPointerException on a null value.
     */
    @Override
    public void processCommunicationStatus(Properties communicationStatus) throws Exception {
        Hashtable<String,Object> communicationHash=new Hashtable<String,Object>();
        communicationHash.put("MODULE_ID", 17);
        communicationHash.put("STATUS", communicationStatus.get("STATUS"));
        communicationHash.put("SYSTEM_ERROR_CODE", communicationStatus.get("SYSTEM_ERROR_CODE"));
        communicationHash.put("INTERNAL_ERROR_CODE", communicationStatus.get("INTERNAL_ERROR_CODE"));
        OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount", communicationHash);
    }
}
