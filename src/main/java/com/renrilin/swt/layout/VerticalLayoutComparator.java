/*
 * Orders controls by the priority in their VerticalSortData layout data, lowest first; a control
 * with no layout data counts as priority 1.
 */
package com.renrilin.swt.layout;

import java.util.Comparator;

import org.eclipse.swt.widgets.Control;

public class VerticalLayoutComparator implements Comparator<Control> {
    public int compare(Control a, Control b) {
        VerticalSortData vsdA = (VerticalSortData) a.getLayoutData();
        VerticalSortData vsdB = (VerticalSortData) b.getLayoutData();

        int aPriority = vsdA != null ? vsdA.priority : 1;
        int bPriority = vsdB != null ? vsdB.priority : 1;

        return aPriority < bPriority ? -1 : aPriority == bPriority ? 0 : 1;
    }
}
