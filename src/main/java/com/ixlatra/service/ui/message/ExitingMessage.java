/*
 * A service, tray and HTTP message with no payload of its own, declared with an empty set of
 * response types.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType({})
public class ExitingMessage extends JsonStringMessage implements IServiceMessage, ITrayMessage, IUIConnectCheckMessage, IHttpMessage,
        IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 7091163962399297442L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
