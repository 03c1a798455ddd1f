package com.renrilin.backup;

public interface AllottedSpace {
	/**
	 * Negative sentinel for no quota, distinct from zero meaning not set.
	 */
	public static final long UNLIMITED = -1L;
	public static final long UNDEFINED = 0L;
	
	/** Percentage of how full the backup archive is allowed to be according to the quota **/
	public static final double FULL_PERCENTAGE = 0.98;
	
	/**
	 * Decimal units: 10^9 bytes.
	 */
	public static final long MIN_ALLOTTED = 1000 * 1000 * 1000L;			 // 1 gig
	public static final long MIN_FREE = 1000 * 1000 * 1000L; // 1 gig
}
