package com.ixlatra.common;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.authority.AuthorityStructure;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;

/**
 * How the authority wants users to sign in: whether the username is an email, whether LDAP checks
 * the password, how the password is hashed before it is sent, and its minimum length.
 */
public class AuthorizeRules implements Serializable, IProtobufSerializable<AuthorityStructure.AuthorizeRules> {

    private static final long serialVersionUID = -2408657519622146795L;

    private boolean ldap;
    private boolean usernameIsAnEmail;
    private boolean deferredAllowed;
    private boolean hashPassword;
    private byte[] salt;
    private int minPasswordLength;

    public AuthorizeRules() {
    }

    public boolean isLdap() {
        return ldap;
    }

    public boolean isUsernameIsAnEmail() {
        return usernameIsAnEmail;
    }

    /**
     * @return true if a client may sign in with a deferred (placeholder) password
     */
    public boolean isDeferredAllowed() {
        return deferredAllowed;
    }

    /**
     * @return true if the password is hashed with the salt before it is sent
     */
    public boolean isHashPassword() {
        return hashPassword;
    }

    public byte[] getSalt() {
        return salt;
    }

    public int getMinPasswordLength() {
        return minPasswordLength;
    }

    @Override
    public AuthorityStructure.AuthorizeRules toProtobuf() {
        final AuthorityStructure.AuthorizeRules.Builder builder = AuthorityStructure.AuthorizeRules.newBuilder();
        builder.setLdap(ldap);
        builder.setUsernameIsAnEmail(usernameIsAnEmail);
        builder.setDeferredAllowed(deferredAllowed);
        builder.setHashPassword(hashPassword);
        if (salt != null) {
            builder.setSalt(ByteString.copyFrom(salt));
        }
        builder.setMinPasswordLength(minPasswordLength);
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (!(message instanceof AuthorityStructure.AuthorizeRules)) {
            throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        final AuthorityStructure.AuthorizeRules rules = (AuthorityStructure.AuthorizeRules) message;
        ldap = rules.getLdap();
        usernameIsAnEmail = rules.getUsernameIsAnEmail();
        deferredAllowed = rules.getDeferredAllowed();
        hashPassword = rules.getHashPassword();
        salt = rules.hasSalt() ? rules.getSalt().toByteArray() : null;
        minPasswordLength = rules.getMinPasswordLength();
    }

    @Override
    public String toString() {
        return "AuthorizeRules[ldap=" + ldap + ", usernameIsAnEmail=" + usernameIsAnEmail + ", deferredAllowed="
            + deferredAllowed + ", hashPassword=" + hashPassword + ", hasSalt=" + (salt != null)
            + ", minPasswordLength=" + minPasswordLength + "]";
    }

    public static class Builder {

        private final AuthorizeRules rules = new AuthorizeRules();

        public Builder(boolean ldap) {
            rules.ldap = ldap;
        }

        public Builder usernameIsAnEmail(boolean usernameIsAnEmail) {
            rules.usernameIsAnEmail = usernameIsAnEmail;
            return this;
        }

        public Builder deferredAllowed(boolean deferredAllowed) {
            rules.deferredAllowed = deferredAllowed;
            return this;
        }

        public AuthorizeRules build() {
            return rules;
        }
    }
}
