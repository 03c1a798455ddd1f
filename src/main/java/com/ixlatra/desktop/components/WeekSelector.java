/*
 * Shows the seven weekdays as a seven-column grid of checkboxes, Sunday first, and converts their
 * states to and from an EnumSet of Weekday. The grid fills row by row, so the three loops create,
 * in order, the day-name labels, the checkboxes (all checked at start) and a row of empty labels.
 * Those empty labels are given one common width so every column is equally wide.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.Weekday;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class WeekSelector extends AppComposite {

    private final CPGridFormBuilder form;
    private List<Label> labels = new ArrayList<Label>(7);
    private List<Button> buttons = new ArrayList<Button>(7);
    private List<Label> widths = new ArrayList<Label>(7);

    public WeekSelector(Composite parent) {
        super(parent, null, 0);
        form = new CPGridFormBuilder(this);
        form.layout().compact().columns(7).spacing(4, 2);
        final String names[] = { "Week.Sunday", "Week.Monday", "Week.Tuesday", "Week.Wednesday", "Week.Thursday", "Week.Friday", "Week.Saturday" };

        for (int i = 0; i < 7; i++) {
            String name = getString(names[i]);
            Label lbl = form.createLabel();
            lbl.setText(name);
            labels.add(lbl);
        }
        for (int i = 0; i < 7; i++) {
            Button btn = form.createCheckbox();
            btn.setSelection(true);

            buttons.add(btn);
        }
        for (int i = 0; i < 7; i++) {
            Label lbl = form.createLabel();
            widths.add(lbl);
        }

        // Runs only after all three rows exist, because calculateWidth measures the first checkbox
        // and every label.
        myLayout();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (Button b : buttons) {
            b.setEnabled(enabled);
        }
    }

    public void addFormListeners(FormEvent.Listener... listeners) {
        for (FormEvent.Listener listener : listeners) {
            form.addListeners(listener);
        }
    }

    public EnumSet<Weekday> getWeekdays() {
        // Builds a seven-character string, X for a checked day and _ for an unchecked one, Sunday
        // first: with only Sunday and Saturday checked it gives X_____X.
        StringBuilder b = new StringBuilder();
        for (Button btn : buttons) {
            if (btn.getSelection()) {
                b.append('X');
            } else {
                b.append('_');
            }
        }
        return Weekday.fromWeekString(b.toString());
    }

    public void setWeekdays(EnumSet<Weekday> days) {
        // Unchecks every box first, so days missing from the set end up unchecked; an empty set
        // clears them all.
        for (Button btn : buttons) {
            btn.setSelection(false);
        }
        for (Weekday day : days) {
            // The enum ordinal is used as the button index, so Weekday's ordinals must run 0 to 6
            // in the same Sunday-first order.
            int index = day.ordinal();
            buttons.get(index).setSelection(true);
        }
    }

    private void myLayout() {
        int width = this.calculateWidth();
        for (Label lbl : labels) {
            form.layout(lbl).align(SWT.CENTER, -1);
        }
        for (Button btn : buttons) {
            form.layout(btn).align(SWT.CENTER, -1);
        }
        for (Label lbl : widths) {
            // Zero height keeps the spacer row flat while its width sets each column.
            form.layout(lbl).size(width, 0);
        }
    }

    private int calculateWidth() {
        // Takes the widest of the checkbox's preferred width and each day name's text width: a
        // 16-pixel checkbox and a 60-pixel longest name give 60. The temporary GC is disposed
        // before returning.
        GC gc = new GC(this);
        int max = buttons.get(0).computeSize(-1, -1).x;
        for (Label lbl : labels) {
            int x = gc.textExtent(lbl.getText()).x;
            max = Math.max(max, x);
        }
        gc.dispose();
        return max;
    }

    /**
     * Standalone demo that opens the selector in a window and prints the current week string each
     * time the button is pressed.
     */
    public static void main(String args[]) {
        AppComposite app = CPAppComposite.createApp();
        final WeekSelector week = new WeekSelector(app);
        Button btn = new Button(app, SWT.BORDER);
        btn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                EnumSet<Weekday> weekdays = week.getWeekdays();
                System.out.println(Weekday.toWeekString(weekdays));
            }
        });

        app.getShell().setSize(400, 300);
        app.run();
    }
}
