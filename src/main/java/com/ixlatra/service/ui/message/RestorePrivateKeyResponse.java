/*
 * Response that holds a list of SecurityKeyInfo entries filled through addSecurityKeyInfo;
 * fromObject copies the base fields first and then takes the other message's list.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.backup.SecurityKeyInfo;

import java.util.ArrayList;
import java.util.List;

public class RestorePrivateKeyResponse extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = -8028182690874455447L;

    private List<SecurityKeyInfo> securityKeyInfoList;

    public RestorePrivateKeyResponse() {
        super();
        // The list is empty from the start, so addSecurityKeyInfo can append without a null check.
        securityKeyInfoList = new ArrayList<SecurityKeyInfo>();
    }

    public void addSecurityKeyInfo(SecurityKeyInfo securityKeyInfo) {
        securityKeyInfoList.add(securityKeyInfo);
    }

    public List<SecurityKeyInfo> getSecurityKeyInfoList() {
        return securityKeyInfoList;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final RestorePrivateKeyResponse msg = (RestorePrivateKeyResponse) o;
        // The list is shared with the message passed in, not copied.
        this.securityKeyInfoList = msg.securityKeyInfoList;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
