/*
 * Shows a single row that sets how often a backup set's file system is scanned. The row has a
 * whole number, a days/hours/minutes choice, a time of day that appears only for days, and a
 * button that starts a scan now. set loads an interval in milliseconds and an HH:mm time, and
 * getInterval and getTime read them back. The LicenseModel observer shows the unit combo only when
 * advanced backup settings are authorized, and it switches the time label text to match.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.LicenseModel;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Display a component to manage the job scan file system interval.
 */
public class SettingsBackupScanFilesComponent extends AppComposite implements IModelObserver {

    /**
     * The constant order must match the combo items (days, hours, minutes), because ordinals are
     * compared with the selection index.
     */
    private enum Intervals {
        DAYS, HOURS, MINUTES
    };

    private final CPGridFormBuilder form;
    private final Text intervalText;
    private final Combo intervalCombo;
    private final Label timeLabel;
    private final DateTime time;
    private final Button scanButton;
    /**
     * Comes from the latest set call and is passed in the scan-now command.
     */
    private Long backupSetId;

    public SettingsBackupScanFilesComponent(AppComposite parent) {
        super(parent, parent.getId(), SWT.NONE);
        final SettingsBackupScanFilesComponent self = this;
        form = new CPGridFormBuilder(this);
        form.layout().compact().spacing(6).columns(5);

        intervalText = form.createTextInput();
        form.layout(intervalText).size(35, -1);
        // Only allow whole numbers
        new TextFilter(intervalText).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        intervalCombo = form.createCombo("time.days", "time.hours", "time.minutes");
        intervalCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleChangeType();
            }
        });
        timeLabel = form.createLabel("Settings.Backup.Advanced.scanFileSystem.time");
        time = form.createDateTime(SWT.TIME | SWT.SHORT | SWT.BORDER);
        scanButton = form.createButton("button.now");
        scanButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // For set id 42 this builds "backup.scan true 42", which forces a scan of that
                // set.
                StringBuilder cmd = new StringBuilder("backup.scan");
                cmd.append(" ").append(Boolean.TRUE); // Force scan
                cmd.append(" ").append(backupSetId);
                ActionManager.run(new CommandAction(cmd.toString(), false));
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // no op
            }
        });

        LicenseModel.getInstance().addObserver(this);
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                LicenseModel.getInstance().removeObserver(self);
            }
        });

        // Applies the current license right away instead of waiting for a model update.
        handleModelUpdate(LicenseModel.getInstance());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the three input controls change; the scan-now button keeps its own state.
        intervalText.setEnabled(enabled);
        intervalCombo.setEnabled(enabled);
        time.setEnabled(enabled);
    }

    /**
     * Called when combo list changes
     */
    protected void handleChangeType() {
        // Index 0 is DAYS. The time label and picker are included in the layout only then, and
        // layout(true, true) reflows the row.
        boolean days = intervalCombo.getSelectionIndex() == Intervals.DAYS.ordinal();
        form.layout(timeLabel).include(days);
        form.layout(time).include(days);
        layout(true, true);
    }

    /**
     * Sets the UX with interval value
     *
     * @param interval in ms
     * @param scanTime 24 hour (e.g. 13:05, 23:00, etc)
     */
    public void set(Long backupSetId, long interval, String scanTime) {
        this.backupSetId = backupSetId;
        // Picks the largest unit the interval reaches and truncates the rest. For example,
        // 172800000 ms gives 2 days, 5400000 ms (90 minutes) gives 1 hour, and anything under
        // 60000 ms gives 0 minutes.
        if (interval >= 86400000L) {
            long days = interval / 86400000L;
            SWTUtil.setText(intervalText, new Long(days).toString());
            intervalCombo.select(Intervals.DAYS.ordinal());
        } else if (interval >= 3600000L) {
            long hours = interval / 3600000L;
            SWTUtil.setText(intervalText, new Long(hours).toString());
            intervalCombo.select(Intervals.HOURS.ordinal());
        } else {
            long minutes = interval / 60000L;
            SWTUtil.setText(intervalText, new Long(minutes).toString());
            intervalCombo.select(Intervals.MINUTES.ordinal());
        }

        // The time controls are only shown when the combo list is DAYS,
        // so refresh them for the newly selected interval type.
        handleChangeType();

        // Reads HH:mm by fixed positions: "13:05" gives hour 13 from characters 0-1 and minute 5
        // from characters 3-4. Shorter or empty text falls back to the current time.
        if (LangUtils.hasValue(scanTime) && scanTime.length() >= 5) {
            int hours = Integer.parseInt(scanTime.substring(0, 2));
            int minutes = Integer.parseInt(scanTime.substring(3, 5));
            time.setHours(hours);
            time.setMinutes(minutes);
        } else {
            // If the UX can't parse the time, set it to the current time
            SWTUtil.setDateTime(time, Calendar.getInstance());
        }
    }

    /**
     * Retrieves the currently selected interval
     *
     * @return long in ms
     */
    public long getInterval() {
        // Text that can't be read falls back to 1. The int count times a long literal is computed
        // in long, so 3 with HOURS gives 10800000 ms. Any selection other than minutes or hours is
        // treated as days.
        int inc = SWTUtil.getInt(intervalText, 1); // Ensure at least 1
        long interval;
        if (intervalCombo.getSelectionIndex() == Intervals.MINUTES.ordinal()) {
            interval = inc * 60000L;
        } else if (intervalCombo.getSelectionIndex() == Intervals.HOURS.ordinal()) {
            interval = inc * 3600000L;
        } else {
            interval = inc * 86400000L;
        }
        return interval;
    }

    /**
     * @return time in 24 hour format (e.g. 13:05, 23:00, etc)
     */
    public String getTime() {
        int hours = time.getHours();
        int minutes = time.getMinutes();
        return BackupConfig.getTimeFormat(hours, minutes);
    }

    public DateTime getDateTimeControl() {
        return time;
    }

    public void handleModelUpdate(LicenseModel model) {
        // Without the ADVANCED_SETTINGS permission, the unit combo is taken out of the layout and
        // the label uses the plain time text; with it, the label uses the timeAt text. The parent
        // is laid out again because the row's width can change.
        boolean allowed = model.isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
        form.layout(intervalCombo).include(allowed);
        String lblName = allowed ? "Settings.Backup.Advanced.scanFileSystem.timeAt"
                : "Settings.Backup.Advanced.scanFileSystem.time";
        String txt = form.getString(lblName);
        timeLabel.setText(txt);
        getParent().layout(true, true);
    }

    public void addFormListener(FormEvent.Listener l) {
        form.addListeners(l);
    }
}
