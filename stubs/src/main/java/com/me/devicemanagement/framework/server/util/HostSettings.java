// Stand-in for the host server: reads /host-settings.properties once instead of the host's configuration; system properties override it.
package com.me.devicemanagement.framework.server.util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class HostSettings {

    private static final Logger LOGGER = Logger.getLogger(HostSettings.class.getName());
    private static final Properties FILE = load();

    private HostSettings() {
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = HostSettings.class.getResourceAsStream("/host-settings.properties")) {
            if (in != null) {
                props.load(in);
            } else {
                LOGGER.log(Level.WARNING, "host-settings.properties not found on the classpath");
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read host-settings.properties", e);
        }
        return props;
    }

    /** The value of a setting: a system property of the same name wins over the file. */
    public static String get(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = FILE.getProperty(key);
        }
        return value == null ? null : value.trim();
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key);
        try {
            return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Names of all settings (file and system properties) that start with the prefix. */
    public static Set<String> keysWithPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : FILE.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** New instances of the classes a setting lists (comma separated), e.g. listener.customer; failures are logged and skipped. */
    public static List<Object> newInstances(String key) {
        List<Object> instances = new ArrayList<>();
        String value = get(key);
        if (value == null || value.isEmpty()) {
            return instances;
        }
        for (String className : value.split(",")) {
            className = className.trim();
            if (className.isEmpty()) {
                continue;
            }
            try {
                instances.add(Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (Throwable e) {
                LOGGER.log(Level.WARNING, "Could not create " + className + " named by " + key, e);
            }
        }
        return instances;
    }

    private static final Set<File> INSTALLED = new java.util.HashSet<>();

    /**
     * The server home folder (setting server.home, default ./target/server-home), created when
     * missing. The product's files that setting install.files lists (paths in the home) are copied
     * there from the classpath folder /install when they are not there yet.
     */
    public static File serverHome() {
        File home = new File(get("server.home", "./target/server-home")).getAbsoluteFile();
        if (!home.isDirectory() && !home.mkdirs() && !home.isDirectory()) {
            LOGGER.log(Level.WARNING, "Could not create server home {0}", home);
        }
        synchronized (INSTALLED) {
            if (INSTALLED.add(home)) {
                // The module reads the server home from this system property, as the host sets it (MulticastConstants).
                if (System.getProperty("server.home") == null) {
                    System.setProperty("server.home", home.getPath());
                }
                for (String path : get("install.files", "").split(",")) {
                    File target = new File(home, path.trim());
                    if (path.trim().isEmpty() || target.exists()) {
                        continue;
                    }
                    try (InputStream in = HostSettings.class.getResourceAsStream("/install/" + path.trim())) {
                        target.getParentFile().mkdirs();
                        java.nio.file.Files.copy(in, target.toPath());
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Could not install " + path, e);
                    }
                }
            }
        }
        return home;
    }
}
