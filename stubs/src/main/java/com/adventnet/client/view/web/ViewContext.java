// Stand-in for the host server: the state of one table view being run, its name and the web request, in plain fields.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

    private final String uniqueId;
    private final HttpServletRequest request;

    public ViewContext(String uniqueId, HttpServletRequest request) {
        this.uniqueId = uniqueId;
        this.request = request;
    }

    /** The view name. */
    public String getUniqueId() {
        return uniqueId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
