/*
 * Pairs a date field with a borderless popup shell holding a month calendar, and keeps both
 * widgets and a shared CDate in step. Picking a date in either widget copies it into the date and
 * into the other widget. Picking in the calendar also hides the popup. The popup is shown or
 * hidden through setCalendarVisible, which sizes it and places it just below the field in screen
 * coordinates. main is a demo whose button toggles the popup.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.layout.FormBuilder;
import com.renrilin.swt.layout.FormLayoutBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.CDate;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

public class PopupCalendar extends AppComposite {

    private final DateTime text;
    private final DateTime calendar;
    private final Shell popup;
    /**
     * Holds whichever date the user last picked in either widget; both selection listeners
     * overwrite it from the widget's Calendar.
     */
    private final CDate date = new CDate();

    public PopupCalendar(Composite parent, String id) {
        super(parent, id, SWT.NONE);
        FormBuilder form = new FormBuilder(this);

        // text
        new FormLayoutBuilder(this).compact();
        text = new DateTime(this, SWT.DATE);
        // The listener refers to calendar, which is assigned further down; this works because
        // selection events only arrive after the constructor has returned.
        text.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Calendar cal = SWTUtil.getDateTime(text);
                date.setTimeInMillis(cal.getTimeInMillis());
                SWTUtil.setDateTime(calendar, cal);
            }
        });

        // popup
        popup = new Shell(getShell(), SWT.NO_TRIM);
        // The calendar's parent is the popup shell, not this composite, so it floats over other
        // controls instead of taking space in this layout.
        calendar = new DateTime(popup, SWT.CALENDAR);
        calendar.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Calendar cal = SWTUtil.getDateTime(calendar);
                date.setTimeInMillis(cal.getTimeInMillis());
                SWTUtil.setDateTime(text, cal);
                // A single pick closes the popup.
                setCalendarVisible(false);
            }
        });
        form.layout(this.calendar).below(text);
    }

    public PopupCalendar(Composite parent) {
        // Delegates with a null id.
        this(parent, null);
    }

    public void setCalendarVisible(boolean visible) {
        if (visible) {
            // Both are packed before showing so the shell shrinks to the calendar's preferred
            // size.
            calendar.pack();
            popup.pack();
            // The popup is a top-level shell, so the field's bottom-left corner is converted to
            // display coordinates. For a field 24 pixels high, (0, 24) in field coordinates
            // becomes the screen point just under it.
            popup.setLocation(text.toDisplay(0, text.getSize().y));
        }
        popup.setVisible(visible);
    }

    public boolean isCalendarVisible() {
        return popup.isVisible();
    }

    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        final PopupCalendar cal = new PopupCalendar(app);
        Button b = new Button(app, SWT.NONE);
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                cal.setCalendarVisible(!cal.isCalendarVisible());
            }
        });
        app.getShell().setSize(400, 300);
        app.run();
    }
}
