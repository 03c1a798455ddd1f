/*
 * Request asking for a notification of a given kind to be sent by a given delivery method, with
 * parameters keyed by NotificationParams.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.CPConstant;

import java.util.HashMap;
import java.util.Map;

public class CPCSendNotificationRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = 8180399512010737967L;

    private CPConstant.Notification notification;
    private CPConstant.DeliveryMethod deliveryMethod;
    /**
     * Starts as an empty HashMap so that fromObject can merge entries into a default-built
     * message.
     */
    private Map<CPConstant.NotificationParams, Object> params = new HashMap<CPConstant.NotificationParams, Object>();

    public CPCSendNotificationRequestMessage() {
        super();
    }

    public CPCSendNotificationRequestMessage(CPConstant.Notification notify, CPConstant.DeliveryMethod method,
        Map<CPConstant.NotificationParams, Object> params) {
        this.notification = notify;
        this.deliveryMethod = method;
        // Stores the caller's map itself, so later changes to that map show up here, and getParams
        // returns that same map.
        this.params = params;
    }

    /**
     * @return the notification
     */
    public CPConstant.Notification getNotification() {
        return this.notification;
    }

    /**
     * @return the deliveryMethod
     */
    public CPConstant.DeliveryMethod getDeliveryMethod() {
        return this.deliveryMethod;
    }

    /**
     * @return the params
     */
    public Map<CPConstant.NotificationParams, Object> getParams() {
        return this.params;
    }

    @Override
    public void fromObject(Object o) {
        CPCSendNotificationRequestMessage msg = (CPCSendNotificationRequestMessage) o;
        this.deliveryMethod = msg.deliveryMethod;
        this.notification = msg.notification;
        // Params are merged, not replaced: with {A=1} here and {B=2, A=3} in the source, the
        // result is {A=3, B=2}.
        this.params.putAll(msg.params);
    }

    @Override
    public long getRemoteId() {
        return CPCSendNotificationRequestMessage.serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints the fully qualified class name, unlike the other messages here, which use the
        // simple name.
        builder.append(this.getClass().getName());
        builder.append("@");
        builder.append(this.hashCode());
        builder.append("[deliveryMethod=");
        builder.append(this.deliveryMethod);
        builder.append(", notification=");
        builder.append(this.notification);
        builder.append(", params=");
        builder.append(this.params);
        builder.append("]");
        return builder.toString();
    }
}
