/*
 * One test builds its data in a fixed order, and each step depends on the ones before it. It first
 * makes an enabled and a disabled remote office and checks the OSDRemoteOffice view and its OSD
 * status filter. Next it replicates an image to a repository in the enabled office and checks
 * OSDRoImageRepository. It then makes a template from that image and checks which offices hold it.
 * Last, a deployment in the office uses the template, and the test checks PackageReplication,
 * DeploymentApplications and DeploymentAudit. Rows are found by the names or IDs this test
 * created, so rows left by other tests don't change the results.
 */
package com.me.osd.webclient.traction;

import static com.me.osd.webclient.traction.DeploymentViewsJobTest.application;
import static com.me.osd.webclient.traction.DeploymentViewsJobTest.computerSettings;
import static com.me.osd.webclient.traction.DeploymentViewsJobTest.deployment;
import static com.me.osd.webclient.traction.ImageViewsJobTest.api;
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

import com.me.osd.test.OSDHost;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The remote office views (offices, images replicated to an office, application replication)
 * through GET /emsapi/views/{view}, on offices the host added and replications the module started.
 */
class RemoteOfficeViewsJobTest {

    @Test
    void remoteOfficeViewsFollowTheOfficesAndTheirReplications() throws Exception {
        // Only credential[0] is used for the repositories below; the whole array goes to
        // computerSettings.
        long[] credential = hostCredential();
        String enabledName = unique("RO-on");
        String disabledName = unique("RO-off");
        // Only the enabled office's ID is kept; the disabled office is found by name later.
        long office = OSDHost.remoteOffice(enabledName, true);
        OSDHost.remoteOffice(disabledName, false);

        // The view is read without filters, and rowWith picks this test's office by its name.
        JSONObject enabled = rowWith(rows("OSDRemoteOffice"), "BranchOfficeDetails.BRANCH_OFFICE_NAME", enabledName);
        assertEquals("osd.ro.ds.YET_TO_INSTALL", value(enabled, "OSDDSDetails.REMARKS"));
        // The policy column is expected to show a configured marker, not the policy's numeric ID.
        assertEquals("osd.common.CONFIGURED", value(enabled, "OSDPolicyToBranchOfficeRel.POLICY_ID"));
        assertEquals(enabledName + "-policy", value(enabled, "ReplicationPolicyDetails.POLICY_NAME"));
        assertEquals("osd.ro.common.REPLICATION_WINDOW_OPEN", value(enabled, "nextReplicationSchedule"));
        // the OSD status filter: 1 the enabled office only, 0 the disabled one only
        JSONArray on = rows("OSDRemoteOffice", "osdEnabledStatus", "1");
        assertEquals(1, rowsWith(on, "BranchOfficeDetails.BRANCH_OFFICE_NAME", enabledName).size());
        assertEquals(0, rowsWith(on, "BranchOfficeDetails.BRANCH_OFFICE_NAME", disabledName).size());
        // Filter "0" must leave out the enabled office and flag the disabled one as not yet
        // enabled.
        JSONArray off = rows("OSDRemoteOffice", "osdEnabledStatus", "0");
        assertEquals(0, rowsWith(off, "BranchOfficeDetails.BRANCH_OFFICE_NAME", enabledName).size());
        assertEquals("osd.ro.settings.YET_TO_ENABLE_OSD", value(rowWith(off, "BranchOfficeDetails.BRANCH_OFFICE_NAME", disabledName), "OSDDSDetails.REMARKS"));

        // an image replicated to the office's repository
        String repositoryName = unique("roSrc");
        // This repository's last argument is 1, while the office repository below passes the
        // office ID in the same place.
        long repository = repository("image", repositoryName, credential[0], 1);
        String imageName = unique("roImg");
        long imageID = image(imageName, repository, 2);
        // The file is written under the osd.share.root property, in a folder named after the
        // source repository, before replication is asked for.
        Files.writeString(Path.of(System.getProperty("osd.share.root"), repositoryName, imageName + ".osdi"), "image");
        long officeRepository = repository("image", unique("roRepo"), credential[0], office);
        // The last argument, 200, is the HTTP status the call must answer with.
        api("PUT", "remoteoffices/" + office + "/images/replicate", "application/initiateImageReplicationDetails.v1+json", new JSONObject()
                .put("imageIDs", new JSONArray().put(imageID)).put("isOnDemandReplication", true).put("repositoryID", officeRepository).put("dataTransferRate", 256), 200);
        // Filtering on both the office repository and the office narrows the view to this single
        // replication.
        JSONArray replicated = rows("OSDRoImageRepository", "SHARE_REPOSITORY_ID", String.valueOf(officeRepository), "RO", String.valueOf(office));
        assertEquals(1, replicated.length());
        assertEquals(imageName, value(replicated.getJSONObject(0), "ImageDetails.IMAGE_NAME"));
        // The same repository with office 1 gives no rows, so the replication is counted only
        // under the office it was sent to.
        assertEquals(0, rows("OSDRoImageRepository", "SHARE_REPOSITORY_ID", String.valueOf(officeRepository), "RO", "1").length());
        JSONObject imageStatus = payload(rowWith(rows("OSDRemoteOffice"), "BranchOfficeDetails.BRANCH_OFFICE_NAME", enabledName), "ImageReplicationStatus");
        // JSONObject.length counts keys, so the office's status details hold exactly one entry.
        assertEquals(1, imageStatus.getJSONObject("imageReplicationStatusDetails").length());

        // the template's image is replicated to this office only
        String appName = unique("roApp");
        long app = application(appName, 2);
        // Element 0 of the returned array is the template ID, used for the office filter and the
        // deployment.
        long[] template = templates(imageID, new JSONObject().put("applications", new JSONArray()
                .put(new JSONObject().put("applicationsID", app).put("applicationsInstallIndex", 0).put("applicationsType", 2))), unique("roTpl"));
        JSONArray holding = rows("OSDRemoteOffice", "templateID", String.valueOf(template[0]));
        assertEquals(1, holding.length());
        assertEquals(enabledName, value(holding.getJSONObject(0), "BranchOfficeDetails.BRANCH_OFFICE_NAME"));

        // a deployment in the office starts replicating the template's application there
        String target = mac();
        computerSettings(target, unique("PC-RO"), credential);
        // The deployment ID is kept for the DeploymentApplications filter at the end.
        long deploymentID = deployment(template[0], target, office);
        JSONArray packages = rows("PackageReplication", "remoteOfficeID", String.valueOf(office), "applicationID", String.valueOf(app));
        assertEquals(1, packages.length());
        JSONObject replication = packages.getJSONObject(0);
        assertEquals(appName, value(replication, "OSDPackage.PACKAGE_NAME"));
        assertEquals(enabledName, value(replication, "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        // The expected value joins the number and a unit key: 512 comes from the office's policy,
        // not from the 256 in the image replication request.
        assertEquals("512osd.common.KB", value(replication, "PackageReplicationDetails.DATA_TRANSFER_RATE"), "the office policy's rate");
        // The status is read back as text, so the next two filters can use the same value.
        String status = String.valueOf(value(replication, "PackageReplicationDetails.REPLICATION_STATUS"));
        assertEquals(1, rows("PackageReplication", "remoteOfficeID", String.valueOf(office), "replicationStatus", status).length());
        // The opposite value is "0" when the status is "1", and "1" otherwise; for example, status
        // "0" checks "1" and must find nothing.
        assertEquals(0, rows("PackageReplication", "remoteOfficeID", String.valueOf(office), "replicationStatus", status.equals("1") ? "0" : "1").length());
        // With no parameters given, the view's column list must leave out the package name.
        assertFalse(ImageViewsJobTest.columns("PackageReplication").contains("OSDPackage.PACKAGE_NAME"), "names show only for one office");
        assertEquals(1, rows("DeploymentApplications", "deploymentID", String.valueOf(deploymentID), "remoteOfficeID", String.valueOf(office)).length());
        // The audit rows for the office must include exactly one with the target MAC.
        assertEquals(1, rowsWith(rows("DeploymentAudit", "remoteOffice", String.valueOf(office)), "DeployedMACAddresses.MAC_ADDRESS", target).size());
    }
}
