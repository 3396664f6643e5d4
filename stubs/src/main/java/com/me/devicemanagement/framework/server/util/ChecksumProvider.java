// Stand-in for the host server: SHA-256 checksums of local files.
package com.me.devicemanagement.framework.server.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class ChecksumProvider {

    private static final ChecksumProvider INSTANCE = new ChecksumProvider();

    public static ChecksumProvider getInstance() {
        return INSTANCE;
    }

    /** The SHA-256 of the file as lower-case hex, or null when the file cannot be read. */
    public String GetSHA256CheckSum(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
