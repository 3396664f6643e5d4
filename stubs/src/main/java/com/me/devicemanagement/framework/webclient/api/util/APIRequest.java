// Stand-in for the host server: one in-process call of a host API, its entry, parameters and servlet objects.
package com.me.devicemanagement.framework.webclient.api.util;

import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIRequest {

    private RequestMapper.Entity.Request request;
    private HashMap parameterList = new HashMap();
    private HttpServletRequest httpServletRequest;
    private HttpServletResponse httpServletResponse;

    public RequestMapper.Entity.Request getRequest() {
        return request;
    }

    public void setRequest(RequestMapper.Entity.Request request) {
        this.request = request;
    }

    public void setParameterList(HashMap parameterList) {
        this.parameterList = parameterList;
    }

    public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    public void setHttpServletResponse(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }
}
