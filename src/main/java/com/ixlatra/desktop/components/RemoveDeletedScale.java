/*
 * Offers a horizontal slider for picking how long deleted items are kept. The choices come from
 * BackupConfig.VERSION_INTERVALS, starting at the entry equal to 1440 minutes, plus one extra top
 * position that getMinutes reports as 0. INTERVALS_START_INDEX links slider positions to array
 * indexes. getMinutes and setMinutes convert between the two in each direction, and getDesc turns
 * the current minutes into the localized label beside the slider. A user move that changes the
 * position refreshes that label and publishes a FormEvent.ModifyEvent to listeners added through
 * addFormListener.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.events.Publisher;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

public class RemoveDeletedScale extends AppComposite {

    private CPGridFormBuilder form;

    private final Publisher publisher = new Publisher();

    /**
     * Index of the first VERSION_INTERVALS entry equal to 1440. If no entry matches it stays 0,
     * and the whole array is offered.
     */
    private final int INTERVALS_START_INDEX;

    private Scale scale;
    private Label desc;
    /**
     * Stays -1 until the first selection event, so that event always counts as a change.
     */
    private int selectedIndex = -1;

    public RemoveDeletedScale(AppComposite parent, String id) {
        super(parent, id, SWT.NONE);

        // search from the beginning for the day default so we can limit the intervals to that and higher.
        int index = 0;
        for (int i = 0; i < BackupConfig.VERSION_INTERVALS.length; i++) {
            if (BackupConfig.VERSION_INTERVALS[i] == 1440) {
                index = i;
                break;
            }
        }
        INTERVALS_START_INDEX = index;

        this.form = new CPGridFormBuilder(this);
        this.form.layout().columns(2).margin(0, 0);

        scale = new Scale(this, SWT.HORIZONTAL);
        scale.setIncrement(1);
        scale.setMinimum(1);
        // Positions 1..N map to VERSION_INTERVALS[start + pos - 1], and position N+1 is the extra
        // top stop. For example, with 10 intervals and a start of 4, the maximum is 7: positions
        // 1–6 read indexes 4–9, and position 7 yields 0 minutes.
        scale.setMaximum(BackupConfig.VERSION_INTERVALS.length - INTERVALS_START_INDEX + 1);
        scale.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Repeated events at the same position are filtered out, so listeners see only
                // real changes.
                boolean changed = selectedIndex == -1 || selectedIndex != scale.getSelection();
                selectedIndex = scale.getSelection();
                if (changed) {
                    String txt = getDesc();
                    desc.setText(txt);
                    publisher.send(new FormEvent.ModifyEvent(RemoveDeletedScale.this));
                }
            }
        });
        form.layout(scale).size(150, -1);

        desc = form.createLabel();
        form.layout(desc).size(150, -1);

        // Programmatic setSelection does not fire SWT selection listeners, so the label text is
        // filled in directly here.
        scale.setSelection(0);
        String txt = getDesc();
        desc.setText(txt);

        layout(true, true);
    }

    public void addFormListener(FormEvent.Listener l) {
        this.publisher.addListener(l.getListener(), FormEvent.class);
    }

    /**
     * At the top position this returns 0 without indexing the array. Otherwise it undoes the
     * position offset, e.g. start 4 and selection 2 read index 5.
     */
    public int getMinutes() {
        int selection = scale.getSelection();
        if (selection == scale.getMaximum()) {
            // MAX
            return 0;
        } else {
            return BackupConfig.VERSION_INTERVALS[INTERVALS_START_INDEX + selection - 1];
        }
    }

    /**
     * Will get assigned the closest valid frequency minutes up to MAX
     */
    public void setMinutes(int minutes) {
        // The finally block refreshes the label on every exit, including the early return for
        // non-positive minutes and the case where no interval matches and the selection is left as
        // it was.
        try {
            if (minutes <= 0) {
                scale.setSelection(scale.getMaximum());
                return;
            }

            // snap the value to a valid interval before looking it up
            int validFrequency = BackupConfig.getValidInterval(minutes, false);

            // Takes the first interval at or above the snapped value and converts its index to a
            // position with i - start + 1. For example, a match at i = 6 with start 4 selects
            // position 3.
            for (int i = 0; i < BackupConfig.VERSION_INTERVALS.length; i++) {
                if (BackupConfig.VERSION_INTERVALS[i] >= validFrequency) {
                    scale.setSelection(i - INTERVALS_START_INDEX + 1);
                    return;
                }
            }
        } finally {
            String txt = getDesc();
            desc.setText(txt);
        }
    }

    /**
     * Picks a unit by comparing the minutes against fixed unit sizes. Exact unit values use the
     * singular "every" text, and values in between use the plural text with a count in that unit.
     */
    private String getDesc() {
        final int HOUR = 60;
        final int DAY = 24 * HOUR;
        final int WEEK = 7 * DAY;
        final int YEAR = 365 * DAY;
        int v = getMinutes();
        // A month is treated as 30 days here, and a year as 365 days.
        final int MONTH = 30 * DAY;

        if (v <= 0) {
            return form.getString("keepDeleted.never");
        } else if (v == 1) {
            final String period = form.getString("time.minute");
            return form.getString("time.every.single", period);
        } else if (v < HOUR) {
            final String period = form.getString("time.minutes");
            return form.getString("time.every.plural", v, period);
        } else if (v == HOUR) {
            final String period = form.getString("time.hour");
            return form.getString("time.every.single", period);
        } else if (v < DAY) {
            final String period = form.getString("time.hours");
            final float value = v / HOUR;
            return form.getString("time.every.plural", value, period);
        } else if (v == DAY) {
            final String period = form.getString("time.day");
            return form.getString("time.every.single", period);
        } else if (v < WEEK) {
            final String period = form.getString("time.days");
            final float value = v / DAY;
            return form.getString("time.every.plural", value, period);
        } else if (v == WEEK) {
            final String period = form.getString("time.week");
            return form.getString("time.every.single", period);
        } else if (v < MONTH) {
            final String period = form.getString("time.weeks");
            final float value = v / WEEK;
            return form.getString("time.every.plural", value, period);
        } else if (v == MONTH) {
            final String period = form.getString("time.month");
            return form.getString("time.every.single", period);
        } else if (v < 26 * WEEK) {
            final String period = form.getString("time.days");
            final float value = v / DAY;
            return form.getString("time.every.plural", value, period);
        } else if (v < YEAR) {
            final String period = form.getString("time.months");
            final float value = v / MONTH;
            return form.getString("time.every.plural", value, period);
        } else if (v == YEAR) {
            final String period = form.getString("time.year");
            return form.getString("time.every.single", period);
        } else if (v > YEAR) {
            final String period = form.getString("time.years");
            final float value = v / YEAR;
            return form.getString("time.every.plural", value, period);
        } else {
            // The branches above cover every int value (≤0, 1, 2–59, 60, and so on up to above a
            // year), so this branch is never reached.
            assert (false);
            return "";
        }
    }
}
