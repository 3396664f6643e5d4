/*
 * Declares the operations an agent installer offers, each returning its outcome as a table, plus
 * reporting the server agent version and a message for an install error code.
 */
package com.me.osd.server.agent;

import java.util.Hashtable;

public interface AgentInstaller {

	Hashtable<String, Object> validateAgent(int checkType);

	Hashtable<String, Object> copyAgentFiles(Long collectionId);

	Hashtable<String, Object> installOrUninstallAgent(int installtype, boolean installNow);

	Hashtable<String, Object> installAgent();
	
	Hashtable<String, Object> validateAndInstallAgent(long remoteOfficeId, Long resourceId);

	Hashtable unInstallAgent();

	String getServerAgentVersion();

	String checkAgentInstallCode(int errorCode);

}
