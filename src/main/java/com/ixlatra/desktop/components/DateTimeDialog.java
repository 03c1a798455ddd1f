/*
 * Lets the user pick a date and a time of day and returns them as epoch milliseconds. A calendar
 * and a short time picker start at the timeInMillis given to the constructor. OK combines their
 * fields into result and closes; Cancel sets result to 0 and closes, so getResult returns 0 when
 * nothing was chosen. The main method is a small tester that opens the dialog and prints the
 * choice into a label.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Time;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DateTimeDialog extends CPDialog implements FormEvent.Listener {
    private final long timeInMillis;

    private DateTime date;
    private DateTime time;
    private SubmitForm submitForm;
    /**
     * Zero means cancelled or not yet submitted; callers test value > 0.
     */
    private long result = 0;

    public DateTimeDialog(Shell parent, long timeInMillis) {
        this(parent, null, timeInMillis);
    }

    public DateTimeDialog(Shell parent, String id, long timeInMillis) {
        super(parent, id);
        this.timeInMillis = timeInMillis;
    }

    public long getResult() {
        return result;
    }

    @Override
    public void createControls(AppComposite datetime) {
        CPGridFormBuilder form = new CPGridFormBuilder(datetime);
        form.createLabel("message");
        date = new DateTime(datetime, SWT.CALENDAR);
        time = new DateTime(datetime, SWT.TIME | SWT.SHORT | SWT.BORDER);
        form.layout(date).align(SWT.CENTER, -1);
        form.layout(time).align(SWT.CENTER, -1);
        form.skip();
        submitForm = form.createSubmitRow("button.ok", SubmitForm.CancelMode.CANCEL);
        submitForm.addListeners(this);

        // Both pickers read the same Calendar: the calendar takes the date, and the time picker
        // takes the hour and minute.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        SWTUtil.setDateTime(date, c);
        SWTUtil.setDateTime(time, c);
    }

    /* (non-Javadoc)
     * @see com.renrilin.swt.layout.FormEvent.Listener#handleEvent(com.renrilin.swt.layout.FormEvent.SubmitEvent)
     */
    public void handleEvent(FormEvent.SubmitEvent event) {

        Calendar c = Calendar.getInstance();
        // SWT DateTime months are 0-based like Calendar's, so getMonth passes straight through.
        // Seconds are forced to 0, while milliseconds keep whatever the current-time Calendar
        // held. Example: June 3 at 14:05 gives June 3, 14:05:00 local time.
        c.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(), 0);
        result = c.getTimeInMillis();

        close();
    }

    /* (non-Javadoc)
     * @see com.renrilin.swt.layout.FormEvent.Listener#handleEvent(com.renrilin.swt.layout.FormEvent.ModifyEvent)
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    /* (non-Javadoc)
     * @see com.renrilin.swt.layout.FormEvent.Listener#handleEvent(com.renrilin.swt.layout.FormEvent.CancelEvent)
     */
    public void handleEvent(FormEvent.CancelEvent event) {
        // Clears any earlier result, so a cancelled dialog reads as 0.
        result = 0;
        close();

    }

    public static void main(String[] args) {
        // Calls AppComposite.createApp directly, not CPAppComposite's, so no CPText instance or
        // fonts are installed here.
        final AppComposite app = AppComposite.createApp();
        final CPGridFormBuilder form = new CPGridFormBuilder(app);
        Button b = form.createButton("Show");
        final Label l = form.createLabel();
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                DateTimeDialog dialog = new DateTimeDialog(app.getShell(), "DateTimeDialog", Time.getNowInMillis());
                dialog.open();
                String datetime;
                long value = dialog.getResult();
                if (value > 0) {
                    Date date = new Date(value);
                    int hour = Time.getHourOfDay(date);
                    int min = Time.getMinute(date);
                    // A time of exactly 23:59 is treated as a date-only value and printed without
                    // the time; any other time prints the date and a short time.
                    if (hour == 23 && min == 59) {
                        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        datetime = dateFormat.format(date);
                    } else {
                        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                        datetime = dateFormat.format(date);
                    }
                } else {
                    // Cancelling clears the label.
                    datetime = "";
                }
                l.setText(datetime);
                app.layout(true, true);
            }
        });
        app.run();
    }
}
