/*
 * Gathers a remote office's policy, share repositories and boot media into one JSON object for a
 * modify form. Shared access goes through the lazily created instance from getInstance, though the
 * public constructor still allows other instances.
 */
package com.me.osd.server.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDWebClientUtil {
	
	private static OSDWebClientUtil osdWebClient = null;
    private Logger logger;

    public OSDWebClientUtil() {
        this.logger = Logger.getLogger("OSDLogger");
    }
	public static synchronized OSDWebClientUtil getInstance() {
        if (osdWebClient == null) {
        	osdWebClient = new OSDWebClientUtil();
        }
        return osdWebClient;
    }
	
	/**
	 * Each key is added only when its data object has rows, so an office with no policy or media
	 * simply lacks POLICY or MEDIA. Any exception is logged and the object built so far is
	 * returned, never null.
	 */
	public JSONObject getOSDRODetailsForModify(Long remoteOfficeID){
		JSONObject remoteOfficeDetails = new JSONObject();
		try {
        	
			DataObject remoteOfficeShareDO = OSDRemoteOfficeUtil.getInstance().getShareRepoDOForRO(remoteOfficeID);
			DataObject policyDO = OSDRemoteOfficeUtil.getInstance().getPolicyDO(remoteOfficeID);
			DataObject roMediaDO = OSDRemoteOfficeUtil.getInstance().getRoPeMediaDO(remoteOfficeID);
			
			if (!policyDO.isEmpty()) {
				// Only the first policy relation row is read.
				Row row = policyDO.getRow("OSDPolicyToBranchOfficeRel");
				remoteOfficeDetails.put("POLICY", row.get("POLICY_ID"));
			}
		
			if (!remoteOfficeShareDO.isEmpty()) {
				JSONArray imageRepositories = new JSONArray();
				Iterator<Row> rowItr = remoteOfficeShareDO.getRows("ShareRepository");
				while(rowItr.hasNext()) {
					Row row = rowItr.next();
					String shareRepo = row.get("SHARE_REPOSITORY_NAME").toString();
					// The DEL flag for each repository comes from whether a replicated image is
					// available in that repository name.
					boolean enableDeleteForShareRepo = OSDRemoteOfficeUtil.getInstance().isReplicatedImageAvailableInRepo(shareRepo);
					String ipAddress = row.get("IP_ADDRESS").toString();
					String fqdn = row.get("FQDN").toString();
					// A stored "--" means no value and is sent as an empty string. For example, an
					// FQDN of "--" becomes "" while a real IP is kept.
					if(ipAddress.equalsIgnoreCase("--")) {
						ipAddress = "";
					}
					if(fqdn.equalsIgnoreCase("--")) {
						fqdn = "";
					}
					JSONObject imageRepository = new JSONObject();
					imageRepository.put("REPO", (shareRepo));
					imageRepository.put("PATH", row.get("STORAGE_LOCATION"));
					imageRepository.put("CRED", row.get("SHARE_CREDENTIAL_ID"));
					imageRepository.put("TYPE", row.get("STORAGE_TYPE"));
					imageRepository.put("IP", (ipAddress));
					imageRepository.put("FQDN", (fqdn));
					imageRepository.put("DEL", (enableDeleteForShareRepo));
					imageRepositories.put(imageRepository);
				}
				remoteOfficeDetails.put("IMAGE_REPO", imageRepositories);
			}
			
			if (!roMediaDO.isEmpty()) {
				remoteOfficeDetails.put("MEDIA", roMediaDO.getFirstValue("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"));
			}
        }catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in populating osd remote office details for modify", ex);
        }
		return remoteOfficeDetails;
	}
}
