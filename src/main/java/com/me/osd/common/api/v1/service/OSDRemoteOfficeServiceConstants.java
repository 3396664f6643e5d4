/*
 * Holds constants for remote offices: string keys, database table and column names, and integer
 * codes for office type, distribution server status and PXE server status. One array groups the
 * PXE states that count as live. Only compile-time values are defined, with no state or behaviour.
 */
package com.me.osd.common.api.v1.service;

public class OSDRemoteOfficeServiceConstants {

	public static final String REMOTE_OFFICE_ID = "remoteOfficeID";
	public static final String REMOTE_OFFICE_NAME = "remoteOfficeName";
	public static final String REMOTE_OFFICE_IDS = "remoteOfficeIDs";
	public static final String REPLICATION_POLICY_DETAILS = "replicationPolicyDetails";
	public static final String POLICY_ID="policyID";
	public static final String POLICY_NAME="policyName";
	public static final String NEXT_REPLICATION_DAY="nextReplicationDay";
	public static final String NEXT_REPLICATION_TIME="nextReplicationTime";
	public static final String EXCLUDE_REPLICATED_IMAGES="excludeReplicatedImages";
	public static final String REMOTE_OFFICE_DETAILS="remoteOfficeDetails";
	public static final String IS_ON_DEMAND_REPLICATION="isOnDemandReplication";
	public static final String DATA_TRANSFER_RATE="dataTransferRate";
	public static final String IS_OSD_ENABLED="isOSDEnabled";
	public static final String IS_IMAGE_REPOSITORY_SCAN_INITIATED="isImageRepositoryScanInitiated";
	public static final String REMOTE_OFFICE_TYPE="remoteOfficeType";
	public static final String DS_STATUS = "dsStatus";
	public static final String DS_PXE_SERVER_STATUS = "dsPXEServerStatus";
	public static final String DS_PXE_MEDIA_PUBLISH_STATUS = "dsPXEMediaPublishStatus";
	public static final String RO_MEDIA_NAME = "roMediaName";
	public static final String IS_RO_PXE_MEDIA_PUBLISH_INITIATED="isROPXEPublishInitiated";
	public static final String IS_REMOTE_OFFICE_APPLICABLE="isRemoteOfficeApplicable";
	public static final String EXCLUDE_DRIVER_REPOSITORY="excludeDriverRepository";
	public static final String IS_REMOTE_OFFICE_CREATED ="isRemoteOfficeCreated";
	public static final String IS_DS_REMOTE_OFFICE_CREATED ="isDSRemoteOfficeCreated";

	//Database columns
	public static final String BRANCH_OFFICE_TABLE_NAME= "BranchOfficeDetails";
	public static final String BRANCH_OFFICE_ID_COLUMN_NAME= "BRANCH_OFFICE_ID";
	public static final String BRANCH_OFFICE_NAME_COLUMN_NAME= "BRANCH_OFFICE_NAME";
	/**
	 * This constant points to the column "HAS_MASTERAGENT", so its name does not match the column
	 * it refers to.
	 */
	public static final String BRANCH_OFFICE_TYPE_COLUMN_NAME= "HAS_MASTERAGENT";
	public static final String BRANCH_OFFICE_CUSTOMER_ID_COLUMN_NAME= "CUSTOMER_ID";
	
	//Remote office type
	public static final int LOCAL_REMOTE_OFFICE_TYPE = 1;
	/**
	 * Together with LOCAL_REMOTE_OFFICE_TYPE above, office types are 1, 2 and 3 with no zero, so
	 * an int field left at its default of 0 matches none of them.
	 */
	public static final int DS_REMOTE_OFFICE_TYPE = 2;
	public static final int DC_REMOTE_OFFICE_TYPE = 3;
	
	//Replication policy columns
	public static final String REPLICATION_POLICY_TABLE_NAME= "ReplicationPolicyDetails";
	public static final String REPLICATION_POLICY_ID_COLUMN_NAME= "POLICY_ID";
	public static final String REPLICATION_POLICY_NAME_COLUMN_NAME= "POLICY_NAME";
	public static final String DATA_TRANSFER_RATE_LAN_COLUMN_NAME= "DATA_TRANSFER_RATE_LAN";
	
	//DS Server details columns
	public static final String DISTRIBUTION_SERVER_TABLE_NAME= "DisServerDetails";

	//OSD branch office status columns
	public static final String OSD_RO_STATUS_TABLE_NAME = "BranchOfficeStatusForOSD";
	public static final String OSD_RO_STATUS_COLUMN_NAME = "OSD_ENABLED_STATUS";
	
	//DS status
	public static final int DS_NOT_INSTALLED = -1;
	/**
	 * Together with DS_NOT_INSTALLED above, these codes are -1 for not installed, 0 and -2 for
	 * failures, and 1 and 2 for successes. A sign test alone cannot separate success from failure,
	 * because 0 is a failure.
	 */
	public static final int DS_INSTALLATION_FAILED = 0;
	public static final int DS_INSTALLATION_SUCCESS = 1;
	public static final int DS_UNINSTALLATION_SUCCESS = 2;
	public static final int DS_UNINSTALLATION_FAILED = -2;
	
	//PXE Server status
	public static final int PXE_SERVER_UNINSTALLATION_FAILED = -3;
	/**
	 * Together with PXE_SERVER_UNINSTALLATION_FAILED above, PXE codes run from -3 to 4 with every
	 * value distinct. The negative codes cover failures and not installed, and 0 is uninstalled.
	 */
	public static final int PXE_SERVER_INSTALLATION_FAILED = -2;
	public static final int PXE_SERVER_NOT_INSTALLED = -1;
	public static final int PXE_SERVER_UNINSTALLED = 0;
	public static final int PXE_SERVER_INSTALLED = 1;
	public static final int PXE_SERVER_RUNNING = 2;
	public static final int PXE_SERVER_STOPPED = 3;
	public static final int PXE_SERVER_BLOCKED = 4;
	
	/**
	 * Live means installed, running or stopped, which are codes 1, 2 and 3. Blocked (4),
	 * uninstalled (0) and every negative code are left out, so a membership check against this
	 * array returns false for them.
	 */
	public static final int []PXE_SERVER_LIVE = new int[]{PXE_SERVER_INSTALLED,PXE_SERVER_RUNNING , PXE_SERVER_STOPPED};

}
