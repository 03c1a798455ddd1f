/*
 * Blocking request to the CPC to deauthorize this computer, optionally onto a new GUID and with a
 * deactivate flag. The request goes to whatever CPC peer the peer controller holds at
 * construction. finishRun then handles the reply, and on failure it may deauthorize locally when
 * the CPC is not required.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.cpc.message.CPCDeauthorizeRequestMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeResponseMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class CPCDeauthorizeBlockingRequestor extends
        BlockingRequester<CPCDeauthorizeRequestMessage, CPCDeauthorizeResponseMessage> {
    private static final Logger log = LoggerFactory.getLogger(CPCDeauthorizeBlockingRequestor.class);
    private final boolean cpcRequired;
    private final CPService app;
    private final Long newGuid;

    public CPCDeauthorizeBlockingRequestor(CPService app, Long newGuid, boolean deactivate,
            boolean cpcRequired) {
        super(app.getPeer().getCPC(), new CPCDeauthorizeRequestMessage(newGuid, deactivate));
        this.cpcRequired = cpcRequired;
        this.app = app;
        this.newGuid = newGuid;
    }

    @Override
    public void finishRun(CPCDeauthorizeResponseMessage response) {
        boolean success = (response != null && response.isSuccess());
        if (!success) {
            // A null response means no reply arrived, so it is logged as CPC unavailable instead
            // of as a response error.
            final Enum<?> error = (response != null ? response.firstError() : CPErrors.Global.CPC_UNAVAILABLE);
            log.warn("Unable to deauthorize computer via CPC", error);
            // When the CPC is required, failure is only logged; a successful response does nothing
            // here.
            if (!cpcRequired) {
                log.warn("Force deauthorize since cpc was not required.");
                if (newGuid != null) {
                    // The GUID is read before and after deauthorize so the log shows the identity
                    // change.
                    long oldGuid = app.getMyGuid();
                    app.deauthorize(newGuid.longValue(), false, null, "Command 'guid' " + newGuid);
                    long newestGuid = app.getMyGuid();
                    log.info("GUID. Change identity. oldGuid=" + oldGuid + ", newGuid=" + newestGuid);
                } else {
                    app.deauthorize(null, "Command 'deauthorize'");
                }
            }
        }
    }
}
