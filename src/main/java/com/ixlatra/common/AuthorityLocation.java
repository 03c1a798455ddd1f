package com.ixlatra.common;

import com.renrilin.crypto.X509PublicKey;
import com.renrilin.messaging.Location;
import com.renrilin.utils.LangUtils;

/**
 * Where the central authority is and how this client signs in to it, as set in the config
 * (servicePeer.authority) or in custom.properties. The username and password may hold parameters
 * such as ${username} or ${generated} that are filled in on this machine; the password
 * ${deferred} lets the authority decide the password later.
 */
public class AuthorityLocation extends Location {

    private static final long serialVersionUID = 6602786386960287374L;

    private static final String PARAM_START = "${";

    private static final String DEFERRED_PASSWORD = "${deferred}";

    private String secondaryAddress;
    private String username;
    /**
     * As configured, which is what the config file keeps.
     */
    private String password;
    /**
     * The configured password with its parameters filled in; not written back to the config.
     */
    private String transformedPassword;
    private String registrationKey;
    private X509PublicKey transportPublicKey;
    private boolean hideAddress;
    private boolean locked;

    public AuthorityLocation() {
    }

    /**
     * @return a copy of the location, or an empty one when it is null
     */
    public static AuthorityLocation copy(AuthorityLocation loc) {
        final AuthorityLocation copy = new AuthorityLocation();
        if (loc != null) {
            copy.setAddress(loc.getAddress());
            copy.setPortUnsafe(loc.getPort());
            copy.secondaryAddress = loc.secondaryAddress;
            copy.username = loc.username;
            copy.password = loc.password;
            copy.transformedPassword = loc.transformedPassword;
            copy.registrationKey = loc.registrationKey;
            copy.transportPublicKey = loc.transportPublicKey;
            copy.hideAddress = loc.hideAddress;
            copy.locked = loc.locked;
        }
        return copy;
    }

    /**
     * @return true if the value still holds a parameter such as ${username}
     */
    public static boolean isMissingParam(String value) {
        return value != null && value.contains(PARAM_START);
    }

    /**
     * @return true if the username or the password still holds a parameter to fill in
     */
    public boolean isMissingParam() {
        return isMissingParam(username) || isMissingParam(getPassword());
    }

    public String getSecondaryAddress() {
        return secondaryAddress;
    }

    public void setSecondaryAddress(String secondaryAddress) {
        this.secondaryAddress = secondaryAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password to sign in with: the filled in one, if any, else the configured one
     */
    public String getPassword() {
        return transformedPassword != null ? transformedPassword : password;
    }

    public String getRawPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        this.transformedPassword = null;
    }

    public void setTransformedPassword(String transformedPassword) {
        this.transformedPassword = transformedPassword;
    }

    public boolean isPasswordDeferred() {
        return DEFERRED_PASSWORD.equalsIgnoreCase(getPassword());
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    public X509PublicKey getTransportPublicKey() {
        return transportPublicKey;
    }

    public void setTransportPublicKey(X509PublicKey transportPublicKey) {
        this.transportPublicKey = transportPublicKey;
    }

    public boolean isHideAddress() {
        return hideAddress;
    }

    public void setHideAddress(boolean hideAddress) {
        this.hideAddress = hideAddress;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * @return true if the config holds all that a client needs to register itself: the address,
     *         a username, a password and a registration key
     */
    public boolean isAutoRegister() {
        return LangUtils.hasValue(getAddress()) && LangUtils.hasValue(username) && LangUtils.hasValue(getPassword())
            && LangUtils.hasValue(registrationKey);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("AuthorityLocation[");
        buffer.append("address=").append(getFullAddress());
        buffer.append(", secondaryAddress=").append(secondaryAddress);
        buffer.append(", username=").append(username);
        // The password and registration key only show whether they are set.
        buffer.append(", hasPassword=").append(LangUtils.hasValue(getPassword()));
        buffer.append(", hasRegistrationKey=").append(LangUtils.hasValue(registrationKey));
        buffer.append(", hideAddress=").append(hideAddress);
        buffer.append(", locked=").append(locked);
        buffer.append("]");
        return buffer.toString();
    }
}
