package com.me.osd.imaging.api.v1.service;

/**
 * Option lists and stored status codes for the user profile (USMT) backup API.
 */
public class USMTBackupServiceConstants {

    /**
     * Users a backup may take, stored as USMT_USER_SETTINGS: 1 all users, 2 only domain users,
     * 3 only local users.
     */
    public static final int[] AVAILABLE_BACKUP_USERS = {1, 2, 3};

    /**
     * Backup status filter values: -1 not started, 0 failed, 1 completed, 2 in progress.
     */
    public static final Integer[] BACKUP_STATUS_FILTER = {-1, 0, 1, 2};
}
