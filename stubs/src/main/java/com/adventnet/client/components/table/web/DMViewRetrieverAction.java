// Stand-in for the host server: the base of a device-management table view's query set-up; the default adds nothing to the view's query.
package com.adventnet.client.components.table.web;

public class DMViewRetrieverAction extends DCTableRetrieverAction {
}
