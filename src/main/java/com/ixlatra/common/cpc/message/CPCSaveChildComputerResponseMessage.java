/*
 * Empty response to a child computer save: only inherited response state and its
 * serialVersionUID-based remote id.
 */
package com.ixlatra.common.cpc.message;

public class CPCSaveChildComputerResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 2789065124364359995L;

    @Override
    public long getRemoteId() {
        return CPCSaveChildComputerResponseMessage.serialVersionUID;
    }
}
