/*
 * Request carrying a SecureDataKey and, optionally, a SecureDataKeyQA wrapped in an Option.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.utils.option.Option;
import com.renrilin.utils.option.Some;

public class CPCSecurityKeyTypeRequestMessage extends CPCRequestMessage implements ISecureMessage {
    private static final long serialVersionUID = -2379474900524605747L;

    private SecureDataKey secureDataKey;

    /**
     * Only the two-argument constructor sets this field. The other constructors leave it null
     * rather than an empty Option, so callers of getSecureDataKeyQA must check for null before
     * using it.
     */
    private Option<SecureDataKeyQA> secureDataKeyQA;

    public CPCSecurityKeyTypeRequestMessage() {
    }

    public CPCSecurityKeyTypeRequestMessage(SecureDataKey secureDataKey) {
        this.secureDataKey = secureDataKey;
    }

    public CPCSecurityKeyTypeRequestMessage(SecureDataKey secureDataKey, SecureDataKeyQA secureDataKeyQA) {
        this.secureDataKey = secureDataKey;
        this.secureDataKeyQA = new Some<SecureDataKeyQA>(secureDataKeyQA);
    }

    /**
     * @return the secureDataKey
     */
    public SecureDataKey getSecureDataKey() {
        return this.secureDataKey;
    }

    public Option<SecureDataKeyQA> getSecureDataKeyQA() {
        return this.secureDataKeyQA;
    }

    @Override
    public void fromObject(Object o) {
        // Copies both references as they are, including a null Option; a source of another type
        // throws ClassCastException.
        CPCSecurityKeyTypeRequestMessage msg = (CPCSecurityKeyTypeRequestMessage) o;
        this.secureDataKey = msg.secureDataKey;
        this.secureDataKeyQA = msg.secureDataKeyQA;
    }

    @Override
    public long getRemoteId() {
        return CPCSecurityKeyTypeRequestMessage.serialVersionUID;
    }
}
