/*
 * Request passing an auth token with a username, first name and last name; the four values are set
 * only by the constructor or by fromObject, and read through getters.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.cps.message.CPSRequestMessage;

/**
 * Lives in the cpc package but extends CPSRequestMessage.
 */
public class CPSSsoAuthFinalizeMessage extends CPSRequestMessage {

    private static final long serialVersionUID = -8071983524636262679L;

    private String authToken;
    private String username;
    private String firstName;
    private String lastName;

    public CPSSsoAuthFinalizeMessage() {
    }

    public CPSSsoAuthFinalizeMessage(String authToken, String username, String firstName, String lastName) {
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
        // Copies all four strings from the source, which must be of this class or the cast throws
        // ClassCastException.
        final CPSSsoAuthFinalizeMessage msg = (CPSSsoAuthFinalizeMessage) o;
        this.authToken = msg.authToken;
        this.username = msg.username;
        this.firstName = msg.firstName;
        this.lastName = msg.lastName;
    }
}
