// Stand-in for the host server: the attribute names of a console tab description.
package com.me.ems.framework.server.tabcomponents.core;

public class ServerAPIConstants {

    public enum TabAttribute {
        tabID, displayName, canBeReordered, tabOrder, toolTip, url, roles, iconURL, isNewTab
    }

    private ServerAPIConstants() {
    }
}
