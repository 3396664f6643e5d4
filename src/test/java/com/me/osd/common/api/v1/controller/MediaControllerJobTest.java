/*
 * Tests the bootable media REST endpoints on the OSDHost test server: creating media with
 * repository or vendor drivers, build status, details, the download tool, publishing, deleting,
 * default names and the Windows PE tool download. Drivers come from
 * DriverControllerJobTest.scannedDriverRepository, and vendor packs 7801 and 7802 from the host's
 * vendor metadata. A build runs after the create request has returned, so most tests wait through
 * settledStatus, which polls the status endpoint, before reading the outcome. On this host a PE
 * build settles at status 3, since the Windows PE tools are absent.
 */
package com.me.osd.common.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import com.me.osd.webclient.servlet.OSDMediaServletJobTest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 8: bootable media and PE tools through MediaController. */
class MediaControllerJobTest {

    /**
     * Content type of every media create request.
     */
    private static final String DETAILS = "application/mediaDetails.v1+json";

    /**
     * Builds a create request with a fixed architecture, tool path and WinPE version 10, ADK
     * installed, and no vendor drivers. Callers pass driver IDs as strings. With none given,
     * driverIds is an empty array, which the create rejects with GENERIC0003 unless vendor drivers
     * are added.
     */
    private static JSONObject media(String name, int type, Object... driverIds) {
        return new JSONObject().put("mediaName", name).put("mediaType", type).put("peMediaArchitecture", 2).put("peToolPath", "/adk")
                .put("winPeVersion", "10").put("isADKInstalled", true).put("addVendorDrivers", false).put("driverIds", new JSONArray(driverIds));
    }

    private static void assertError(Reply reply, int status, String code) {
        // The reply body is the failure message, so a wrong status shows what the server sent.
        assertEquals(status, reply.status, reply.body);
        assertEquals(code, reply.json().getString("errorCode"));
    }

    /** The media's status once the build that the request started has ended (or stays waiting). */
    private static JSONObject settledStatus(long mediaID) throws Exception {
        // Polls up to 50 times with 100 ms pauses, about 5 seconds. It returns the last status
        // whether or not it reached 3, so callers assert the value themselves, or only use the
        // call to wait.
        JSONObject status = null;
        for (int i = 0; i < 50; i++) {
            status = OSDHost.api("GET", "media/" + mediaID + "/status", null, null).json();
            if (status.getInt("mediaStatus") == 3) {
                break;
            }
            Thread.sleep(100);
        }
        return status;
    }

    @Test
    void mediaIsStoredWithItsDriversAndItsBuildReportsTheDeviceFailure() throws Exception {
        Map<String, Long> drivers = DriverControllerJobTest.scannedDriverRepository("mjdrivers", "Net", "mj-net.inf", "SCSIAdapter", "mj-disk.inf");
        // Media type 3 is stored as "iso", as the details below show. The two driver IDs are the
        // ones the repository helper returned.
        Reply created = OSDHost.api("POST", "media", DETAILS, media("MJISO", 3, drivers.get("mj-net.inf").toString(), drivers.get("mj-disk.inf").toString()));
        assertEquals(200, created.status, created.body);
        long mediaID = created.json().getLong("mediaId");
        assertEquals(3, settledStatus(mediaID).getInt("mediaStatus"), "the PE build needs the Windows PE tools");

        JSONObject details = OSDHost.api("GET", "media/" + mediaID, null, null).json();
        assertEquals("MJISO", details.getString("mediaName"));
        assertEquals("iso", details.getString("mediaType"));
        // addedDrivers maps each driver ID, as text, to its INF file name. It holds exactly the
        // two drivers sent.
        assertEquals("mj-disk.inf", details.getJSONObject("addedDrivers").getString(drivers.get("mj-disk.inf").toString()));
        assertEquals(2, details.getJSONObject("addedDrivers").length());
        // A media whose build did not finish is left out of the media list.
        assertFalse(OSDHost.api("GET", "media", null, null).body.contains("MJISO"), "only built media are listed");
        // A download of the unbuilt media gives 404 with OSDMEDIA0011.
        assertError(OSDHost.api("GET", "media/" + mediaID + "/download?remoteOfficeId=1", null, null), 404, "OSDMEDIA0011");
        // The download tool's entries are compared as a list, so their order must match as well as
        // their names.
        assertEquals(List.of("7za.exe", "OSDMediaDownloaderLauncher.exe", "32bit/OSDMediaDownloader.exe", "64bit/OSDMediaDownloader.exe", "32bit/OSManagerDepends.dll",
                "64bit/OSManagerDepends.dll", "OSDConfig.json", "images/placeholder.png", "ToolDetails.json", "SecureCommDetails.json"), new ArrayList<>(OSDMediaServletJobTest.downloadTool(mediaID).keySet()));
        assertEquals("[]", OSDHost.api("GET", "media/" + mediaID + "/replications?remoteOfficeId=1", null, null).body);

        // Reusing the name MJISO gives 400 with OSDMEDIA0012, even though the driver list differs.
        assertError(OSDHost.api("POST", "media", DETAILS, media("MJISO", 3, drivers.get("mj-net.inf").toString())), 400, "OSDMEDIA0012");
        // An unknown driver ID gives 404 with OSDDRIVER0007. No drivers gives GENERIC0003, and
        // media type 7 gives IAM0005.
        assertError(OSDHost.api("POST", "media", DETAILS, media("MJUSB", 2, "987654")), 404, "OSDDRIVER0007");
        assertError(OSDHost.api("POST", "media", DETAILS, media("MJUSB", 2)), 400, "GENERIC0003");
        assertError(OSDHost.api("POST", "media", DETAILS, media("MJUSB", 7, drivers.get("mj-net.inf").toString())), 400, "IAM0005");
    }

    @Test
    void mediaWithoutPeToolsWaitsForTheManualDownload() throws Exception {
        Map<String, Long> drivers = DriverControllerJobTest.scannedDriverRepository("mjwait", "Net", "mj-wait.inf");
        // Without the ADK and without automatic download, the media waits instead of building.
        JSONObject request = media("MJWAIT", 2, drivers.get("mj-wait.inf").toString()).put("isADKInstalled", false).put("isAutoADKDownload", false);
        long mediaID = OSDHost.api("POST", "media", DETAILS, request).json().getLong("mediaId");
        // Read once without settledStatus, because the waiting status -4 is never followed by 3.
        JSONObject status = OSDHost.api("GET", "media/" + mediaID + "/status", null, null).json();
        assertEquals(-4, status.getInt("mediaStatus"));
        assertEquals("osd.media.common.MANUAL_DOWNLOAD_MSG", status.getString("remarks"));
    }

    @Test
    void vendorDriverMediaFailsWhenThePacksCannotBeDownloaded() throws Exception {
        JSONObject request = media("MJVENDOR", 3).put("addVendorDrivers", true).put("vendorDriverIds", new JSONArray().put("7801").put("7802"));
        long mediaID = OSDHost.api("POST", "media", DETAILS, request).json().getLong("mediaId");
        // The packs cannot be fetched on this host, so the settled remark is the vendor download
        // failure.
        assertEquals("osd.driver.VENDOR_DRIVER_DOWNLOAD_FAILED", settledStatus(mediaID).getString("remarks"));
        JSONArray vendorDrivers = OSDHost.api("GET", "media/" + mediaID, null, null).json().getJSONArray("vendorDriverDetails");
        assertEquals(2, vendorDrivers.length());
        // Both packs are listed in the media details. The first carries driver vendor status 4,
        // the same status the failed download in DriverControllerJobTest waits for.
        assertEquals(4, vendorDrivers.getJSONObject(0).getInt("driverVendorStatus"));
        assertEquals("DJVENDOR", vendorDrivers.getJSONObject(1).getString("driverVendorName"));
        // A vendor pack ID with no metadata gives 404 with OSDDRIVER0001.
        assertError(OSDHost.api("POST", "media", DETAILS, media("MJVENDOR2", 3).put("addVendorDrivers", true).put("vendorDriverIds", new JSONArray().put("7999"))), 404, "OSDDRIVER0001");
    }

    @Test
    void pxeMediaIsPublishedAndMediaAreDeletedSingleOrTogether() throws Exception {
        Map<String, Long> drivers = DriverControllerJobTest.scannedDriverRepository("mjpxe", "Net", "mj-pxe.inf");
        String driver = drivers.get("mj-pxe.inf").toString();
        // Media type 1 is PXE, published to office 1 only, not to all offices.
        long pxe = OSDHost.api("POST", "media", DETAILS, media("MJPXE", 1, driver).put("publishToAllRO", false).put("remoteOfficeIds", new JSONArray().put("1")))
                .json().getLong("mediaId");
        // Called only to wait for the build; the returned status is not checked.
        settledStatus(pxe);
        Reply published = OSDHost.api("PUT", "media/" + pxe + "/publish", "application/mediaPublishDetails.v1+json",
                new JSONObject().put("publishToAllRO", false).put("remoteOfficeIds", new JSONArray().put("1")));
        // Publishing returns the media's status, which becomes 2.
        assertEquals(2, published.json().getInt("mediaStatus"), published.body);
        long iso = OSDHost.api("POST", "media", DETAILS, media("MJPXEISO", 3, driver)).json().getLong("mediaId");
        assertError(OSDHost.api("PUT", "media/" + iso + "/publish", "application/mediaPublishDetails.v1+json",
                new JSONObject().put("publishToAllRO", true).put("remoteOfficeIds", new JSONArray())), 404, "OSDMEDIA0010");
        long usb = OSDHost.api("POST", "media", DETAILS, media("MJPXEUSB", 2, driver)).json().getLong("mediaId");
        settledStatus(usb);

        // No task uses these media, so the association map is empty.
        assertEquals("{}", OSDHost.api("GET", "media/associatedTasks?mediaIds=" + pxe + "," + iso, null, null).body);
        assertTrue(OSDHost.api("DELETE", "media/" + pxe, null, null).json().getBoolean("isMediaDeleted"));
        // Bulk delete takes the IDs in the request body; the single delete above takes one ID in
        // the path.
        Reply deleted = OSDHost.api("DELETE", "media", "application/mediaIds.v1+json", new JSONObject().put("mediaIds", new JSONArray().put(iso).put(usb)));
        assertTrue(deleted.json().getBoolean("isMediaDeleted"), deleted.body);
        // After both deletes, none of the three media has a status any more.
        for (long id : new long[]{pxe, iso, usb}) {
            assertError(OSDHost.api("GET", "media/" + id + "/status", null, null), 404, "OSDMEDIA0010");
        }
        assertError(OSDHost.api("DELETE", "media/987654", null, null), 404, "OSDMEDIA0010");
    }

    @Test
    void defaultNamesCountUpPerMediaType() throws Exception {
        // The number after "USBMedia" is parsed; a name without it throws NumberFormatException.
        // Two calls in a row differ by one, for example USBMedia4 and then USBMedia5.
        String first = OSDHost.api("GET", "media/defaultName?mediaType=2", null, null).json().getString("defaultMediaName");
        int suffix = Integer.parseInt(first.substring("USBMedia".length()));
        assertEquals("USBMedia" + (suffix + 1), OSDHost.api("GET", "media/defaultName?mediaType=2", null, null).json().getString("defaultMediaName"));
        // Type 1 names start with "PXEMedia", and type 5 is rejected with IAM0005.
        assertTrue(OSDHost.api("GET", "media/defaultName?mediaType=1", null, null).json().getString("defaultMediaName").startsWith("PXEMedia"));
        assertError(OSDHost.api("GET", "media/defaultName?mediaType=5", null, null), 400, "IAM0005");
    }

    @Test
    void peToolsAreReadFromTheServerAndTheirDownloadIsRefusedOffline() throws Exception {
        // With fields=isWindowsPe, the server reports no installed tools.
        assertEquals("[]", OSDHost.api("GET", "media/winPeTools?remoteOfficeId=1&fields=isWindowsPe", null, null).body);
        // The first version offered is "10", and that version is reported as not installed for
        // office 1.
        assertEquals("10", OSDHost.api("GET", "media/winPeTools/versions?remoteOfficeId=1", null, null).array().getJSONObject(0).getString("winPeVersion"));
        assertFalse(OSDHost.api("GET", "media/winPeTools/10?remoteOfficeId=1", null, null).json().getBoolean("isPEToolInstalled"));
        assertError(OSDHost.api("GET", "media/winPeTools?remoteOfficeId=987", null, null), 404, "OSDCOMMON0015");

        // The paths lie under the test share root, and isDeleteDownload is set so the download
        // would be removed after installing.
        JSONObject download = new JSONObject().put("winPeVersion", 10).put("downloadPath", System.getProperty("osd.share.root") + "/mjdl")
                .put("installPath", System.getProperty("osd.share.root") + "/mjadk").put("isDeleteDownload", true);
        Reply started = OSDHost.api("POST", "media/winPeDownload?remoteOfficeId=1", "application/winPeDownloadDetails.v1+json", download);
        assertTrue(started.json().getBoolean("isWinPeDownloadInitiated"), started.body);
        JSONObject status = null;
        // Polls up to 50 times, 100 ms apart. optInt gives -1 while the status field is absent, so
        // the loop keeps waiting until it reads 0.
        for (int i = 0; i < 50; i++) {
            status = OSDHost.api("GET", "media/winPeDownload?remoteOfficeId=1&winPeVersion=10", null, null).json();
            if (status.optInt("winPeDownloadStatus", -1) == 0) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(0, status.getInt("winPeDownloadStatus"), status.toString());
        // The remark says the download can be made only from this machine, which is why the
        // download ends with status 0.
        assertTrue(status.getString("winPeDownloadRemarks").contains("only from this machine"), status.toString());
        // After the download has ended, stopping it gives 400 with OSDMEDIA0009.
        assertError(OSDHost.api("PUT", "media/winPeDownload/stop?remoteOfficeId=1&winPeVersion=10", null, null), 400, "OSDMEDIA0009");
        Reply missing = OSDHost.api("POST", "media/winPeDownload?remoteOfficeId=1", "application/winPeDownloadDetails.v1+json", new JSONObject().put("winPeVersion", 10));
        assertError(missing, 400, "GENERIC0003");
        // A request without paths gives GENERIC0003, and the first missing field is named in
        // arguments.
        assertEquals("downloadPath", missing.json().getJSONArray("arguments").getString(0));
    }
}
