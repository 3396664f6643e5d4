package com.me.osd.server.multicast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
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
        byte[] image = new byte[150_000];
        new Random(7).nextBytes(image);
        Long templateID = addImageAndTemplate(name, image);

        Long taskID = api("POST", "tasks?taskType=defaultTask", new JSONObject().put("taskName", name).put("templateID", templateID)
                .put("taskDescription", "multicast")).getLong("taskID");
        String authCode = api("GET", "tasks/authCode", null).getString("authCode");
        api("PUT", "tasks/" + taskID + "?taskType=defaultTask", new JSONObject().put("taskName", name).put("templateID", templateID)
                .put("authCode", authCode).put("taskSettings", new JSONObject().put("broadcastType", 2).put("bandwidth", 1000000).put("waitTime", 10)));

        String multicastIP = OSDTaskProcessUtil.getInstance().getMulticastIP(taskID);
        assertTrue(multicastIP.startsWith("127."), multicastIP);
        // The settings' MULTICAST_PORT gets a free port, so that other runs on this machine do not share it.
        int port;
        try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress(multicastIP, 0))) {
            port = probe.getLocalPort();
        }
        Files.writeString(Path.of(MulticastConstants.OSD_SETTINGS_CONF_FILE_PATH), "\nMULTICAST_PORT=" + port + "\n", StandardOpenOption.APPEND);
        try (DatagramSocket receiver = new DatagramSocket(null)) {
            receiver.setReuseAddress(true);
            receiver.bind(new InetSocketAddress(multicastIP, port));
            receiver.setSoTimeout(30_000);
            CompletableFuture<TreeMap<Long, byte[]>> packets = CompletableFuture.supplyAsync(() -> receiveUntilComplete(receiver));

            // No run of the task was started: its id names the run's caches in place of a run (status) id.
            Hashtable result = OSDTaskProcessUtil.getInstance().startMulticastTransfer(taskID, taskID, new ArrayList<>(), templateID, multicastIP, 1000000L);
            OSDTaskProcessUtil.getInstance().resetMulticastIPUsage(taskID, multicastIP);
            assertEquals(Boolean.TRUE, result.get("MULTICAST_SUCCESS"), result.toString());

            TreeMap<Long, byte[]> payloads = packets.get(30, TimeUnit.SECONDS);
            assertEquals((long) payloads.size(), payloads.lastKey(), "sequence numbers 1.." + payloads.size() + ": " + payloads.keySet());
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            for (byte[] payload : payloads.values()) {
                received.write(payload);
            }
            assertArrayEquals(image, received.toByteArray());
        }
    }

    /** The payloads of the data packets by sequence number, up to the 2-byte data-complete packet. */
    private static TreeMap<Long, byte[]> receiveUntilComplete(DatagramSocket receiver) {
        TreeMap<Long, byte[]> payloads = new TreeMap<>();
        byte[] buffer = new byte[65507];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                receiver.receive(packet);
                UDPData data = new UDPData(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (data.getShort(0) == MulticastConstants.DATA_REQUEST) {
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
        Reply reply = OSDHost.api(method, path, body instanceof JSONArray ? TARGETS_TYPE : TASK_TYPE, body);
        assertEquals(200, reply.status, method + " " + path + ": " + reply.body);
        return reply.json();
    }

    /**
     * What an offline image creation leaves behind: the image file in a share repository (a local
     * folder here) reached with the root credential of a workgroup, the completed image of a
     * computer with one partition and the byte ranges of its header and partition, and a template
     * deploying that partition.
     */
    private static Long addImageAndTemplate(String name, byte[] image) throws Exception {
        Path share = Files.createDirectories(Path.of(System.getProperty("osd.share.root"), name));
        Files.write(share.resolve(name + ".osdi"), image);

        Long credentialID = OSDHost.domainCredential(name, false, name, "admin", true)[0];
        DataObject data = new WritableDataObject();
        Row repository = row("ShareRepository", "SHARE_REPOSITORY_NAME", name, "STORAGE_LOCATION", share.toString(), "STORAGE_TYPE", 0,
                "SHARE_CREDENTIAL_ID", credentialID, "CUSTOMER_ID", 1L);
        Row computer = row("OSDResource", "COMPUTER_NAME", name, "COMPUTER_DOMAIN_NAME", name, "CUSTOMER_ID", 1L, "OS_TYPE", 2,
                "OS_ARCHITECTURE", 64, "OS_NAME", "Windows 11");
        Row imageRow = row("ImageDetails", "IMAGE_NAME", name, "OSD_RESOURCE_ID", computer.get("OSD_RESOURCE_ID"), "IMAGE_LOCATION_ID",
                repository.get("SHARE_REPOSITORY_ID"), "IMAGE_STATUS", 1, "IS_IMAGE_AVAILABLE", true, "IMAGE_TYPE", 2, "CUSTOMER_ID", 1L,
                "IMAGE_SIZE", (long) image.length, "IMAGE_CREATED_BY", "admin", "IMAGE_INITIATED_TIME", System.currentTimeMillis(),
                "IMAGE_CREATED_TIME", System.currentTimeMillis(), "LAST_UPDATED_TIME", System.currentTimeMillis(),
                "TIMESTAMP", System.nanoTime(), "BIOS_MODE", "UEFI", "SECURE_BOOT", 1, "DISK_DRIVE_TYPE", 4, "HARD_DISK_SIZE", 256L,
                "DISK_STYLE", "GPT", "DISK_NUMBER", 0, "IS_GPT_EFI_AVAILABLE", true);
        Row partition = row("ImagePartitions", "IMAGE_ID", imageRow.get("IMAGE_ID"), "PARTITION_NAME", "System", "PARTITION_LETTER", "C",
                "PARTITION_TYPE", 1, "PARTITION_START_OFFSET", 4096L, "PARTITION_END_OFFSET", (long) image.length);
        Row template = row("DeploymentTemplate", "TEMPLATE_NAME", name, "IMAGE_ID", imageRow.get("IMAGE_ID"), "STATUS", 1, "CREATED_BY", "admin");
        data.addRow(repository);
        data.addRow(row("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID", repository.get("SHARE_REPOSITORY_ID"), "BRANCH_OFFICE_ID", 1L));
        data.addRow(computer);
        data.addRow(row("OSDResourceBranchOfficeRel", "OSD_RESOURCE_ID", computer.get("OSD_RESOURCE_ID"), "BRANCH_OFFICE_ID", 1L));
        data.addRow(imageRow);
        data.addRow(partition);
        data.addRow(row("ImageOffsetDetails", "IMAGE_ID", imageRow.get("IMAGE_ID"), "PARTITION_ID", -1L, "START_OFFSET", 0L, "END_OFFSET", 4095L));
        data.addRow(row("ImageOffsetDetails", "IMAGE_ID", imageRow.get("IMAGE_ID"), "PARTITION_ID", partition.get("PARTITION_ID"),
                "START_OFFSET", 4096L, "END_OFFSET", image.length - 1L));
        data.addRow(template);
        data.addRow(row("DeploymentPartitions", "TEMPLATE_ID", template.get("TEMPLATE_ID"), "PARTITION_ID", partition.get("PARTITION_ID")));
        SyMUtil.getPersistence().add(data);
        return (Long) template.get("TEMPLATE_ID");
    }

    private static Row row(String table, Object... columnValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        return row;
    }
}
