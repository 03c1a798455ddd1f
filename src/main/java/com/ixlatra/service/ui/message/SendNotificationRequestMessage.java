/*
 * Request to send a notification by a chosen delivery method, with named parameters kept in a map;
 * fromObject merges the other message's parameters into this one, and toString prints all three
 * parts.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPConstant;
import com.renrilin.messaging.message.RequestMessage;

import java.util.HashMap;
import java.util.Map;

public class SendNotificationRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = -1268164218856831913L;

    private CPConstant.Notification notification;

    private CPConstant.DeliveryMethod deliveryMethod;

    /**
     * The map is created when the field is initialized, so addNotificationParam works after either
     * constructor; a repeated name replaces the earlier value.
     */
    private Map<CPConstant.NotificationParams, Object> params = new HashMap<CPConstant.NotificationParams, Object>();

    public SendNotificationRequestMessage() {
    }

    public SendNotificationRequestMessage(CPConstant.Notification notify, CPConstant.DeliveryMethod method) {
        this.notification = notify;
        this.deliveryMethod = method;
    }

    public CPConstant.Notification getNotification() {
        return notification;
    }

    public CPConstant.DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    public void addNotificationParam(CPConstant.NotificationParams name, Object value) {
        params.put(name, value);
    }

    public Map<CPConstant.NotificationParams, Object> getParams() {
        return params;
    }

    @Override
    public void fromObject(Object o) {
        SendNotificationRequestMessage msg = (SendNotificationRequestMessage) o;
        this.deliveryMethod = msg.deliveryMethod;
        this.notification = msg.notification;
        // putAll merges rather than replaces: entries already here stay, and on equal keys the
        // other message's value wins, e.g. {A=1} merged with {A=2, B=3} gives {A=2, B=3}.
        this.params.putAll(msg.params);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The class name, '@' and hashCode are built by hand instead of calling super.toString,
        // followed by the delivery method, the notification and the map.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getName());
        builder.append("@");
        builder.append(hashCode());
        builder.append("[deliveryMethod=");
        builder.append(deliveryMethod);
        builder.append(", notification=");
        builder.append(notification);
        builder.append(", params=");
        builder.append(params);
        builder.append("]");
        return builder.toString();
    }
}
