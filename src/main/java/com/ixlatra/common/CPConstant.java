package com.ixlatra.common;

/**
 * Constants of the backup notifications that the authority sends for this client.
 */
public class CPConstant {

    public enum Notification {
        BACKUP_STATUS, BACKUP_ALERT
    }

    public enum DeliveryMethod {
        EMAIL, TWITTER
    }

    public enum NotificationParams {
        BACKUP_STATUS
    }

    /**
     * When in the day notifications may be delivered; the settings combo lists them in this order.
     */
    public enum NotifyDeliveryTime {
        ANY, MORNING, AFTERNOON, EVENING, NIGHT, NEVER
    }
}
