/*
 * Shows an upgrade reminder with no alert behind it. Its title and body keys depend on whether the
 * license is a trial, and both are filled with the application name. The message id is the class
 * name, so all instances share one id.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.io.Serializable;

import org.eclipse.swt.widgets.Composite;

public class UpgradeReminderMessage extends MessageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public UpgradeReminderMessage(Composite parent) {
        super(parent, 64, null);
    }

    @Override
    public String generateTitle() {
        // The trial state is read from the license model on each call rather than stored, so title
        // and body follow license changes between calls. A non-trial license takes the Free keys.
        boolean trial = LicenseModel.getInstance().isTrial();
        String name = trial ? "Backup.UpgradeReminder.Trial.title" : "Backup.UpgradeReminder.Free.title";
        return CPText.getString(name, CPText.getAppName());
    }

    @Override
    public String generateBody() {
        boolean trial = LicenseModel.getInstance().isTrial();
        String name = trial ? "Backup.UpgradeReminder.Trial.message" : "Backup.UpgradeReminder.Free.message";
        return CPText.getString(name, CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public String getMessageId() {
        return UpgradeReminderMessage.class.getName(); // there should only be 1, so use the class name as the id
    }
}
