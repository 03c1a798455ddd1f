/*
 * Pops up a calendar above a compact time picker and returns the chosen day and time as
 * milliseconds. createControl builds both DateTime widgets into one composite. open copies the
 * given timestamp into them through a Calendar, shows the popup at the given point, and reads both
 * widgets back once show returns. Pressing Enter in either picker hides the popup shell. open
 * returns 0 when the popup's control has been disposed by the time show returns.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PopupControl;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Time;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

public class PopupDateTime extends PopupControl {

    /**
     * Supplies year, month and day, and its preferred width sizes the popup in open.
     */
    private DateTime date;

    private DateTime time;

    public PopupDateTime(Shell parent) {
        super(parent);
    }

    @Override
    protected Control createControl(Shell shell) {
        shell.setLayout(new FillLayout());

        final AppComposite datetime = new AppComposite(shell);
        final CPGridFormBuilder form = new CPGridFormBuilder(datetime);
        form.layout().compact();

        date = new DateTime(datetime, SWT.CALENDAR);
        date.addKeyListener(new KeyListener() {
            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Enter hides the shell instead of disposing it, so the control stays undisposed
                // and open can still read both pickers.
                if (e.character == SWT.CR) {
                    datetime.getShell().setVisible(false);
                }
            }
        });
        form.skip();

        time = new DateTime(datetime, SWT.TIME | SWT.SHORT);
        time.addKeyListener(new KeyListener() {
            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.character == SWT.CR) {
                    datetime.getShell().setVisible(false);
                }
            }
        });
        form.layout(time).align(GridData.CENTER, -1);

        return datetime;
    }

    public long open(Point pos, long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        SWTUtil.setDateTime(date, c);
        SWTUtil.setDateTime(time, c);

        Point dateSize = date.computeSize(-1, -1);

        // The width comes from the calendar's preferred width, and the height is passed as -1,
        // which is SWT.DEFAULT.
        Rectangle rect = new Rectangle(pos.x, pos.y, dateSize.x, -1);
        rect.width = date.computeSize(-1, -1).x;
        show(rect);
        if (!getControl().isDisposed()) {
            // DateTime months are zero-based like Calendar months, so they copy over unchanged.
            // Seconds are forced to 0, but the millisecond field is kept from the input: an input
            // of 10:15:30.250 picked as 11:00 gives 11:00:00.250.
            c.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(), 0);
            return c.getTimeInMillis();
        } else {
            return 0;
        }
    }

    public static void main(String[] args) {
        final AppComposite app = AppComposite.createApp();

        final Button b = new Button(app, SWT.NONE);
        b.setText("Open DateTime");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Rectangle buttonRect = b.getBounds();
                Point pos = new Point(buttonRect.x, buttonRect.y + buttonRect.height);
                Date now = Time.getNow();
                // Moves the seed to 00:00:00 today (milliseconds aside), so the popup opens on
                // today with the time at midnight.
                now.setHours(0);
                now.setMinutes(0);
                now.setSeconds(0);
                long result = new PopupDateTime(app.getShell()).open(pos, now.getTime());
                // This is only checked when assertions are enabled. A result of 0 means the popup
                // control was disposed.
                assert result != 0;
            }
        });

        app.getShell().setSize(400, 300);
        app.run();
    }
}
