/*
 * Checks the deployment views served at GET /emsapi/views/{view} against data the deployment agent
 * reported. Setup goes through the REST API with helpers shared from the image views test: a
 * repository, an image, two packages, two templates (one with both packages, one with none) and
 * settings for two MAC addresses, which also add the machines. One deployment start is then posted
 * per machine through deployment, which polls until the stored row appears and returns its ID. A
 * driver request built by driverRequest is posted for each deployment. View rows are picked out by
 * a column value with rowWith and rowsWith.
 */
package com.me.osd.webclient.traction;

import static com.me.osd.webclient.traction.ImageViewsJobTest.agent;
import static com.me.osd.webclient.traction.ImageViewsJobTest.api;
import static com.me.osd.webclient.traction.ImageViewsJobTest.awaitRows;
import static com.me.osd.webclient.traction.ImageViewsJobTest.columns;
import static com.me.osd.webclient.traction.ImageViewsJobTest.hostCredential;
import static com.me.osd.webclient.traction.ImageViewsJobTest.image;
import static com.me.osd.webclient.traction.ImageViewsJobTest.mac;
import static com.me.osd.webclient.traction.ImageViewsJobTest.payload;
import static com.me.osd.webclient.traction.ImageViewsJobTest.repository;
import static com.me.osd.webclient.traction.ImageViewsJobTest.rowWith;
import static com.me.osd.webclient.traction.ImageViewsJobTest.rows;
import static com.me.osd.webclient.traction.ImageViewsJobTest.rowsWith;
import static com.me.osd.webclient.traction.ImageViewsJobTest.templates;
import static com.me.osd.webclient.traction.ImageViewsJobTest.unique;
import static com.me.osd.webclient.traction.ImageViewsJobTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The deployment views (audit, applications and drivers of a deployment, missed drivers, machines,
 * computer settings, applications) through GET /emsapi/views/{view}, on deployments the
 * deployment agent reported for computers added through the REST API.
 */
class DeploymentViewsJobTest {

    /** An application package through the REST API, on a file uploaded to the host. */
    static long application(String name, int type) throws Exception {
        // Uploads a small file into OSD_Applications, then creates the package on that file ID.
        // Below, type 1 is shown as a driver package and type 2 as an application package.
        long fileID = OSDHost.upload("OSD_Applications", name + ".exe", "setup " + name);
        JSONObject body = new JSONObject().put("applicationsName", name).put("applicationsType", type).put("applicationsCommand", name + ".exe /S")
                .put("applicationsFiles", new JSONArray().put(new JSONObject().put("fileID", fileID))).put("applicationsTimeOut", 30).put("fileSize", 10);
        // Expects status 200 and returns the new package's ID.
        return api("POST", "applications", "application/applicationsDetails.v1+json", body, 200).getLong("applicationsID");
    }

    /** Settings for a computer by MAC address through the REST API (it adds the machine). */
    static void computerSettings(String macAddress, String computer, long[] credential) throws Exception {
        // credential holds the credential ID at index 0 and the domain ID at index 1.
        JSONObject body = new JSONObject().put("macAddress", macAddress).put("computerName", computer).put("domainInfo", new JSONObject()
                .put("domainID", credential[1]).put("credentialID", credential[0]).put("isADDomain", false));
        api("POST", "computersettings", "application/computerSettingsDetails.v1+json", body, 200);
    }

    /** The deployment agent's status (1 = started) of a deployment of the template to the machine. */
    static JSONObject deploymentStatus(long template, String macAddress, long timestamp, long remoteOffice) {
        // The disk properties are fixed; only the template, MAC, timestamp and office change
        // between calls.
        JSONObject disk = new JSONObject().put("0", new JSONObject().put("BIOS_MODE", "BIOS").put("DISK_DRIVE_TYPE", 3).put("HARD_DISK_SIZE", 1000)
                .put("SECURE_BOOT", 0).put("PARTITION_STYLE", "MBR").put("RAM_SIZE", 4096).put("PROCESSOR_ARCHITECTURE", 9).put("HARD_DISK_TYPE", "SATA"));
        // CLIENT_ID is set to the timestamp, and driverRequest later reads that stored timestamp
        // back and sends it as both CLIENT_ID and TIMESTAMP.
        return new JSONObject().put("ImageStatus", new JSONObject().put("CODE", 5).put("STATUS", 1).put("TEMPLATE_ID", template)
                .put("MAC_ADDRESS", macAddress).put("TIMESTAMP", timestamp).put("BOOT_ENVIRONMENT", 1).put("DEPLOYMENT_METHOD", 1)
                .put("MANUFACTURER_NAME", "Dell").put("MODEL_NAME", "OptiPlex").put("DISK_PROPERTIES", new JSONArray().put(disk))
                .put("CLIENT_ID", timestamp).put("USER_NAME", "admin").put("BRANCH_OFFICE_ID", remoteOffice));
    }

    /** A deployment the agent started; gives its ID once stored. */
    static long deployment(long template, String macAddress, long remoteOffice) throws Exception {
        // The nanoTime value is taken modulo 100000000, and the result is the only key used to
        // find the stored deployment.
        long timestamp = System.nanoTime() % 100000000;
        agent("/osd/deployment", deploymentStatus(template, macAddress, timestamp, remoteOffice));
        Criteria started = new Criteria(Column.getColumn("DeploymentDetails", "TIMESTAMP"), timestamp, QueryConstants.EQUAL);
        // Polls up to 100 times at 100 ms apart, about 10 seconds, then fails with the MAC in the
        // message.
        for (int i = 0; i < 100; i++) {
            DataObject deployment = SyMUtil.getPersistence().get("DeploymentDetails", started);
            if (!deployment.isEmpty()) {
                return (Long) deployment.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
            }
            Thread.sleep(100);
        }
        throw new AssertionError("deployment of " + macAddress + " never stored");
    }

    /** The agent's driver request after the image is on the disk: the two devices it found. */
    static JSONObject driverRequest(String macAddress, long deploymentID, int mode) throws Exception {
        // Reads back the timestamp the deployment was stored with, so the request identifies the
        // same deployment.
        long timestamp = (Long) SyMUtil.getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),
                deploymentID, QueryConstants.EQUAL)).getFirstValue("DeploymentDetails", "TIMESTAMP");
        JSONArray devices = new JSONArray();
        // Two devices, each given as name, device class and hardware ID.
        String[][] found = {{"Ethernet Controller", "Net", "PCI\\VEN_8086&DEV_15F3"}, {"SATA Controller", "SCSIAdapter", "PCI\\VEN_8086&DEV_A352"}};
        for (int i = 0; i < found.length; i++) {
            // The description embeds the MAC and the instance path embeds the deployment ID, so
            // each deployment's devices differ. The missed-driver checks match on these
            // descriptions.
            devices.put(new JSONObject().put("DEVICE_NAME", found[i][0]).put("DEVICE_DESCRIPTION", found[i][0] + " of " + macAddress).put("CLASS", found[i][1])
                    .put("DEVICE_INSTANCE_PATH", found[i][2] + "\\" + deploymentID).put("DEVICE_SPECIFIC_ID", i + 1).put("MANUFACTURER", "Intel")
                    .put("HARDWARE_ID_LIST", new JSONArray().put(found[i][2])).put("COMPATIBLE_ID_LIST", new JSONArray()));
        }
        // mode goes into DRIVER_INSTALLATION_MODE. The test sends 0 for machine A and 1 for
        // machine B, and only A's devices end up at installation status 0.
        return new JSONObject().put("DRIVER_REQUEST", new JSONObject().put("CLIENT_ID", timestamp).put("GROUP_ID", 0).put("MAC_ADDRESS", macAddress)
                .put("TIMESTAMP", timestamp).put("DRIVER_INSTALLATION_MODE", mode).put("DEVICE_LIST", devices));
    }

    @Test
    void deploymentViewsShowWhatTheAgentsReported() throws Exception {
        // The credential and domain IDs from the host are reused for the repository and for the
        // computer settings.
        long[] credential = hostCredential();
        long repository = repository("image", unique("depRepo"), credential[0], 1);
        long imageID = image(unique("depImg"), repository, 2);
        String appName = unique("depApp");
        String driverPackName = unique("depDrvPack");
        long app = application(appName, 2);
        // Type 1 makes this the package that the applications view labels as a driver package.
        long driverPack = application(driverPackName, 1);
        // Install indexes 0 and 1 put the application before the driver package.
        JSONObject actions = new JSONObject().put("applications", new JSONArray()
                .put(new JSONObject().put("applicationsID", app).put("applicationsInstallIndex", 0).put("applicationsType", 2))
                .put(new JSONObject().put("applicationsID", driverPack).put("applicationsInstallIndex", 1).put("applicationsType", 1)));
        String withApps = unique("depTplApps");
        String plain = unique("depTplPlain");
        // The first element of the returned array is the template ID, which is passed to each
        // deployment.
        long[] template = templates(imageID, actions, withApps);
        long[] plainTemplate = templates(imageID, null, plain);
        String macA = mac();
        String macB = mac();
        computerSettings(macA, unique("PC-A"), credential);
        computerSettings(macB, unique("PC-B"), credential);

        // the machines the settings added, not yet deployed (live status 2) and of the workstation type
        JSONObject machine = rowWith(rows("LicenseMachine", "licenseStatus", "2", "machineType", "2"), "DeployedMACAddresses.MAC_ADDRESS", macA);
        // The machine type is shown as a label key.
        assertEquals("osd.license.WORKSTATION", value(machine, "DeployedMachines.MACHINE_TYPE"));
        assertFalse(payload(machine, "checkbox").getBoolean("isDisabled"));
        // The same machine is not listed under machine type 1.
        assertEquals(0, rowsWith(rows("LicenseMachine", "licenseStatus", "2", "machineType", "1"), "DeployedMACAddresses.MAC_ADDRESS", macA).size());
        // The MAC settings view lists machine B exactly once.
        assertEquals(1, rowsWith(rows("MACSettings"), "DeployedMACAddresses.MAC_ADDRESS", macB).size());

        // Both deployments are in office 1, which the audit shows as Local Office.
        long deploymentA = deployment(template[0], macA, 1);
        long deploymentB = deployment(plainTemplate[0], macB, 1);
        JSONObject audit = rowWith(rows("DeploymentAudit"), "DeployedMACAddresses.MAC_ADDRESS", macA);
        assertEquals(withApps, value(audit, "DeploymentTemplate.TEMPLATE_NAME"));
        // The started report leaves DEPLOYMENT_STATUS at 2, which the export filter below also
        // selects.
        assertEquals(2, value(audit, "DeploymentDetails.DEPLOYMENT_STATUS"));
        // For a manual deployment, this column carries the deployment type key.
        assertEquals("osd.deployment.type.MANUAL_DEPLOYMENT", value(audit, "OSDDeploymentTaskStatus.TASK_COMPLETED_AT"));
        assertEquals("Local Office", value(audit, "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        // Filtering by the plain template yields only B's deployment.
        JSONArray ofPlain = rows("DeploymentAudit", "templateID", String.valueOf(plainTemplate[0]));
        assertEquals(1, ofPlain.length());
        assertEquals(macB, value(ofPlain.getJSONObject(0), "DeployedMACAddresses.MAC_ADDRESS"));
        // an export spells the in-progress status out from the deployment's overall progress
        JSONObject exported = rowWith(rows("DeploymentAudit", "deploymentStatus", "2", "isExport", "true"), "DeployedMACAddresses.MAC_ADDRESS", macA);
        // With no progress reported yet, the export shows 0.00 %.
        assertEquals("0.00 %", value(exported, "DeploymentDetails.DEPLOYMENT_STATUS"));
        // Exports leave out the Action column.
        assertFalse(columns("DeploymentAudit", "isExport", "true").contains("Action"));

        // Both packages of A's template are listed for A. B's template has none, so B has no rows.
        JSONArray applications = rows("DeploymentApplications", "deploymentID", String.valueOf(deploymentA));
        assertEquals(2, applications.length());
        assertEquals("osd.package.DRIVER_PACKAGE", value(rowWith(applications, "OSDPackage.PACKAGE_NAME", driverPackName), "OSDPackage.PACKAGE_TYPE"));
        assertEquals("DownloadStatus", payload(rowWith(applications, "OSDPackage.PACKAGE_NAME", appName), "DownloadStatus").getString("isFrom"));
        assertEquals(0, rows("DeploymentApplications", "deploymentID", String.valueOf(deploymentB)).length());
        JSONObject package0 = rowWith(rows("OSDPackage"), "OSDPackage.PACKAGE_NAME", appName);
        assertEquals("osd.package.APPLICATION_PACKAGE", value(package0, "OSDPackage.PACKAGE_TYPE"));

        // no driver repository: every device the agent found is recorded as missing its driver (0)
        agent("/osd/deployment", driverRequest(macA, deploymentA, 0));
        // B's request uses mode 1; its devices end up at status -1 instead of 0.
        agent("/osd/deployment", driverRequest(macB, deploymentB, 1));
        // Both of A's devices must be listed before the checks go on.
        JSONArray devicesA = awaitRows(r -> r.length() == 2, "DeploymentDrivers", "deploymentID", String.valueOf(deploymentA));
        JSONObject nic = rowWith(devicesA, "DeploymentDriverDetails.DRIVER_NAME", "Ethernet Controller");
        assertEquals("Intel", value(nic, "Manufacturer.MANUFACTURER_NAME"));
        assertEquals(0, payload(nic, "PDDriverInstallation.STATUS").getInt("installationStatus"));
        assertEquals(3, payload(nic, "DriverReplicationStatus").getInt("replicationStatus"));
        awaitRows(r -> r.length() == 2, "DeploymentDrivers", "deploymentID", String.valueOf(deploymentB));
        // A's two devices are both at status 0; B's two are at -1 and none is at 0.
        assertEquals(2, rows("DeploymentDrivers", "deploymentID", String.valueOf(deploymentA), "deploymentDeviceInstallationStatus", "0").length());
        assertEquals(0, rows("DeploymentDrivers", "deploymentID", String.valueOf(deploymentB), "deploymentDeviceInstallationStatus", "0").length());
        assertEquals(2, rows("DeploymentDrivers", "deploymentID", String.valueOf(deploymentB), "deploymentDeviceInstallationStatus", "-1").length());

        // missed drivers: only deployment A's devices (status 0), and the deployments that missed one
        JSONArray missed = rows("MissedDeploymentDrivers");
        // The missed view is searched by description, which embeds the MAC, so only A's two
        // devices match.
        assertEquals(2, rowsWith(missed, "DeploymentDriverDetails.DESCRIPTION", "Ethernet Controller of " + macA).size()
                + rowsWith(missed, "DeploymentDriverDetails.DESCRIPTION", "SATA Controller of " + macA).size());
        assertEquals(0, rowsWith(missed, "DeploymentDriverDetails.DESCRIPTION", "Ethernet Controller of " + macB).size());
        // Takes the first driver recorded for deployment A. Only A missed it, so exactly one
        // deployment is listed.
        Long driverID = (Long) SyMUtil.getPersistence().get("PDDriverInstallation", new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"),
                deploymentA, QueryConstants.EQUAL)).getFirstValue("PDDriverInstallation", "DRIVER_ID");
        JSONArray missedBy = rows("DriverMissedDeployments", "driverID", String.valueOf(driverID));
        assertEquals(1, missedBy.length());
        assertEquals(macA, value(missedBy.getJSONObject(0), "DeployedMACAddresses.MAC_ADDRESS"));
        assertEquals("osd.deployment.type.MANUAL_DEPLOYMENT", value(missedBy.getJSONObject(0), "OSDDeploymentTaskInfo.TASK_NAME"));
    }
}
