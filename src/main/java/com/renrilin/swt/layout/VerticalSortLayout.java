/*
 * Stacks a composite's visible children top to bottom at x 0, in the order produced by sorting
 * them with a shared comparator, with a fixed gap after each one. The sorted list is cached and
 * rebuilt only when layout is called with changed set or has never run. Changes to the children or
 * their layout data therefore take effect after a flushing call such as Composite.layout().
 * computeSize works from the children's current sizes, while layout asks each child for its
 * preferred size. main opens a demo window whose buttons change their priority when clicked.
 */
package com.renrilin.swt.layout;

import com.renrilin.swt.util.SWTUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;

/**
 * Layout that stacks the visible children vertically in sorted order.
 */
public class VerticalSortLayout extends Layout {

    public int marginTop;

    /**
     * Subtracted from every child's computed width, so a stretched child stops this many pixels
     * short of the composite's width.
     */
    public int marginRight = 0;

    /**
     * Gap added below every visible child, the last one included, in both layout and computeSize.
     */
    public int verticalPadding;

    public boolean stretchHorizontal;

    /**
     * Children in sorted order from the last flushing layout; null before the first layout.
     */
    private List<Control> sortedCache;

    private static Comparator<Control> LAYOUT_COMPARATOR = new VerticalLayoutComparator();

    public VerticalSortLayout(int verticalPadding, boolean stretchHorizontal, int marginTop) {
        this.verticalPadding = verticalPadding;
        this.stretchHorizontal = stretchHorizontal;
        this.marginTop = marginTop;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    /**
     * Ignores the hints and both margins; e.g. visible children of 80x20 and 60x30 with padding 5
     * give 80x60.
     */
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean changed) {
        Control[] children = composite.getChildren();
        int height = 0;
        int width = 0;
        for (Control element : children) {
            if (SWTUtil.isVisible(element)) {
                height += element.getSize().y + verticalPadding;
                width = Math.max(width, element.getSize().x);
            }
        }
        return new Point(width, height);
    }

    protected void layout(Composite composite, boolean changed) {
        if (changed || sortedCache == null) {
            // Arrays.asList gives a fixed-size list backed by the children array, which is enough
            // for sorting in place.
            sortedCache = Arrays.asList(composite.getChildren());
            Collections.sort(sortedCache, LAYOUT_COMPARATOR);
        }

        int y = marginTop;
        for (Object element : sortedCache) {
            Control child = (Control) element;
            if (SWTUtil.isVisible(child)) {
                // With stretchHorizontal the width hint is the composite's full width, otherwise
                // the child's preferred width is used; e.g. width 300 and marginRight 10 give a
                // child 290 wide.
                Point size =
                        child.computeSize(stretchHorizontal ? composite.getSize().x : SWT.DEFAULT, SWT.DEFAULT);
                child.setBounds(0, y, size.x - marginRight, size.y);
                // e.g. marginTop 5, padding 5 and children 25 high put them at y 5, 35 and 65.
                y += size.y + verticalPadding;
            }
        }
    }

    /**
     * Buttons 3, 4 and 5 get priorities 100, 1 and 10, and buttons 1 and 2 get none; clicking 4 or
     * 5 replaces its data and calls shell.layout(), which flushes caches so the list is sorted
     * again.
     */
    public static void main(String[] args) {
        final Display display = new Display();
        final Shell shell = new Shell(display, SWT.CLOSE | SWT.RESIZE);

        final VerticalSortLayout layout = new VerticalSortLayout(5, true, 5);
        shell.setLayout(layout);

        final Button button1 = new Button(shell, SWT.PUSH);
        button1.setText("Button #1");

        final Button button2 = new Button(shell, SWT.PUSH);
        button2.setText("Button #2");

        final Button button3 = new Button(shell, SWT.PUSH);
        button3.setText("Button #3");
        button3.setLayoutData(new VerticalSortData(100));

        final Button button4 = new Button(shell, SWT.PUSH);
        button4.setText("Button #4");
        button4.setLayoutData(new VerticalSortData(1));
        button4.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                button4.setLayoutData(new VerticalSortData(1000));
                shell.layout();
            }
        });

        final Button button5 = new Button(shell, SWT.PUSH);
        button5.setText("Button #5");
        button5.setLayoutData(new VerticalSortData(10));
        button5.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                button5.setLayoutData(new VerticalSortData(-100));
                shell.layout();

            }
        });

        shell.setSize(300, 300);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
