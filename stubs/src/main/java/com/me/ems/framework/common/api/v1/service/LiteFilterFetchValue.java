// Stand-in for the host server: the interface a module implements to give the choices of its console lite filters.
package com.me.ems.framework.common.api.v1.service;

import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.uac.api.v1.model.User;

import javax.ws.rs.core.MultivaluedMap;

public interface LiteFilterFetchValue {

    LiteFilter fetchValuesForFilter(String filterName, User user, MultivaluedMap paramMap);
}
