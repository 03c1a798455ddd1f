/*
 * Lets a caller raise an alert with its own title, message and expiration. It is always flagged
 * for desktop notification.
 */
package com.ixlatra.common.alert;

public class CustomAlert extends AbstractAlert {
    private static final long serialVersionUID = -1482897427338282189L;

    private final String guid;

    private final String title;
    private final String message;

    public CustomAlert(final String guid, final String title, final String message, final long expires) {
        super(expires, IAlert.Flag.DESKTOP_NOTIFICATION);
        // Prefixing the class name keeps caller guids apart from other alert types; for example,
        // guid maint becomes com.ixlatra.common.alert.CustomAlert|maint.
        this.guid = CustomAlert.class.getName() + '|' + guid;
        this.title = title;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + '.' + getClass().getSimpleName();
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        // The title comes first and the message second, as the two history arguments.
        return new Object[] { title, message };
    }
}
