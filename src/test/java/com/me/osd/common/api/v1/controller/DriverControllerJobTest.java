package com.me.osd.common.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 7: drivers through DriverController. */
class DriverControllerJobTest {

    private static boolean vendorPacksSynced;

    /**
     * A manual driver repository of the local office added through the program, holding the given
     * INF files (class to file name). Reading drivers out of the share needs the Windows INF parser,
     * so its scan result is handed to the module's own import, as the scan does with the parser's files.
     */
    static Map<String, Long> scannedDriverRepository(String name, String... classAndInf) throws Exception {
        OSDHost.start();
        Files.createDirectories(Path.of(System.getProperty("osd.share.root"), name));
        JSONObject repository = new JSONObject().put("repositoryName", name).put("repositoryPath", "\\\\localhost\\" + name)
                .put("credentialID", OSDHost.domainCredential(name.toUpperCase(), false, name.toUpperCase(), "admin", false)[0]).put("remoteOfficeID", 1);
        Reply added = OSDHost.api("POST", "repositories/manualDriver", "application/repositoryDetails.v1+json", repository);
        long repositoryID = added.json().getLong("repositoryID");
        JSONArray scanned = new JSONArray();
        for (int i = 0; i < classAndInf.length; i += 2) {
            JSONObject os = new JSONObject().put("PROCESSOR_ARCHITECTURE", 9).put("MAJOR_VERSION_FROM", 10).put("MINOR_VERSION_FROM", 0)
                    .put("BUILD_NUMBER_FROM", 0).put("MAJOR_VERSION_TO", 10).put("MINOR_VERSION_TO", 0).put("BUILD_NUMBER_TO", 0)
                    .put("PRODUCT_TYPE", 1).put("SUITE_MASK", 0).put("MANUFACTURER", name).put("HARDWARE_ID_LIST", new JSONArray().put("PCI\\" + classAndInf[i + 1]));
            scanned.put(new JSONObject().put("CLASS", classAndInf[i]).put("INF_FILENAME", classAndInf[i + 1]).put("VERSION", "1.0").put("DATE", "01/02/2023")
                    .put("PROVIDER_NAME", name).put("SOURCE_FOLDER", "\\\\localhost\\" + name + "\\" + i).put("DRIVER_INFO", new JSONArray().put(os)));
        }
        OSDDriverLibraryUtil.getInstance().updateDriversInDB(new JSONObject().put("DRIVER_SCAN_DETAILS", scanned), repositoryID, null, -1L, 1L);
        Map<String, Long> ids = new HashMap<>();
        for (Object driver : OSDHost.api("GET", "drivers/repository", null, null).array()) {
            ids.put(((JSONObject) driver).getString("driverName"), ((JSONObject) driver).getLong("driverID"));
        }
        return ids;
    }

    private static String sha256(String content) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject vendorFile(long id) throws Exception {
        return new JSONObject().put("FILE_ID", id).put("FILE_NAME", "pack" + id + ".exe").put("WINPE_VERSION", 10)
                .put("URL", "https://downloads.example.com/pack" + id + ".exe").put("SILENT_SWITCH", "/s /e=des").put("SILENT_SWITCH_DEFAULT", "/s")
                .put("MD5_CHECKSUM", "0").put("SHA256_CHECKSUM", sha256("pack" + id)).put("DEFAULT_EXTRACT_FOLDER", "").put("VERSION", "A01").put("SIZE", id * 1000)
                .put("RETURN_CODE", 0).put("EXTRACTED_FILE_SIZE", 5).put("PRE_CREATE_DESC_FOLDER", 1).put("TIMEOUT", 60);
    }

    /**
     * Vendor driver packs 7801 and 7802 of vendor DJVENDOR, loaded the way the product loads its
     * vendor metadata file (downloading that file needs the internet, so it is written in place).
     */
    static synchronized void vendorPacks() throws Exception {
        if (!vendorPacksSynced) {
            OSDHost.start();
            JSONObject vendor = new JSONObject().put("VENDOR_NAME", "DJVENDOR").put("VENDOR_ID", 7701)
                    .put("FILES", new JSONArray().put(vendorFile(7801)).put(vendorFile(7802)));
            Path metadata = Path.of(SyMUtil.getInstallationDir(), "conf", "OSDeployer", "driverVendorMetaData.json");
            Files.writeString(metadata, new JSONObject().put("DriverVendorMetadataVersion", "7").put("DriverVendorMetadata", new JSONArray().put(vendor)).toString());
            OSDUtil.getInstance().updateOSDParameter("DRIVER_VENDOR_METADATA_JSON_CHECKSUM", ChecksumProvider.getInstance().GetSHA256CheckSum(metadata.toString()));
            DriverUtil.getInstance().populateDriverVendorDetails();
            vendorPacksSynced = true;
        }
    }

    private static int vendorFileStatus(long fileID) throws Exception {
        return (Integer) DriverUtil.getInstance().getDriverVendorFilesByID(fileID).getFirstValue("DriverVendorFileStatus", "STATUS");
    }

    @Test
    void repositoryDriversAreOfferedByMediaClassAndOffice() throws Exception {
        scannedDriverRepository("djdrivers", "Net", "dj-net.inf", "SCSIAdapter", "dj-disk.inf", "Display", "dj-video.inf");
        String allowed = OSDHost.api("GET", "drivers/repository?isAllowedDriverClass=true&remoteOfficeIds=1", null, null).body;
        assertTrue(allowed.contains("\"dj-net.inf\"") && allowed.contains("\"dj-disk.inf\""), allowed);
        assertFalse(allowed.contains("dj-video.inf"), allowed);
        assertTrue(OSDHost.api("GET", "drivers/repository", null, null).body.contains("\"dj-video.inf\""));
        Reply unknownOffice = OSDHost.api("GET", "drivers/repository?remoteOfficeIds=987", null, null);
        assertEquals(404, unknownOffice.status, unknownOffice.body);
        assertEquals("OSDCOMMON0015", unknownOffice.json().getString("errorCode"));
    }

    @Test
    void disallowedDriversAreTheRepositoryDriversNamedInTheCustomerParameter() throws Exception {
        Map<String, Long> ids = scannedDriverRepository("djbsod", "Net", "dj-bsod.inf", "Net", "dj-fine.inf");
        OSDUtil.getInstance().updateOSDCustomerParameter("BSOD_DRIVERS", "other.inf,DJ-BSOD.INF", 1L);
        JSONObject disallowed = OSDHost.api("GET", "drivers/disallowed", null, null).json().getJSONObject("disallowedDrivers");
        assertEquals("dj-bsod.inf", disallowed.getString(ids.get("dj-bsod.inf").toString()));
        assertFalse(disallowed.has(ids.get("dj-fine.inf").toString()));
    }

    @Test
    void vendorPacksAreListedDownloadedAndDeleted() throws Exception {
        vendorPacks();
        String vendors = OSDHost.api("GET", "drivers/vendors", null, null).body;
        assertTrue(vendors.contains("\"driverVendorFileId\":7801") && vendors.contains("\"driverVendorFileName\":\"pack7802.exe\""), vendors);
        assertTrue(vendors.contains("\"driverVendorName\":\"DJVENDOR\"") && vendors.contains("\"driverVendorDownloadSize\":7801000"), vendors);

        Reply download = OSDHost.api("PUT", "drivers/vendors/7801/download", null, null);
        assertTrue(download.json().getBoolean("isDownloadInitiated"), download.body);
        for (int i = 0; i < 50 && vendorFileStatus(7801) != 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(4, vendorFileStatus(7801), "the download manager refuses the vendor's internet address");
        assertTrue(OSDHost.api("DELETE", "drivers/vendors/7802", null, null).json().getBoolean("isDriverFilesDeleted"));

        Reply unknown = OSDHost.api("PUT", "drivers/vendors/987/retry", null, null);
        assertEquals(404, unknown.status, unknown.body);
        assertEquals("OSDDRIVER0001", unknown.json().getString("errorCode"));
        // uploaded files: one is pack 7801 (same checksum), one no pack's, and -1 names none
        JSONArray files = new JSONArray().put(new JSONObject().put("fileID", OSDHost.upload("OSD_Drivers", "pack7801.exe", "pack7801")))
                .put(new JSONObject().put("fileID", OSDHost.upload("OSD_Drivers", "other.exe", "other"))).put(new JSONObject().put("fileID", -1));
        Reply upload = OSDHost.api("POST", "drivers/vendors", "application/vendorDriverFiles.v1+json", new JSONObject().put("driverVendorFiles", files));
        assertEquals("[7801]", upload.json().getJSONArray("addedDriverVendorIDs").toString(), upload.body);
        assertEquals("[\"other.exe\"]", upload.json().getJSONArray("inValidDriverVendorFiles").toString(), upload.body);
        assertEquals(6, vendorFileStatus(7801));
    }
}
