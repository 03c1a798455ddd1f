/*
 * Mutable JSON request holding a server address and a register flag, both set through setters. The
 * ResponseType annotation names SsoAuthInitiateResponseMessage as its paired reply class, and the
 * interface list tags it for priority and no-auth legacy HTTP handling.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.messaging.IPriorityMessage;

@ResponseType(SsoAuthInitiateResponseMessage.class)
public class SsoAuthInitiateRequestMessage extends JsonRequestMessage implements IServiceMessage, IPriorityMessage, IHttpMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 3396410812801634897L;

    private String serverAddress;
    /**
     * Defaults to false until setRegister is called.
     */
    private boolean register;

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public boolean isRegister() {
        return register;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Copies only these two fields and does not call super.fromObject, so nothing inherited
        // carries over from o.
        SsoAuthInitiateRequestMessage msg = (SsoAuthInitiateRequestMessage) o;
        serverAddress = msg.serverAddress;
        register = msg.register;
    }
}
