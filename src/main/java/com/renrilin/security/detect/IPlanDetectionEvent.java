/*
 * Declares the read view of a plan event that carries detection data: an event timestamp, an
 * encrypted internal payload with its plaintext checksum, and an external payload id with its byte
 * count.
 */
package com.renrilin.security.detect;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.shareplan.IPlanFulfillableEvent;
import com.renrilin.shareplan.planevent.IPlanEvent;

import java.util.Date;

public interface IPlanDetectionEvent extends IPlanEvent, IPlanFulfillableEvent {

	Date getEventTS();

	@Override
	Date getTimestamp();

	byte[] getEncryptedInternalPayload();

	MD5Value getUnencryptedInternalPayloadChecksum();

	FileId getExternalPayloadId();

	Long getExternalPayloadNumBytes();

}
