package com.me.osd.imaging.api.v1.service;

/**
 * Option lists and stored status codes for the imaging API. The option lists are what the user
 * may pick from; the status arrays are compared with stored ImageDetails.IMAGE_STATUS and
 * ImageReplicationDetails.REPLICATION_STATUS values.
 */
public class ImagingServiceConstants {

    /**
     * Partition types: 0 normal, 1 OS, 2 internal.
     */
    public static final Integer[] PARTITION_TYPES = {0, 1, 2};

    /**
     * Image types: 1 online, 2 offline.
     */
    public static final Integer[] IMAGE_TYPES = {1, 2};

    /**
     * Image status filter values: -1 not started, 0 failed, 1 completed, 2 in progress.
     */
    public static final Integer[] IMAGE_STATUS_FILTER = {-1, 0, 1, 2};

    /**
     * Compression levels: 0 none, 1 low, 2 medium, 3 high.
     */
    public static final int[] AVAILABLE_COMPRESSION_LEVELS = {0, 1, 2, 3};

    /**
     * Memory usage levels: 0 low, 1 medium, 2 high.
     */
    public static final int[] AVAILABLE_MEMORY_USAGE = {0, 1, 2};

    /**
     * Image statuses of an image that is in its repository or on its way there: -1 not started,
     * 1 completed, 2 in progress, 4 paused, 6 pausing, 7 stopping, 8 resuming, 9 retrying. Left
     * out are the end states 0 failed, 3 interrupted and 5 stopped.
     */
    public static final Integer[] IMAGE_CREATION_SUCCESS_INPROGRESS = {-1, 1, 2, 4, 6, 7, 8, 9};

    /**
     * Replication statuses of a replica that is done or running: 1 success, 2 in progress.
     */
    public static final Integer[] SUCCESS_INPROGRESS_REPLICATIONS = {1, 2};

    /**
     * Replication statuses that have not reached an end state: -4 sync in progress, -3 restart
     * required, -1 not started, 2 in progress, 4 paused, 5 stopping, 6 pausing, 7 resuming. The
     * end states are -2 deleted, 0 failed, 1 success and 3 stopped.
     */
    public static final Integer[] NON_TERMINATED_REPLICATIONS = {-4, -3, -1, 2, 4, 5, 6, 7};
}
