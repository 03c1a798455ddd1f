/*
 * Edits a backup run window with SWT controls. A combo picks "always run" (index 0) or "run
 * between" (index 1), and the second choice brings in start/end time pickers and a weekday
 * selector. getSchedule reads the widgets into a RunWindow, and setSchedule writes one back by
 * splitting its time strings on a colon. Changes to the combo, visibility or disable mode all go
 * through layoutControls, which shows or hides the detail area, enables its controls and re-lays
 * the outer layoutParent. Form modify events reach a change listener only when the composite was
 * built from a form builder.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.components.CPAppComposite;
import com.ixlatra.desktop.components.WeekSelector;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Weekday;

import java.util.Calendar;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;

public class BackupScheduleComposite extends AppComposite implements FormEvent.Listener {
    private static final Logger log = LoggerFactory.getLogger(BackupScheduleComposite.class);

    /**
     * Ancestor that layoutControls re-lays after each change, so showing or hiding the details
     * resizes the surrounding screen.
     */
    private final AppComposite layoutParent;
    private CPGridFormBuilder form;
    private Label fromLabel;
    private Combo combo;
    private DateTime fromTime;
    private Label toLabel;
    private DateTime toTime;
    private WeekSelector weekSelector;
    private Label wrap;
    /**
     * Set only by the form-builder constructor; while it is null, modify events from the inner
     * forms are dropped.
     */
    private ControlChangeListener listener = null;
    /**
     * When true, the detail area stays included even with "always" selected, but its controls are
     * still disabled.
     */
    private boolean disableMode = false;
    private GridFormBuilder detailForm;
    private GridFormBuilder timesForm;

    public BackupScheduleComposite(Composite parent, AppComposite layoutParent) {
        this(parent, layoutParent, SWT.NONE);
    }

    public BackupScheduleComposite(AbstractFormBuilder form, AppComposite layoutParent) {
        this(form.getComposite(), layoutParent, SWT.NONE);
        // Assigned after the delegated constructor has already built the controls and run
        // layoutControls, so events raised during construction find it null.
        this.listener = form.getChangeListener();
    }

    public BackupScheduleComposite(Composite parent, AppComposite layoutParent, int style) {
        super(parent, null, style);
        this.layoutParent = layoutParent;

        final BackupScheduleComposite self = this;

        this.form = new CPGridFormBuilder(this);
        this.form.addListeners(this);

        // Index 0 means always run and index 1 means run only inside the window; getSchedule,
        // setSchedule and layoutControls all depend on this order.
        this.combo = form.createCombo("Global.Schedule.optionAlways", "Global.Schedule.optionBetween");
        this.combo.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // Re-evaluates inclusion and enabled state whenever the selection text changes.
                self.layoutControls();
            }
        });

        this.detailForm = form.createForm(2);
        this.detailForm.addListeners(this);
        // Nested two-column form that holds the from/to labels and time pickers and sits as a cell
        // of the detail form.
        this.timesForm = this.detailForm.createForm(2);
        this.timesForm.addListeners(this);
        this.fromLabel = timesForm.createLabel("Global.Schedule.from");
        this.toLabel = timesForm.createLabel("Global.Schedule.to");
        this.fromTime = this.timesForm.createDateTime(SWT.TIME | SWT.SHORT);
        this.toTime = this.timesForm.createDateTime(SWT.TIME | SWT.SHORT);
        // Spare cell that wrap() includes or excludes to change where the week selector sits.
        this.wrap = this.detailForm.skip();
        this.weekSelector = new WeekSelector(detailForm.getComposite());
        this.weekSelector.addFormListeners(this);

        // Starts on always run, so the detail controls begin disabled.
        this.combo.select(0);
        this.wrap(false);
        this.layoutControls();
    }

    // --------------------------------------------------------------------------
    // API
    // --------------------------------------------------------------------------

    public RunWindow getSchedule() {
        final RunWindow schedule = new RunWindow();
        // Times and days are still read and stored when index 0 is selected.
        schedule.setAlwaysRun(combo.getSelectionIndex() == 0);

        int hrs = fromTime.getHours();
        int min = fromTime.getMinutes();
        // Example: a picker showing 9:05 passes hours 9 and minutes 5 to
        // BackupConfig.getTimeFormat.
        String time = BackupConfig.getTimeFormat(hrs, min);
        schedule.setStartTimeOfDay(time);

        hrs = toTime.getHours();
        min = toTime.getMinutes();
        time = BackupConfig.getTimeFormat(hrs, min);
        schedule.setEndTimeOfDay(time);

        EnumSet<Weekday> weekdays = weekSelector.getWeekdays();
        schedule.setDays(weekdays);

        return schedule;
    }

    public void setSchedule(RunWindow schedule) {
        // Any schedule that is not always-run selects index 1.
        this.combo.select(schedule.isAlwaysRun() ? 0 : 1);

        this.setTimeControl(this.fromTime, schedule.getStartTimeOfDay());
        this.setTimeControl(this.toTime, schedule.getEndTimeOfDay());

        this.weekSelector.setWeekdays(schedule.getDays());
    }

    /**
     * Example: "07:30" has its colon at index 2, passes both checks and sets 7 hours 30 minutes. A
     * null or empty value, "7:" (colon last), ":30" (colon first) or non-numeric parts throw, and
     * the catch logs the value and sets the control to the current time instead of failing.
     */
    private void setTimeControl(DateTime c, String v) {
        try {
            if (LangUtils.hasValue(v) == false)
                throw new RuntimeException();

            final int colonIndex = v.indexOf(":");
            if (colonIndex <= 0 || colonIndex >= (v.length() - 1))
                throw new RuntimeException();

            // Only the first two parts are read, so "08:15:00" sets 8:15.
            final String[] values = v.split(":");
            final int hours = Integer.parseInt(values[0]);
            final int minutes = Integer.parseInt(values[1]);

            c.setHours(hours);
            c.setMinutes(minutes);
        } catch (Throwable t) {
            log.warn("Unable to set run window DateTime control, bad format. " + v, t);
            SWTUtil.setDateTime(c, Calendar.getInstance());
        }
    }

    @Override
    public void layoutControls() {
        form.layout().margin(0, 0).columns(1);
        form.layout(detailForm).fill(true, false);

        detailForm.layout().margin(4, 0, 0, 8).columns(2).spacing(8);
        detailForm.layout(weekSelector).align(SWT.LEFT, SWT.TOP);
        detailForm.layout(timesForm).align(SWT.LEFT, SWT.TOP);

        timesForm.layout().margin(0, 0).columns(2).spacing(8, 2);
        detailForm.layout(toLabel);
        detailForm.layout(toTime).fill(true, false);
        detailForm.layout(fromLabel);
        detailForm.layout(fromTime).fill(true, false);

        int index = this.combo.getSelectionIndex();
        // Example: index 0 with disableMode false excludes the detail form; index 0 with
        // disableMode true includes it, and the next lines disable its controls.
        form.layout(detailForm).include(this.disableMode || index == 1);
        // Enabled state depends only on the combo choice, not on disableMode.
        weekSelector.setEnabled(index == 1);
        this.fromTime.setEnabled(index == 1);
        this.toTime.setEnabled(index == 1);

        this.layoutParent.layout(true, true);
    }

    // --------------------------------------------------------------------------
    // CALLBACKS
    // --------------------------------------------------------------------------

    public void wrap(boolean wrap) {
        // Returns without any change while the detail area is not visible.
        if (!this.detailForm.getComposite().isVisible())
            return;

        // With wrap true, the spare cell fills the column beside the times and the week selector
        // spans both columns. With false, the selector occupies the second column itself.
        this.detailForm.layout(this.wrap).include(wrap);
        this.detailForm.layout(this.weekSelector).span(wrap ? 2 : 1);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {}

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        if (this.listener != null) {
            // The event is re-sourced so the listener sees this composite as the changed widget,
            // not an inner control.
            TypedEvent e = new TypedEvent(this);
            e.widget = this;
            this.listener.handleModify(e);
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {}

    /**
     * The parameter only sets disableMode, whose effect is described at the field.
     */
    public void setDisableMode(boolean hideMode) {
        this.disableMode = hideMode;
        layoutControls();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Re-runs the layout when shown so the parent is re-laid for the current combo state.
        if (visible) {
            this.layoutControls();
        }
    }

    // --------------------------------------------------------------------------
    // TEST
    // --------------------------------------------------------------------------

    public static void main(String[] args) {
        // Stand-alone harness that shows the composite in its own application window.
        final AppComposite app = CPAppComposite.createApp();

        new BackupScheduleComposite(app, app);
        
        app.getShell().setSize(400, 300);
        app.run();
    }
}
