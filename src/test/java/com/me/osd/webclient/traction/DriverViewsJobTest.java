/*
 * Checks the driver views served by GET /emsapi/views/{view} end to end: a test adds an automatic
 * driver repository through the REST API, posts driver collection reports as an agent would, then
 * reads views and compares cells. driver and driverCollection build the report JSON, and infs
 * pulls the INF column out of returned rows. Row lookup, polling and the HTTP calls come from the
 * static helpers of ImageViewsJobTest. Agent posts are processed in the background, so the tests
 * that post reports poll with awaitRows before their first read. Names come from unique, so rows
 * left from earlier runs on the same host don't match.
 */
package com.me.osd.webclient.traction;

import static com.me.osd.webclient.traction.ImageViewsJobTest.agent;
import static com.me.osd.webclient.traction.ImageViewsJobTest.awaitRows;
import static com.me.osd.webclient.traction.ImageViewsJobTest.hostCredential;
import static com.me.osd.webclient.traction.ImageViewsJobTest.payload;
import static com.me.osd.webclient.traction.ImageViewsJobTest.repository;
import static com.me.osd.webclient.traction.ImageViewsJobTest.rowWith;
import static com.me.osd.webclient.traction.ImageViewsJobTest.rows;
import static com.me.osd.webclient.traction.ImageViewsJobTest.rowsWith;
import static com.me.osd.webclient.traction.ImageViewsJobTest.unique;
import static com.me.osd.webclient.traction.ImageViewsJobTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.me.osd.test.OSDHost;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The driver views through GET /emsapi/views/{view}, on drivers an agent collected into the
 * automatic driver repository added through the REST API.
 */
class DriverViewsJobTest {

    /** One driver of a collection report: its INF, class and the hardware IDs it serves on 64-bit Windows 10. */
    static JSONObject driver(String inf, String driverClass, String... hardwareIDs) {
        // Every driver gets this same single OS entry and only the hardware ID list varies, so a
        // driver given one ID maps to one hardware row, which the mappings check at the end of the
        // third test depends on.
        JSONObject os = new JSONObject().put("PROCESSOR_ARCHITECTURE", 9).put("MAJOR_VERSION_FROM", 10).put("MINOR_VERSION_FROM", 0)
                .put("BUILD_NUMBER_FROM", 0).put("MAJOR_VERSION_TO", 10).put("MINOR_VERSION_TO", 0).put("BUILD_NUMBER_TO", 99999)
                .put("PRODUCT_TYPE", 1).put("SUITE_MASK", 0).put("MANUFACTURER", "Intel").put("HARDWARE_ID_LIST", new JSONArray(hardwareIDs));
        // Version, date and provider are fixed, so the tests tell drivers apart by INF_FILENAME
        // alone.
        return new JSONObject().put("CLASS", driverClass).put("VERSION", "1.0").put("INF_FILENAME", inf).put("DATE", "01/15/2023")
                .put("PROVIDER_NAME", "Intel").put("SOURCE_FOLDER", "C:\\Drivers\\" + inf).put("DRIVER_INFO", new JSONArray().put(os));
    }

    /** The agent's report of drivers it copied from a computer of the model into the current driver library. */
    static JSONObject driverCollection(String manufacturer, String model, JSONObject... drivers) {
        // Manufacturer and model sit on the reply, not on each driver, so every driver of one
        // report shares them in the Model and Manufacturer cells; REMOTE_OFFICE_ID is the same
        // office ID 1 the tests pass to repository.
        return new JSONObject().put("DriverDBReply", new JSONObject().put("TASK_STATUS", 4).put("CLIENT_ID", 777)
                .put("MANUFACTURER_NAME", manufacturer).put("MODEL_NAME", model).put("REMOTE_OFFICE_ID", 1)
                .put("ServerDBResponse", new JSONObject().put("DRIVER_SCAN_DETAILS", new JSONArray(drivers))));
    }

    /** The INF files of the rows, in the view's order. */
    static List<String> infs(JSONArray rows) {
        // Keeps the view's order, unlike files, which sorts; a row without the column throws from
        // value, and a cell with no VALUE becomes the text "null".
        List<String> out = new ArrayList<>();
        for (Object row : rows) {
            out.add(String.valueOf(value((JSONObject) row, "DriverLibraryDetails.DRIVER_INF_FILE_NAME")));
        }
        return out;
    }

    @Test
    void driverViewsShowTheCollectedDrivers() throws Exception {
        long[] credential = hostCredential();
        String repositoryName = unique("drvRepo");
        long repository = repository("autoDriver", repositoryName, credential[0], 1);
        String nic = unique("nic") + ".inf";
        String storage = unique("stor") + ".inf";
        String audio = unique("audio") + ".inf";
        // The trailing space gives model names such as "OptiPlex 1234567".
        String modelA = unique("OptiPlex ");
        String modelB = unique("EliteBook ");
        // Kept in a variable so the hardware ID filter and the DriverLibrary check below use
        // exactly the text that was sent.
        String nicHardware = "PCI\\VEN_8086&DEV_" + unique("");
        agent("/osd/request", driverCollection("Dell", modelA, driver(nic, "Net", nicHardware), driver(storage, "SCSIAdapter", "PCI\\VEN_8086&DEV_" + unique(""))));
        agent("/osd/request", driverCollection("HP", modelB, driver(audio, "MEDIA", "HDAUDIO\\FUNC_" + unique(""))));

        // Waits for storage, from the first report, and audio, from the second; nic is not awaited
        // itself, and rowWith below fails if it is not listed yet.
        JSONArray infRows = awaitRows(r -> rowsWith(r, "DriverLibraryDetails.DRIVER_INF_FILE_NAME", audio).size() == 1
                && rowsWith(r, "DriverLibraryDetails.DRIVER_INF_FILE_NAME", storage).size() == 1, "DriverRepositoryINF");
        // rowWith asserts exactly one match, so a second row for the same INF also fails here.
        assertEquals(modelA, value(rowWith(infRows, "DriverLibraryDetails.DRIVER_INF_FILE_NAME", nic), "Model.MODEL_NAME"));
        assertEquals("HP", value(rowWith(infRows, "DriverLibraryDetails.DRIVER_INF_FILE_NAME", audio), "Manufacturer.MANUFACTURER_NAME"));
        // the automatic library is storage type 2, library type 0; a manual one (type 1) holds none of them
        assertEquals(1, rowsWith(rows("DriverRepositoryINF", "driverLibraryType", "0"), "DriverLibraryDetails.DRIVER_INF_FILE_NAME", nic).size());
        assertEquals(0, rowsWith(rows("DriverRepositoryINF", "driverLibraryType", "1"), "DriverLibraryDetails.DRIVER_INF_FILE_NAME", nic).size());

        // media drivers: 64-bit (architecture 2), allowed classes only (Net, SCSIAdapter, HDC)
        JSONArray media = rows("DisplayDrivers", "architecture", "2");
        assertTrue(infs(media).containsAll(List.of(nic, storage)), infs(media).toString());
        assertFalse(infs(media).contains(audio), "MEDIA is no class a boot media takes");
        assertEquals(0, rowsWith(rows("DisplayDrivers", "architecture", "1"), "DriverLibraryDetails.DRIVER_INF_FILE_NAME", nic).size());
        JSONObject nicRow = rowWith(media, "DriverLibraryDetails.DRIVER_INF_FILE_NAME", nic);
        // The UNC path is the one repository built with host localhost, because the office ID was
        // 1.
        assertEquals("\\\\localhost\\" + repositoryName, value(nicRow, "ShareRepository.STORAGE_LOCATION"));
        // With no selectedDrivers in the query the checkbox payload reports the driver unselected;
        // the third test passes IDs and gets true.
        assertFalse(payload(nicRow, "checkbox").getBoolean("isSelectedDriver"));
        // the hardware ID filter matches the ID as text, backslash and all
        JSONArray byHardware = rows("DisplayDrivers", "architecture", "2", "hardwareID", nicHardware);
        assertEquals(List.of(nic), infs(byHardware));

        JSONArray library = rows("DriverLibrary");
        // One hardware ID per driver, so nic's DriverLibrary row carries exactly the ID that was
        // sent.
        assertEquals(nicHardware, value(rowWith(library, "DriverLibraryDetails.DRIVER_INF_FILE_NAME", nic), "HardwareIDList.HARDWARE_ID"));

        JSONObject repositoryRow = rowWith(rows("DriverRepository"), "ShareRepository.SHARE_REPOSITORY_NAME", repositoryName);
        assertEquals("osd.common.AUTOMATIC_DRIVER_COLLECTION", value(repositoryRow, "ShareRepository.STORAGE_TYPE"));
        // The name cell's payload flags the repository added in this test as the current automatic
        // driver repository.
        assertTrue(payload(repositoryRow, "ShareRepository.SHARE_REPOSITORY_NAME").getBoolean("isCurrentAutoDriverRepo"));
        assertEquals(0, rowsWith(rows("DriverRepository", "driverRepositoryType", "1"), "ShareRepository.SHARE_REPOSITORY_NAME", repositoryName).size());
        // The type filter 2 together with office 1 keeps the repository, while type 1 above drops
        // it.
        assertEquals(1, rowsWith(rows("DriverRepository", "driverRepositoryType", "2", "remoteOffice", "1"),
                "ShareRepository.SHARE_REPOSITORY_NAME", repositoryName).size());
    }

    /** The vendor packs of DV1 (7811, 7812) and DV2 (7813), synced at start from the metadata file OSDHost places. */
    @Test
    void vendorDriverViewsFilterTheCatalogue() throws Exception {
        // No repository or agent data is set up; these views read only what the host holds after
        // start.
        OSDHost.start();
        JSONArray ofVendor = rows("DriverVendorFiles", "driverVendorID", "7711");
        // files sorts the names, so this holds whatever order the view returns.
        assertEquals(List.of("pack7811.exe", "pack7812.exe"), files(ofVendor));
        // Reads whichever row the view returns first; the size cell is text whose unit is a
        // message key.
        assertEquals("7.45 osd.common.MB", value(ofVendor.getJSONObject(0), "DriverVendorFiles.SIZE"));
        // The catalogue view has no checkbox column, while SelectedDriverVendors below renders
        // one.
        assertFalse(ImageViewsJobTest.columns("DriverVendorFiles").contains("checkbox"));

        // the selected packs of a media: none chosen lists none
        assertEquals(0, rows("SelectedDriverVendors").length());
        // Both file IDs go comma-separated in one parameter, which rows encodes as 7811%2C7813.
        JSONArray chosen = rows("SelectedDriverVendors", "selectedDriverVendorFile", "7811,7813");
        assertEquals(List.of("pack7811.exe", "pack7813.exe"), files(chosen));
        assertTrue(payload(chosen.getJSONObject(1), "checkbox").getBoolean("isSelectedDriverVendorFile"));
    }

    /** The page asks for one pack by its file ID (driverVendorFileID) and gets that pack. */
    @Test
    void vendorDriverViewFiltersOnOneFile() throws Exception {
        OSDHost.start();
        // A file ID alone, without driverVendorID, narrows the catalogue to one pack.
        assertEquals(List.of("pack7812.exe"), files(rows("DriverVendorFiles", "driverVendorFileID", "7812")));
    }

    /**
     * Sorted in natural String order by sort(null), so pack7813.exe, pack7811.exe becomes
     * pack7811.exe, pack7813.exe and tests can compare against fixed lists.
     */
    private static List<String> files(JSONArray rows) {
        List<String> out = new ArrayList<>();
        for (Object row : rows) {
            out.add(String.valueOf(value((JSONObject) row, "DriverVendorFiles.FILE_NAME")));
        }
        out.sort(null);
        return out;
    }

    @Test
    void selectedDriverViewsListOnlyTheChosenDrivers() throws Exception {
        long[] credential = hostCredential();
        // The repository ID is not kept; the drivers are found by INF name instead.
        repository("autoDriver", unique("drvRepoSel"), credential[0], 1);
        String nic = unique("selnic") + ".inf";
        String hdc = unique("selhdc") + ".inf";
        String hardware = "PCI\\VEN_10EC&DEV_" + unique("");
        agent("/osd/request", driverCollection("Lenovo", unique("ThinkPad "), driver(nic, "Net", hardware), driver(hdc, "HDC", "PCI\\VEN_1022&DEV_" + unique(""))));
        // Only hdc, the second driver of the report, is awaited.
        awaitRows(r -> rowsWith(r, "DriverLibraryDetails.DRIVER_INF_FILE_NAME", hdc).size() == 1, "DisplayDrivers", "architecture", "2");
        // the page passes the chosen driver IDs on as selectedDrivers; read them from the store
        Map<String, Long> ids = new HashMap<>();
        // The selection filters below take DRIVER_DETAILS_ID values, so the IDs are read from the
        // store with one IN criteria on both INF names.
        Iterator<Row> drivers = SyMUtil.getPersistence().get("DriverLibraryDetails", new Criteria(
                Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), new String[]{nic, hdc}, QueryConstants.IN)).getRows("DriverLibraryDetails");
        while (drivers.hasNext()) {
            Row driver = drivers.next();
            ids.put(driver.get("DRIVER_INF_FILE_NAME").toString(), (Long) driver.get("DRIVER_DETAILS_ID"));
        }
        // IDs 41 and 42, for example, give "41,42"; a name missing from the store would put the
        // text null in its place.
        String selected = ids.get(nic) + "," + ids.get(hdc);
        assertTrue(payload(rowWith(rows("DisplayDrivers", "architecture", "2", "selectedDrivers", selected), "DriverLibraryDetails.DRIVER_INF_FILE_NAME", nic),
                "checkbox").getBoolean("isSelectedDriver"));

        // the failed driver sorts first although its INF name sorts last
        JSONArray chosen = rows("MediaDriversSelected", "selectedDrivers", selected, "failedDrivers", String.valueOf(ids.get(nic)));
        assertEquals(List.of(nic, hdc), infs(chosen));
        assertTrue(payload(chosen.getJSONObject(0), "Remarks").getBoolean("isFailedDriver"));
        assertFalse(payload(chosen.getJSONObject(1), "Remarks").getBoolean("isFailedDriver"));
        // Without selectedDrivers the view lists nothing rather than every driver.
        assertEquals(0, rows("MediaDriversSelected").length(), "no selection lists no driver");

        // the hardware IDs of one driver
        JSONArray mappings = rows("DriverRepositoryDrivers", "infID", String.valueOf(ids.get(nic)));
        assertEquals(1, mappings.length());
        assertEquals(hardware, value(mappings.getJSONObject(0), "HardwareIDList.HARDWARE_ID"));
        // The architecture value that driver() sent comes back unchanged in TargetOSVersion.
        assertEquals(9, value(mappings.getJSONObject(0), "TargetOSVersion.PROCESSOR_ARCHITECTURE"));
    }
}
