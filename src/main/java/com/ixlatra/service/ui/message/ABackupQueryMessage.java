/*
 * Base for backup query messages: holds one BackupQueryData, which it also reports as the event
 * source, and names the event after the concrete subclass. fromObject copies that data from
 * another instance, so subclasses call it first and then copy their own fields.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.event.IEvent;

public abstract class ABackupQueryMessage extends JsonSerializerMessage implements IServiceMessage, IEvent {

    private static final long serialVersionUID = -3445081041457758429L;

    private BackupQueryData backupQueryData;

    public ABackupQueryMessage() {
        super();
    }

    public ABackupQueryMessage(BackupQueryData backupQueryData) {
        super();
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return this.backupQueryData;
    }

    @Override
    public void fromObject(Object o) {
        ABackupQueryMessage msg = (ABackupQueryMessage) o;
        this.backupQueryData = msg.backupQueryData;
    }

    @Override
    public Object getSource() {
        return getBackupQueryData();
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

}
