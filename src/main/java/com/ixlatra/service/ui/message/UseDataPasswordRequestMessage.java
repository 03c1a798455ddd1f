/*
 * An HTTP request carrying a data password, paired with UseDataPasswordResponseMessage by the
 * ResponseType annotation. fromObject copies the password from another instance. toString passes
 * the password through StringHasher.logPassword before appending it to the base text.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.crypto.StringHasher;

@ResponseType(UseDataPasswordResponseMessage.class)
public class UseDataPasswordRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = -133558516437858474L;

    private String dataPassword;

    public UseDataPasswordRequestMessage() {
    }

    public UseDataPasswordRequestMessage(String dataPassword) {
        this.dataPassword = dataPassword;
    }

    public String getDataPassword() {
        return dataPassword;
    }

    @Override
    public void fromObject(Object o) {
        UseDataPasswordRequestMessage msg = (UseDataPasswordRequestMessage) o;
        dataPassword = msg.dataPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + StringHasher.logPassword(this.dataPassword);
    }

}
