/*
 * Shows this computer's GUID or replaces it. execute first scans every argument for keywords,
 * matched case-insensitively in any order. It then either returns the current GUID, or picks a new
 * one and applies it in one of two ways. The new GUID is either generated or parsed from args[0].
 * sendToCPC hands it to the CPC on a background thread, while runLocal applies it at once through
 * app.deauthorize. The result asks the command UI to close on every path except show.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.CPCDeauthorizeBlockingRequestor;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

public class GuidCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(GuidCommand.class);

    public interface Option {
        String DEACTIVATE = "deactivate";
        String CPC_REQUIRED = "cpc";
        String SHOW = "show";
        String NEW = "new";
    }

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        result.setCloseCommandUI(true); // default is to close
        boolean reassignIdentity = false;
        boolean cpcRequired = false;
        boolean deactivate = false;
        // An empty argument list starts with show already true, so a bare call only reports the
        // GUID.
        boolean show = !LangUtils.hasElements(args);
        boolean generateGuid = false;
        // Blank arguments and unknown ones, such as a numeric GUID, are skipped here. The reassign
        // keyword is matched against the REASSIGN_IDENTITY constant name.
        for (String arg : args) {
            if (LangUtils.hasValue(arg)) {
                if (arg.equalsIgnoreCase(Option.DEACTIVATE)) {
                    deactivate = true;
                } else if (arg.equalsIgnoreCase(Option.CPC_REQUIRED)) {
                    cpcRequired = true;
                } else if (arg.equalsIgnoreCase(CPErrors.Reauthorize.REASSIGN_IDENTITY.name())) {
                    reassignIdentity = true;
                } else if (arg.equalsIgnoreCase(Option.SHOW)) {
                    show = true;
                } else if (arg.equalsIgnoreCase(Option.NEW)) {
                    generateGuid = true;
                }
            }
        }

        if (show) {
            result.setCloseCommandUI(false);
            result.setResult(app.getMyGuid());
            return;
        }

        // The suffix is added to the deauthorize reason text. An ID is generated on every path,
        // and it is replaced when args[0] supplies one.
        String generated = " NEW";
        long newGuid = Computer.generateId();
        // Without "new", args[0] is always read as the GUID, wherever the keywords appear. So
        // "123456789 deactivate" uses 123456789. "deactivate" alone fails to parse and returns a
        // usage error.
        if (!generateGuid && args.length > 0) {
            try {
                String guidString = args[0];
                newGuid = Long.parseLong(guidString);
                generated = "";
                // Valid text is 6 to 19 characters and non-negative, so "12345" is rejected and
                // "123456" is accepted. Parsing runs before this check, so a value too large for a
                // long is caught as a NumberFormatException instead.
                if (guidString.length() < 6 || guidString.length() >= 20 || newGuid < 0) {
                    log.warn("Unable to set guid, not correctly formatted.");
                    result.setUsageError();
                    return;
                }
            } catch (NumberFormatException e) {
                log.warn("Unable to parse guid param, must be a long. guid=" + args[0] + ", e=" + e.getMessage(), e);
                result.setUsageError();
                return;
            }
        }

        // Both conditions must hold: a connection to the CPC's GUID and a CPC login.
        final boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid()) && app.getPeer().isCPCLoggedIn();

        // Connected and logged in with the CPC, so send it through the CPC.
        if (!reassignIdentity && alreadyConnected && app.getModel().isReauthorize()) {
            // The deactivate and cpcRequired flags only take effect on this forwarding path. The
            // local path ignores them.
            sendToCPC(result, newGuid, deactivate, cpcRequired);
        } else {
            // If the CPC is required but cannot be used, the command refuses to change the GUID
            // locally.
            if (cpcRequired && app.getModel().isReauthorize()) {
                result.setError(CPErrors.Global.CPC_UNAVAILABLE);
                return;
            }
            runLocal(result, newGuid, generated);

            // Only a successful local change with the reassign keyword records REASSIGN_IDENTITY
            // as the reauthorize error and saves the model.
            if (reassignIdentity && result.isSuccess()) {
                app.getModel().getAppState().setReauthorizeError(CPErrors.Reauthorize.REASSIGN_IDENTITY);
                app.getModel().save();
            }
        }
    }

    /**
     * Returns before the CPC answers, so the result text only confirms the hand-off, not the
     * outcome. While the app is upgrading, the request is refused with UPGRADING.
     */
    private void sendToCPC(final CommandResult result, long newGuid, boolean deactivate, boolean cpcRequired) {
        if (app.isUpgrading()) {
            log.debug("Upgrading.");
            result.setError(CPErrors.Global.UPGRADING);
            return;
        }
        final CPCDeauthorizeBlockingRequestor requester = new CPCDeauthorizeBlockingRequestor(app, newGuid, deactivate, cpcRequired);
        Thread thread = new Thread(requester);
        thread.start();
        result.setResult("Command forwarded to CPC.");
    }

    /**
     * After deauthorize, reads the GUID back from the app so the result and log show the value the
     * app now holds, not the requested one.
     */
    private void runLocal(final CommandResult result, long newGuid, String generated) {
        final long oldGuid = app.getMyGuid();
        app.deauthorize(newGuid, false, null, "Command 'guid' " + newGuid + generated);
        newGuid = app.getMyGuid();
        log.info("GUID. Change identity. oldGuid=" + oldGuid + ", newGuid=" + newGuid);
        result.setResult(newGuid);
    }
}
