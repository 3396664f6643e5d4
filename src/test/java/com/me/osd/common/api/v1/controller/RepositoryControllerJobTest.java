/*
 * Exercises the repository endpoints end to end: adding, listing, modifying, validating, scanning
 * and deleting image and driver repositories whose share paths map to real folders below the
 * osd.share.root property. The share and local helpers build a share path and its local folder,
 * details builds the request body, and addOn posts it and asserts success before returning the new
 * ID. Names and folders carry the per-run RUN suffix, so names taken in a run with another suffix
 * do not clash. Some checks read the ShareRepository and DriverLibraryDetails tables directly
 * through the persistence layer to see values the API does not return.
 */
package com.me.osd.common.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Image and driver repositories on folders under the share root: the native stand-in maps a share
 * path \\host\a\b to the local folder osd.share.root/a/b.
 */
class RepositoryControllerJobTest {

    /**
     * Media type for the add and modify request bodies.
     */
    private static final String REPO = "application/repositoryDetails.v1+json";
    /**
     * At most six digits after the r: nanoTime modulo 1000000, so for example 123456789012 gives
     * "r789012".
     */
    private static final String RUN = "r" + System.nanoTime() % 1000000;

    /**
     * Maps a share path to its folder: backslashes become slashes, the leading //host/ segment is
     * dropped, and the rest resolves under osd.share.root, so \\osdhost\r789012\imgA becomes
     * <root>/r789012/imgA. Any host name or IP is dropped the same way. The host is started before
     * the property is read.
     */
    private static Path local(String sharePath) throws Exception {
        OSDHost.start();
        return Paths.get(System.getProperty("osd.share.root")).resolve(sharePath.replace('\\', '/').replaceFirst("^//[^/]+/", ""));
    }

    /** A share path on a new folder below the share root (the folder is made unless missing is asked). */
    private static String share(String name, boolean make) throws Exception {
        // At runtime this is \\osdhost\<RUN>\<name>; the modify tests later swap out only the host
        // part.
        String path = "\\\\osdhost\\" + RUN + "\\" + name;
        if (make) {
            // With make false the path is still returned; tests use that to recompute an existing
            // repository's path and to point at a folder that is absent.
            Files.createDirectories(local(path));
        }
        return path;
    }

    private static JSONObject details(String name, String path) throws Exception {
        // Every field is set so that a test can override one with put and reach a single
        // validation; the name gets RUN appended while the path is passed in.
        return new JSONObject().put("repositoryName", name + RUN).put("repositoryPath", path).put("credentialID", OSDHost.credential()).put("remoteOfficeID", 1);
    }

    private static Reply add(String kind, JSONObject details) throws Exception {
        return OSDHost.api("POST", "repositories/" + kind, REPO, details);
    }

    /**
     * Makes the folder, adds the repository with migrateDrivers false, and fails the test unless
     * the reply is 200 with isRepositoryAdded true; later calls address the repository by the
     * returned ID.
     */
    private static long addOn(String kind, String name) throws Exception {
        Reply added = add(kind, details(name, share(name, true)).put("migrateDrivers", false));
        assertEquals(200, added.status, added.body);
        assertTrue(added.json().getBoolean("isRepositoryAdded"), added.body);
        return added.json().getLong("repositoryID");
    }

    private static void assertError(int status, String code, Reply reply) {
        assertEquals(status, reply.status, reply.body);
        assertEquals(code, reply.json().getString("errorCode"), reply.body);
    }

    @Test
    void defaultNamesCountUp() throws Exception {
        String first = OSDHost.api("GET", "repositories/image/defaultName", null, null).json().getString("defaultImageRepoName");
        String next = OSDHost.api("GET", "repositories/image/defaultName", null, null).json().getString("defaultImageRepoName");
        // Fetching the default name twice advances its number, e.g. ImageRepository4 then
        // ImageRepository5, so the digits after the prefix must differ by exactly one.
        assertEquals(Integer.parseInt(first.substring("ImageRepository".length())) + 1, Integer.parseInt(next.substring("ImageRepository".length())));
        assertTrue(OSDHost.api("GET", "repositories/manualDriver/defaultName", null, null).json().getString("defaultManualDriverRepoName").startsWith("ManualCollection"));
        assertTrue(OSDHost.api("GET", "repositories/autoDriver/defaultName", null, null).json().getString("defaultAutoDriverRepoName").startsWith("AutomaticCollection"));
    }

    @Test
    void addsImageRepositoriesOnLocalFoldersThroughTheNativeLibrary() throws Exception {
        long first = addOn("image", "imgA");
        long second = addOn("image", "imgB");
        // The listing may also hold repositories from other tests or runs, so only the two new IDs
        // are counted and checked.
        JSONArray listed = OSDHost.api("GET", "repositories/image?remoteOfficeID=1", null, null).array();
        int found = 0;
        for (Object o : listed) {
            JSONObject repo = (JSONObject) o;
            if (repo.getLong("repositoryID") == first || repo.getLong("repositoryID") == second) {
                found++;
                // Type 0 marks an image repository, the same value the checkName query passes.
                assertEquals(0, repo.getInt("repositoryType"));
                assertEquals("Local Office", repo.getString("remoteOfficeName"));
                assertEquals(OSDHost.credential(), repo.getLong("credentialID"));
            }
        }
        assertEquals(2, found, listed.toString());
        JSONObject one = OSDHost.api("GET", "repositories/" + second, null, null).json();
        assertEquals("imgB" + RUN, one.getString("repositoryName"));
        // The stored path equals the share path as sent, not the local folder it maps to.
        assertEquals(share("imgB", false), one.getString("repositoryPath"));

        // a folder that does not exist: the library's answer (3, path not found) comes back
        Reply missing = add("image", details("imgMissing", share("imgMissing", false)));
        // A failed add still answers 200; the failure is carried in isRepositoryAdded,
        // isRepositoryReachable and repositoryErrorCode.
        assertEquals(200, missing.status, missing.body);
        assertFalse(missing.json().getBoolean("isRepositoryAdded"));
        assertFalse(missing.json().getBoolean("isRepositoryReachable"));
        assertEquals(3, missing.json().getInt("repositoryErrorCode"));
        // The remarks begin with the local folder the share path resolved to, which shows that the
        // path was mapped before the folder check.
        assertTrue(missing.json().getString("repositoryRemarks").startsWith(local(share("imgMissing", false)).toString()), missing.body);
        // The name is still reported available after the failed add.
        assertTrue(OSDHost.api("GET", "repositories/imgMissing" + RUN + "/checkName?repositoryType=0", null, null).json().getBoolean("isRepositoryNameAvailable"));
    }

    @Test
    void addRejectsTakenNamesAndPathsBadPathsAndUnknownReferences() throws Exception {
        long taken = addOn("image", "imgTaken");
        // The same name on a different folder is refused, and checkName gives that same code for
        // the taken name.
        assertError(400, "OSDREPO0005", add("image", details("imgTaken", share("other", true))));
        assertError(400, "OSDREPO0005", OSDHost.api("GET", "repositories/imgTaken" + RUN + "/checkName?repositoryType=0", null, null));
        // A new name on the taken repository's path fails with a different code, whose first
        // argument is the name of the repository already on that path.
        Reply samePath = add("image", details("imgOther", share("imgTaken", false)));
        assertError(400, "OSDREPO0007", samePath);
        assertEquals("imgTaken" + RUN, samePath.json().getJSONArray("arguments").getString(0));
        // A local filesystem path in place of a share path is refused.
        assertError(400, "OSDREPO0003", add("image", details("imgLocal", local(share("imgTaken", false)).toString())));
        // An empty name fails request validation.
        assertError(400, "GENERIC0003", add("image", details("x", share("x", true)).put("repositoryName", "")));
        // An unknown credential and an unknown office each give their own 404 code.
        assertError(404, "OSDCOMMON0011", add("image", details("imgCred", share("imgCred", true)).put("credentialID", 999999)));
        assertError(404, "OSDCOMMON0015", add("image", details("imgRO", share("imgRO", true)).put("remoteOfficeID", 999999)));
        // None of the rejected adds removed the first repository, which still reads back by ID.
        assertEquals(taken, OSDHost.api("GET", "repositories/" + taken, null, null).json().getLong("repositoryID"));
    }

    @Test
    void modifiesTheHostOfARepositoryButNotItsFolder() throws Exception {
        long id = addOn("image", "imgMod");
        // Only the host changes (osdhost to osdhost2); the folder part stays, so local() still
        // resolves to the same folder.
        String otherHost = share("imgMod", false).replace("\\\\osdhost\\", "\\\\osdhost2\\");
        Reply modified = OSDHost.api("PUT", "repositories/image/" + id, REPO, details("imgMod", otherHost));
        assertEquals(200, modified.status, modified.body);
        assertTrue(modified.json().getBoolean("isRepositoryModified"));
        assertEquals(otherHost, OSDHost.api("GET", "repositories/" + id, null, null).json().getString("repositoryPath"));
        // Pointing the repository at a different folder, even one that exists, is refused with
        // OSDREPO0020.
        assertError(400, "OSDREPO0020", OSDHost.api("PUT", "repositories/image/" + id, REPO, details("imgMod", share("imgModNew", true))));
    }

    @Test
    void addsAndModifiesARepositoryWhosePathHostIsAnIPAddress() throws Exception {
        String path = share("imgIP", true).replace("\\\\osdhost\\", "\\\\127.0.0.1\\");
        Reply added = add("image", details("imgIP", path));
        assertEquals(200, added.status, added.body);
        assertTrue(added.json().getBoolean("isRepositoryAdded"), added.body);
        long id = added.json().getLong("repositoryID");
        // LAST_ACCESS is read straight from the ShareRepository row whose SHARE_REPOSITORY_ID is
        // the new ID.
        Object lastAccess = SyMUtil.getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), id, QueryConstants.EQUAL))
                .getFirstValue("ShareRepository", "LAST_ACCESS");
        assertEquals("1", String.valueOf(lastAccess)); // the stored path itself was reached
        // Only the IP changes and the folder part stays, so the modify is accepted as in the
        // host-name case.
        String otherIP = path.replace("\\\\127.0.0.1\\", "\\\\127.0.0.2\\");
        Reply modified = OSDHost.api("PUT", "repositories/image/" + id, REPO, details("imgIP", otherIP));
        assertEquals(200, modified.status, modified.body);
        assertTrue(modified.json().getBoolean("isRepositoryModified"), modified.body);
        assertEquals(otherIP, OSDHost.api("GET", "repositories/" + id, null, null).json().getString("repositoryPath"));
    }

    @Test
    void validatesAStoredRepositoryAgainstItsFolder() throws Exception {
        long id = addOn("image", "imgVal");
        // While the folder exists, the repository is reachable and reports positive free space.
        JSONObject valid = OSDHost.api("GET", "repositories/" + id + "/validate", null, null).json();
        assertTrue(valid.getBoolean("isRepositoryReachable"), valid.toString());
        assertTrue(valid.getLong("repositoryFreeSpace") > 0);
        // Deleting the empty folder makes the next validate fail with the same error code as a
        // missing folder at add time, and the stored record reads as unavailable.
        Files.delete(local(share("imgVal", false)));
        JSONObject gone = OSDHost.api("GET", "repositories/" + id + "/validate", null, null).json();
        assertFalse(gone.getBoolean("isRepositoryReachable"));
        assertEquals(3, gone.getInt("repositoryErrorCode"));
        assertFalse(OSDHost.api("GET", "repositories/" + id, null, null).json().getBoolean("isRepositoryAvailable"));
        // An unknown ID gives OSDREPO0002, the same code a deleted repository gets below.
        assertError(404, "OSDREPO0002", OSDHost.api("GET", "repositories/999999/validate", null, null));
    }

    @Test
    void reportsImagesInARepositoryAndDeletesIt() throws Exception {
        long id = addOn("image", "imgDel");
        JSONObject images = OSDHost.api("GET", "repositories/" + id + "/image", null, null).json();
        // A fresh repository reports no images and no image creation in progress.
        assertEquals(0, images.getInt("imageCount"));
        assertFalse(images.getBoolean("isImageCreationInProgress"));
        Reply deleted = OSDHost.api("DELETE", "repositories/image/" + id, null, null);
        assertTrue(deleted.json().getBoolean("isRepositoryDeleted"), deleted.body);
        assertError(404, "OSDREPO0002", OSDHost.api("GET", "repositories/" + id, null, null));
        // A second delete of the same ID fails with the same not-found code as a read.
        assertError(404, "OSDREPO0002", OSDHost.api("DELETE", "repositories/image/" + id, null, null));
    }

    @Test
    void driverRepositoriesAreAddedScannedUpToTheMissingInfParserAndDeleted() throws Exception {
        long manual = addOn("manualDriver", "drvManual");
        long auto = addOn("autoDriver", "drvAuto");
        // Adding an automatic driver repository creates an OSDCommonDrivers subfolder in its
        // folder.
        assertTrue(Files.isDirectory(local(share("drvAuto", false)).resolve("OSDCommonDrivers")));
        JSONArray drivers = OSDHost.api("GET", "repositories/drivers?remoteOfficeID=1", null, null).array();
        assertTrue(drivers.toString().contains("\"repositoryID\":" + manual) && drivers.toString().contains("\"repositoryID\":" + auto), drivers.toString());
        assertTrue(OSDHost.api("GET", "repositories/autoDriver/status?remoteOfficeID=1", null, null).json().getBoolean("isAutoDriverRepoConfigured"));
        // The image report refuses a driver repository ID with the not-found code.
        assertError(404, "OSDREPO0002", OSDHost.api("GET", "repositories/" + manual + "/image", null, null));

        long scannedBefore = OSDHost.api("GET", "repositories/" + manual, null, null).json().getLong("lastScannedTime");
        // The short sleep lets the new lastScannedTime come out strictly greater than the value
        // read before the scan.
        Thread.sleep(5);
        String ids = "{\"repositoryIDs\":[" + manual + "," + auto + "]}";
        // One scan request covers both driver repositories; scanType 0 is accepted here, while 7
        // is refused further down.
        Reply scan = OSDHost.api("PUT", "repositories/manualDriver/scan?scanType=0", "application/repositoryIDs.v1+json", ids);
        assertTrue(scan.json().getBoolean("isDriverRepoScanInProgress"), scan.body);
        // The scan runs in the background, so the test polls the scan status until
        // isDriverRepoScanInProgress turns false before reading any results.
        OSDHost.await(() -> !OSDHost.api("GET", "repositories/manualDriver/scan", null, null).json().getBoolean("isDriverRepoScanInProgress"));
        assertTrue(OSDHost.api("GET", "repositories/" + manual, null, null).json().getLong("lastScannedTime") > scannedBefore);
        // The scan still finishes and advances lastScannedTime, but the REMARKS column of the
        // manual repository records an error.
        Object remarks = SyMUtil.getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), manual, QueryConstants.EQUAL))
                .getFirstValue("ShareRepository", "REMARKS");
        assertTrue(remarks.toString().contains("error 50"), remarks.toString());
        assertError(400, "OSDDRIVER0003", OSDHost.api("PUT", "repositories/manualDriver/scan?scanType=7", "application/repositoryIDs.v1+json", ids));
        // Listing the same repository ID twice is refused.
        assertError(400, "OSDDRIVER0004", OSDHost.api("PUT", "repositories/manualDriver/scan?scanType=0", "application/repositoryIDs.v1+json", "{\"repositoryIDs\":[" + manual + "," + manual + "]}"));
        // While drvAuto is still present, configuring the manual repository as the automatic one
        // gives OSDREPO0001.
        assertError(404, "OSDREPO0001", OSDHost.api("PUT", "repositories/autoDriver/" + manual + "/configure", null, null));

        // deleting the automatic repository makes the chosen one the automatic repository
        Reply deleted = OSDHost.api("DELETE", "repositories/autoDriver/" + auto, "application/deleteAutoDriverRepository.v1+json", "{\"migrateDrivers\":false,\"repositoryID\":" + manual + "}");
        assertTrue(deleted.json().getBoolean("isRepositoryDeleted"), deleted.body);
        // Type 2 now marks the manual repository, the one named as repositoryID in the delete
        // body.
        assertEquals(2, OSDHost.api("GET", "repositories/" + manual, null, null).json().getInt("repositoryType"));
        assertError(404, "OSDREPO0002", OSDHost.api("GET", "repositories/" + auto, null, null));
        // A throwaway manual repository is added and deleted in one expression to check the plain
        // delete path.
        assertTrue(OSDHost.api("DELETE", "repositories/manualDriver/" + addOn("manualDriver", "drvGone"), null, null).json().getBoolean("isRepositoryDeleted"));
    }

    @Test
    void driversCollectedByAnAgentAreListedBlockedAndCheckedOnTheShare() throws Exception {
        addOn("autoDriver", "drvLib");
        // The INF name carries RUN, so the database lookup by INF name finds only this run's
        // driver.
        String inf = "net" + RUN + ".inf";
        // Fields describe one collected driver, with a single DRIVER_INFO entry giving
        // architecture, a version range, manufacturer and hardware IDs, all suffixed with RUN
        // where a name is involved.
        JSONObject driver = new JSONObject().put("CLASS", "Net").put("VERSION", "1.0").put("INF_FILENAME", inf).put("DATE", "05/06/2021")
                .put("PROVIDER_NAME", "Maker" + RUN).put("SOURCE_FOLDER", "C:\\Drivers\\net" + RUN)
                .put("DRIVER_INFO", new JSONArray().put(new JSONObject().put("PROCESSOR_ARCHITECTURE", 9).put("MAJOR_VERSION_FROM", 10).put("MINOR_VERSION_FROM", 0)
                        .put("BUILD_NUMBER_FROM", 0).put("MAJOR_VERSION_TO", 10).put("MINOR_VERSION_TO", 0).put("BUILD_NUMBER_TO", 0).put("PRODUCT_TYPE", 1)
                        .put("SUITE_MASK", 0).put("MANUFACTURER", "Maker" + RUN).put("HARDWARE_ID_LIST", new JSONArray().put("PCI\\VEN_" + RUN))));
        // The driver is wrapped in a DriverDBReply naming the manufacturer, model and office 1,
        // and is posted to /osd/request with OSDHost.call rather than through the REST API.
        JSONObject reply = new JSONObject().put("DriverDBReply", new JSONObject().put("TASK_STATUS", 4).put("CLIENT_ID", 1).put("MANUFACTURER_NAME", "Maker" + RUN)
                .put("MODEL_NAME", "Model" + RUN).put("REMOTE_OFFICE_ID", 1).put("ServerDBResponse", new JSONObject().put("DRIVER_SCAN_DETAILS", new JSONArray().put(driver))));
        assertEquals(200, OSDHost.call("POST", "/osd/request", "application/json", reply.toString()).status);
        Criteria byInf = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), inf, QueryConstants.EQUAL);
        // The reply is handled asynchronously, so the test waits until the model list shows this
        // run's model.
        OSDHost.await(() -> OSDHost.api("GET", "repositories/drivers/model", null, null).body.contains("\"Model" + RUN + "\""));
        assertTrue(OSDHost.api("GET", "repositories/drivers/manufacturer", null, null).body.contains("\"Maker" + RUN + "\""));
        // The driver's ID is read from DriverLibraryDetails by INF name, because the post does not
        // return it.
        long driverID = (Long) SyMUtil.getPersistence().get("DriverLibraryDetails", byInf).getFirstValue("DriverLibraryDetails", "DRIVER_DETAILS_ID");
        JSONObject details = OSDHost.api("GET", "repositories/drivers/" + driverID, null, null).json();
        assertEquals(inf, details.getString("driverName"));
        // Status 1 before blocking, 2 while blocked, and back to 1 after unblocking.
        assertEquals(1, details.getInt("driverStatus"));

        assertTrue(OSDHost.api("PUT", "repositories/drivers/" + driverID + "/block", null, null).json().getBoolean("isDriverBlocked"));
        // Blocking an already blocked driver is not an error; it answers with a message key.
        assertEquals("osd.drivers.library.ALREADY_BLOCKED_DRIVER", OSDHost.api("PUT", "repositories/drivers/" + driverID + "/block", null, null).json().getString("msg"));
        assertEquals(2, OSDHost.api("GET", "repositories/drivers/" + driverID, null, null).json().getInt("driverStatus"));
        assertTrue(OSDHost.api("PUT", "repositories/drivers/" + driverID + "/unblock", null, null).json().getBoolean("isDriverUnblocked"));
        assertEquals(1, OSDHost.api("GET", "repositories/drivers/" + driverID, null, null).json().getInt("driverStatus"));
        assertError(404, "OSDDRIVER0007", OSDHost.api("PUT", "repositories/drivers/999999/block", null, null));

        // the INF file is looked for on the share: missing, then there
        String ids = "{\"repositoryIDs\":[" + driverID + "]}";
        // While the INF is absent from its share folder, the scan lists this driver's ID in
        // driverStatus.
        assertEquals(driverID, OSDHost.api("PUT", "repositories/drivers/scan", "application/driversInfo.v1+json", ids).json().getJSONArray("driverStatus").getLong(0));
        // driverPath holds the share folder the driver belongs in, mapped here to its local
        // folder.
        Path folder = local(details.getJSONArray("driverPath").getString(0));
        Files.createDirectories(folder);
        Files.createFile(folder.resolve(inf));
        // Once the file exists, the list comes back empty.
        assertEquals(0, OSDHost.api("PUT", "repositories/drivers/scan", "application/driversInfo.v1+json", ids).json().getJSONArray("driverStatus").length());
    }
}
