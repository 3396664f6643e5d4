/*
 * Declares the OSD operations the server expects from its host product. They cover writing custom
 * data into an executable, DS authentication properties and liveness, NS requests, live connection
 * lists, Active Directory lookups, web server settings, the server OS, and reading a URL as a
 * stream.
 */
package com.me.osd.server.api;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public interface OSDAPI {
   
    byte[] writeCustomDataToExe(String exePath,String infoDirPath) throws Exception;
    Properties getDSAuthProps(Long remoteOfficeId, Long customerId) throws Exception;
    boolean sendNSRequest(Long remoteOfficeId,String themeType, String message) throws Exception;
    ArrayList<Long> getLiveConnectionList(String productName) throws Exception;
    boolean isDSLive(Long remoteOfficeId);

    /**
     * The four methods from getADObjects to isValidADObjectName report failures as SyMException.
     * The other methods, except isDSLive, declare plain Exception.
     */
    List getADObjects(String strDNSDomainName,int namingType,String attribute,List attributeList,int objectType) throws SyMException;
    String getDomainGUID(String domainName, Long customerId) throws SyMException;
    List searchAndFetchADObject(String strDNSDomainName, Integer namingType, List returnAttrs, String attrValue) throws SyMException;
    boolean isValidADObjectName(String strDNSDomainName, String strGivenValue, int namingType) throws SyMException;
    Properties getWebServerSettings() throws Exception;
    String getServerOS() throws Exception;
    InputStream sendRequestToReadStream(String requestURL) throws Exception;
}
