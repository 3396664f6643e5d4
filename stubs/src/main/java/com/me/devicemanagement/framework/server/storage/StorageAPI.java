// Stand-in for the host server: free space is the usable space of the disk that holds the server home.
package com.me.devicemanagement.framework.server.storage;

import com.me.devicemanagement.framework.server.util.HostSettings;

public class StorageAPI {

    public boolean isSpaceAvailable(long requiredBytes, String moduleName) {
        return HostSettings.serverHome().getUsableSpace() >= requiredBytes;
    }
}
