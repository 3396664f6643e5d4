package com.me.osd.server.tftp;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the PXE (TFTP) server, kept as key=value lines in
 * <install dir>/conf/OSDeployer/tftpSettings.conf, the file the PXE server reads its settings
 * from, for example TFTP_ROOT_DIRECTORY, the folder it serves boot files from.
 */
public class TFTPUtil {
    private static TFTPUtil tftpUtil = null;
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    /**
     * Synchronized, so concurrent first callers still share one instance.
     */
    public static synchronized TFTPUtil getInstance() {
        if (tftpUtil == null) {
            tftpUtil = new TFTPUtil();
        }
        return tftpUtil;
    }

    private String getTFTPSettingsFilePath() throws Exception {
        return SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "tftpSettings.conf";
    }

    /**
     * Sets one setting, keeping the others in the file, and creates the file when it is missing.
     * Returns false, after logging, when the file cannot be written.
     */
    public boolean modifyTFTPSettings(String key, String value) {
        try {
            String settingsFilePath = getTFTPSettingsFilePath();
            // The current file is read first so that other keys survive, because the whole file is
            // rewritten below.
            Properties tftpSettings = OSDUtil.getInstance().getProperties(settingsFilePath);
            tftpSettings.setProperty(key, value);
            File settingsFile = new File(settingsFilePath);
            // On a fresh install the folder may be missing and the stream could not create the
            // file. A failed mkdirs shows up as the stream's exception.
            if (settingsFile.getParentFile() != null && !settingsFile.getParentFile().exists()) {
                settingsFile.getParentFile().mkdirs();
            }
            // store rewrites the whole file with a date comment line, and earlier comments and key
            // order are lost. Backslashes in Windows paths are written doubled, which
            // Properties.load reads back.
            try (FileOutputStream outputStream = new FileOutputStream(settingsFile)) {
                tftpSettings.store(outputStream, null);
            }
            mediaLogger.log(Level.INFO, "TFTP setting {0} changed to {1}", new Object[]{key, value});
            return true;
        } catch (Exception e) {
            // A null key or value, which Properties rejects with NullPointerException, also ends
            // here and returns false.
            mediaLogger.log(Level.SEVERE, "Exception while modifying TFTP setting " + key, e);
        }
        return false;
    }
}
