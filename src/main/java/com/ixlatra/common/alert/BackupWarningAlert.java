/*
 * Reports a delayed backup without the WARNING bit and keeps the last backup time in milliseconds;
 * BackupSevereAlert is the same but with WARNING set. Its guid is the class name, which equals
 * GUID.
 */
package com.ixlatra.common.alert;

import java.text.DateFormat;
import java.util.Date;

/**
 * Class used to notify the Client about delayed backups.
 * 
 */
public class BackupWarningAlert extends AbstractAlert {
    private static final long serialVersionUID = -3611191593763658709L;

    public static final String GUID = BackupWarningAlert.class.getName();

    private final long lastBackupTime;

    public BackupWarningAlert(final long lastBackupTime) {
        super(Long.MAX_VALUE, IAlert.Flag.NONE);
        this.lastBackupTime = lastBackupTime;
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        // Short date and time styles in the default locale and time zone produce one formatted
        // string, which is the only history argument.
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        final String dateString = df.format(new Date(this.lastBackupTime));
        return new Object[] { dateString };
    }

    @Override
    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + '.' + getClass().getSimpleName();
    }

}
