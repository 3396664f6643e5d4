// Stand-in for the host server: product values and general product properties read from the host settings (product.<key>, general.<key>).
package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.util.HostSettings;

import java.util.Properties;

public class ProductUrlLoader {

    private static final String VALUE_PREFIX = "product.";
    private static final String GENERAL_PREFIX = "general.";

    private static ProductUrlLoader instance;

    private final Properties generalProperties = new Properties();

    private ProductUrlLoader() {
        for (String name : HostSettings.keysWithPrefix(GENERAL_PREFIX)) {
            generalProperties.setProperty(name.substring(GENERAL_PREFIX.length()), HostSettings.get(name, ""));
        }
    }

    public static synchronized ProductUrlLoader getInstance() {
        if (instance == null) {
            instance = new ProductUrlLoader();
        }
        return instance;
    }

    /** The product value of the key (displayname, buildnumber, ...), or "" when none is set. */
    public String getValue(String key) {
        return HostSettings.get(VALUE_PREFIX + key, "");
    }

    /** The general product properties; a property not set is absent. */
    public Properties getGeneralProperites() {
        return generalProperties;
    }
}
