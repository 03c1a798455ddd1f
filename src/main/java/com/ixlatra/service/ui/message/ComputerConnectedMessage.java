/*
 * Event telling that a computer connected, carried as two tokens: the guid handled by
 * ComputerTokenMessage and a blacklisted flag. fromBytes lets the base class parse the guid first,
 * then reads the flag.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

public class ComputerConnectedMessage extends ComputerTokenMessage implements ITrayMessage, IWebSocketEventMessage,
IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 5172919974670564647L;

    // Whether the computer that just connected is blacklisted.
    private boolean blacklisted;

    public ComputerConnectedMessage() {
    }

    public ComputerConnectedMessage(long guid, boolean blacklisted) {
        super(new Object[] { new Long(guid), new Boolean(blacklisted) });
        this.blacklisted = blacklisted;
    }

    public boolean isBlacklisted() {
        return this.blacklisted;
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
        // Skip the guid token, which the base fromBytes has already read; running out of tokens
        // throws NoSuchElementException.
        tokens.nextToken();
        final String tokenValue = tokens.nextToken();
        // If LangUtils.hasValue rejects the token the flag stays false; Boolean.valueOf gives true
        // only for "true", ignoring case.
        if (LangUtils.hasValue(tokenValue)) {
            this.blacklisted = Boolean.valueOf(tokenValue);
        }
    }
}
