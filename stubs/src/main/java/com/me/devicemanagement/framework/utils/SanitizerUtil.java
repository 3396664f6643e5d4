// Stand-in for the host server: trims imported values and strips control and markup characters from them.
package com.me.devicemanagement.framework.utils;

public class SanitizerUtil {

    private static final SanitizerUtil INSTANCE = new SanitizerUtil();

    public static SanitizerUtil getInstance() {
        return INSTANCE;
    }

    public String sanitizeValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("[\\p{Cntrl}<>\"']", "").trim();
    }
}
