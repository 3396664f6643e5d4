// Stand-in for the host server: reads files of the server from the local disk.
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileAccessUtil {

    public static InputStream readFileFromServer(String path) throws IOException {
        return new FileInputStream(path);
    }

    public static Properties readProperties(String path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        return props;
    }
}
