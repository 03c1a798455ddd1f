/*
 * Declares what a settings tab must support: reporting unsaved changes and backup-data loss,
 * adding validation errors to a caller's set, saving on submit, reverting and resetting.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.interfaces.IModelObserver;

import java.util.Set;

public interface ISettingsTab extends IModelObserver {
    public boolean isModified();

    public void revert();

    public void validate(Set<CPErrors.Error> errors);

    public void save(SettingsPanel.Event.SettingsSubmitEvent event);

    public boolean isBackupDataLost();

    public void setVisible(boolean visible);

    void reset();

}
