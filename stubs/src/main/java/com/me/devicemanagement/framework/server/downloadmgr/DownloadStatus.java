// Stand-in for the host server: the outcome of a download (0 done, 404 not found, 10008 host not reachable, 10010 not modified, else failed).
package com.me.devicemanagement.framework.server.downloadmgr;

public class DownloadStatus {

    public static final int SUCCESS = 0;
    public static final int NOT_FOUND = 404;
    public static final int HOST_NOT_REACHABLE = 10008;
    public static final int NOT_MODIFIED = 10010;
    public static final int FAILED = 10001;

    private final int status;
    private final String errorMessage;
    private final String lastModifiedTime;

    DownloadStatus(int status, String errorMessage, String lastModifiedTime) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.lastModifiedTime = lastModifiedTime;
    }

    public int getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** The source's last-modified time as an HTTP date, or null when unknown. */
    public String getLastModifiedTime() {
        return lastModifiedTime;
    }
}
