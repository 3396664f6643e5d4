// Stand-in for the host server: a file the upload server received, named by its file id and SHA-256 sum.
package com.me.devicemanagement.framework.server.fileaccess;

public class UploadedFile {

    private final Long fileID;
    private final String sha256Sum;

    public UploadedFile(Long fileID, String sha256Sum) {
        this.fileID = fileID;
        this.sha256Sum = sha256Sum;
    }

    @Override
    public String toString() {
        return "UploadedFile[fileID=" + fileID + ", sha256=" + sha256Sum + "]";
    }
}
