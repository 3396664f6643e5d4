/*
 * Plays a remote office's distribution server against the host. Status reports on installation,
 * the PXE server, image replication and a missing image are posted as OSDROStatus envelopes, and
 * their effects are read back through the remote office REST API. Processing is asynchronous but
 * in order, so checks poll with await, and a later report to the same office shows that earlier
 * ones were handled, including one for an office that does not exist. The replication tests set up
 * an office, image repositories in it and images from the image creation test, start replication
 * through the REST API, then report per replication ID. One test instead modifies an office
 * through the host API.
 */
package com.me.osd.webclient.servlet;

import static com.me.osd.test.OSDHost.await;
import static com.me.osd.webclient.servlet.OSDImageCreationServletJobTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 25: the distribution server of a remote office reports to /osd/remoteoffice and /osd/replication (queue osd-imgrep-progress-queue). */
class OSDRemoteOfficeServletJobTest {

    /**
     * Full REST details of one office; the tests read dsStatus, dsPXEServerStatus and remarks from
     * it.
     */
    static JSONObject officeDetails(long officeID) throws Exception {
        return OSDHost.api("GET", "remoteoffices/" + officeID, null, null).json();
    }

    /**
     * Holds the fields every OSDROStatus body shares. Callers chain error or replication fields
     * onto the returned object with put.
     */
    static JSONObject status(long officeID, int task, int status) {
        return new JSONObject().put("BRANCH_OFFICE_ID", officeID).put("OSD_TASK_ID", task).put("STATUS", status);
    }

    @Test
    void theDistributionServerReportsItsInstallationAndItsPxeServer() throws Exception {
        long office = OSDHost.remoteOffice("RoJobBranchA", true);
        // A new office starts at dsStatus -1 with the yet-to-install remark.
        assertEquals(-1, officeDetails(office).getInt("dsStatus"));
        assertEquals("osd.ro.ds.YET_TO_INSTALL", officeDetails(office).getString("remarks"));

        // Task 1 with status 1 marks the distribution server installed.
        post("/osd/remoteoffice", new JSONObject().put("OSDROStatus", status(office, 1, 1)));
        assertTrue(await(() -> officeDetails(office).getInt("dsStatus") == 1));
        assertEquals("osd.ro.ds.INSTALLED_SUCCESSFULLY", officeDetails(office).getString("remarks"));

        // Task 4 with status 0 reports that the PXE server failed, and its message replaces the
        // office's remarks.
        post("/osd/remoteoffice", new JSONObject().put("OSDROStatus", status(office, 4, 0).put("ERROR_MESSAGE", "Port 69 in use")
                .put("SYSTEM_ERROR_CODE", 10048).put("INTERNAL_ERROR_CODE", 0)));
        assertTrue(await(() -> officeDetails(office).getInt("dsPXEServerStatus") == -2)); // PXE server install failed
        assertEquals("Port 69 in use", officeDetails(office).getString("remarks"));

        // a report of an office that is not there changes no office; the queue is in order, so a later report shows it was handled
        post("/osd/remoteoffice", new JSONObject().put("OSDROStatus", status(987654321L, 1, 0).put("ERROR_MESSAGE", "lost")));
        // This task 4 success from the real office is posted after the unknown office's report, so
        // once it shows, that report has been handled.
        post("/osd/remoteoffice", new JSONObject().put("OSDROStatus", status(office, 4, 1)));
        assertTrue(await(() -> officeDetails(office).getInt("dsPXEServerStatus") == 1));
        // Neither the PXE failure nor the unknown office's report changed the installation status.
        assertEquals(1, officeDetails(office).getInt("dsStatus"));
    }

    @Test
    void anOfficeTheHostModifiesTakesItsPolicyChangeAndItsNewRepositoryList() throws Exception {
        // The office is sent with one repository, whose credential comes from the host helper.
        JSONObject office = new JSONObject().put("remoteOfficeName", "RoJobBranchC").put("isOSDEnabled", true)
                .put("distributionServer", new JSONObject().put("computerName", "BRANCHC-DS").put("domainName", "WORKGROUP"))
                .put("replicationPolicy", new JSONObject().put("policyName", "daily").put("daysOfWeek", "1,2,3,4,5,6,7").put("windowStartTime", "00:00"))
                .put("repositories", new JSONArray().put(new JSONObject().put("repositoryName", "RoJobOld").put("repositoryPath", "\\\\branchc-ds\\old")
                        .put("credentialID", OSDHost.credential())));
        // The POST reply gives both the new office ID and its policy ID, and both are needed for
        // the PUT.
        JSONObject added = OSDHost.call("POST", "/emsapi/host/remoteOffices", "application/json", office.toString()).json();
        // Asks only for the two fields the test checks.
        String details = "remoteoffices/" + added.getLong("remoteOfficeID") + "?fields=replicationPolicyDetails,imageRepositories";
        JSONArray repositories = OSDHost.api("GET", details, null, null).json().getJSONArray("imageRepositories");
        assertEquals("RoJobOld", repositories.getJSONObject(0).getString("repositoryName"));

        // The same body is edited in place. With policyID set, the PUT targets the policy the POST
        // created, and renaming the only repository leaves the old name out of the list.
        office.getJSONObject("replicationPolicy").put("policyID", added.getLong("policyID")).put("policyName", "nightly");
        office.getJSONArray("repositories").getJSONObject(0).put("repositoryName", "RoJobNew");
        OSDHost.call("PUT", "/emsapi/host/remoteOffices/" + added.getLong("remoteOfficeID"), "application/json", office.toString());
        JSONObject modified = OSDHost.api("GET", details, null, null).json();
        assertEquals("nightly", modified.getJSONObject("replicationPolicyDetails").getString("policyName"));
        repositories = modified.getJSONArray("imageRepositories");
        assertEquals(1, repositories.length(), repositories.toString()); // the repository left out of the list is disabled
        assertEquals("RoJobNew", repositories.getJSONObject(0).getString("repositoryName"));
    }

    /**
     * Scans the office's replication list for the first entry with the given image name, or
     * returns null if there is none.
     */
    static JSONObject replication(long officeID, String imageName) throws Exception {
        JSONArray replications = OSDHost.api("GET", "remoteoffices/" + officeID + "/images/replicate", null, null).array();
        for (int i = 0; i < replications.length(); i++) {
            if (replications.getJSONObject(i).getString("imageName").equals(imageName)) {
                return replications.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void imageReplicationToTheOfficeReportsProgressCompletionAndFailure() throws Exception {
        long office = OSDHost.remoteOffice("RoJobBranchB", true);
        // The repository is created inside the office so that replication can target it.
        long repositoryID = OSDHost.api("POST", "repositories/image", "application/repositoryDetails.v1+json", new JSONObject()
                .put("repositoryName", "RoJobBranchBImages").put("repositoryPath", "\\\\branchb-ds\\images")
                .put("credentialID", OSDHost.credential()).put("remoteOfficeID", office)).json().getLong("repositoryID");
        // Two finished images: one whose replication completes and one whose replication fails.
        long copied = OSDImageCreationServletJobTest.createdImage("RoJobCopied", "PC-RO25A");
        long lost = OSDImageCreationServletJobTest.createdImage("RoJobLost", "PC-RO25B");
        // One PUT starts replication of both images to the repository.
        OSDHost.Reply started = OSDHost.api("PUT", "remoteoffices/" + office + "/images/replicate", "application/initiateImageReplicationDetails.v1+json",
                new JSONObject().put("imageIDs", new JSONArray().put(copied).put(lost)).put("isOnDemandReplication", false).put("repositoryID", repositoryID));
        assertTrue(started.json().getBoolean("isImageReplicationInitiated"), started.body);
        // Right after starting, the image is not yet available at the office.
        assertFalse(replication(office, "RoJobCopied").getBoolean("isImageAvailable"));

        long copiedID = replication(office, "RoJobCopied").getLong("replicationID");
        // Task 8 with status 2 is progress: 9000 of 45000 bytes is the 20 percent reported.
        post("/osd/replication", new JSONObject().put("OSDROStatus", status(office, 8, 2).put("IMAGE_REPLICATION_ID", copiedID)
                .put("SHARE_REPOSITORY_ID", repositoryID).put("TOTAL_SIZE", 45000).put("COMPLETED_SIZE", 9000).put("COMPLETED_PERCENT", 20.0)
                .put("ESTIMATED_TIME", 40).put("TOTAL_SPEED", 1000).put("DOWNLOAD_SPEED", 1000).put("SHARE_WRITE_SPEED", 1000)));
        // completedSize is only present once a progress report has been applied, so await waits on
        // its presence.
        JSONObject inProgress = await(() -> replication(office, "RoJobCopied").has("completedSize") ? replication(office, "RoJobCopied") : null);
        assertEquals(9000, inProgress.getLong("completedSize"));
        assertEquals(20.0, inProgress.getDouble("completedPercent"));
        // Status 1 completes the replication: replicationStatus 1, the image available and the
        // completed remark.
        post("/osd/replication", new JSONObject().put("OSDROStatus", status(office, 8, 1).put("IMAGE_REPLICATION_ID", copiedID).put("SHARE_REPOSITORY_ID", repositoryID)));
        JSONObject completed = await(() -> replication(office, "RoJobCopied").getInt("replicationStatus") == 1 ? replication(office, "RoJobCopied") : null);
        assertNotNull(completed);
        assertTrue(completed.getBoolean("isImageAvailable"));
        assertEquals("osd.ro.imagereplication.COMPLETED", completed.getString("replicationRemarks"));

        // The lost image's replication ID is looked up inline; status 0 with system error 67 fails
        // that replication.
        post("/osd/replication", new JSONObject().put("OSDROStatus", status(office, 8, 0).put("IMAGE_REPLICATION_ID", replication(office, "RoJobLost").getLong("replicationID"))
                .put("SHARE_REPOSITORY_ID", repositoryID).put("ERROR_MESSAGE", "Network name not found").put("SYSTEM_ERROR_CODE", 67).put("INTERNAL_ERROR_CODE", 0)
                .put("SYSTEM_MODULE", 1).put("INTERNAL_MODULE", 2).put("SYSTEM_LINE_NUM", 3).put("INTERNAL_LINE_NUM", 4)));
        JSONObject failed = await(() -> replication(office, "RoJobLost").getInt("replicationStatus") == 0 ? replication(office, "RoJobLost") : null);
        assertNotNull(failed);
        assertEquals("Network name not found", failed.getString("replicationRemarks"));
        assertTrue(failed.getBoolean("isNetworkError")); // system error 67 is a network error
        assertFalse(replication(office, "RoJobCopied").has("isNetworkError")); // the error is only the failed replication's
    }

    /**
     * The same scan as replication but matched by ID, for when one image has several replications.
     */
    static JSONObject replicationByID(long officeID, long replicationID) throws Exception {
        JSONArray replications = OSDHost.api("GET", "remoteoffices/" + officeID + "/images/replicate", null, null).array();
        for (int i = 0; i < replications.length(); i++) {
            if (replications.getJSONObject(i).getLong("replicationID") == replicationID) {
                return replications.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void anImageReportedMissingFromOneRepositoryStaysAvailableInTheOfficesOtherRepository() throws Exception {
        // One office with two repositories, each getting its own replication of the same image.
        long office = OSDHost.remoteOffice("RoJobBranchV", true);
        long[] repositories = new long[2];
        long[] replications = new long[2];
        long image = OSDImageCreationServletJobTest.createdImage("RoJobTwice", "PC-RO25V");
        for (int i = 0; i < 2; i++) {
            repositories[i] = OSDHost.api("POST", "repositories/image", "application/repositoryDetails.v1+json", new JSONObject()
                    .put("repositoryName", "RoJobBranchVImages" + i).put("repositoryPath", "\\\\branchv-ds\\images" + i)
                    .put("credentialID", OSDHost.credential()).put("remoteOfficeID", office)).json().getLong("repositoryID");
            // Each PUT replicates the single image to one repository, giving one replication per
            // repository.
            OSDHost.Reply started = OSDHost.api("PUT", "remoteoffices/" + office + "/images/replicate", "application/initiateImageReplicationDetails.v1+json",
                    new JSONObject().put("imageIDs", new JSONArray().put(image)).put("isOnDemandReplication", false).put("repositoryID", repositories[i]));
            assertTrue(started.json().getBoolean("isImageReplicationInitiated"), started.body);
        }
        JSONArray listed = OSDHost.api("GET", "remoteoffices/" + office + "/images/replicate", null, null).array();
        // There must be two entries. replications and replicatedTo are filled in the order the
        // list returns them, not in the order the repositories were created.
        assertEquals(2, listed.length(), listed.toString());
        Object[] replicatedTo = new Object[2];
        for (int i = 0; i < 2; i++) {
            long replicationID = listed.getJSONObject(i).getLong("replicationID");
            replications[i] = replicationID;
            // The repository each replication targets is read from the database, because the list
            // order need not follow the creation order.
            replicatedTo[i] = SyMUtil.getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0))
                    .getFirstValue("ImageReplicationDetails", "SHARE_REPOSITORY_ID");
            // Each replication is completed with its own repository ID, and the loop waits for
            // that one to become available before moving on.
            post("/osd/replication", new JSONObject().put("OSDROStatus", status(office, 8, 1).put("IMAGE_REPLICATION_ID", replicationID).put("SHARE_REPOSITORY_ID", replicatedTo[i])));
            assertTrue(await(() -> replicationByID(office, replicationID).getBoolean("isImageAvailable")));
        }

        // The image's stored size is read so that the missing-image report carries the size as
        // recorded.
        Object size = SyMUtil.getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), image, 0)).getFirstValue("ImageDetails", "IMAGE_SIZE");
        // Task 11 with status 0 reports the image missing from the first repository only. It names
        // the image by file name and size, not by replication ID.
        post("/osd/replication", new JSONObject().put("OSDROStatus", status(office, 11, 0).put("SHARE_REPOSITORY_ID", replicatedTo[0])
                .put("IMAGE_NAME", "RoJobTwice.osdi").put("IMAGE_SIZE", size)));
        // Only the replication into that repository loses availability.
        assertTrue(await(() -> !replicationByID(office, replications[0]).getBoolean("isImageAvailable")));
        assertTrue(replicationByID(office, replications[1]).getBoolean("isImageAvailable")); // the other repository still holds it
    }
}
