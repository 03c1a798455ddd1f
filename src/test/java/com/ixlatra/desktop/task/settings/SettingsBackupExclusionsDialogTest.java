package com.ixlatra.desktop.task.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.i18n.Text;
import com.renrilin.swt.layout.FormEvent;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class SettingsBackupExclusionsDialogTest {

    @Test
    void anInvalidRegexThenCancelKeepsTheStoredExclusions() {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        Text.setInstance(CPText.getTextInstance());
        final Display display = new Display();
        try {
            final BackupSetConfig set = new BackupSetConfig();
            set.backupPaths.userExcludes.addPattern("(?i).*\\.tmp");
            final BackupSetConfigModel model = new BackupSetConfigModel();
            model.setSet(set, true);
            final SettingsBackupExclusionsDialog dialog = new SettingsBackupExclusionsDialog(new Shell(display), model);
            // Runs inside the open dialog: adds a regex that does not compile, presses OK, then Cancel.
            display.asyncExec(() -> {
                final Button regex = find(dialog.getShell(), Button.class, SWT.CHECK);
                regex.setSelection(true);
                find(dialog.getShell(), org.eclipse.swt.widgets.Text.class, SWT.NONE).setText("[");
                dialog.addSuffix();
                dialog.handleEvent(new FormEvent.SubmitEvent(this));
                dialog.handleEvent(new FormEvent.CancelEvent(this));
            });
            dialog.open();
            assertEquals(Arrays.asList("(?i).*\\.tmp"), set.backupPaths.userExcludes.getValue().getPatternStrings());
        } finally {
            display.dispose();
        }
    }

    /** The first control of the type inside the parent whose style holds the given bits. */
    private static <T extends Control> T find(Composite parent, Class<T> type, int style) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && (child.getStyle() & style) == style) {
                return type.cast(child);
            }
            if (child instanceof Composite) {
                final T found = find((Composite) child, type, style);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
