package com.renrilin.backup.selector;

class RequestedTargetSet extends ATargetSet {
	/**
	 * 24 hours is 86,400,000 ms.
	 */
	private static final long MAX_REQUESTED_DURATION = 24 * 60 * 60 * 1000L;

	private final long requestTime;

	/**
	 * Create requested source that expires in 24 hours
	 */
	public RequestedTargetSet(long targetGuid, Long backupSetId) {
		super(targetGuid, backupSetId);
		this.requestTime = System.currentTimeMillis();
	}

	/**
	 * Return true if this Requested is expired
	 */
	public boolean isExpired() {
		// Expiry is measured from the time this object was created.
		return (System.currentTimeMillis() - requestTime) > MAX_REQUESTED_DURATION;
	}

	@Override
	public String toString() {
		return super.toString(", requestTime=" + requestTime);
	}
}
