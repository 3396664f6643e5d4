/*
 * Tests the driver REST endpoints on the OSDHost test server. scannedDriverRepository adds a
 * manual driver repository of office 1, imports made-up scan results into it, and returns every
 * repository driver's name mapped to its ID; MediaControllerJobTest also uses it to pick drivers.
 * The tests check class filtering and the office check, the disallowed list built from the
 * BSOD_DRIVERS customer parameter, and the vendor pack list, download, delete, retry and upload.
 * Vendor packs 7801 and 7802 come from the host's metadata, not from these helpers.
 */
package com.me.osd.common.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.common.core.DriverUtil;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 7: drivers through DriverController. */
class DriverControllerJobTest {

    /**
     * A manual driver repository of the local office added through the program, holding the given
     * INF files (class to file name). Reading drivers out of the share needs the Windows INF parser,
     * so its scan result is handed to the module's own import, as the scan does with the parser's files.
     */
    static Map<String, Long> scannedDriverRepository(String name, String... classAndInf) throws Exception {
        OSDHost.start();
        // The folder is created under the osd.share.root directory with the repository's name, the
        // same name the \\localhost\<name> repository path below uses.
        Files.createDirectories(Path.of(System.getProperty("osd.share.root"), name));
        // The credential ID is the first element of what domainCredential returns. Office 1 is the
        // local office.
        JSONObject repository = new JSONObject().put("repositoryName", name).put("repositoryPath", "\\\\localhost\\" + name)
                .put("credentialID", OSDHost.domainCredential(name.toUpperCase(), false, name.toUpperCase(), "admin", false)[0]).put("remoteOfficeID", 1);
        Reply added = OSDHost.api("POST", "repositories/manualDriver", "application/repositoryDetails.v1+json", repository);
        // The ID the server gave the new repository; the import below attaches the scanned drivers
        // to it.
        long repositoryID = added.json().getLong("repositoryID");
        JSONArray scanned = new JSONArray();
        // Arguments come in class/file pairs, so i steps by 2: for ("Net", "a.inf", "Display",
        // "b.inf"), i is 0 and then 2. An odd count throws ArrayIndexOutOfBoundsException on
        // classAndInf[i + 1].
        for (int i = 0; i < classAndInf.length; i += 2) {
            // Every driver gets one identical OS entry. The manufacturer is the repository name
            // and the hardware ID is "PCI\" plus the INF name, so each driver's hardware ID is
            // different.
            JSONObject os = new JSONObject().put("PROCESSOR_ARCHITECTURE", 9).put("MAJOR_VERSION_FROM", 10).put("MINOR_VERSION_FROM", 0)
                    .put("BUILD_NUMBER_FROM", 0).put("MAJOR_VERSION_TO", 10).put("MINOR_VERSION_TO", 0).put("BUILD_NUMBER_TO", 0)
                    .put("PRODUCT_TYPE", 1).put("SUITE_MASK", 0).put("MANUFACTURER", name).put("HARDWARE_ID_LIST", new JSONArray().put("PCI\\" + classAndInf[i + 1]));
            // SOURCE_FOLDER ends in the pair index, so each driver has its own folder, such as
            // \\localhost\djdrivers\0 and \\localhost\djdrivers\2.
            scanned.put(new JSONObject().put("CLASS", classAndInf[i]).put("INF_FILENAME", classAndInf[i + 1]).put("VERSION", "1.0").put("DATE", "01/02/2023")
                    .put("PROVIDER_NAME", name).put("SOURCE_FOLDER", "\\\\localhost\\" + name + "\\" + i).put("DRIVER_INFO", new JSONArray().put(os)));
        }
        // The scan list is wrapped under DRIVER_SCAN_DETAILS and imported into the new repository.
        OSDDriverLibraryUtil.getInstance().updateDriversInDB(new JSONObject().put("DRIVER_SCAN_DETAILS", scanned), repositoryID, null, -1L, 1L);
        Map<String, Long> ids = new HashMap<>();
        // The listing holds the drivers of every repository, not only this one, keyed by name. A
        // name reused by another repository overwrites the earlier ID, so each test uses its own
        // INF names.
        for (Object driver : OSDHost.api("GET", "drivers/repository", null, null).array()) {
            ids.put(((JSONObject) driver).getString("driverName"), ((JSONObject) driver).getLong("driverID"));
        }
        return ids;
    }

    private static int vendorFileStatus(long fileID) throws Exception {
        // Reads the STATUS column of the DriverVendorFileStatus row for the file. If null comes
        // back, unboxing it to int throws NullPointerException.
        return (Integer) DriverUtil.getInstance().getDriverVendorFilesByID(fileID).getFirstValue("DriverVendorFileStatus", "STATUS");
    }

    @Test
    void repositoryDriversAreOfferedByMediaClassAndOffice() throws Exception {
        scannedDriverRepository("djdrivers", "Net", "dj-net.inf", "SCSIAdapter", "dj-disk.inf", "Display", "dj-video.inf");
        // With isAllowedDriverClass=true, only the Net and SCSIAdapter drivers are expected. The
        // Display driver is left out here, but the unfiltered list below still has it.
        String allowed = OSDHost.api("GET", "drivers/repository?isAllowedDriverClass=true&remoteOfficeIds=1", null, null).body;
        assertTrue(allowed.contains("\"dj-net.inf\"") && allowed.contains("\"dj-disk.inf\""), allowed);
        assertFalse(allowed.contains("dj-video.inf"), allowed);
        assertTrue(OSDHost.api("GET", "drivers/repository", null, null).body.contains("\"dj-video.inf\""));
        // An office ID that does not exist gives 404 with OSDCOMMON0015.
        Reply unknownOffice = OSDHost.api("GET", "drivers/repository?remoteOfficeIds=987", null, null);
        assertEquals(404, unknownOffice.status, unknownOffice.body);
        assertEquals("OSDCOMMON0015", unknownOffice.json().getString("errorCode"));
    }

    @Test
    void disallowedDriversAreTheRepositoryDriversNamedInTheCustomerParameter() throws Exception {
        Map<String, Long> ids = scannedDriverRepository("djbsod", "Net", "dj-bsod.inf", "Net", "dj-fine.inf");
        // The parameter names INF files in upper case and also names one file no repository holds.
        // The match with dj-bsod.inf therefore ignores case.
        OSDUtil.getInstance().updateOSDCustomerParameter("BSOD_DRIVERS", "other.inf,DJ-BSOD.INF", 1L);
        JSONObject disallowed = OSDHost.api("GET", "drivers/disallowed", null, null).json().getJSONObject("disallowedDrivers");
        // Disallowed drivers are keyed by the driver ID as text, and the value is the repository's
        // own lower-case file name.
        assertEquals("dj-bsod.inf", disallowed.getString(ids.get("dj-bsod.inf").toString()));
        assertFalse(disallowed.has(ids.get("dj-fine.inf").toString()));
    }

    /** The vendor packs are those of the metadata file OSDHost places in the server home, synced at start. */
    @Test
    void vendorPacksAreListedDownloadedAndDeleted() throws Exception {
        String vendors = OSDHost.api("GET", "drivers/vendors", null, null).body;
        assertTrue(vendors.contains("\"driverVendorFileId\":7801") && vendors.contains("\"driverVendorFileName\":\"pack7802.exe\""), vendors);
        assertTrue(vendors.contains("\"driverVendorName\":\"DJVENDOR\"") && vendors.contains("\"driverVendorDownloadSize\":7801000"), vendors);
        assertTrue(vendors.contains("\"driverVendorName\":\"DV1\""), vendors);

        // The reply only says the download started; the file status is polled afterwards.
        Reply download = OSDHost.api("PUT", "drivers/vendors/7801/download", null, null);
        assertTrue(download.json().getBoolean("isDownloadInitiated"), download.body);
        OSDHost.await(() -> vendorFileStatus(7801) == 4);
        // Asserted again after await so that a wait that ends without status 4 fails with this
        // message.
        assertEquals(4, vendorFileStatus(7801), "the download manager refuses the vendor's internet address");
        assertTrue(OSDHost.api("DELETE", "drivers/vendors/7802", null, null).json().getBoolean("isDriverFilesDeleted"));

        // Retry on a pack ID that does not exist gives 404 with OSDDRIVER0001.
        Reply unknown = OSDHost.api("PUT", "drivers/vendors/987/retry", null, null);
        assertEquals(404, unknown.status, unknown.body);
        assertEquals("OSDDRIVER0001", unknown.json().getString("errorCode"));
        // uploaded files: one is pack 7801 (same checksum), one no pack's, and -1 names none
        JSONArray files = new JSONArray().put(new JSONObject().put("fileID", OSDHost.upload("OSD_Drivers", "pack7801.exe", "pack7801")))
                .put(new JSONObject().put("fileID", OSDHost.upload("OSD_Drivers", "other.exe", "other"))).put(new JSONObject().put("fileID", -1));
        Reply upload = OSDHost.api("POST", "drivers/vendors", "application/vendorDriverFiles.v1+json", new JSONObject().put("driverVendorFiles", files));
        // Only the upload matching pack 7801 is added. other.exe is reported invalid, and the -1
        // entry shows up in neither list.
        assertEquals("[7801]", upload.json().getJSONArray("addedDriverVendorIDs").toString(), upload.body);
        assertEquals("[\"other.exe\"]", upload.json().getJSONArray("inValidDriverVendorFiles").toString(), upload.body);
        // After the upload is matched, the status of pack 7801 changes from the 4 the failed
        // download left.
        assertEquals(6, vendorFileStatus(7801));
    }
}
