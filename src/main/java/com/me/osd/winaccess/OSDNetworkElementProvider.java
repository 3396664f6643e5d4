package com.me.osd.winaccess;

/**
 * One element of a Windows network listing (a domain, workgroup or computer) as the native
 * enumeration in OSDWinAccessProvider.addNEChildren returns it. Computer names come prefixed with
 * "\\", as in "\\PC1".
 */
public class OSDNetworkElementProvider {

    /**
     * The element's name; empty when the network gave none.
     */
    public String name = "";

    /**
     * Leaves name as the empty string, never null, until it is set.
     */
    public OSDNetworkElementProvider() {
    }
}
