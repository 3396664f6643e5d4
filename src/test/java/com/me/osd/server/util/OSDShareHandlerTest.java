/*
 * Writes a small file into a JUnit temp directory and opens it through OSDShareHandler by its file
 * URI. The test then checks that getFileSize reports its byte count and that repeated reads return
 * every byte in order.
 */
package com.me.osd.server.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OSDShareHandlerTest {

    @Test
    void readsAShareFileWholeAndReportsItsSize(@TempDir Path dir) throws Exception {
        byte[] content = "image block 1\nimage block 2\n".getBytes(StandardCharsets.UTF_8);
        Path file = Files.write(dir.resolve("image.wim"), content);
        OSDShareHandler handler = new OSDShareHandler(file.toUri().toString(), "", "user", "secret");
        assertEquals(content.length, handler.getFileSize());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // The 5-byte buffer forces many reads: the 28 bytes come back as five reads of 5 and one
        // of 3, and the loop stops on the next result of 0 or less.
        byte[] buffer = new byte[5];
        for (int n; (n = handler.read(buffer, 0, buffer.length)) > 0; ) {
            read.write(buffer, 0, n);
        }
        handler.close();
        assertArrayEquals(content, read.toByteArray());
    }
}
