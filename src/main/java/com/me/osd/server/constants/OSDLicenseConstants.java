/*
 * Holds string and integer constants for license types, editions, expiry, and the rules for
 * retiring and retrieving licensed machine IDs, with no methods or mutable state.
 */
package com.me.osd.server.constants;

public class OSDLicenseConstants {
	
	public static final String FREE ="FreeLicense";
	public static final String NEW = "Registered";
	public static final String COMPLEMENT = "Complement";
	public static final String NFS = "NFS";
	public static final String NON_PERPETUAL_RENEWAL = "Renewal";
	public static final String NON_PERPETUAL_UPGRADE = "Upgrade";
	public static final String NON_PERPETUAL_RENEWAL_UPGRADE = "RenewalUpgrade";
	/**
	 * Unlike its neighbours this value is null, so it must be the argument of equals or be
	 * compared through Objects.equals, never the receiver of a method call.
	 */
	public static final String PERPETUAL_RENEWAL = null;
	public static final String PERPETUAL_UPGRADE = "Upgrade";
	public static final String PERPETUAL_RENEWAL_UPGRADE = "RenewalUpgrade";
	public static final String NON_PERPETUAL_RENEWAL_DOWNGRADE_CLOUD_ONLY = "RenewalDowngrade";
	public static final String UEM_EDITION = "UEM";
	public static final String ENTERPRISE_EDITION = "Enterprise";
	public static final String PROFESSIONAL_EDITION = "Professional";
	public static final String TRIAL_EDITION = "Trial";
	public static final String FREE_EDITION = "Free";
	/**
	 * An expiry that does not end is held as the text never rather than as a date.
	 */
	public static final String PERPETUAL_EXPIRY = "never";
	
	/**
	 * These are key strings for sets of allowed and blocked machine IDs. The three RETRIEVAL_
	 * values below are strings equal to their own constant names.
	 */
	public static final String ALLOWED_MACHINE_IDS="allowedMachinesForRetrieval";
	public static final String BLOCKED_MACHINE_IDS="blockedMachinesForRetrieval";
	public static final String RETRIEVAL_ENABLED_WITHOUT_LIMIT="RETRIEVAL_ENABLED_WITHOUT_LIMIT";
	public static final String RETRIEVAL_ENABLED_WITH_LIMIT="RETRIEVAL_ENABLED_WITH_LIMIT";
	public static final String RETRIEVAL_DISABLED="RETRIEVAL_DISABLED";
	/**
	 * The attempt kinds and the modification outcomes both start at 0. A 0 means retire or failed
	 * depending on which group the caller reads it against.
	 */
	public static final int RETIRE_ATTEMPT=0;
	public static final int RETRIEVAL_ATTEMPT=1;
	public static final int MODIFICATION_ATTEMPT_FAILED=0;
	public static final int MODIFICATION_ATTEMPT_SUCCESS=1;
	public static final int MODIFICATION_ATTEMPT_PARTIAL_SUCCESS=2;
	public static final String MACHINE_ID_RETRIEVAL_STATUS="machineIDRetrievalStatus";
	public static final String LICENSE_MODIFICATION_LIMIT_PER_MACHINE="LICENSE_MODIFICATION_LIMIT_PER_MACHINE";
	/**
	 * These are boxed Integer values, unlike the int codes above. Because 0 and 1 fall in the
	 * range that Integer.valueOf caches, autoboxed equal values share instances, but equals is
	 * still the sound comparison.
	 */
	public static final Integer MACHINE_ID_MODIFICATION_FAILED= 0;
	public static final Integer MACHINE_ID_MODIFICATION_SUCCESS= 1;
}
