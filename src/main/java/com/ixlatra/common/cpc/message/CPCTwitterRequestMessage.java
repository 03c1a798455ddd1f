/*
 * Request carrying two texts, a status message and a message for followers, set through the
 * constructor or copied by fromObject.
 */
package com.ixlatra.common.cpc.message;

public class CPCTwitterRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = 8572593930089644039L;
    private String statusMessage;
    private String followersMessage;

    public CPCTwitterRequestMessage() {
    }

    public CPCTwitterRequestMessage(String stsMsg, String msgToFollowers) {
        this.statusMessage = stsMsg;
        this.followersMessage = msgToFollowers;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public String getFollowersMessage() {
        return this.followersMessage;
    }

    @Override
    public void fromObject(Object o) {
        // Both strings are taken from the source instance; a source of another type makes the cast
        // throw.
        final CPCTwitterRequestMessage msg = (CPCTwitterRequestMessage) o;
        this.statusMessage = msg.statusMessage;
        this.followersMessage = msg.followersMessage;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
