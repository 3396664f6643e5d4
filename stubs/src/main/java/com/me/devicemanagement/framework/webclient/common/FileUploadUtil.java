// Stand-in for the host server: the file-name check for uploaded or user-given names.
package com.me.devicemanagement.framework.webclient.common;

public class FileUploadUtil {

    private static final String UNSAFE_CHARACTERS = "/\\:*?\"<>|";

    private FileUploadUtil() {
    }

    /** True when the name could leave its folder or is no plain file name: "..", path or reserved characters, control characters. */
    public static boolean hasVulnerabilityInFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        if (fileName.contains("..")) {
            return true;
        }
        for (char c : fileName.toCharArray()) {
            if (c < 0x20 || UNSAFE_CHARACTERS.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
