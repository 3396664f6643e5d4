/*
 * Declares OSD utility hooks that a host product implements: OAuth and AD details, media and tool
 * version properties, HTTP repository changes, server platform checks, and per-component checksum
 * and CDN URL storage used by the component upgrade classes. The default methods give fallback
 * results, so an implementation overrides only what it supports.
 */
package com.me.osd.server.api;

import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.constants.OSDConstants;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public interface OSDUtilAPI {
    
    public Properties getDeviceOAuthParams();

    public String getMediaVersionConfProperty();
    public void updateMediaVersionConfProperty(String mediaVersion);

    public String getToolVersionConfProperty();
    public void updateToolVersionConfProperty(String tooVersion);

    public JSONObject getADAuthInfo(JSONObject adInfo) throws Exception;
    
    public void makeServerChangesForHTTPRepositoriesAddition(Hashtable inputHashtable) throws Exception;
    public void makeServerChangesForHTTPRepositoriesRemoval(String[] driverParts,boolean removeAdditions) throws Exception;

    public String getDCOSArchitecture();
    public Boolean isDCProduct64bit() throws Exception;
    public Boolean isThreadPoolLimitReached(String poolType);
    public String getMEDCTrackId();
    public String getWebSocketAuthEnabledMsgText();
    public boolean isServerRunningInNGINX() throws Exception;
    public JSONObject getComponentChecksum() throws Exception;

    public String getOSDAgentDownloadURL();
    public boolean isCDNFilePath(String filePath);
    public String getAccountsOauthUrl();

    default public Boolean isSGSConfigured(){
        return false;
    }

    default public Long getSGSStatusLastSyncTime(){
        // Defaults to one minute before the call, so a call at 1,000,000 ms returns 940,000 ms.
        return (System.currentTimeMillis() - 60000);
    }

    default public Long getSGSStatusSyncFrequency(){
        return OSDConstants.LONG_ONE;
    }

    default void addCaseExpression(SelectQuery query){
    }

    public void updateOSDComponentCheckSum(final String fileName,final String checksum);

    /**
     * With this default the component classes store a null checksum. OsdDsComponentUpgrade and
     * PxeComponentUpgrade then build the text "null,null".
     */
    default String getOSDComponentCheckSum(final String fileName){
        return null;
    }

    public void updateOSDComponentCDNURL(String component,String cdnUr);

    default String getOSDComponentCDNURL(String component){
        return null;
    }

    /**
     * A null result makes the callers' putAll throw a NullPointerException. The callers catch and
     * log it and return an empty details map.
     */
    default HashMap<String,String> getOSDComponentDetails(String component){
        return null;
    }

    /**
     * Identity default: the component name passes through unchanged.
     */
    default String getListenerComponentName(final String component){
        return component;
    }

    default String getLatestCDNURL(){
        return null;
    }

    default Boolean isDevelopmentSetup(){
        return false;
    }

    public void updateDSMasterMetaData();

    default String getComponentName(String component){
        return component;
    }
}
