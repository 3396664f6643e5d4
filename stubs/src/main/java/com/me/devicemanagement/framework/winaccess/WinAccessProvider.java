// Stand-in for the host server: this host has no Windows firewall to report on or open.
package com.me.devicemanagement.framework.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;

public class WinAccessProvider {

    private static final WinAccessProvider INSTANCE = new WinAccessProvider();

    protected WinAccessProvider() {
    }

    public static WinAccessProvider getInstance() {
        return INSTANCE;
    }

    /** No firewall blocks a port of this host. */
    public boolean isFirewallEnabledInDCServer(int portNo) throws SyMException {
        return false;
    }

    /** Nothing to open: no firewall blocks the port. */
    public boolean openFirewallPort(int portNo) throws SyMException {
        return true;
    }
}
