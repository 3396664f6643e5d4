/*
 * Chooses and records the computer name an OS deployment gives a target machine, with
 * getMachineName as the entry point that tries sources in a fixed order: a per-machine MAC
 * setting, a name set on the deployment task, a name kept from an earlier run of the same
 * template, and finally a name built from the template's DynamicMachinePattern row. Patterns can
 * hold <SERIALNO>, <DEVICETYPE> and <ROCODE> placeholders, fitted into 15 characters, and brace
 * counter groups whose last used value is stored back on the pattern row. Names from most paths
 * are recorded in OSDMachineNameMappings, where one row per machine is flagged current, and a
 * non-empty result is saved to DeploymentToComputerName for a positive deployment id. The static
 * helpers that parse and step counter groups hold no state.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.factory.OSDApiFactoryProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DynamicMachineNameUtil {
    private static DynamicMachineNameUtil dynamicMachineNameUtil = null;
    private Logger osdLogger;
    /**
     * Same value as the "T" literal that getStartAndCounts stores as a group's count to mean no
     * upper bound, which checkValidIncrement tests with contains("T").
     */
    private static final String INIFINITECOUNT = "T";
    
    public DynamicMachineNameUtil() {
        this.osdLogger = Logger.getLogger("OSDLogger");
    }
    
    /**
     * Synchronized so two first calls cannot each create an instance; the constructor is still
     * public, so the lock on getMachineName only orders callers that share this instance.
     */
    public static synchronized DynamicMachineNameUtil getInstance() {
        if (DynamicMachineNameUtil.dynamicMachineNameUtil == null) {
            DynamicMachineNameUtil.dynamicMachineNameUtil = new DynamicMachineNameUtil();
        }
        return DynamicMachineNameUtil.dynamicMachineNameUtil;
    }
    
    
    /**
     * Looks for a mapping row whose assigned name equals computerName and returns false if one
     * exists, true if none does; a lookup failure is logged and also yields true.
     */
    public Boolean isComputerNameDuplicated(final String computerName) {
        try {
            final Criteria computerNameCrit = new Criteria(Column.getColumn("OSDMachineNameMappings", "COMPUTER_NAME_ASSIGNED"), computerName, QueryConstants.EQUAL, false);
            final DataObject dynamicMachineNameMapping = SyMUtil.getPersistence().get("OSDMachineNameMappings", computerNameCrit);
            if (!dynamicMachineNameMapping.isEmpty()) {
                return false;
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getting update Non Current ComputerName", e);
        }
        return true;
    }
    
    /**
     * Returns the template's pattern rows, or null when there are none or the lookup fails;
     * failures are logged and turned into null here rather than thrown.
     */
    public DataObject getDynamicMachinePattern(final Long templateID) throws Exception {
        try {
            final Criteria templateCrit = new Criteria(Column.getColumn("DynamicMachinePattern", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
            final DataObject dynamicMachineNameDO = SyMUtil.getPersistence().get("DynamicMachinePattern", templateCrit);
            if (dynamicMachineNameDO.isEmpty()) {
                return null;
            }
            return dynamicMachineNameDO;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getting Dynamic Machine Pattern", e);
            return null;
        }
    }
    
    /**
     * All three of machine, template and pattern flag must match. An empty result or a failure
     * returns null, which getExistingMachineName and addOrUpdateMacAddressNameHistory both treat
     * as no history.
     */
    public DataObject getMACAddressNameHistory(final Long machineId, final Long templateID, final Boolean isDynamicPatternName) throws Exception {
        try {
            Criteria machineCrit = new Criteria(Column.getColumn("OSDMachineNameMappings", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
            machineCrit = machineCrit.and(Column.getColumn("OSDMachineNameMappings", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
            machineCrit = machineCrit.and(Column.getColumn("OSDMachineNameMappings", "IS_DYNAMIC_MACHINE_NAME_PATTERN"), isDynamicPatternName, QueryConstants.EQUAL);
            final DataObject dynamicMachineNameDO = SyMUtil.getPersistence().get("OSDMachineNameMappings", machineCrit);
            if (dynamicMachineNameDO.isEmpty()) {
                return null;
            }
            return dynamicMachineNameDO;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getting MachineName Mappings", e);
            return null;
        }
    }
    
    /**
     * With isDynamicNamePattern TRUE this gives back the name a pattern produced earlier for this
     * machine and template, taken from the first matching row; null when there is none or on
     * error.
     */
    public String getExistingMachineName(final Long machineId, final Long templateID, final Boolean isDynamicNamePattern) {
        try {
            final DataObject dynamicMachineMappingDO = this.getMACAddressNameHistory(machineId, templateID, isDynamicNamePattern);
            if (dynamicMachineMappingDO == null || dynamicMachineMappingDO.isEmpty()) {
                return null;
            }
            return dynamicMachineMappingDO.getFirstValue("OSDMachineNameMappings", "COMPUTER_NAME_ASSIGNED").toString();
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getExistingMachineName:" + e);
            return null;
        }
    }
    
    /**
     * Reaches the target-machine row of the deployment's task by joining task info, target
     * machines, task status, the audit mapping and deployment details. The result is "" when
     * nothing matches, the stored name is empty, or the query fails, which getMachineName reads as
     * no task-specific name.
     */
    public String getTaskSpecificName(final Long machineId, final Long deploymentId) {
        String computerName = "";
        try {
            final SelectQuery specificNameQuery = (SelectQuery)new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
            specificNameQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskTargetMachines", new String[] { "DEPLOYMENT_TASK_ID" }, new String[] { "DEPLOYMENT_TASK_ID" }, Join.INNER_JOIN));
            specificNameQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[] { "DEPLOYMENT_TASK_ID" }, new String[] { "DEPLOYMENT_TASK_ID" }, Join.INNER_JOIN));
            specificNameQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[] { "TASK_STATUS_ID" }, new String[] { "TASK_STATUS_ID" }, Join.INNER_JOIN));
            specificNameQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, Join.INNER_JOIN));
            Criteria macAddressCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
            macAddressCrit = macAddressCrit.and(Column.getColumn("OSDTaskTargetMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
            specificNameQuery.setCriteria(macAddressCrit);
            specificNameQuery.addSelectColumn(Column.getColumn((String)null, "*"));
            final DataObject machineNameDO = SyMUtil.getPersistence().get(specificNameQuery);
            if (!machineNameDO.isEmpty()) {
                final Row targetRow = machineNameDO.getRow("OSDTaskTargetMachines");
                final String targetName = targetRow.get("COMPUTER_NAME_ASSIGNED").toString();
                if (targetName != null && !targetName.equals("")) {
                    computerName = targetName;
                }
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in fetching specific Task target", e);
        }
        return computerName;
    }
    
    /**
     * Stops at the first source that gives a name: MAC settings when templateOverride is 1, then
     * the deployment task, then a kept pattern name, then a newly built one. Exceptions inside are
     * logged and the name found so far is returned, so callers can receive "". Synchronized so the
     * read, increment and write of the pattern's LAST_MACHINE_NAME do not interleave between calls
     * on this instance.
     */
    public synchronized String getMachineName(String macAddress, final Long templateID, final Long deploymentId, String serviceTag, final String deviceCode, final String roCode, final Integer templateOverride, final String domainName, final int isAgentUIComputerNameRequest) throws Exception {
        String computerName = "";
        try {
            final Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, null);
            if (templateOverride == 1) {
                computerName = this.getMACComputerName(machineId);
                // For an agent UI request the MAC name is recorded as a non-pattern name and
                // returned at once, which also skips the DeploymentToComputerName save at the end
                // of the method.
                if (isAgentUIComputerNameRequest == 1) {
                    this.addOrUpdateMacAddressNameHistory(machineId, templateID, computerName, Boolean.FALSE);
                    return computerName;
                }
            }
            if (computerName == "") {
                computerName = this.getTaskSpecificName(machineId, deploymentId);
                if (computerName != "") {
                    // Recorded with the pattern flag FALSE, so it is not returned by the later
                    // lookup of kept pattern names, which asks for TRUE.
                    this.addOrUpdateMacAddressNameHistory(machineId, templateID, computerName, Boolean.FALSE);
                }
                else {
                    final DataObject dynamicMachineNameDO = this.getDynamicMachinePattern(templateID);
                    if (dynamicMachineNameDO != null && !dynamicMachineNameDO.isEmpty()) {
                        final Row dynamicMachineNameRow = dynamicMachineNameDO.getRow("DynamicMachinePattern");
                        // With reset not allowed, a machine redeployed with the same template gets
                        // back the name a pattern gave it before instead of advancing the counter;
                        // with reset allowed a new name is built each time.
                        final Boolean isResetAllowed = Boolean.valueOf(dynamicMachineNameRow.get("IS_RESET_ALLOWED").toString());
                        if (!isResetAllowed) {
                            computerName = this.getExistingMachineName(machineId, templateID, Boolean.TRUE);
                            computerName = ((computerName == null) ? "" : computerName);
                        }
                        if (computerName == "") {
                            String pattern = dynamicMachineNameRow.get("MACHINE_PATTERN_NAME").toString();
                            final String sourcePattern = pattern;
                            // Each tag becomes a one-character marker, so the final length is the
                            // marker pattern's length plus each value's length minus one per
                            // marker. Example: "PC-<DEVICETYPE>-<SERIALNO>" becomes "PC-#-$" (6
                            // characters); with device code "LT" and an 11-character serial, 6 +
                            // 11 + 2 - 2 = 17, so extraLen is 2.
                            if (pattern.contains("<") && pattern.contains(">")) {
                                // Non-alphanumeric characters are stripped before the serial's
                                // length is used.
                                serviceTag = this.validateSerialValue(serviceTag);
                                pattern = pattern.replace("<SERIALNO>", "$");
                                pattern = pattern.replace("<DEVICETYPE>", "#");
                                pattern = pattern.replace("<ROCODE>", "@");
                                int count = 0;
                                int otherPatternCount = 0;
                                if (pattern.contains("#")) {
                                    ++count;
                                    otherPatternCount += deviceCode.length();
                                }
                                if (pattern.contains("@")) {
                                    ++count;
                                    otherPatternCount += roCode.length();
                                }
                                if (pattern.contains("$")) {
                                    ++count;
                                }
                                final int length = pattern.length() + serviceTag.length() + otherPatternCount - count;
                                final int extraLen = length - 15;
                                final int serviceTagLength = serviceTag.length();
                                // Only the serial is shortened, and only when it can absorb the
                                // whole excess: mode 0 drops extraLen leading characters, mode 1
                                // drops trailing ones, any other mode leaves it whole. Continuing
                                // the example, "ABCDEFGHIJK" becomes "CDEFGHIJK" in mode 0 or
                                // "ABCDEFGHI" in mode 1, giving the 15-character
                                // "PC-LT-CDEFGHIJK"; anything still longer is cut to 15 below.
                                if (extraLen > 0 && serviceTagLength >= extraLen) {
                                    final int trimMode = this.getComputerNameTrimMode();
                                    if (trimMode == 0) {
                                        serviceTag = serviceTag.substring(extraLen, serviceTagLength);
                                    }
                                    else if (trimMode == 1) {
                                        serviceTag = serviceTag.substring(0, serviceTagLength - extraLen);
                                    }
                                }
                                pattern = pattern.replace("$", serviceTag);
                                pattern = pattern.replace("#", deviceCode);
                                pattern = pattern.replace("@", roCode);
                                computerName = ((pattern.length() > 15) ? pattern.substring(0, 15) : pattern);
                            }
                            // Reads the pattern after any placeholder substitution, so both kinds
                            // can be combined in one pattern.
                            if (pattern.contains("{") && pattern.contains("}")) {
                                final String prefix = pattern.split("\\{")[0];
                                String suffix = "";
                                if (pattern.split("\\}").length > 2) {
                                    suffix = pattern.substring(pattern.lastIndexOf("}") + 1);
                                }
                                String lastMachineName = dynamicMachineNameRow.get("LAST_MACHINE_NAME").toString();
                                // A pattern that fails validateMachineName becomes the name
                                // literally, braces included.
                                if (validateMachineName(pattern)) {
                                    // Width of the first brace group, used as the zero padding:
                                    // "PC{007}" gives 3.
                                    final int internalLength = pattern.replaceAll("\\}", "").split("\\{")[1].length();
                                    final ArrayList<ArrayList<String>> allValues = getStartAndCounts(pattern);
                                    try {
                                        // On failure the exception is logged and rethrown, so no
                                        // name is built from the old value. getNextValue signals
                                        // overflow by returning null, which makes the parseInt
                                        // below throw. That exception reaches the outer catch and
                                        // leaves the name unset.
                                        lastMachineName = getNextValue(allValues, lastMachineName);
                                    }
                                    catch (Exception e) {
                                        this.osdLogger.log(Level.INFO, "Limit Exceeded");
                                        throw e;
                                    }
                                    // For "PC{007}": with no stored value getNextValue returns the
                                    // start "007", giving "PC007"; once "007" is stored, the next
                                    // call returns "8" and builds "PC008".
                                    computerName = prefix + String.format("%0" + internalLength + "d", Integer.parseInt(lastMachineName));
                                    if (suffix != "") {
                                        computerName += suffix;
                                    }
                                    // With index skipping on and an AD domain, the counter keeps
                                    // advancing while isValidADObjectName returns true for the
                                    // candidate name, and the value where it stops becomes the
                                    // stored counter.
                                    final Boolean isIndexSkip = Boolean.valueOf(OSDUtil.getInstance().getCompIndexSkipValue());
                                    if (isIndexSkip) {
                                        final Properties domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
                                        if (Boolean.valueOf(domainProps.get("IS_AD_DOMAIN").toString())) {
                                            boolean validateRes = OSDApiFactoryProvider.getOSDAPI().isValidADObjectName(domainName, computerName, 1);
                                            int lastIndex = Integer.parseInt(lastMachineName);
                                            while (validateRes) {
                                                ++lastIndex;
                                                computerName = prefix + String.format("%0" + internalLength + "d", lastIndex);
                                                validateRes = OSDApiFactoryProvider.getOSDAPI().isValidADObjectName(domainName, computerName, 1);
                                            }
                                            lastMachineName = String.valueOf(lastIndex);
                                        }
                                    }
                                    // Saving the counter on the pattern row lets the next call
                                    // continue from it; updateLastDynamicName then mirrors the
                                    // following value into the template's post-deployment
                                    // settings.
                                    dynamicMachineNameRow.set("LAST_MACHINE_NAME", lastMachineName);
                                    dynamicMachineNameDO.updateRow(dynamicMachineNameRow);
                                    SyMUtil.getPersistence().update(dynamicMachineNameDO);
                                    this.updateLastDynamicName(templateID, lastMachineName, prefix, internalLength);
                                }
                                else {
                                    computerName = pattern;
                                }
                            }
                            // Runs whenever a name was built here, whichever branch matched, and
                            // reports the pattern as configured before substitution.
                            OSDMETrackUtil.getInstance().invokeComputerNamePatternMETrackListener(sourcePattern, 2);
                        }
                        // Applies only to non agent UI requests and only when the
                        // COMPUTER_AD_CHECK customer parameter is true; the value
                        // computerDomainCheck returns replaces the name.
                        if (isAgentUIComputerNameRequest != 1) {
                            final Boolean isTemplateAdCheckEnabled = Boolean.valueOf(OSDUtil.getInstance().getOSDCustomerParameter("COMPUTER_AD_CHECK"));
                            if (isTemplateAdCheckEnabled) {
                                computerName = OSDAgentUtil.getInstance().computerDomainCheck(templateID, computerName, domainName);
                            }
                        }
                        // This history row is keyed by machineId, like the other history calls.
                        if (computerName != null) {
                            this.addOrUpdateMacAddressNameHistory(machineId, templateID, computerName, Boolean.TRUE);
                        }
                    }
                    else {
                        // No pattern row exists for the template, so the name stays "".
                        this.osdLogger.log(Level.INFO, "license limit exceeded");
                    }
                }
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getting getMachineName", e);
        }
        // Runs after the catch too, so a name found before a failure is still saved; an empty name
        // or a non-positive deployment id saves nothing.
        if (deploymentId > 0L && !computerName.isEmpty()) {
            this.saveComputerName(deploymentId, computerName);
        }
        return computerName;
    }
    
    /**
     * Stores prefix plus the next padded value in braces in the template's SET_COMPUTER_NAME
     * field. Example: prefix "PC", lastName "8" and width 3 store "PC{009}". Failures, including a
     * non-numeric lastName, are only logged.
     */
    public void updateLastDynamicName(final Long templateId, final String lastName, final String prefix, final int internalLength) {
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("PostDeploymentActions"));
            query.addJoin(new Join("PostDeploymentActions", "TargetComputerDetails", new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn((String)null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            final DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Row targetComputerDetailRow = dataObject.getRow("TargetComputerDetails");
                final int nextIndex = Integer.parseInt(lastName) + 1;
                targetComputerDetailRow.set("SET_COMPUTER_NAME", prefix + "{" + String.format("%0" + internalLength + "d", nextIndex) + "}");
                dataObject.updateRow(targetComputerDetailRow);
                SyMUtil.getPersistence().update(dataObject);
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in updateLastDynamicName", e);
        }
    }
    
    /**
     * Returns the COMPUTER_NAME set for this machine, or "" when none is set or the lookup fails;
     * the tracking listener is invoked in every case, after the lookup.
     */
    public String getMACComputerName(final Long machineId) {
        String computerName = "";
        try {
            final Criteria macCrit = new Criteria(Column.getColumn("MACToComputerSettings", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
            final DataObject macSettingsDO = SyMUtil.getPersistence().get("MACToComputerSettings", macCrit);
            if (!macSettingsDO.isEmpty()) {
                computerName = macSettingsDO.getFirstValue("MACToComputerSettings", "COMPUTER_NAME").toString();
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getMACSettingsName");
        }
        OSDMETrackUtil.getInstance().invokeMachineSettingsListener(2, null);
        return computerName;
    }
    
    /**
     * Keeps only ASCII letters and digits, so "AB-12 3" becomes "AB123".
     */
    public String validateSerialValue(final String serialNo) {
        return serialNo.replaceAll("[^a-zA-Z0-9]", "");
    }
    
    /**
     * Overwrites the first existing row for the deployment, otherwise adds one through the empty
     * fetched data object. It logs and rethrows, and getMachineName calls it outside its try
     * block, so a failure here reaches getMachineName's caller.
     */
    public void saveComputerName(final Long deploymentId, final String computerName) throws Exception {
        try {
            final Criteria deploymentIdCrit = new Criteria(Column.getColumn("DeploymentToComputerName", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
            final DataObject dataObject = SyMUtil.getPersistence().get("DeploymentToComputerName", deploymentIdCrit);
            if (!dataObject.isEmpty()) {
                final Row computerNameRow = dataObject.getFirstRow("DeploymentToComputerName");
                computerNameRow.set("COMPUTER_NAME_ASSIGNED", computerName);
                dataObject.updateRow(computerNameRow);
                SyMUtil.getPersistence().update(dataObject);
            }
            else {
                final Row computerNameRow = new Row("DeploymentToComputerName");
                computerNameRow.set("DEPLOYMENT_ID", deploymentId);
                computerNameRow.set("COMPUTER_NAME_ASSIGNED", computerName);
                dataObject.addRow(computerNameRow);
                SyMUtil.getPersistence().add(dataObject);
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in saveComputerName", e);
            throw e;
        }
    }
    
    /**
     * Reads back the name saved by saveComputerName; null when no row exists, its value is null,
     * or the query fails.
     */
    public String getComputerName(final Long deploymentId) {
        try {
            final Criteria computerNameCrit = new Criteria(Column.getColumn("DeploymentToComputerName", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
            final DataObject dataObject = SyMUtil.getPersistence().get("DeploymentToComputerName", computerNameCrit);
            if (!dataObject.isEmpty() && dataObject.getFirstValue("DeploymentToComputerName", "COMPUTER_NAME_ASSIGNED") != null) {
                return dataObject.getFirstValue("DeploymentToComputerName", "COMPUTER_NAME_ASSIGNED").toString();
            }
            return null;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in getComputerName", e);
            return null;
        }
    }
    
    /**
     * Upserts the row for machine, template and pattern flag and marks it current, then clears the
     * current flag on the machine's other rows of any template, so after a successful call only
     * this row is current for the machine.
     */
    public void addOrUpdateMacAddressNameHistory(final Long machineId, final Long templateId, final String computerNameAssigned, final Boolean isDynamicPatternName) {
        try {
            DataObject dynamicMachineMappingDO = this.getMACAddressNameHistory(machineId, templateId, isDynamicPatternName);
            if (dynamicMachineMappingDO != null && !dynamicMachineMappingDO.isEmpty()) {
                final Row dynamicMachineMappingRow = dynamicMachineMappingDO.getRow("OSDMachineNameMappings");
                dynamicMachineMappingRow.set("COMPUTER_NAME_ASSIGNED", computerNameAssigned);
                dynamicMachineMappingRow.set("IS_CURRENT_NAME", Boolean.TRUE);
                dynamicMachineMappingRow.set("IS_DYNAMIC_MACHINE_NAME_PATTERN", isDynamicPatternName);
                dynamicMachineMappingDO.updateRow(dynamicMachineMappingRow);
                SyMUtil.getPersistence().update(dynamicMachineMappingDO);
            }
            else {
                final Row dynamicMachineMappingRow = new Row("OSDMachineNameMappings");
                dynamicMachineMappingRow.set("COMPUTER_NAME_ASSIGNED", computerNameAssigned);
                dynamicMachineMappingRow.set("TEMPLATE_ID", templateId);
                dynamicMachineMappingRow.set("MACHINE_ID", machineId);
                dynamicMachineMappingRow.set("IS_CURRENT_NAME", Boolean.TRUE);
                dynamicMachineMappingRow.set("IS_DYNAMIC_MACHINE_NAME_PATTERN", isDynamicPatternName);
                dynamicMachineMappingDO = SyMUtil.getPersistence().constructDataObject();
                dynamicMachineMappingDO.addRow(dynamicMachineMappingRow);
                SyMUtil.getPersistence().add(dynamicMachineMappingDO);
            }
            // The mapping id is read from the data object just written, so that row is the one
            // excluded from the reset.
            this.updateNonCurrentComputerName(machineId, Long.parseLong(dynamicMachineMappingDO.getFirstValue("OSDMachineNameMappings", "MACHINE_NAME_MAPPING_ID").toString()));
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getting addOrUpdateMacAddressNameHistory", e);
        }
    }
    
    /**
     * All matching rows are changed in memory and saved in one update; errors are logged and
     * swallowed.
     */
    public void updateNonCurrentComputerName(final Long machineId, final Long osdDynamicMachineNameId) {
        try {
            Criteria nonCurrentNameCrit = new Criteria(Column.getColumn("OSDMachineNameMappings", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
            nonCurrentNameCrit = nonCurrentNameCrit.and(Column.getColumn("OSDMachineNameMappings", "MACHINE_NAME_MAPPING_ID"), osdDynamicMachineNameId, QueryConstants.NOT_EQUAL);
            final DataObject dynamicMachineMappingDO = SyMUtil.getPersistence().get("OSDMachineNameMappings", nonCurrentNameCrit);
            if (!dynamicMachineMappingDO.isEmpty()) {
                final Iterator<Row> rowIterator = dynamicMachineMappingDO.getRows("OSDMachineNameMappings");
                while (rowIterator.hasNext()) {
                    final Row row = rowIterator.next();
                    row.set("IS_CURRENT_NAME", Boolean.FALSE);
                    dynamicMachineMappingDO.updateRow(row);
                }
                SyMUtil.getPersistence().update(dynamicMachineMappingDO);
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getting update Non Current ComputerName", e);
        }
    }
    
    /**
     * Turns each brace group into a [start, count] pair of strings. "{a,b}" gives [a, b]; a bare
     * "{n}" gives [n, "T"] when it is the only group, otherwise [n, 10 - n] so its digit runs from
     * n to 9. Example: "A{1,5}{3}" gives [[1,5],[3,7]].
     */
    public static ArrayList<ArrayList<String>> getStartAndCounts(final String patternString) {
        final String[] splits = patternString.split("\\{");
        final ArrayList<ArrayList<String>> allValues = new ArrayList<ArrayList<String>>();
        for (String value : splits) {
            if (value.contains("}")) {
                value = value.replaceAll("\\}", "");
                final ArrayList<String> startCount = new ArrayList<String>();
                if (value.contains(",")) {
                    final String[] digitCount = value.split(",");
                    startCount.add(digitCount[0]);
                    startCount.add(digitCount[1]);
                }
                else {
                    startCount.add(value);
                    if (splits.length == 2) {
                        startCount.add("T");
                    }
                    else {
                        final int diff = 10 - Integer.parseInt(value.trim());
                        startCount.add(String.valueOf(diff));
                    }
                }
                allValues.add(startCount);
            }
        }
        return allValues;
    }
    
    /**
     * An empty lastCount starts the sequence: the single group's start, or all starts joined, so
     * [[1,5],[3,7]] begins at "13". One group is incremented once and bounds-checked; several
     * groups step upward until every digit lies in its group's range, so after "19" the values 20
     * to 22 are rejected and "23" is returned.
     */
    public static String getNextValue(final ArrayList<ArrayList<String>> allValues, String lastCount) throws Exception {
        if (lastCount.equals("")) {
            if (allValues.size() == 1) {
                return allValues.get(0).get(0);
            }
            String firstVal = "";
            for (final ArrayList<String> eachVal : allValues) {
                firstVal = firstVal.concat(eachVal.get(0));
            }
            return firstVal;
        }
        else {
            Integer baseCount = Integer.parseInt(lastCount);
            if (allValues.size() == 1) {
                ++baseCount;
                // Past the limit checkValidIncrement returns null, and negating it here throws
                // NullPointerException, which is how overflow leaves this method; in the loop
                // below the same null reaches the while test.
                if (!checkValidIncrement(baseCount, allValues)) {
                    return null;
                }
                lastCount = String.valueOf(baseCount);
            }
            else {
                Boolean check = false;
                do {
                    ++baseCount;
                    try {
                        check = checkValidIncrement(baseCount, allValues);
                    }
                    catch (NullPointerException e) {
                        throw e;
                    }
                } while (!check);
                lastCount = String.valueOf(baseCount);
            }
            return lastCount;
        }
    }
    
    /**
     * Returns true when checkValue fits, false when some digit is outside its range, and null when
     * it passes the overall maximum. One group: no limit for count "T", otherwise the value may
     * not exceed the second number. Several groups: each decimal digit, read from the right, must
     * lie from start to start + count - 1 of the group in that position. With [[1,5],[3,7]], 23 is
     * true, 20 is false and 60 is null since the maximum is 59.
     */
    public static Boolean checkValidIncrement(int checkValue, final ArrayList<ArrayList<String>> allValues) {
        Boolean returnVal = true;
        if (allValues.size() == 1) {
            if (!allValues.get(0).get(1).contains("T") && checkValue > Integer.parseInt(allValues.get(0).get(1))) {
                return null;
            }
        }
        else {
            final int lastValue = getLastValue(allValues);
            if (lastValue < checkValue) {
                return null;
            }
            for (int index = allValues.size() - 1; index >= 0; --index) {
                final int checkDigit = checkValue % 10;
                final int start = Integer.parseInt(allValues.get(index).get(0));
                final int end = start + Integer.parseInt(allValues.get(index).get(1)) - 1;
                if (checkDigit > end || checkDigit < start) {
                    returnVal = false;
                }
                checkValue /= 10;
            }
        }
        return returnVal;
    }
    
    /**
     * Puts each group's highest digit, start + count - 1, in its decimal place: [[1,5],[3,7]]
     * gives 5, then 5 * 10 + 9 = 59.
     */
    public static int getLastValue(final ArrayList<ArrayList<String>> allValues) {
        int lastValue = 0;
        for (final ArrayList<String> eachVal : allValues) {
            lastValue = lastValue * 10 + (Integer.parseInt(eachVal.get(0)) + Integer.parseInt(eachVal.get(1)) - 1);
        }
        return lastValue;
    }
    
    /**
     * The pattern must end in a brace group of one to six digits, and more than one "{" also
     * requires the comma sums to hold. "PC{007}" and "A{1,5}{3}" pass, "A{5,6}{3}" fails because 5
     * + 6 > 10, and "PC{x}" fails the regex.
     */
    public static boolean validateMachineName(final String pattern) {
        final String curlRegex = "\\{([0-9]{1,6})\\}";
        final String regex = "(.*?)" + curlRegex;
        if (pattern.matches(regex)) {
            final String[] indexes = pattern.split("\\{");
            if (indexes.length == 2) {
                return checkNumberOfArguments(indexes);
            }
            return checkNumberOfArguments(indexes) ? checkSumOfArguments(indexes) : false;
        }
        else {
            return false;
        }
    }
    
    /**
     * A group fills one decimal digit, so its last value, start + count - 1, must stay at most 9;
     * a sum over 10 is rejected.
     */
    public static Boolean checkSumOfArguments(final String[] values) {
        for (final String split : values) {
            if (split.split(",").length > 1) {
                final String[] argument = split.replace("}", "").split(",");
                if (Integer.parseInt(argument[0]) + Integer.parseInt(argument[1]) > 10) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Any piece with more than one comma is rejected; a group takes at most a start and a count.
     */
    public static Boolean checkNumberOfArguments(final String[] values) {
        for (final String split : values) {
            if (split.split(",").length > 2) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Defaults to 0, dropping leading serial characters, when unset; a non-numeric value throws
     * NumberFormatException into getMachineName's catch.
     */
    public int getComputerNameTrimMode() {
        final String trimMode = OSDUtil.getInstance().getOSDCustomerParameter("COMPUTER_NAME_TRIM_MODE");
        return (trimMode != null) ? Integer.parseInt(trimMode) : 0;
    }
}
