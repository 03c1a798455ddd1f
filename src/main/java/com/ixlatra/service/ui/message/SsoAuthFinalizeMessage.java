/*
 * Carries an auth token, username, first name and last name alongside the response base state. The
 * fields have no setters. They are filled only by the four-argument constructor or by fromObject,
 * which copies the base state and then all four fields from another instance.
 */
package com.ixlatra.service.ui.message;

public class SsoAuthFinalizeMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 1219538716860260148L;

    private String username;
    private String firstName;
    private String lastName;
    private String authToken;

    /**
     * All four fields stay null until fromObject fills them.
     */
    public SsoAuthFinalizeMessage() {
    };

    /**
     * The argument order is token, username, first name, last name, which differs from the field
     * declaration order. All four are Strings, so swapped arguments still compile.
     */
    public SsoAuthFinalizeMessage(String authToken, String username, String firstName, String lastName) {
        this.authToken = authToken;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // The base response state is copied before the four fields; any other type fails at the
        // cast with ClassCastException.
        super.fromObject(o);

        SsoAuthFinalizeMessage msg = (SsoAuthFinalizeMessage) o;
        authToken = msg.authToken;
        username = msg.username;
        firstName = msg.firstName;
        lastName = msg.lastName;
    }
}
