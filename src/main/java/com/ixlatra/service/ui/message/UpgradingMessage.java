/*
 * Announces a new version and build number, carried as two tokens. The constructor rejects a
 * newVersion that LangUtils.hasValue finds empty and passes both values to the token base class in
 * that order. fromBytes reads them back in the same order. Both fields start as empty strings, so
 * after the no-arg constructor, or when too few tokens arrive, the getters return "" and not null.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.TokenMessage;
import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

public class UpgradingMessage extends TokenMessage implements IServiceMessage, IPriorityMessage {
    private static final long serialVersionUID = 7198441962934427677L;

    private String newVersion = ""; // never null
    private String newBuildNumber = "";

    public UpgradingMessage() {
    }

    public UpgradingMessage(String newVersion, String newBuildNumber) {
        // Java requires the super call first, so the tokens are built even when the check below
        // then throws.
        super(new Object[] { newVersion, newBuildNumber });
        if (!LangUtils.hasValue(newVersion)) {
            throw new IllegalArgumentException("newVersion argument must have data");
        }
        this.newVersion = newVersion;
        this.newBuildNumber = newBuildNumber;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getNewBuildNumber() {
        return newBuildNumber;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }

        // Each token is read only if it is present. A single token updates newVersion and leaves
        // newBuildNumber at "".
        if (tokens.hasMoreTokens()) {
            newVersion = tokens.nextToken();
        }

        if (tokens.hasMoreTokens()) {
            newBuildNumber = tokens.nextToken();
        }

    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("newVersion=").append(newVersion);
        buffer.append(", newBuildNumber=").append(newBuildNumber);
        buffer.append(" ]");
        return buffer.toString();
    }
}
