/*
 * Drives the imaging agent's web socket end to end. An agent computer is registered through the
 * /osd/agentinstall servlet, and a real web socket client connects as that computer. The REST API
 * is used both to ask the server for work and to read back what the agent sent. The first test
 * follows a disk info request to the agent, the partition details it answers with and an image
 * creation request, then sees the connection flag drop after close. The second test checks that
 * closing an older socket of the same client id leaves the newer one reachable.
 */
package com.me.osd.server.websocket;

import static com.me.osd.test.OSDHost.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The imaging agent's web socket /dcWebSocket/OSD_IMAGING (ImageCreationClientManager), driven by a real web socket client. */
class ImagingAgentSocketJobTest {

    /**
     * The domain every agent computer of this class reports, and the domain under which the
     * repository credential is made.
     */
    private static final String DOMAIN = "WSJOBDOM";

    /**
     * Gives the raw body of GET resources/{id}{path} without checking the status, so callers parse
     * it themselves.
     */
    private static String resource(long resourceID, String path) throws Exception {
        return OSDHost.api("GET", "resources/" + resourceID + path, null, null).body;
    }

    /** A computer whose imaging agent reports its details; gives its resource id. */
    private static long agentComputer(String computerName) throws Exception {
        // The servlet's answer is ignored; the computer is found afterwards by polling the
        // resource list.
        OSDHost.call("POST", "/osd/agentinstall", "application/json", new JSONObject().put("ComputerDetails", new JSONObject()
                .put("COMPUTER_NAME", computerName).put("COMPUTER_DOMAIN_NAME", DOMAIN).put("BRANCH_OFFICE_ID", 1).put("IS_DOMAIN", "0")).toString());
        // await rescans every 100 ms for up to 30 s, and null means not listed yet; a computer
        // that never appears ends in a NullPointerException when the null result is unboxed to
        // long.
        return await(() -> {
            for (Object computer : OSDHost.api("GET", "resources", null, null).array()) {
                if (((JSONObject) computer).getString("computerName").equals(computerName)) {
                    return ((JSONObject) computer).getLong("resourceID");
                }
            }
            return null;
        });
    }

    @Test
    void aConnectedAgentGetsTheRequestsAndItsPartitionDetailsAreReadBack() throws Exception {
        long resourceID = agentComputer("WS-AGENT");
        // Before any socket is open the status must report no connection, which gives the true
        // after connecting its meaning.
        assertFalse(new JSONObject(resource(resourceID, "/status")).getBoolean("isWSConnectionAvailable"));

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // imagingAgent waits until the status reports the connection before returning, so the next
        // check does not race the server.
        Session session = OSDHost.imagingAgent(resourceID, received::add);
        assertTrue(new JSONObject(resource(resourceID, "/status")).getBoolean("isWSConnectionAvailable"));

        // The PUT only starts the request; its initiatedTime is kept to query the agent's answer
        // later.
        JSONObject requested = OSDHost.api("PUT", "resources/" + resourceID + "/diskInfo", null, null).json();
        assertTrue(requested.getBoolean("isDiskInfoRequestInitiated"), requested.toString());
        // The first message the agent receives must carry request type 5; poll waits up to 10 s
        // for it.
        assertEquals(5, new JSONObject(received.poll(10, TimeUnit.SECONDS)).getJSONObject("OSDRequest").getInt("REQUEST_TYPE"));
        JSONObject partition = new JSONObject().put("PARTITION_NUMBER", 1).put("DRIVE_LETTER", "C").put("DRIVE_NAME", "Windows").put("IS_OSAVAILABLE", 1)
                .put("OS_NAME", "Windows 11 Pro").put("FILE_SYSTEM", "NTFS").put("ENCRYPTION_STATUS", 0).put("USED_SPACE", 5000).put("TOTAL_SIZE", 40000)
                .put("IMAGE_PART_START_OFFSET", 1024).put("IMAGE_PART_END_OFFSET", 41024).put("SHRINK_STATE", 0);
        JSONObject disk = new JSONObject().put("DISK_DRIVE_TYPE", 4).put("HARD_DISK_SIZE", 50000).put("PARTITION_STYLE", "GPT").put("BIOS_MODE", "UEFI")
                .put("SECURE_BOOT", 1);
        // Partitions and disk properties are nested under the disk key "0", which the read-back
        // below finds as diskInfo index 0.
        session.getRemote().sendString(new JSONObject().put("PartitionDetails", new JSONObject().put("OSD_RESOURCE_ID", resourceID).put("IS_PENDING_UPDATES", 0)
                .put("DISK_INFO", new JSONArray().put(new JSONObject().put("0", new JSONArray().put(partition))))
                .put("DISK_PROPERTIES", new JSONArray().put(new JSONObject().put("0", disk)))).toString());
        // The answer is stored asynchronously, so the GET is polled until
        // isDiskInfoResponseReceived is true; initiatedTime ties the query to the PUT above.
        String diskInfo = await(() -> {
            String answer = resource(resourceID, "/diskInfo?initiatedTime=" + requested.getLong("initiatedTime"));
            return new JSONObject(answer).getBoolean("isDiskInfoResponseReceived") ? answer : null;
        });
        JSONObject fetched = new JSONObject(diskInfo).getJSONArray("diskInfo").getJSONObject(0).getJSONArray("partitions").getJSONObject(0);
        assertEquals("Windows 11 Pro", fetched.getString("operatingSystem"), diskInfo);

        // Index 0 of the pair domainCredential returns is the credential id; index 1 is the domain
        // id.
        long credentialID = OSDHost.domainCredential(DOMAIN, false, "wsjob", "admin", true)[0];
        // The folder is made under osd.share.root, the temp server home OSDHost sets, before the
        // repository that names it is added.
        Files.createDirectories(Path.of(System.getProperty("osd.share.root"), "wsjobrepo"));
        long repositoryID = OSDHost.api("POST", "repositories/image", "application/repositoryDetails.v1+json", new JSONObject().put("repositoryName", "wsjobrepo")
                .put("repositoryPath", "\\\\localhost\\wsjobrepo").put("credentialID", credentialID).put("remoteOfficeID", 1)).json().getLong("repositoryID");
        // The disk to image repeats what the agent reported: size 50000, GPT, UEFI, secure boot 1,
        // partition C from offset 1024 to 41024.
        JSONObject diskToImage = new JSONObject().put("diskNumber", 0).put("diskSize", 50000).put("diskDriveType", 4).put("diskStyle", "GPT").put("biosMode", "UEFI")
                .put("secureBootMode", 1).put("partitions", new JSONArray().put(new JSONObject().put("partitionName", "Windows").put("partitionLetter", "C")
                        .put("fileSystem", "NTFS").put("totalSpace", 40000).put("usedSpace", 5000).put("partitionType", 1).put("startOffset", 1024)
                        .put("endOffset", 41024).put("isEncrypted", false).put("isShrinkCompleted", false)));
        Reply image = OSDHost.api("POST", "resources/" + resourceID + "/image", "application/imageResourceDetails.v1+json", new JSONObject()
                .put("imageName", "WsJobImage").put("repositoryID", repositoryID).put("operatingSystem", "Windows 11").put("compressionLevel", 2)
                .put("memoryUsage", 1).put("isImageRecreate", false).put("diskInfo", diskToImage));
        assertEquals(200, image.status, image.body);
        // The image creation request is the next message after the disk info request; its IMAGE_ID
        // must equal the id the REST call returned.
        String creation = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(creation);
        assertEquals(image.json().getLong("imageID"), new JSONObject(creation).getJSONObject("OSDRequest").getJSONObject("ImageCreation").getLong("IMAGE_ID"));

        session.close();
        // The server sees the close asynchronously, so the flag is polled until it turns false.
        assertTrue(await(() -> !new JSONObject(resource(resourceID, "/status")).getBoolean("isWSConnectionAvailable")));
    }

    /**
     * An agent that connects again with the same client id before its first socket is closed stays
     * reachable when that first socket closes: requests go to the new socket.
     */
    @Test
    void anAgentThatReconnectsStaysReachableWhenItsOldSocketCloses() throws Exception {
        long resourceID = agentComputer("WS-RECONNECT");
        Session oldSession = OSDHost.imagingAgent(resourceID, message -> { });
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Both sockets use the resource id as ClientId, and the second connects while the first is
        // still open.
        Session session = OSDHost.imagingAgent(resourceID, received::add);

        // The old socket is closed only after the new one is registered, which is the order under
        // test.
        oldSession.close();
        assertTrue(await(() -> !oldSession.isOpen()));
        // For 2 s after the old socket is closed, the status is sampled every 100 ms; any sample
        // reporting no connection fails the test at once.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            assertTrue(new JSONObject(resource(resourceID, "/status")).getBoolean("isWSConnectionAvailable"));
            Thread.sleep(100);
        }
        JSONObject requested = OSDHost.api("PUT", "resources/" + resourceID + "/diskInfo", null, null).json();
        assertTrue(requested.getBoolean("isDiskInfoRequestInitiated"), requested.toString());
        // The request arriving in the new socket's queue shows the server now sends to the newer
        // session; the old listener discards everything.
        assertEquals(5, new JSONObject(received.poll(10, TimeUnit.SECONDS)).getJSONObject("OSDRequest").getInt("REQUEST_TYPE"));
        session.close();
    }
}
