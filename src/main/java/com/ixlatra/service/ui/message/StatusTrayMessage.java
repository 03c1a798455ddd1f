/*
 * Sends the tray five tokens in a fixed order: licensed, upgrading, the base name, the application
 * name and the version. The two booleans become "true" or "false" strings first. Any reader must
 * keep this order.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPVersion;
import com.ixlatra.service.CPText;
import com.renrilin.messaging.message.TokenMessage;

public class StatusTrayMessage extends TokenMessage implements ITrayMessage {
    private static final long serialVersionUID = -8985602035008727761L;

    public StatusTrayMessage() {
    }

    public StatusTrayMessage(boolean licensed, boolean upgrading, String appBaseName) {
        super(new Object[] { new Boolean(licensed).toString(), new Boolean(upgrading).toString(), appBaseName,
                CPText.getAppName(), Long.valueOf(CPVersion.getVersion()) });
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
