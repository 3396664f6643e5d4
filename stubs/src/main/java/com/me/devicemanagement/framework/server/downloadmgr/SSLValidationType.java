// Stand-in for the host server: kinds of certificate checks a download may ask for (the local-only downloads of this stand-in need none).
package com.me.devicemanagement.framework.server.downloadmgr;

public enum SSLValidationType {
}
