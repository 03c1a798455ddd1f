/*
 * Reports a delayed backup at WARNING level and keeps the last backup time in milliseconds. Its
 * guid is the class name, which equals GUID, so every instance has the same guid.
 */
package com.ixlatra.common.alert;

import java.text.DateFormat;
import java.util.Date;

/**
 * Class used to notify the Client about delayed backups.
 * 
 */
public class BackupSevereAlert extends AbstractAlert {
    private static final long serialVersionUID = 7021466045115566611L;

    public static final String GUID = BackupSevereAlert.class.getName();

    private final long lastBackupTime;

    public BackupSevereAlert(final long lastBackupTime) {
        super(Long.MAX_VALUE, IAlert.Flag.WARNING);
        this.lastBackupTime = lastBackupTime;
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        // Formats with short date and time styles in the default locale and time zone, so the
        // single history argument can read differently from one machine to another.
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        final String dateString = df.format(new Date(this.lastBackupTime));
        return new Object[] { dateString };
    }

    @Override
    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + '.' + getClass().getSimpleName();
    }

}
