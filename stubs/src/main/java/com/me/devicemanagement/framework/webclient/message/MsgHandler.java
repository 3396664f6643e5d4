// Stand-in for the host server: the interface a module implements to adjust its console messages before they are shown.
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public interface MsgHandler {

    Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest httpServletRequest) throws Exception;

    Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerIDList, MultivaluedMap<String, String> userDefinedAttributes) throws Exception;
}
