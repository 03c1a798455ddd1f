/*
 * Request to save a user entry with its UserConfig and a flag that confirms a location change. It
 * extends RequestMessage and implements only IServiceMessage. fromObject copies all four fields,
 * and toString lists them after the base text.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.ixlatra.common.config.UserConfig;
import com.renrilin.messaging.message.RequestMessage;

public class SaveFriendMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 9095999023829091217L;

    private int userId;
    private User user;
    private UserConfig config;
    private boolean confirmChangeLocation;

    public SaveFriendMessage() {
    }

    /**
     * The int argument named guid is stored as userId, which getUserId returns.
     */
    public SaveFriendMessage(int guid, User user, UserConfig config, boolean confirmChangeLocation) {
        super();
        this.userId = guid;
        this.user = user;
        this.config = config;
        this.confirmChangeLocation = confirmChangeLocation;
    }

    public int getUserId() {
        return userId;
    }

    public User getUser() {
        return user;
    }

    public UserConfig getConfig() {
        return config;
    }

    public boolean isConfirmChangeLocation() {
        return confirmChangeLocation;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        SaveFriendMessage msg = (SaveFriendMessage) o;
        this.userId = msg.userId;
        this.user = msg.user;
        this.config = msg.config;
        this.confirmChangeLocation = msg.confirmChangeLocation;
    }

    @Override
    public String toString() {
        // The StringBuffer starts with the base toString and then adds all four fields, e.g. "[
        // userId=7, user=..., config=..., confirmChangeLocation=true ]".
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("userId=").append(this.userId);
        buffer.append(", user=").append(this.user);
        buffer.append(", config=").append(this.config);
        buffer.append(", confirmChangeLocation=").append(this.confirmChangeLocation);
        buffer.append(" ]");
        return buffer.toString();
    }
}
