/*
 * Event telling that a computer disconnected, carried as three tokens: guid, disconnect code name
 * and next retry time. fromBytes leaves the guid to the base class and parses the other two. When
 * a token is rejected, the matching field keeps its default of NONE or 0.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.IComputer;
import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

public class ComputerDisconnectedMessage extends ComputerTokenMessage implements ITrayMessage, IWebSocketEventMessage,
IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 3136720735305418175L;

    private IComputer.DisconnectedCode disconnectedCode = IComputer.DisconnectedCode.NONE;

    private long nextRetryTime = 0;

    public ComputerDisconnectedMessage() {
    }

    public ComputerDisconnectedMessage(long uid, IComputer.DisconnectedCode disconnectedCode, long nextRetryTime) {
        // The code is written as its name(), which fromBytes turns back into a constant with
        // valueOf.
        super(new Object[] { new Long(uid), disconnectedCode.name(), new Long(nextRetryTime) });
        this.disconnectedCode = disconnectedCode;
        this.nextRetryTime = nextRetryTime;
    }

    public IComputer.DisconnectedCode getDisconnectedCode() {
        return this.disconnectedCode;
    }

    public long getNextRetryTime() {
        return nextRetryTime;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);

        final StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }
        tokens.nextToken();
        String tokenValue = tokens.nextToken();
        if (LangUtils.hasValue(tokenValue)) {
            // valueOf throws IllegalArgumentException for a name that matches no DisconnectedCode
            // constant.
            this.disconnectedCode = IComputer.DisconnectedCode.valueOf(tokenValue);
        }
        tokenValue = tokens.nextToken();
        if (LangUtils.hasValue(tokenValue)) {
            // Long.parseLong throws NumberFormatException for text that is not a decimal long.
            this.nextRetryTime = Long.parseLong(tokenValue);
        }
    }
}
