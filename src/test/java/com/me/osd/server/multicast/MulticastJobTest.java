package com.me.osd.server.multicast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import com.me.osd.webclient.servlet.OSDImageCreationServletJobTest;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MulticastJobTest {

    private static final String TASK_TYPE = "application/deploymentTaskDetails.v1+json";
    private static final String TARGETS_TYPE = "application/deploymentTaskTargetDetails.v1+json";

    /**
     * A multicast (broadcast type 2) task made through REST; its targets are behind the licence
     * check, so the transfer is started as the task's broadcast starts it once its wait is over
     * (OSDTaskProcessUtil.startMulticastTransfer with the task's multicast address). The image
     * file goes out in data packets to that address (one of the loopback addresses of the
     * settings) on the settings' port and arrives whole; with no deployment running the transfer
     * ends as completed.
     */
    @Test
    void multicastTransferSendsTheImageFileWholeToLoopback() throws Exception {
        OSDHost.start();
        String name = "mcast" + System.nanoTime();
        byte[] image = new byte[50_512]; // the image header and the two partitions the agent reports end at byte 50512
        // The fixed seed gives the same bytes every run. Random content means a reordered or
        // dropped packet changes the result.
        new Random(7).nextBytes(image);
        Long templateID = addImageAndTemplate(name, image);

        Long taskID = api("POST", "tasks?taskType=defaultTask", new JSONObject().put("taskName", name).put("templateID", templateID)
                .put("taskDescription", "multicast")).getLong("taskID");
        String authCode = api("GET", "tasks/authCode", null).getString("authCode");
        api("PUT", "tasks/" + taskID + "?taskType=defaultTask", new JSONObject().put("taskName", name).put("templateID", templateID)
                .put("authCode", authCode).put("taskSettings", new JSONObject().put("broadcastType", 2).put("bandwidth", 1000000).put("waitTime", 10)));

        String multicastIP = OSDTaskProcessUtil.getInstance().getMulticastIP(taskID);
        // Both the probe and the receiver bind to this address, which only works on a local
        // address.
        assertTrue(multicastIP.startsWith("127."), multicastIP);
        // The settings' MULTICAST_PORT gets a free port, so that other runs on this machine do not share it.
        int port;
        // Binding port 0 lets the system pick a free port. The probe closes before the receiver
        // and transfer use it.
        try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress(multicastIP, 0))) {
            port = probe.getLocalPort();
        }
        // The leading newline keeps the entry on its own line even if the file does not end in
        // one.
        Files.writeString(Path.of(MulticastConstants.OSD_SETTINGS_CONF_FILE_PATH), "\nMULTICAST_PORT=" + port + "\n", StandardOpenOption.APPEND);
        try (DatagramSocket receiver = new DatagramSocket(null)) {
            // Address reuse must be set before binding, which is why the socket is made unbound.
            receiver.setReuseAddress(true);
            receiver.bind(new InetSocketAddress(multicastIP, port));
            // A receive that waits 30 s throws, which fails the future instead of hanging the
            // test.
            receiver.setSoTimeout(30_000);
            // The receiver runs before the transfer starts, so no packet is sent before anyone
            // listens.
            CompletableFuture<TreeMap<Long, byte[]>> packets = CompletableFuture.supplyAsync(() -> receiveUntilComplete(receiver));

            // No run of the task was started: its id names the run's caches in place of a run (status) id.
            Hashtable result = OSDTaskProcessUtil.getInstance().startMulticastTransfer(taskID, taskID, new ArrayList<>(), templateID, multicastIP, 1000000L);
            OSDTaskProcessUtil.getInstance().resetMulticastIPUsage(taskID, multicastIP);
            assertEquals(Boolean.TRUE, result.get("MULTICAST_SUCCESS"), result.toString());

            TreeMap<Long, byte[]> payloads = packets.get(30, TimeUnit.SECONDS);
            // Sequence numbers must run without a gap up to the count. For example, five packets
            // must end at number 5.
            assertEquals((long) payloads.size(), payloads.lastKey(), "sequence numbers 1.." + payloads.size() + ": " + payloads.keySet());
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // TreeMap gives ascending sequence order, so payloads join in file order whatever
            // order they arrived in.
            for (byte[] payload : payloads.values()) {
                received.write(payload);
            }
            assertArrayEquals(image, received.toByteArray());
        }
    }

    /** The payloads of the data packets by sequence number, up to the 2-byte data-complete packet. */
    private static TreeMap<Long, byte[]> receiveUntilComplete(DatagramSocket receiver) {
        TreeMap<Long, byte[]> payloads = new TreeMap<>();
        // 65507 bytes is the largest UDP payload over IPv4, so no datagram is cut short.
        byte[] buffer = new byte[65507];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                receiver.receive(packet);
                // The buffer is reused by the next receive, so each packet is copied out at its
                // received length.
                UDPData data = new UDPData(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (data.getShort(0) == MulticastConstants.DATA_REQUEST) {
                    // Layout: type short at 0, sequence long at 2, payload length int at 18,
                    // payload from 22. A resent sequence number overwrites the earlier one.
                    payloads.put(data.getLong(2), Arrays.copyOfRange(data.bytes, 22, 22 + data.getInt(18)));
                } else if (data.getShort(0) == MulticastConstants.DATA_COMPLETE_REQUEST && packet.getLength() == 2) {
                    return payloads;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject api(String method, String path, Object body) throws Exception {
        // Array bodies are target lists and get the targets media type. Every other body gets the
        // task type.
        Reply reply = OSDHost.api(method, path, body instanceof JSONArray ? TARGETS_TYPE : TASK_TYPE, body);
        assertEquals(200, reply.status, method + " " + path + ": " + reply.body);
        return reply.json();
    }

    /**
     * A completed offline image (a computer and its image with a header and two partitions,
     * reported by the imaging agent, on an image repository added through REST) whose file in the
     * share holds the given bytes, and a template through REST deploying both partitions.
     */
    private static Long addImageAndTemplate(String name, byte[] image) throws Exception {
        long imageID = OSDImageCreationServletJobTest.createdImage(name, name);
        // The repository folder is the image name plus "Repo" under the share root. The image file
        // is named after the image.
        Path share = Path.of(System.getProperty("osd.share.root"), name + "Repo");
        Files.write(share.resolve(name + ".osdi"), image);
        // The transfer opens the file with commons-vfs2, which reaches a UNC share path (all that
        // REST takes) only on Windows: here the repository is given its folder's local path.
        UpdateQuery location = new UpdateQueryImpl("ShareRepository");
        location.setUpdateColumn("STORAGE_LOCATION", share.toString());
        location.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), name + "Repo", QueryConstants.EQUAL));
        SyMUtil.getPersistence().update(location);
        JSONArray partitions = new JSONArray();
        // Only the partition ids are carried into the template.
        for (Object partition : OSDHost.api("GET", "images/" + imageID + "/partitions", null, null).array()) {
            partitions.put(new JSONObject().put("partitionID", ((JSONObject) partition).getLong("partitionID")));
        }
        Reply template = OSDHost.api("POST", "templates", "application/deploymentTemplateDetails.v1+json",
                new JSONObject().put("templateName", name).put("imageID", imageID).put("partitions", partitions));
        assertEquals(200, template.status, template.body);
        return template.json().getLong("templateID");
    }
}
