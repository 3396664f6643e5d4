// Stand-in for the host server: the interface a product implements to describe its console tabs.
package com.me.ems.framework.server.tabcomponents.core;

import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants.TabAttribute;

import java.util.List;
import java.util.Map;

public interface TabProvider {

    List<Map<TabAttribute, Object>> getProductSpecificTabComponents();

    String getHomePageUrl();
}
