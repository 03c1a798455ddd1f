package com.renrilin.backup.restore;

/**
 * Reasons a backup query can fail; carried back to the requester in BackupQueryData.
 */
public enum BackupQueryErrorCode {
	/** backup engine is not hot */
	NOT_INITIALIZED,
	/** request failed to complete within the allotted time */
	EXPIRED,
	/** backup engine crypto failure */
	CRYPTO_EXCEPTION,
	/** backup engine IO failure */
	IO_EXCEPTION,
	/** unable to accommodate request */
	SEVERE,
	/** static backup peer not connected */
	NOT_CONNECTED
}
